package sora.graybox.synth;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import sora.graybox.GrayBox;
import sora.graybox.Render;

class SynthControlTest
{
	@Test
	void directSysExSetsTheReferencePitch()
	{
		SynthesizerWT wt = new SynthesizerWT();
		wt.initialize();
		wt.receiveSysEx = true;

		// Parameter 1, reference pitch: 0x50 is 440 + 16 * 0.5 Hz.
		wt.sysExMessage(new byte[] { 0x7D, 0x10, 0x20, 0, 0, 1, 0x50, 0, (byte)0xF7 });

		assertEquals(448.0f, wt.getReferencePitch());
	}

	/** The four synthesizers, initialized, the PCM one with a looped sine in sample 0. */
	static MultiTimberSynthBase[] synths()
	{
		SynthesizerPCM pcm = new SynthesizerPCM();
		pcm.initialize();
		float[] sine = new float[4400];
		for (int i = 0; i < sine.length; i++) sine[i] = (float)Math.sin(2 * Math.PI * i / 100.0);
		pcm.loadPCMSamples(0, sine, 1);
		pcm.getSampleData(0).resetLoopPoints(0, sine.length);
		MultiTimberSynthBase[] all = { new SynthesizerFM2(), new SynthesizerFM4(), pcm, new SynthesizerWT() };
		for (MultiTimberSynthBase s : all) if (s != pcm) s.initialize();
		return all;
	}

	@Test
	void voiceAllocationTestsEveryVoice()
	{
		for (MultiTimberSynthBase s : synths()) {
			String name = s.getClass().getSimpleName();
			GrayBox host = new GrayBox(Render.BLOCK, Render.RATE);
			host.attachModule(0, s);

			s.setMaxPolyphony(1);
			s.noteOn(0, 60, 100);
			assertEquals(1, s.getPolyphony(), name + ": one voice plays");

			s.allSoundStop();
			s.setMaxPolyphony(2);
			s.noteOn(0, 60, 100);
			s.noteOn(0, 64, 100);
			s.noteOff(0, 64);
			Render.run(host, Render.RATE);
			assertEquals(1, s.getPolyphony(), name + ": the released note ended");
			s.noteOn(0, 67, 100);
			assertEquals(2, s.getPolyphony(), name + ": the held note keeps its voice");
		}
	}
}
