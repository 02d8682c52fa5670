package sora.graybox;

import java.util.ArrayList;
import java.util.List;

/**
 * Test helper: a module that records every event it sees in the host's list, as
 * {type, channel, value0, value1, offsetFrames, dataSize}.
 */
public final class EventLog implements IGrayBoxModule
{
	public final List<int[]> events = new ArrayList<>();

	public List<int[]> ofType(int type)
	{
		List<int[]> out = new ArrayList<>();
		for (int[] e : events) if (e[0] == type) out.add(e);
		return out;
	}

	@Override
	public void process(ProcessData procData)
	{
		for (MidiEvent ev = procData.getMidiEvents(); ev != null; ev = ev.next) {
			events.add(new int[] { ev.type, ev.channel, ev.value0, ev.value1, ev.offsetFrames, ev.dataSize });
		}
	}

	@Override public void updateSampleRate(float sampleRate) {}
	@Override public void updateAudioChannels(int ch) {}
	@Override public void updateProcessBlockSize(int size) {}
	@Override public void resetModule() {}
	@Override public void initiModule() {}
	@Override public void connectModule(GrayBox host) {}
	@Override public void disconnectModule() {}
	@Override public void updateBypassStatus(boolean bypass) {}
	@Override public void startProcess() {}
	@Override public void stopProcess() {}
	@Override public void suspendProcess() {}
	@Override public void resumeProcess() {}
}
