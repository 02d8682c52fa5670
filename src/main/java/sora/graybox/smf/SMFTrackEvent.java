/*
 * Holds one node of a singly linked SMF event list. deltaTime counts ticks since the previous
 * node; type is a status byte or 0xFF00 plus a meta type; value0/value1 hold data bytes or a
 * decoded meta value; data/dataSize carry payloads.
 */
package sora.graybox.smf;

/**
 *	SMFのトラックイベントクラス
 */
public class SMFTrackEvent
{
	public SMFTrackEvent		next				= null;
	public int					deltaTime			= 0;
	public int					channel				= 0;
	public int					type				= 0x80;
	public int					value0				= 0;
	public int					value1				= 0;
	public byte[]				data				= null;
	public int					dataSize			= 0;

	public void clear()
	{
		next		= null;
		deltaTime	= 0;
		channel		= 0;
		type		= 0x80;
		value0		= 0;
		value1		= 0;
		data		= null;
		dataSize	= 0;
	}

	public SMFTrackEvent() {}
	/**
	 * @param deltaTime
	 * @param type
	 * @param channel
	 * @param value0
	 * @param value1
	 */
	public SMFTrackEvent( int deltaTime, int type, int channel, int value0, int value1 )
	{
		this.deltaTime = deltaTime;
		this.type      = type;
		this.channel   = channel;
		this.value0    = value0;
		this.value1    = value1;
	}
}

// end of file
