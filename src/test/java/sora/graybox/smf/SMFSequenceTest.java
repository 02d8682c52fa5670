/*
 * Builds small MIDI files with Smf.file and checks how SMFSequence parses them. Format 1 tracks
 * are merged into one delta-timed linked list in tick order, and running status, meta events and
 * SysEx are all decoded. SysEx packets are either joined or kept apart by the second constructor
 * argument. The tests also cover refusal of malformed input, when a loop point is accepted, and
 * that only the last end-of-track survives the merge.
 */
package sora.graybox.smf;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class SMFSequenceTest
{
	/**
	 * Conductor track. Tempo is microseconds per quarter note, so 500000 is 120 BPM and 1000000 is
	 * 60 BPM; every delta is below 0x80 and takes a single byte.
	 */
	static final int[] CONDUCTOR = {
		0, 0xFF, 0x00, 2, 0, 5,						// track number 5
		0, 0xFF, 0x51, 3, 0x07, 0xA1, 0x20,			// tempo 500000
		0x60, 0xFF, 0x51, 3, 0x0F, 0x42, 0x40,		// tick 96: tempo 1000000
		0, 0xFF, 0x2F, 0 };
	/**
	 * Note data on channel 3 (status 0x93); 0x30 is a 48-tick delta.
	 */
	static final int[] NOTES = {
		0, 0xFF, 0x20, 1, 3,						// channel prefix 3
		0, 0x93, 60, 100,
		0x30, 62, 100,								// tick 48, running status
		0x30, 0xF0, 3, 0x7D, 0x10, 0x21,			// tick 96, first SysEx packet
		0x10, 0xF7, 2, 0x22, 0xF7,					// tick 112, last packet
		0x10, 0x83, 60, 0,							// tick 128
		0, 0xFF, 0x2F, 0 };

	/** Each event as "tick:type:channel:value0:value1:data". */
	static String dump(SMFSequence seq)
	{
		StringBuilder sb = new StringBuilder();
		int tick = 0;
		// Adds up the deltas to print absolute ticks.
		for (SMFTrackEvent e = seq.getTrack(); e != null; e = e.next) {
			tick += e.deltaTime;
			sb.append(tick).append(':').append(Integer.toHexString(e.type)).append(':').append(e.channel)
				.append(':').append(e.value0).append(':').append(e.value1).append(':');
			for (int i = 0; i < e.dataSize; i++) sb.append(String.format("%02x", e.data[i]));
			sb.append(' ');
		}
		return sb.toString().trim();
	}

	@Test
	void loadsAndMergesFormat1Tracks()
	{
		byte[] smf = Smf.file(1, 96, CONDUCTOR, NOTES);
		// false joins a split SysEx into one event.
		SMFSequence joined = new SMFSequence(smf, false);
		assertEquals(96, joined.division);
		// The merge keeps conductor events ahead of note events on the same tick, stores note
		// status 0x93 as type 0x90 with channel 3, and gives meta events type 0xFF00 plus the meta
		// kind. The 3-byte tempo is stored in value0, and one end-of-track remains, at tick 128.
		assertEquals("0:ff00:0:5:0:0005 0:ff51:0:500000:0:07a120 0:ff20:0:3:0:03 0:90:3:60:100: 48:90:3:62:100: "
			+ "96:ff51:0:1000000:0:0f4240 96:f0:0:0:0:7d102122f7 128:80:3:60:0: 128:ff2f:0:0:0:", dump(joined));

		SMFSequence packets = new SMFSequence(smf, true);
		// With true, the first packet holds 7d1021 and the continuation is its own f7 event at
		// tick 112.
		assertTrue(dump(packets).contains("96:f0:0:0:0:7d1021 112:f7:0:0:0:22f7 128:80"), dump(packets));
	}

	@Test
	void refusesInputThatIsNotFormat0Or1WithTicks()
	{
		byte[] good = Smf.file(0, 96, NOTES);
		assertTrue(new SMFSequence().loadBytes(good, true));

		byte[] noHeader = good.clone();
		noHeader[0] = 'X';
		byte[] format2 = Smf.file(2, 96, NOTES);
		// The top bit set in the division selects SMPTE time, which is refused.
		byte[] smpte = Smf.file(0, 0xE728, NOTES);
		// 16 bytes: the 14-byte header plus half of the MTrk tag.
		byte[] tooShort = java.util.Arrays.copyOf(good, 16);
		// Drops the end-of-track and the note-off's last byte, while the chunk length still claims
		// the full track.
		byte[] cutInANote = java.util.Arrays.copyOf(good, good.length - 5);
		for (byte[] bad : new byte[][] { noHeader, format2, smpte, tooShort, cutInANote }) {
			SMFSequence seq = new SMFSequence();
			assertFalse(seq.loadBytes(bad, true));
			// A failed load leaves no track at all, not a partial one.
			assertNull(seq.getTrack());
		}
	}
	@Test
	void loopPointsSpanTheDeltasAfterStartUpToEnd()
	{
		// A note at tick 0, the next event at tick 96, and one more on that same tick.
		SMFSequence seq = new SMFSequence(Smf.file(0, 96,
			new int[] { 0, 0x90, 60, 100, 0x60, 0x80, 60, 0, 0, 0x90, 62, 100, 0, 0xFF, 0x2F, 0 }));
		SMFTrackEvent a = seq.getTrack(), b = a.next, c = b.next;

		// The span from a to b covers b's 96-tick delta, so it is accepted.
		assertTrue(seq.setLoopPoint(a, b));
		assertFalse(seq.setLoopPoint(b, c));
		// c lies on the same tick as b, so the span is zero ticks and is refused, and the failed
		// call also leaves the sequence not loopable.
		assertFalse(seq.getLoopable());
	}

	@Test
	void mergedTracksKeepOnlyTheLastEndOfTrack()
	{
		// Track 0 is only an end-of-track; tracks 1 and 2 both end at tick 96; track 3 at tick 192.
		SMFSequence seq = new SMFSequence(Smf.file(1, 96,
			new int[] { 0, 0xFF, 0x2F, 0 },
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
		// The single end-of-track comes last, and the deltas sum to 192: the latest track end.
		assertEquals(192, ticks);
	}
}
