/*
 * Runs SMFSequencer in host slot 0 ahead of a Probe or a synthesizer, and checks event timing
 * through the note-ons' frame offsets, turned into milliseconds. The tests cover tempo events and
 * a BPM set by hand, pause and resume against stop and rewind, looping a marked span or the whole
 * song, and optional forwarding of meta events. They also cover output port stamping, the host
 * sample rate, SysEx from a file reaching a synthesizer, and playback after a host reset.
 */
package sora.graybox.smf;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import sora.graybox.GrayBox;
import sora.graybox.Probe;
import sora.graybox.Render;
import sora.graybox.synth.SynthesizerFM2;

class SMFSequencerTest
{
	static GrayBox host(SMFSequencer seq, sora.graybox.IGrayBoxModule sink)
	{
		GrayBox host = new GrayBox(Render.BLOCK, Render.RATE);
		host.attachModule(0, seq);
		host.attachModule(1, sink);
		return host;
	}

	// Notes 60, 62 and 64 at ticks 0, 96 and 192; the track ends at 288. At division 96 and
	// 120 BPM a tick is 44100 / 2 / 96 = 229.6875 frames.
	static final int[] THREE_NOTES = { 0, 0x90, 60, 100, 0x60, 0x90, 62, 100, 0x60, 0x90, 64, 100,
		0x60, 0xFF, 0x2F, 0 };

	static SMFSequencer sequencer(byte[] smf)
	{
		SMFSequencer seq = new SMFSequencer();
		seq.setSequence(new SMFSequence(smf));
		return seq;
	}

	/** The note-ons seen, as "note@milliseconds" at 44100 Hz. */
	static String notes(Probe probe)
	{
		return notes(probe, Render.RATE);
	}

	static String notes(Probe probe, float rate)
	{
		StringBuilder sb = new StringBuilder();
		// e[2] is the note and e[4] its frame offset in the buffer Render.run fills, so each run
		// starts again at 0 ms; 22050 frames prints as 500.
		for (int[] e : probe.ofType(0x90)) sb.append(e[2]).append('@').append(Math.round(e[4] * 1000 / rate)).append(' ');
		return sb.toString().trim();
	}

	@Test
	void playsEventsOnTheirFramesAndFollowsTempoEvents()
	{
		SMFSequencer seq = sequencer(Smf.file(1, 96, SMFSequenceTest.CONDUCTOR, THREE_NOTES));
		Probe probe = new Probe();
		GrayBox host = host(seq, probe);

		assertTrue(seq.play());
		Render.run(host, 3 * Render.RATE);

		// 120 BPM up to tick 96, then 60 BPM.
		assertEquals("60@0 62@500 64@1500", notes(probe));
		assertEquals(60.0, seq.getBPM(), 1e-9);
		assertFalse(seq.isPlay());
		// The track ends at tick 288, 2.5 s in and within the 3 s rendered, so playback has
		// stopped by itself.
		assertTrue(seq.endOfTrack());

		// Without tempo events, a tempo set while playing holds.
		seq = sequencer(Smf.file(0, 96, THREE_NOTES));
		probe = new Probe();
		host = host(seq, probe);
		seq.play();
		seq.setBPM(240.0);
		Render.run(host, Render.RATE);
		// At 240 BPM each 96-tick gap is 0.25 s.
		assertEquals("60@0 62@250 64@500", notes(probe));
	}

	@Test
	void pauseResumesWhereItStoppedAndStopRewinds()
	{
		SMFSequencer seq = sequencer(Smf.file(0, 96, THREE_NOTES));
		Probe probe = new Probe();
		GrayBox host = host(seq, probe);

		seq.play();
		// 11025 frames is 250 ms, past note 60 but before note 62 at 500 ms.
		Render.run(host, 11025);
		seq.stop(true);
		Render.run(host, Render.RATE);
		// A second rendered while paused adds no notes.
		assertEquals("60@0", notes(probe));

		probe.events.clear();
		seq.play(true);
		// Resumed at 250 ms, note 62 is due 250 ms, or 11025 frames, into the new run; the extra
		// 10 frames keep that frame inside the range.
		Render.run(host, 11025 + 10);
		assertEquals("62@250", notes(probe));

		probe.events.clear();
		seq.stop();
		seq.play(true);
		Render.run(host, 10);
		// Without true, stop returns to tick 0, so play(true) starts at note 60.
		assertEquals("60@0", notes(probe));
	}

	@Test
	void loopPlayRepeatsTheLoopOrTheWholeSong()
	{
		byte[] smf = Smf.file(0, 96, THREE_NOTES);
		SMFSequence song = new SMFSequence(smf);
		// The loop runs from note 62 at tick 96 to note 64 at tick 192, so 64 never sounds and 62
		// repeats every 500 ms.
		assertTrue(song.setLoopPoint(song.getTrack().next, song.getTrack().next.next));
		SMFSequencer seq = new SMFSequencer();
		seq.setSequence(song);
		Probe probe = new Probe();
		GrayBox host = host(seq, probe);
		seq.loopPlay(true);
		seq.play();
		Render.run(host, 88200);
		// 88200 frames are exactly 2000 ms, so a repeat due at 2000 ms falls just outside.
		assertEquals("60@0 62@500 62@1000 62@1500", notes(probe));

		seq = sequencer(smf);
		probe = new Probe();
		host = host(seq, probe);
		seq.loopPlay(true);
		seq.play();
		Render.run(host, 88200 + 10);
		// With no loop point the whole 1.5 s song repeats; 10 more frames bring the repeat of 62
		// at 2000 ms inside.
		assertEquals("60@0 62@500 64@1000 60@1500 62@2000", notes(probe));
	}

	@Test
	void metaMessagesAndOutputPorts()
	{
		SMFSequencer seq = sequencer(Smf.file(1, 96, SMFSequenceTest.CONDUCTOR, THREE_NOTES));
		Probe probe = new Probe();
		GrayBox host = host(seq, probe);
		seq.midiOutPorts = 0x0004;

		seq.play();
		Render.run(host, Render.RATE);
		assertTrue(probe.ofType(0xFF51).isEmpty());
		// The output port mask is stamped on each event's midiPorts field, here e[6].
		assertEquals(0x0004, probe.ofType(0x90).get(0)[6]);

		seq.setOutputMetaMessage(true);
		seq.play();
		Render.run(host, Render.RATE);
		// Both tempo events arrive in the second run, so that play began again from tick 0; the
		// track number meta comes through as 0xFF00.
		assertEquals(2, probe.ofType(0xFF51).size());
		assertEquals(1, probe.ofType(0xFF00).size());
	}

	@Test
	void followsTheHostSampleRate()
	{
		SMFSequencer seq = sequencer(Smf.file(0, 96, THREE_NOTES));
		Probe probe = new Probe();
		GrayBox host = host(seq, probe);
		host.setSampleRate(22050.0f);

		seq.play();
		Render.run(host, 11025 + 10);
		// At 22050 Hz, half a second is 11025 frames.
		assertEquals("60@0 62@500", notes(probe, 22050.0f));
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
		// Called before setting receiveSysEx, since initialize turns it off again.
		fm2.initialize();
		fm2.receiveSysEx = true;

		assertTrue(seq.setSequence(new SMFSequence(smf, false)));
		seq.play();
		// One block is enough because the SysEx sits on tick 0.
		Render.run(host, Render.BLOCK);

		assertEquals(0.5f, fm2.getMasterVolume(), 1e-6f);
	}

	@Test
	void playsOnAfterAHostReset()
	{
		SMFSequencer seq = sequencer(Smf.file(0, 96, THREE_NOTES));
		Probe probe = new Probe();
		GrayBox host = host(seq, probe);

		host.resetModules();
		seq.play();
		Render.run(host, Render.RATE);

		// After a reset the sequencer still plays from the start at normal timing.
		assertEquals("60@0 62@500", notes(probe));
	}
}
