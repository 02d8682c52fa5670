package sora.graybox.smf;

/**
 *	SMFシーケンスデータクラス
 */
public class SMFSequence
{
	///////////////////////////////////
	//// インスタンス変数

	private int				_format				= 0;
	private boolean			_multiPacketSysEx	= true;
	
	private SMFTrackEvent		_track				= null;
	public int					division			= 480;
	private SMFTrackEvent		_loopStart			= null;
	private SMFTrackEvent		_loopEnd			= null;


	///////////////////////////////////
	//// インスタンス変数の取得・設定

	/**
	 * @param trk
	 */
	public void setTrack( SMFTrackEvent trk )
	{
		clear();
		_track = trk;
	}
	/**
	 * @return SMFTrackEvent
	 */
	public SMFTrackEvent getTrack()
	{
		return	_track;
	}
	/**
	 * @return boolean
	 */
	public boolean getLoopable()
	{
		return	(_loopStart != null);
	}
	/**
	 * @return SMFTrackEvent
	 */
	public SMFTrackEvent getLoopStart()
	{
		return	_loopStart;
	}
	/**
	 * @return SMFTrackEvent
	 */
	public SMFTrackEvent getLoopEnd()
	{
		return	_loopEnd;
	}
	/**
	 * @return boolean
	 */
	public boolean setLoopPoint()
	{
		return	setLoopPoint(null, null);
	}
	/**
	 * @param start
	 * @param end
	 * @return boolean
	 */
	public boolean setLoopPoint( SMFTrackEvent start, SMFTrackEvent end )
	{
		if( _track == null )		return	false;
		
		_loopStart = null;
		_loopEnd = null;
		
		if( ( start == null ) || ( end == null ) )	return	false;
		if( start == end )							return	false;

		
		// start->endにループポイントとしてふさわしい区間かを調べる
		int timer = 0;
		SMFTrackEvent crnt = start.next;
		while( crnt != null )
		{
			timer += crnt.deltaTime;													// カウントを進める
			if( crnt == end )		break;												// endで発見
			crnt = crnt.next;															// 次へ
		}
		if( crnt == null )			return	false;										// endが見つからず
		if( timer == 0 )			return	false;										// 正常に時間が間空いているかの確認
		
		_loopStart = start;																// 正常なときのみ設定
		_loopEnd = end;
		
		return	true;
	}

	///////////////////////////////////
	//// 構築・消去

	public void clear()
	{
		_track = null;
		division = 480;
		_loopStart = null;
		_loopEnd = null;
	}
	public SMFSequence()
	{
	}
	/**
	 * @param bytes
	 */
	public SMFSequence( byte[] bytes )
	{
		loadBytes( bytes, true );
	}
	/**
	 * @param bytes
	 * @param mps
	 */
	public SMFSequence( byte[] bytes, boolean mps )
	{
		loadBytes( bytes, mps );
	}

	///////////////////////////////////
	//// SMFのロード

	/**
	 * @param bytes
	 * @param mps
	 * @return boolean
	 */
	public boolean loadBytes( byte[] bytes, boolean mps )
	{
		if( bytes.length <= 16 )		return	false;
		
		_multiPacketSysEx = mps;
		
		int				end				= bytes.length;
		ByteArray		bin	 			= new ByteArray( bytes );

		if( bin.readInt32() != 0x4D546864 )	return	false;							// Check if standard MIDI
		bin.position += 4;
		
		_format = bin.readUint16();							bin.position += 2;		// Read format
		int	division = bin.readUint16();										// Read ticks per quarter note

		if( ( _format >= 2 ) || ( ( division & 0x8000 ) != 0 ) )
		{
			return	false;
		}

		
		SMFTrackEvent headEvent = new SMFTrackEvent( 0, 0x80, 0, 0, 0 );
		int	chunkType, chunkSize;


		// Process all MTrk chunks
		try
		{
			while( bin.position < end )
			{
				chunkType = bin.readInt32();
				chunkSize = bin.readInt32();
				if( chunkSize < 0 )									return	false;
				if( chunkSize > end - bin.position )					chunkSize = end - bin.position;

				switch( chunkType )
				{
				case	0x4D54726B:														// MTrk
					if( !_read_MTrk( bin, chunkSize, headEvent ) )		return	false;
					break;
				default:
					bin.position += chunkSize;
					break;
				}
			}
		}
		catch( ArrayIndexOutOfBoundsException e )										// Data ends inside a chunk header or an event
		{
			return	false;
		}
	
		// 正常に読み込めたらデータを格納
		clear();
		if( _format != 0 )
		{
			_removeUnecEvents( headEvent );
		}
		_track = headEvent.next;
		this.division = division;
		
		return	true;
	}
	/**
	 * @param bin
	 * @param chunkSize
	 * @param headEvent
	 * @return boolean
	 */
	private boolean _read_MTrk( ByteArray bin, int chunkSize, SMFTrackEvent headEvent )
	{
		int				midiEventType		= 0;
		int				midiEventChannel	= 0;
		int				deltaTime			=   0;
		int				simulSysEx			=   0;
		SMFTrackEvent	newEvent			= null;
		SMFTrackEvent	curEvent			= headEvent;
		
		int end = bin.position + chunkSize;
		for( ; bin.position < end; )
		{
			deltaTime = bin.readVarLeng();									// Read in the delta time

			if( simulSysEx > 0 )
			{
				deltaTime += simulSysEx;	simulSysEx = 0;				// Add delta-time from last track event to the current delta-time
			}

			int code = bin.readUint8();
			if( ( code & 0x80 ) != 0 )											// Read event type
			{
				if( code < 0xF0 )
				{ midiEventType = code & 0xF0; midiEventChannel = code & 0x0F; }
				else
				{ midiEventType = code; midiEventChannel = 0; }
			}
			else																				// Running status
			{
				bin.position--;
			}

			switch( midiEventType )
			{
			case	0x80:																// [0x8n] Note off
			case	0x90:																// [0x9n] Note on
			case	0xA0:																// [0xAn] Aftertouch
			case	0xB0:																// [0xBn] Control change
			case	0xE0:																// [0xEn] Pitchbend change
				curEvent =
					_insertTrackEvent( curEvent,
									   new SMFTrackEvent( deltaTime, midiEventType, midiEventChannel,
														  bin.readInt8(), bin.readInt8() ) );
				break;
			case	0xC0:																// [0xCn] Program change
			case	0xD0:																// [0xDn] Channel pressure
				curEvent =
					_insertTrackEvent( curEvent,
									   new SMFTrackEvent( deltaTime, midiEventType, midiEventChannel,
														  bin.readInt8(), 0 ) );
				break;
			case	0xF0:																// [0xF0] SysEx
				newEvent = new SMFTrackEvent( deltaTime, 0xF0, 0, 0, 0 );
				curEvent = _insertTrackEvent( curEvent, newEvent );
				if( _multiPacketSysEx )
				{
					newEvent.dataSize = bin.readVarLeng();								// Read data size for MetaEvent or SysEx
					if( !_canRead( bin, end, newEvent.dataSize ) )
					{
						bin.position = end;
						return	false;
					}
					newEvent.data     = new byte[ newEvent.dataSize ];
					bin.readBytes( newEvent.data, 0, newEvent.dataSize );
				}
				else
				{
					int		crntPos		= bin.position;
					int		dsize		= 0;
					int		pcount		= 0;
					
					while( true )
					{
						dsize = bin.readVarLeng();
						if( !_canRead( bin, end, dsize ) )
						{
							bin.position = end;
							return	false;
						}
						newEvent.dataSize += dsize;
						bin.position += dsize;
						pcount++;
						
						if( ( bin.bytes[ bin.position-1 ] & 0xFF ) == 0xF7 )
						{
							newEvent.data = new byte[ newEvent.dataSize ];
							bin.position = crntPos;
							
							dsize = 0;
							while( true )
							{
								int packetSize = bin.readVarLeng();
								bin.readBytes( newEvent.data, dsize, packetSize );
								pcount--;
								
								if( pcount <= 0 )							break;
								
								dsize += packetSize;
								while( ( bin.bytes[ bin.position++ ] & 0x80 ) != 0 );			// Skip delta time
								bin.position++;												// Skip status byte
							}
							
							break;
						}
						else
						{
							simulSysEx += bin.readVarLeng();
							bin.position++;												// Skip status byte
						}
					}
				}
				
				break;
				
			case	0xF7:																// [0xF7] SysEx
				if( _multiPacketSysEx )
				{
					newEvent = new SMFTrackEvent( deltaTime, 0xF7, 0, 0, 0 );
					curEvent = _insertTrackEvent( curEvent, newEvent );
					newEvent.dataSize = bin.readVarLeng();								// Read data size for MetaEvent or SysEx
					if( !_canRead( bin, end, newEvent.dataSize ) )
					{
						bin.position = end;
						return	false;
					}
					newEvent.data     = new byte[ newEvent.dataSize ];
					bin.readBytes( newEvent.data, 0, newEvent.dataSize );
				}
				else
				{
					bin.position = end;
					return	false;
				}
				break;
			case	0xFF:																// [0xFF] Meta event
				int metaEventType	= bin.readUint8();
				newEvent = new SMFTrackEvent( deltaTime, 0xFF00 | metaEventType, 0, 0, 0 );
				curEvent = _insertTrackEvent( curEvent, newEvent );

				int metaSize	= bin.readVarLeng();								// Read data size for MetaEvent or SysEx
				if( !_canRead( bin, end, metaSize ) )
				{
					bin.position = end;
					return	false;
				}
				if( metaSize > 0 )
				{
					newEvent.data = new byte[ metaSize ];
					newEvent.dataSize = metaSize;
					bin.readBytes( newEvent.data, 0, metaSize );
				}
				
				switch( metaEventType )															// Read specified meta-event data
				{
				case	0x00:														// [0x00] Track number
				{
					// value0	- track number
					// data		- byte array
					if( newEvent.dataSize >= 2 )
					{
						newEvent.value0 =
							((newEvent.data[0] & 0xFF) << 8) |
							( newEvent.data[1] & 0xFF      );
					}
				}
				break;
				case	0x20:														// [0x20] MIDI channel prefix
				{
					// value0	- MIDI channel
					// data		- byte array
					if( newEvent.dataSize >= 1 )
					{
						newEvent.value0 = newEvent.data[0] & 0xFF;
					}
				}
				break;
				case	0x51:														// [0x51] Set tempo (24bit)
				{
					// value0	- tempo
					// data		- byte array
					if( newEvent.dataSize >= 3 )
					{
						newEvent.value0 =
							((newEvent.data[0] & 0xFF) << 16) |
							((newEvent.data[1] & 0xFF) <<  8) |
							( newEvent.data[2] & 0xFF      );
					}
				}
				break;
				case	0x2F:														// [0x2F] End of track
				{
					bin.position = end;
					return	true;
				}
				}
				break;
			default:
				bin.position = end;
				return	false;
			}
		}
		
		bin.position = end;
		return	true;
	}

	///////////////////////////////////
	//// 内部処理用

	/**
	 * @param bin
	 * @param end
	 * @param size
	 * @return boolean
	 */
	private static boolean _canRead( ByteArray bin, int end, int size )
	{
		return	( size >= 0 ) && ( size <= Math.min( end, bin.bytes.length ) - bin.position );
	}
	/**
	 * @param crnt
	 * @param ev
	 * @return SMFTrackEvent
	 */
	private SMFTrackEvent _insertTrackEvent( SMFTrackEvent crnt, SMFTrackEvent ev )
	{
		if( _format == 0 )
		{
			crnt.next = ev;
			return	ev;
		}
		
		SMFTrackEvent next;
		for( next = crnt.next; next != null; crnt = next, next = next.next )
		{
			if( ev.deltaTime < next.deltaTime )
			{
				next.deltaTime -= ev.deltaTime;
				ev.next         = next;
				crnt.next       = ev;
				return	ev;
			}
			else
			{
				ev.deltaTime -= next.deltaTime;
			}
		}
		
		crnt.next = ev;
		return	ev;
	}
	/**
	 * @param trk
	 */
	private void _removeUnecEvents( SMFTrackEvent trk )
	{
		if( trk == null )		return;
		
		for( ; trk.next != null; trk = trk.next )
		{
			while( trk.next.type == 0xFF2F /* End of track */ )
			{
				SMFTrackEvent	ev_ue = trk.next;
				if( ev_ue.next == null )			return;
				ev_ue.next.deltaTime += ev_ue.deltaTime;
				trk.next = ev_ue.next;
			}
		}
	}

	///////////////////////////////////
	//// 内部クラス「ByteArray」

	/**
	 * ByteArray
	 */
	static private final class ByteArray
	{
		byte[]	bytes		= null;
		int		position	= 0;

		///////////////////////////////////
		//// ByteArray内部処理用

		/**
		 * @param dst
		 * @param offset
		 * @param length
		 */
		void readBytes( byte[] dst, int offset, int length )
		{
			int p = offset;
			int end = offset+length;
			
			while( p < end )
			{
				dst[ p++ ] = bytes[ position++ ];
			}
		}
		/**
		 * @return byte
		 */
		byte readByte() { return	bytes[ position++ ]; }
		/**
		 * @return int
		 */
		int readInt8() { return	bytes[ position++ ]; }
		
		/**
		 * @return int
		 */
		int readUint8() { return	bytes[ position++ ] & 0xFF; }
		/**
		 * @return int
		 */
		int readInt16() { return	(bytes[ position++ ] << 8) | (bytes[ position++ ] & 0xFF); }
		/**
		 * @return int
		 */
		int readUint16() { return	((bytes[ position++ ] & 0xFF) << 8) | (bytes[ position++ ] & 0xFF); }
		/**
		 * @return int
		 */
		int readInt32() { return	((bytes[ position++ ] & 0xFF) << 24) | ((bytes[ position++ ] & 0xFF) << 16) | ((bytes[ position++ ] & 0xFF) <<  8) | (bytes[ position++ ] & 0xFF); }
		/**
		 * @return int
		 */
		int	readVarLeng()
		{
			int value = 0;
			int b     = 0;
			do
			{
				b      = bytes[ position++ ] & 0xFF;
				value = ( value << 7 ) | ( b & 0x7F );
			} while( ( b & 0x80 ) != 0 );
			
			return	value;
		}

		///////////////////////////////////
		//// ByteArray構築

		/**
		 * @param bytes
		 */
		public ByteArray( byte[] bytes )
		{
			this.bytes = bytes;
			position = 0;
		}
	}

}

// end of file
