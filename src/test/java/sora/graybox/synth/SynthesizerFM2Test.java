/*
 * Exercises the two-operator FM synthesizer by ear: each check builds a fresh synthesizer and Rig,
 * edits tone preset 0 directly or through SysEx, plays note 69 and measures the pitch or RMS level
 * of the result. Silencing operator 0 with total level 127 leaves only the carrier, and a measured
 * pitch far above 440 Hz is taken as noise.
 */
package sora.graybox.synth;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import sora.graybox.Render;

class SynthesizerFM2Test
{
	@Test
	void playsNote69At440HzInEveryStructure()
	{
		// All eight structures. A fresh synthesizer on each pass keeps the preset edits of one
		// structure out of the next.
		for (int strc = 0; strc < 8; strc++) {
			SynthesizerFM2 fm2 = new SynthesizerFM2();
			Rig rig = new Rig(fm2);
			fm2.tonePresets[0].strc = strc;
			fm2.tonePresets[0].tl_0 = 127;		// operator 0 silent: the carrier alone

			float[][] out = rig.play(69);

			// Both output channels must stay within 3 Hz of 440, the MIDI tuning of note 69.
			assertEquals(440.0, Rig.pitch(out[0]), 3.0, "structure " + strc);
			assertEquals(440.0, Rig.pitch(out[1]), 3.0, "structure " + strc);
		}
	}

	@Test
	void feedbackAndLfoShapeTheSound()
	{
		// Structure 1 with operator 1 silent: full feedback turns operator 0 into noise.
		SynthesizerFM2 fm2 = new SynthesizerFM2();
		Rig rig = new Rig(fm2);
		fm2.tonePresets[0].strc = 1;
		fm2.tonePresets[0].tl_1 = 127;
		fm2.tonePresets[0].fl = 0;
		assertTrue(Rig.pitch(rig.play(69)[0]) > 2000.0);

		// Structure 2 moves the pitch with the LFO, structure 3 the level.
		double[] pitch = new double[4], level = new double[4];
		for (int strc = 2; strc < 4; strc++) {
			fm2 = new SynthesizerFM2();
			rig = new Rig(fm2);
			TonePresetFM tone = fm2.tonePresets[0];
			tone.strc = strc;
			tone.tl_0 = 127;
			tone.lms_1 = 15;
			tone.lfoFreq = 16000;
			// Control change 1 on channel 0 goes to its top value of 127 before the note starts.
			fm2.controleChange(0, 1, 127);
			float[] out = rig.play(69)[0];
			pitch[strc] = Rig.pitch(out);
			level[strc] = Rig.rms(out);
		}
		assertTrue(pitch[2] > 450.0, "vibrato " + pitch[2]);
		assertEquals(440.0, pitch[3], 3.0);
		// Tremolo in structure 3 must cut the RMS to under half that of structure 2, which only
		// bends the pitch.
		assertTrue(level[3] < level[2] / 2, "tremolo " + level[3]);
	}

	@Test
	void waveFormsAndSysExToneEditing()
	{
		SynthesizerFM2 fm2 = new SynthesizerFM2();
		Rig rig = new Rig(fm2);
		float[] ramp = new float[SynthesizerFM2.WAVE_TABLE_SIZE], back = new float[ramp.length];
		// Ramp from -1.0 upward: entry 0 is -1.0 and entry 1024 is 0.0.
		for (int i = 0; i < ramp.length; i++) ramp[i] = i / 1024.0f - 1.0f;
		fm2.setWaveForm(7, ramp);
		fm2.getWaveForm(7, back);
		for (int i = 0; i < ramp.length; i++) assertEquals(ramp[i], back[i], 0.01, "entry " + i);

		// Reference level with both operators sounding. The note off and one more rendered second
		// let the voice end before the next play.
		double both = Rig.rms(rig.play(69)[0]);
		rig.midi.noteOff(0, 69);
		Render.run(rig.host, Render.RATE);

		// Preset 0 from address 41: tl_0 127, then ar_0 124.
		fm2.receiveSysEx = true;
		// After the header come preset 0, start address 41, two data bytes written to consecutive
		// fields and 0xF7. The third header byte is 0x21 here but differs for each synthesizer in
		// these tests.
		fm2.sysExMessage(new byte[] { 0x7D, 0x10, 0x21, 0x04, 0, 41, 127, 124, (byte)0xF7 });
		assertEquals(127, fm2.tonePresets[0].tl_0);
		// With operator 0 silenced, the level must be half the two-operator level within 5
		// percent.
		assertEquals(both / 2, Rig.rms(rig.play(69)[0]), both / 20);
	}
}
