/*
 * Sends every kind of message through a MidiController attached to a GrayBox host. A Probe in the
 * next slot records what one processed block delivers. Each recorded event lists the status,
 * channel, two data bytes, frame offset, SysEx length and a final field. The checks cover delivery
 * order and the limit of the event pool.
 */
package sora.graybox.util;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import sora.graybox.GrayBox;
import sora.graybox.Probe;
import sora.graybox.Render;

class MidiControllerTest
{
	@Test
	void queuesEveryKindInOffsetOrderAndTiesKeepSendOrder()
	{
		MidiController midi = new MidiController();
		// The four SysEx bytes are sent with length 4, which appears as the sixth field of the
		// event.
		byte[] sysEx = { 0x7D, 0x10, 0x21, (byte)0xF7 };
		// The probe is attached before the sends, since connecting clears the queue.
		GrayBox host = new GrayBox(Render.BLOCK, Render.RATE);
		Probe probe = new Probe();
		host.attachModule(0, midi);
		host.attachModule(1, probe);

		midi.noteOn(0, 60, 100, 30);
		midi.noteOff(0, 60, 10);
		midi.keyAfterTouch(1, 61, 5, 10);
		midi.controlChange(2, 7, 90, 20);
		midi.programChange(3, 4, 20);
		midi.channelAfterTouch(4, 6);
		midi.pitchBendChange(5, 1, 2);
		midi.pitchBendChangeW(6, 8192);
		midi.systemExclusive(sysEx, 4);
		midi.midiMessage(0xB0, 7, 10, 11);
		midi.midiMessage_P(0x10002, 0x90, 8, 62, 1, null, 0, 40);
		host.process(new float[2][Render.BLOCK], 0, Render.BLOCK);

		// The events without an offset come first, in send order, followed by the rest sorted by
		// offset. At offset 10, note off stays ahead of key aftertouch, and at 20 control change
		// stays ahead of program change. The value 8192 splits into 0 and 64 (64 * 128), and
		// 0x10002 keeps only its low 16 bits, 0x0002.
		int[][] want = {
			{ 0xD0, 4, 6, 0, 0, 0, 0xFFFF },
			{ 0xE0, 5, 1, 2, 0, 0, 0xFFFF },
			{ 0xE0, 6, 0, 64, 0, 0, 0xFFFF },
			{ 0xF0, 0, 0, 0, 0, 4, 0xFFFF },
			{ 0xB0, 7, 10, 11, 0, 0, 0xFFFF },
			{ 0x80, 0, 60, 0, 10, 0, 0xFFFF },
			{ 0xA0, 1, 61, 5, 10, 0, 0xFFFF },
			{ 0xB0, 2, 7, 90, 20, 0, 0xFFFF },
			{ 0xC0, 3, 4, 0, 20, 0, 0xFFFF },
			{ 0x90, 0, 60, 100, 30, 0, 0xFFFF },
			{ 0x90, 8, 62, 1, 40, 0, 0x0002 },
		};
		assertEquals(want.length, probe.events.size());
		for (int i = 0; i < want.length; i++) assertArrayEquals(want[i], probe.events.get(i), "event " + i);
	}

	@Test
	void aFullPoolDropsFurtherEvents()
	{
		// The argument 4 still yields room for 16 events.
		MidiController midi = new MidiController(4);
		GrayBox host = new GrayBox(Render.BLOCK, Render.RATE);
		Probe probe = new Probe();
		host.attachModule(0, midi);
		host.attachModule(1, probe);

		// Twenty note-ons, each with its own note and offset 0..19.
		for (int i = 0; i < 20; i++) midi.noteOn(0, i, 100, i);
		host.process(new float[2][Render.BLOCK], 0, Render.BLOCK);

		// The pool holds at least 16 events; the first 16 are delivered.
		assertEquals(16, probe.events.size());
		// Event 15 carries note 15, so the events kept are the earliest ones sent.
		assertEquals(15, probe.events.get(15)[2]);
	}
}
