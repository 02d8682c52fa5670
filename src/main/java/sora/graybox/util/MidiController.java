/*
 * Queues outgoing MIDI events in a pool of preallocated MidiEvent slots, then merges them into the
 * processing block's event list. Each send method fills the next free slot and silently drops the
 * event once every slot is used. process() links the queued slots into procData.midiEventList in
 * order of frame offset and frees the slots for reuse. Every lifecycle callback except the three
 * update-size or rate ones empties the queue.
 */
package sora.graybox.util;

import sora.graybox.GrayBox;
import sora.graybox.IGrayBoxModule;
import sora.graybox.MidiEvent;
import sora.graybox.ProcessData;

public class MidiController implements IGrayBoxModule
{
	/**
	 * Copied into each event's midiPorts by every send method except the midiMessage_P pair, which
	 * take an explicit port value.
	 */
	public int				midiOutPorts;
	
	protected MidiEvent[]	_eventBuffer;
	protected int			_eventBufferSize;
	/**
	 * Number of filled slots, counted from index 0; the next event is written at this index.
	 */
	protected int			_usedEvents;
	
	
	
	/**
	 * Clears every slot, not only the used ones, and empties the queue.
	 */
	public void clearMIDIEventBuffer( )
	{
		for (int i=0; i<_eventBufferSize; i++) _eventBuffer[i].clear();
		_usedEvents = 0;
		return;
	}

	public int getEventBufferSize( )
	{
		return _eventBufferSize;
	}
	
	/**
	 * The equality test runs before the 16-slot floor is applied. With a current size of 16, a
	 * request for 8 still allocates a fresh 16-slot buffer and drops any queued events.
	 */
	public int setEventBufferSize( int size )
	{
		if ( size == _eventBufferSize ) return _eventBufferSize;
		
		if ( size < 16 ) size = 16;
		
		_eventBuffer = new MidiEvent[size];
		for (int i=0; i<size; i++) _eventBuffer[i] = new MidiEvent();
		_usedEvents = 0;
		
		_eventBufferSize = size;
		return ( size );
		
	}
	

	
	public void noteOff( int ch, int key )
	{
		this.noteOff( ch, key, 0 );
		return;
	}
	public void noteOff( int ch, int key, int offsetFrames )
	{
		// A full buffer drops the event without notice; slots free up only after process() or a
		// clear.
		if ( _usedEvents >= _eventBufferSize ) return;

		MidiEvent ev = _eventBuffer[_usedEvents++];
		
		ev.next			= null;
		ev.midiPorts	= midiOutPorts;
		ev.offsetFrames	= offsetFrames;
		ev.type			= 128;	// note off
		ev.channel		= ch;
		ev.value0		= key;
		ev.value1		= 0;

		return;
	}
	public void noteOn ( int ch, int key, int velo )
	{
		this.noteOn ( ch, key, velo, 0 );
		return;
	}
	public void noteOn ( int ch, int key, int velo, int offsetFrames )
	{
		if ( _usedEvents >= _eventBufferSize ) return;

		MidiEvent ev = _eventBuffer[_usedEvents++];
		
		ev.next			= null;
		ev.midiPorts	= midiOutPorts;
		ev.offsetFrames	= offsetFrames;
		ev.type			= 144;	// note on
		ev.channel		= ch;
		ev.value0		= key;
		ev.value1		= velo;

		return;
	}
	public void keyAfterTouch( int ch, int key, int val )
	{
		this.keyAfterTouch( ch, key, val, 0 );
		return;
	}
	public void keyAfterTouch( int ch, int key, int val, int offsetFrames )
	{
		if ( _usedEvents >= _eventBufferSize ) return;

		MidiEvent ev = _eventBuffer[_usedEvents++];
		
		ev.next			= null;
		ev.midiPorts	= midiOutPorts;
		ev.offsetFrames	= offsetFrames;
		ev.type			= 160;	// polyphonic key pressure
		ev.channel		= ch;
		ev.value0		= key;
		ev.value1		= val;

		return;
	}
	public void controlChange( int ch, int ccn, int val )
	{
		this.controlChange( ch, ccn, val, 0 );
		return;
	}
	public void controlChange( int ch, int ccn, int val, int offsetFrames )
	{
		if ( _usedEvents >= _eventBufferSize ) return;

		MidiEvent ev = _eventBuffer[_usedEvents++];
		
		ev.next			= null;
		ev.midiPorts	= midiOutPorts;
		ev.offsetFrames	= offsetFrames;
		ev.type			= 176;	// control change
		ev.channel		= ch;
		ev.value0		= ccn;
		ev.value1		= val;
	
		return;
	}
	public void programChange( int ch, int val )
	{
		this.programChange( ch, val, 0 );
		return;
	}
	/**
	 * value1 is not written here, so it keeps whatever the reused slot last held.
	 */
	public void programChange( int ch, int val, int offsetFrames )
	{
		if ( _usedEvents >= _eventBufferSize ) return;

		MidiEvent ev = _eventBuffer[_usedEvents++];
		
		ev.next			= null;
		ev.midiPorts	= midiOutPorts;
		ev.offsetFrames	= offsetFrames;
		ev.type			= 192;	// program change
		ev.channel		= ch;
		ev.value0		= val;

		return;
	}
	public void channelAfterTouch( int ch, int val )
	{
		this.channelAfterTouch( ch, val, 0 );
		return;
	}
	public void channelAfterTouch( int ch, int val, int offsetFrames )
	{
		if ( _usedEvents >= _eventBufferSize ) return;

		MidiEvent ev = _eventBuffer[_usedEvents++];
		
		ev.next			= null;
		ev.midiPorts	= midiOutPorts;
		ev.offsetFrames	= offsetFrames;
		ev.type			= 208;	// channel pressure
		ev.channel		= ch;
		ev.value0		= val;

		return;
	}
	
	public void pitchBendChange( int ch, int lsb, int msb )
	{
		this.pitchBendChange( ch, lsb, msb, 0 );
		return;
	}
	public void pitchBendChange( int ch, int lsb, int msb, int offsetFrames )
	{
		if ( _usedEvents >= _eventBufferSize ) return;

		MidiEvent ev = _eventBuffer[_usedEvents++];
		
		ev.next			= null;
		ev.midiPorts	= midiOutPorts;
		ev.offsetFrames	= offsetFrames;
		ev.type			= 224;	// pitch bend
		ev.channel		= ch;
		ev.value0		= lsb;
		ev.value1		= msb;

		return;
	}
	public void pitchBendChangeW( int ch, int val )
	{
		this.pitchBendChangeW( ch, val, 0 );
		return;
	}
	
	/**
	 * Splits a 14-bit value into two 7-bit bytes. For example, 8192 gives value0 = 0 and value1 =
	 * 64, and 0x3FFF gives 127 and 127; any bits above 14 are discarded.
	 */
	public void pitchBendChangeW( int ch, int val, int offsetFrames )
	{
		if ( _usedEvents >= _eventBufferSize ) return;

		MidiEvent ev = _eventBuffer[_usedEvents++];
		
		ev.next			= null;
		ev.midiPorts	= midiOutPorts;
		ev.offsetFrames	= offsetFrames;
		ev.type			= 224;	// pitch bend
		ev.channel		= ch;
		ev.value0		= (val)&127;
		ev.value1		= ( val >> 7 )&127;

		return;
	}
	public void systemExclusive( byte[] msg, int dataSize )
	{
		this.systemExclusive( msg, dataSize, 0 );
		return;
	}
	public void systemExclusive( byte[] msg, int dataSize, int offsetFrames )
	{
		if ( _usedEvents >= _eventBufferSize ) return;

		MidiEvent ev = _eventBuffer[_usedEvents++];
		
		ev.next			= null;
		ev.midiPorts	= midiOutPorts;
		ev.offsetFrames	= offsetFrames;
		ev.type			= 240;	// system exclusive
		ev.channel		= 0;
		// Only the array reference is stored, so the caller must leave msg unchanged until the
		// event has been consumed. value0 and value1 keep the slot's earlier values.
		ev.data			= msg;
		ev.dataSize		= dataSize;

		return;
	}
	
	public void midiMessage( int type, int ch, int val0, int val1 )
	{
		this.midiMessage( type, ch, val0, val1, null, 0, 0 );
		return;
	}
	public void midiMessage( int type, int ch, int val0, int val1, byte[] msg, int dataSize, int offsetFrames  )
	{
		if ( _usedEvents >= _eventBufferSize ) return;

		MidiEvent ev = _eventBuffer[_usedEvents++];
		
		ev.next			= null;
		ev.midiPorts	= midiOutPorts;
		ev.offsetFrames	= offsetFrames;
		ev.type			= type;
		ev.channel		= ch;
		ev.value0		= val0;
		ev.value1		= val1;
		ev.data			= msg;
		ev.dataSize		= dataSize;

		return;
	}
	
	public void midiMessage_P( int portNum, int type, int ch, int val0, int val1 )
	{
		this.midiMessage_P( portNum, type, ch, val0, val1, null, 0, 0 );
		return;
	}
	public void midiMessage_P( int portNum, int type, int ch, int val0, int val1, byte[] msg, int dataSize, int offsetFrames  )
	{
		if ( _usedEvents >= _eventBufferSize ) return;

		MidiEvent ev = _eventBuffer[_usedEvents++];
		
		ev.next			= null;
		// The port value is masked to its low 16 bits, so 0x10001 becomes 0x0001.
		ev.midiPorts	= portNum&0xFFFF;
		ev.offsetFrames	= offsetFrames;
		ev.type			= type;
		ev.channel		= ch;
		ev.value0		= val0;
		ev.value1		= val1;
		ev.data			= msg;
		ev.dataSize		= dataSize;

		return;
	}
	
	
	
	//// IGrayBoxModule methods
	
	public void updateSampleRate( float sampleRate )
	{
	}

	public void updateAudioChannels( int numAudioChannels )
	{
	}
	
	public void updateProcessBlockSize( int blockSize )
	{
	}
	
	/**
	 * Resetting, initialising, connecting, disconnecting, bypass changes and process start, stop,
	 * suspend or resume all discard events that have not been merged yet.
	 */
	public void resetModule( )
	{
		clearMIDIEventBuffer();
		return;
	}
	public void initiModule( )
	{
		clearMIDIEventBuffer();
		return;
	}
	public void connectModule( GrayBox grayBox )
	{
		clearMIDIEventBuffer();
		return;
	}
	public void disconnectModule( )
	{
		clearMIDIEventBuffer();
		return;
	}
	
	public void updateBypassStatus( boolean isBypassed )
	{
		clearMIDIEventBuffer();
	}
	public void startProcess( )
	{
		clearMIDIEventBuffer();
	}
	public void stopProcess( )
	{
		clearMIDIEventBuffer();
	}
	public void suspendProcess( )
	{
		clearMIDIEventBuffer();
	}
	public void resumeProcess( )
	{
		clearMIDIEventBuffer();
	}
	
	/**
	 * procData.midiEventList must be non-null. Its head node is never compared or replaced, so
	 * each new event is always inserted somewhere after the head.
	 */
	public void process( ProcessData procData )
	{
		for ( int i=0; i<_usedEvents; i++ )
		{
			MidiEvent mev = _eventBuffer[i];
			MidiEvent dev = procData.midiEventList;
			
			// find nearest position
			while ( dev.next != null )
			{
				if ( mev.offsetFrames < dev.next.offsetFrames ) break;
				dev = dev.next;
			}
			
			// mev must take over dev's successor before dev is relinked; doing it the other way
			// round would lose the rest of the list.
			mev.next = dev.next;
			dev.next = mev;
		}
		
		// The merged slots are still linked in procData's list, but the next send calls will
		// overwrite those same objects. That list must therefore be consumed before new events are
		// queued.
		_usedEvents = 0;
		
		return;
	}
	
	
	public MidiController( )
	{
		this( 64 );
		
		return;
	}
	/**
	 * Sizes below 16 are raised to 16. By default, events are addressed to all 16 port bits
	 * (0xFFFF).
	 */
	public MidiController( int eventBufferSize )
	{
		this.midiOutPorts		= 0xFFFF;

		if ( eventBufferSize < 16 ) eventBufferSize = 16;
		
		_eventBufferSize	= eventBufferSize;
		_eventBuffer		= new MidiEvent[_eventBufferSize];
		for ( int i=0; i<_eventBufferSize; i++ ) _eventBuffer[i] = new MidiEvent();
		_usedEvents			= 0;
		
		return;
	}
}
