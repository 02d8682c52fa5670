package sora.graybox.smf;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

import sora.graybox.EventLog;
import sora.graybox.GrayBox;
import sora.graybox.Render;
import sora.graybox.synth.SynthesizerFM2;

class SMFSequencerTest
{
	// Division 96, 120 BPM: one tick is 44100 / 2 / 96 = 229.6875 frames.
	static final int[] NOTE_0_TO_96 = { 0, 0x90, 60, 100, 0x60, 0x80, 60, 0, 0, 0xFF, 0x2F, 0 };

	static GrayBox host(SMFSequencer seq, sora.graybox.IGrayBoxModule sink)
	{
		GrayBox host = new GrayBox(Render.BLOCK, Render.RATE);
		host.attachModule(0, seq);
		host.attachModule(1, sink);
		return host;
	}

	@Test
	void sysExFromAFileReachesTheSynthesizer()
	{
		// Master volume 119 (0.5), then reference pitch 0x40 (440 Hz).
		byte[] smf = Smf.file(0, 96, new int[] { 0, 0xF0, 9, 0x7D, 0x10, 0x21, 0, 0, 0, 119, 0x40, 0xF7,
			0, 0xFF, 0x2F, 0 });
		SMFSequencer seq = new SMFSequencer();
		SynthesizerFM2 fm2 = new SynthesizerFM2();
		GrayBox host = host(seq, fm2);
		fm2.initialize();
		fm2.receiveSysEx = true;

		assertTrue(seq.setSequence(new SMFSequence(smf, false)));
		seq.play();
		Render.run(host, Render.BLOCK);

		assertEquals(0.5f, fm2.getMasterVolume(), 1e-6f);
	}

	@Test
	void playsOnAfterAHostReset()
	{
		SMFSequencer seq = new SMFSequencer();
		EventLog log = new EventLog();
		GrayBox host = host(seq, log);
		seq.setSequence(new SMFSequence(Smf.file(0, 96, NOTE_0_TO_96)));

		host.resetModules();
		seq.play();
		Render.run(host, Render.RATE);

		List<int[]> offs = log.ofType(0x80);
		assertEquals(1, offs.size());
		assertEquals(22050, offs.get(0)[4], 2);
	}
}
