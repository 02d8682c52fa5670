/*
 * Checks the sample-playback synthesizer: a sine sample is loaded into slot 0 and marked as
 * recorded at 441 Hz. Note 69 is played, and the test measures the pitch per channel, the level
 * over frame ranges and the polyphony. Other checks cover the envelope, the LFO structures and
 * SysEx selection of a sample.
 */
package sora.graybox.synth;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import sora.graybox.Render;

class SynthesizerPCMTest
{
	/** A rig for the synthesizer, with the sample in slot 0, recorded at 441 Hz. */
	static Rig rig(SynthesizerPCM pcm, float[] samples, int channels, boolean looped)
	{
		Rig rig = new Rig(pcm);
		pcm.loadPCMSamples(0, samples, channels);
		SampleData sd = pcm.getSampleData(0);
		sd.setRecPitch(441.0f);
		// A loop spanning every frame keeps the sample sounding while the key is held. Without it,
		// the sample plays once.
		if (looped) sd.resetLoopPoints(0, sd.getSampleFrames());
		return rig;
	}

	@Test
	void playsMonoAndStereoSamplesLoopedOrOnce()
	{
		SynthesizerPCM pcm = new SynthesizerPCM();
		Rig rig = rig(pcm, Rig.sine(4400, 100.0), 1, true);
		float[][] mono = rig.play(69);
		assertEquals(440.0, Rig.pitch(mono[0]), 3.0);
		assertEquals(440.0, Rig.pitch(mono[1]), 3.0);

		rig = rig(pcm = new SynthesizerPCM(), Rig.stereoSine(), 2, true);
		float[][] stereo = rig.play(69);
		assertEquals(440.0, Rig.pitch(stereo[0]), 3.0);
		// The right channel carries its own content at 880 Hz. The wider 5 Hz tolerance scales
		// with the doubled frequency.
		assertEquals(880.0, Rig.pitch(stereo[1]), 5.0);

		// Without a loop the 4400 frames play once (a little over 0.1 s) and the voice ends.
		rig = rig(pcm = new SynthesizerPCM(), Rig.sine(4400, 100.0), 1, false);
		float[] once = rig.play(69)[0];
		assertTrue(Render.rms(once, 0, 4000) > 0.1);
		// From frame 4500 on, the output must be exactly zero, and no voice may remain.
		assertEquals(0.0, Render.rms(once, 4500, once.length));
		assertEquals(0, pcm.getPolyphony());
	}

	@Test
	void envelopeAndLfoStructures()
	{
		SynthesizerPCM pcm = new SynthesizerPCM();
		Rig rig = rig(pcm, Rig.sine(4400, 100.0), 1, true);
		// A slower attack: over the first 441 frames, the level must stay below half the level of
		// the second half-second.
		pcm.tonePresets[0].ar = 80;
		float[] slow = rig.play(69)[0];
		assertTrue(Render.rms(slow, 0, 441) < Render.rms(slow, 22050, 44100) / 2, "attack");
		rig.midi.noteOff(0, 69);
		float[] release = Render.run(rig.host, Render.RATE)[0];
		// The release must reach exact silence within half a second of the note off.
		assertEquals(0.0, Render.rms(release, 22050, 44100), "release");

		// Structure 1 moves the pitch with the LFO, structure 2 the level.
		double[] pitch = new double[3], level = new double[3];
		for (int strc = 0; strc < 3; strc++) {
			rig = rig(pcm = new SynthesizerPCM(), Rig.sine(4400, 100.0), 1, true);
			pcm.tonePresets[0].strc = strc;
			pcm.tonePresets[0].lms = 15;
			pcm.tonePresets[0].lfoFreq = 16000;
			pcm.controleChange(0, 1, 127);
			float[] out = rig.play(69)[0];
			pitch[strc] = Rig.pitch(out);
			level[strc] = Rig.rms(out);
		}
		// Structure 0 is the baseline, so the LFO leaves its pitch at 440 Hz.
		assertEquals(440.0, pitch[0], 3.0);
		assertTrue(pitch[1] > 450.0, "vibrato " + pitch[1]);
		assertTrue(level[2] < level[0] / 2, "tremolo " + level[2]);
	}

	@Test
	void sysExPicksTheSample()
	{
		SynthesizerPCM pcm = new SynthesizerPCM();
		Rig rig = new Rig(pcm);
		pcm.loadPCMSamples(1, Rig.sine(4400, 100.0), 1);
		pcm.getSampleData(1).resetLoopPoints(0, 4400);
		// Preset 0 still points at the empty slot 0, so the loaded slot 1 cannot be heard yet.
		assertEquals(0.0, Rig.rms(rig.play(69)[0]));

		// Preset 0 from address 24: sample 1, then tl 0.
		pcm.receiveSysEx = true;
		// Data byte 1 sets the sample number at address 24. The next byte sets tl to 0.
		pcm.sysExMessage(new byte[] { 0x7D, 0x10, 35, 0x04, 0, 24, 1, 0, (byte)0xF7 });
		assertTrue(Rig.rms(rig.play(69)[0]) > 0.1);
	}
}
