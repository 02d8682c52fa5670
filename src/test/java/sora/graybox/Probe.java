/*
 * Test module for the host: each callback appends exactly one tag to calls, so tests can compare
 * whole call sequences. Each process call also copies that block's MIDI events into events and
 * changes only channel 0, within the block's frame range.
 */
package sora.graybox;

import java.util.ArrayList;
import java.util.List;

/**
 * Test helper: a module that records what the host tells it and the events it sees, as
 * {type, channel, value0, value1, offsetFrames, dataSize, midiPorts}, and works in place on
 * channel 0 as out = out * mul + add.
 */
public final class Probe implements IGrayBoxModule
{
	/**
	 * In the order the host made the calls; tests compare the whole list with assertEquals.
	 */
	public final List<String>	calls  = new ArrayList<>();
	/**
	 * New arrays built from the event fields, so they hold their values after the call; the list
	 * keeps growing until a test clears it.
	 */
	public final List<int[]>	events = new ArrayList<>();
	public float				mul    = 1.0f;
	public float				add    = 0.0f;

	/**
	 * Keeps arrival order and returns a new list, which is empty when no event has that type.
	 */
	public List<int[]> ofType(int type)
	{
		List<int[]> out = new ArrayList<>();
		for (int[] e : events) if (e[0] == type) out.add(e);
		return out;
	}

	@Override
	public void process(ProcessData pd)
	{
		// Records the latency the host passed for this call, which is how the one-shot latency is
		// observed.
		calls.add("process " + pd.audioLatency);
		// Follows the next links of the linked event list until null.
		for (MidiEvent ev = pd.getMidiEvents(); ev != null; ev = ev.next) {
			events.add(new int[] { ev.type, ev.channel, ev.value0, ev.value1, ev.offsetFrames, ev.dataSize, ev.midiPorts });
		}
		// Only frames in [offsetFrames, offsetFrames + sampleFrames) change; the rest of the
		// shared buffer and all of channel 1 are left alone.
		for (int i = pd.offsetFrames; i < pd.offsetFrames + pd.sampleFrames; i++) {
			pd.audioOut[0][i] = pd.audioOut[0][i] * mul + add;
		}
	}

	/**
	 * Each remaining callback logs a fixed tag, with its value where it has one, e.g. "rate
	 * 48000.0".
	 */
	@Override public void updateSampleRate(float sampleRate) { calls.add("rate " + sampleRate); }
	@Override public void updateAudioChannels(int ch) { calls.add("channels " + ch); }
	@Override public void updateProcessBlockSize(int size) { calls.add("block " + size); }
	@Override public void resetModule() { calls.add("reset"); }
	@Override public void initiModule() { calls.add("init"); }
	@Override public void connectModule(GrayBox host) { calls.add("connect"); }
	@Override public void disconnectModule() { calls.add("disconnect"); }
	@Override public void updateBypassStatus(boolean bypass) { calls.add("bypass " + bypass); }
	@Override public void startProcess() { calls.add("start"); }
	@Override public void stopProcess() { calls.add("stop"); }
	@Override public void suspendProcess() { calls.add("suspend"); }
	@Override public void resumeProcess() { calls.add("resume"); }
}
