package sora.graybox;

public class ProcessData
{
	//---- host parameters ---------

	public float       sampleRate      = 44100.0f;  
	public int         audioChannels   = 2;
	public int         blockSize       = 2048;
	//Output buffers of the current process call, one array per channel.
	public float[][]   audioOut        = null;

	public MidiEvent   midiEventList   = null;
	public int         offsetFrames    = 0;     

	//Number of sample frames to process in the current call
	public int         sampleFrames    = 0;
	//Audio latency passed from the host to the modules.
	public float       audioLatency    = 0.0f;

	////////////////////////////////////////////////////////////////////////////////////////////////

	public MidiEvent getMidiEvents()
	{
		// Skips the header node. Returns null when no events were added, and may only be called
		// during a process call.
		return midiEventList.next;
	}

	////////////////////////////////////////////////////////////////////////////////////////////////

	public void addToMidiEventList(MidiEvent event)
	{
		addToMidiEventList(event, false);
	}

	/**
	 * Inserts in ascending offsetFrames order. An event whose offset equals existing ones goes
	 * after them, keeping arrival order for ties. Without the check, an event already in the list
	 * must not be passed again.
	 */
	public void addToMidiEventList(MidiEvent event, boolean checkExistSameAddress)
	{
		MidiEvent prev = midiEventList;
		MidiEvent next = midiEventList.next;

		if(checkExistSameAddress) {
			//the same event must not be added twice
			for ( ; next != null; next = next.next ) {
				if (next == event) return;
			}
		}

		for ( ; prev != null; prev = prev.next ) {
			//insert before the first event with a larger offset, keeping the list sorted
			if (prev.next == null || event.offsetFrames < prev.next.offsetFrames) {
				event.next = prev.next;
				prev.next  = event;
				break;
			}
		}
	}
}
