package sora.graybox;

/**
 * Node of a singly linked event list. GrayBox keeps one instance as a header whose next points to
 * the first real event.
 */
public class MidiEvent extends MidiMessage
{
	//please use the following bit fields to set the midiPorts
	//0x0001 : midi port 0
	//0x0002 : midi port 1
	//0x0004 : midi port 2
	//0x0008 : midi port 3
	//0x0010 : midi port 4
	//0x0020 : midi port 5
	//0x0040 : midi port 6
	//0x0080 : midi port 7
	//0x0100 : midi port 8
	//0x0200 : midi port 9
	//0x0400 : midi port 10
	//0x0800 : midi port 11
	//0x1000 : midi port 12
	//0x2000 : midi port 13
	//0x4000 : midi port 14
	//0xFFFF : all midi port
	public int  midiPorts; 

	//In this context, frames is the number of samples divided by the number of channels.
	//That means in a stereo a sample frame consists of two samples, in a 5.1 any of the samples consists of six samples.
	//The offset can be set by the host,
	//where usually at the beginning of the cycle offset is zero, but this does not have to be the case.  
	//If a midi event occurs in the middle of the current process cycle, the offset could be the half buffer size or any other position.
	public int  offsetFrames;

	/**
	 * Following event in ascending offset order. Null ends the list.
	 */
	public MidiEvent next;

	////////////////////////////////////////

	public MidiEvent()
	{
		// 0xFFFF selects every port by default.
		midiPorts = 0xFFFF;
		offsetFrames  = 0;     
		next = null;
	}

	////////////////////////////////////////

	@Override
	public void clear()
	{
		midiPorts = 0xFFFF;
		offsetFrames  = 0;     
		next = null;
		type = 128; //Reserved NoteOff
		channel = 0;
		value0 = 0;
		value1 = 0;
		data = null;
		dataSize =0;
	}

}
