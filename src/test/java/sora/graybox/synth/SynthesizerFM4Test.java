/*
 * Checks the four-operator FM synthesizer through a Rig: it plays note 69 on a fresh instance,
 * then compares the measured pitch, RMS level and polyphony with the expected values. Tone preset
 * 0 is edited directly, and once through SysEx. Operators 0 to 2 at total level 127 leave operator
 * 3 alone, and a reading far above 440 Hz is taken as noise.
 */
package sora.graybox.synth;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import sora.graybox.Render;

class SynthesizerFM4Test
{
	@Test
	void playsNote69At440HzAndIsSilentAfterNoteOff()
	{
		SynthesizerFM4 fm4 = new SynthesizerFM4();
		Rig rig = new Rig(fm4);

		float[][] on = rig.play(69);
		assertEquals(440.0, Rig.pitch(on[0]), 3.0);
		assertTrue(Rig.rms(on[0]) > 0.1);

		rig.midi.noteOff(0, 69);
		float[][] off = Render.run(rig.host, Render.RATE);
		// Between half a second and one second after the note off, the RMS must be zero within
		// 1e-6. A polyphony of 0 shows that the voice was released and not just left silent.
		assertEquals(0.0, Render.rms(off[0], Render.RATE / 2, Render.RATE), 1e-6);
		assertEquals(0, fm4.getPolyphony());
	}

	@Test
	void everyAlgorithmPlaysAtPitch()
	{
		// All sixteen algorithms, each on a new synthesizer, so that earlier edits cannot leak in.
		for (int strc = 0; strc < 16; strc++) {
			SynthesizerFM4 fm4 = new SynthesizerFM4();
			Rig rig = new Rig(fm4);
			TonePresetFM4 tone = fm4.tonePresets[0];
			tone.strc = strc;
			tone.tl_0 = tone.tl_1 = tone.tl_2 = 127;	// operator 3, the carrier in every algorithm, alone

			assertEquals(440.0, Rig.pitch(rig.play(69)[0]), 3.0, "algorithm " + strc);
		}
	}

	@Test
	void feedbackAndLfoShapeTheSound()
	{
		// Algorithm 0 with operators 1 to 3 silent: full feedback turns operator 0 into noise.
		SynthesizerFM4 fm4 = new SynthesizerFM4();
		Rig rig = new Rig(fm4);
		TonePresetFM4 tone = fm4.tonePresets[0];
		tone.tl_1 = tone.tl_2 = tone.tl_3 = 127;
		tone.fl = 0;
		assertTrue(Rig.pitch(rig.play(69)[0]) > 2000.0);

		// Algorithms 0..7 move the pitch with the LFO, 8..15 the level.
		double[] pitch = new double[2], level = new double[2];
		for (int i = 0; i < 2; i++) {
			fm4 = new SynthesizerFM4();
			rig = new Rig(fm4);
			tone = fm4.tonePresets[0];
			// Pass 0 uses algorithm 0 from the pitch group and pass 1 uses algorithm 8 from the
			// level group. The index i selects the result slot.
			tone.strc = 8 * i;
			tone.tl_0 = tone.tl_1 = tone.tl_2 = 127;
			tone.lms_3 = 15;
			tone.lfoFreq = 16000;
			fm4.controleChange(0, 1, 127);
			float[] out = rig.play(69)[0];
			pitch[i] = Rig.pitch(out);
			level[i] = Rig.rms(out);
		}
		assertTrue(pitch[0] > 450.0, "vibrato " + pitch[0]);
		assertEquals(440.0, pitch[1], 3.0);
		// Algorithm 8 keeps its pitch but must lose more than half the level of algorithm 0.
		assertTrue(level[1] < level[0] / 2, "tremolo " + level[1]);
	}

	@Test
	void waveFormsRoundTripAndReachTheVoices()
	{
		SynthesizerFM4 fm4 = new SynthesizerFM4();
		Rig rig = new Rig(fm4);
		float[] ramp = new float[SynthesizerFM4.WAVE_TABLE_SIZE], back = new float[ramp.length];
		for (int i = 0; i < ramp.length; i++) ramp[i] = i / 1024.0f - 1.0f;
		fm4.setWaveForm(7, ramp);
		fm4.getWaveForm(7, back);
		for (int i = 0; i < ramp.length; i++) assertEquals(ramp[i], back[i], 0.01, "entry " + i);

		// Writing all zeros into wave form 0 must silence the default tone exactly. This shows
		// that the voices read from the table that was just written.
		fm4.setWaveForm(0, new float[ramp.length]);
		assertEquals(0.0, Rig.rms(rig.play(69)[0]));
	}

	@Test
	void sysExSelectsAlgorithmsAbove7()
	{
		SynthesizerFM4 fm4 = new SynthesizerFM4();
		// Without a Rig, the synthesizer is initialized by hand before it receives SysEx.
		fm4.initialize();
		fm4.receiveSysEx = true;

		// Preset 0, address 0x1f (structure): algorithm 12.
		fm4.sysExMessage(new byte[] { 0x7D, 0x10, 34, 0x04, 0, 0x1f, 12, 0, (byte)0xF7 });

		// The stored structure must be 12 itself, not a value folded into 0..7.
		assertEquals(12, fm4.tonePresets[0].strc);
	}
}
