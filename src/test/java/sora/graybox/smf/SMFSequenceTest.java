package sora.graybox.smf;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class SMFSequenceTest
{
	@Test
	void loopPointsSpanTheDeltasAfterStartUpToEnd()
	{
		// A note at tick 0, the next event at tick 96, and one more on that same tick.
		SMFSequence seq = new SMFSequence(Smf.file(0, 96,
			new int[] { 0, 0x90, 60, 100, 0x60, 0x80, 60, 0, 0, 0x90, 62, 100, 0, 0xFF, 0x2F, 0 }));
		SMFTrackEvent a = seq.getTrack(), b = a.next, c = b.next;

		assertTrue(seq.setLoopPoint(a, b));
		assertFalse(seq.setLoopPoint(b, c));
		assertFalse(seq.getLoopable());
	}

	@Test
	void mergedTracksKeepOnlyTheLastEndOfTrack()
	{
		// Tracks 0 and 1 both end at tick 96; track 2 ends at tick 192.
		SMFSequence seq = new SMFSequence(Smf.file(1, 96,
			new int[] { 0, 0xFF, 0x51, 3, 0x07, 0xA1, 0x20, 0x60, 0xFF, 0x2F, 0 },
			new int[] { 0, 0x90, 60, 100, 0x60, 0xFF, 0x2F, 0 },
			new int[] { 0, 0x90, 64, 100, 0x81, 0x40, 0x80, 64, 0, 0, 0xFF, 0x2F, 0 }));

		int ends = 0, ticks = 0;
		SMFTrackEvent last = null;
		for (SMFTrackEvent e = seq.getTrack(); e != null; e = e.next) {
			if (e.type == 0xFF2F) ends++;
			ticks += e.deltaTime;
			last = e;
		}
		assertEquals(1, ends);
		assertEquals(0xFF2F, last.type);
		assertEquals(192, ticks);
	}
}
