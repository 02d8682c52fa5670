package sora.graybox;

/**
 * The constructor and clear() set identical defaults, so a cleared message matches a new one.
 */
public class MidiMessage
{

	//----------class-----------
	//8 : NoteOff
	//9 : NoteOn
	//11: Control Change
	//14: Pitch Bend
	//----------SysEx----------
	//0xFF(255): SysEx
	//-------------------------
	public int  type;

	public int  channel;
	public int  value0;
	public int  value1;
	public byte[] data;
	public int  dataSize;

	////////////////////////////////

	public MidiMessage()
	{
		type          = 128; //Reserved NoteOff
		channel      = 0;
		value0      = 0;
		value1      = 0;
		data          = null;
		dataSize      = 0;
	}

	////////////////////////////////

	public void clear()
	{
		type          = 128; //Reserved NoteOff
		channel      = 0;
		value0      = 0;
		value1      = 0;
		data          = null;
		dataSize      = 0;
	}	
}
