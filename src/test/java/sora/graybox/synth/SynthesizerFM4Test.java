package sora.graybox.synth;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import sora.graybox.GrayBox;
import sora.graybox.Render;
import sora.graybox.util.MidiController;

class SynthesizerFM4Test
{
	@Test
	void playsNote69At440HzAndIsSilentAfterNoteOff()
	{
		GrayBox host = new GrayBox(Render.BLOCK, Render.RATE);
		MidiController midi = new MidiController();
		SynthesizerFM4 fm4 = new SynthesizerFM4();
		host.attachModule(0, midi);
		host.attachModule(1, fm4);
		fm4.initialize();

		midi.noteOn(0, 69, 100);
		float[][] on = Render.run(host, Render.RATE);
		assertEquals(440.0, Render.pitch(on[0], 4410, Render.RATE), 3.0);
		assertTrue(Render.rms(on[0], 4410, Render.RATE) > 0.1);

		midi.noteOff(0, 69);
		float[][] off = Render.run(host, Render.RATE);
		assertEquals(0.0, Render.rms(off[0], Render.RATE / 2, Render.RATE), 1e-6);
		assertEquals(0, fm4.getPolyphony());
	}

	@Test
	void sysExSelectsAlgorithmsAbove7()
	{
		SynthesizerFM4 fm4 = new SynthesizerFM4();
		fm4.initialize();
		fm4.receiveSysEx = true;

		// Preset 0, address 0x1f (structure): algorithm 12.
		fm4.sysExMessage(new byte[] { 0x7D, 0x10, 34, 0x04, 0, 0x1f, 12, 0, (byte)0xF7 });

		assertEquals(12, fm4.tonePresets[0].strc);
	}
}
