/*
 * Plays a loaded SMFSequence as a GrayBox module by walking its linked event list one sample frame
 * at a time. Due events are copied into a preallocated MidiEvent pool and then spliced into the
 * host's event list in frame order. Timing is a fixed-point countdown: _evTimer holds the ticks
 * left before _trackPos fires, and each frame adds _evTimerStep (ticks per sample scaled by 2^24)
 * to an accumulator whose whole part is subtracted. The step depends on division, sample rate and
 * tempo, so the setters of those values recompute it. Lifecycle callbacks empty the pool.
 */
package sora.graybox.smf;

import sora.graybox.GrayBox;
import sora.graybox.IGrayBoxModule;
import sora.graybox.MidiEvent;
import sora.graybox.ProcessData;

/**
 *	IGrayBoxModuleを実装したSMFシーケンサーエンジン
 */
public final class SMFSequencer implements IGrayBoxModule
{
	///////////////////////////////////
	//// MIDIイベントバッファ

	private MidiEvent[]		_eventBuffer		= null;
	private int				_eventBufferSize	= 256;
	private int				_usedEvents			= 0;

	/**
	 * Indexes every slot up to _eventBufferSize, so the pool must already be allocated, which both
	 * constructors ensure.
	 */
	public void clearMIDIEventBuffer()
	{
		for( int p = 0; p < _eventBufferSize; p++ )		_eventBuffer[p].clear();
		_usedEvents = 0;
	}
	/**
	 * @return int
	 */
	public int getEventBufferSize()
	{
		return	_eventBufferSize;
	}
	/**
	 * @param size
	 * @return int
	 */
	public int setEventBufferSize( int size )
	{
		// Same size keeps the pool and its used count; any other size replaces the pool with fresh
		// events and drops buffered ones.
		if( size == _eventBufferSize )		return	_eventBufferSize;
		
		_eventBuffer = new MidiEvent[size];
		for( int p = 0; p < size; p++ )		_eventBuffer[p] = new
																	 MidiEvent();
		
		_usedEvents = 0;
		_eventBufferSize = size;
		
		return	size;
	}

	///////////////////////////////////
	//// インスタンス変数

	// シーケンスデータ
	private SMFSequence	_sequence			= null;
	private SMFTrackEvent	_track				= null;
	private int				_division			= 480;
	private SMFTrackEvent	_loopStart			= null;
	private SMFTrackEvent	_loopEnd			= null;

	// シーケンスデータの取得・設定
	/**
	 * @return SMFSequence
	 */
	public SMFSequence getSequence()
	{
		return	_sequence;
	}
	/**
	 * @param sequence
	 * @return boolean
	 */
	public boolean setSequence( SMFSequence sequence )
	{
		initialize();
		
		if( sequence.getTrack() == null )		return	false;			// Verify loading status
		
		_sequence	= sequence;
		
		_track		= sequence.getTrack();
		_division	= sequence.division;
		_loopStart	= sequence.getLoopStart();
		_loopEnd	= sequence.getLoopEnd();
		
		// _refTime / _tempo is ticks per sample: 480 * 1e6 / 44100 / 500000 ≈ 0.021769, times 2^24
		// gives a step of about 365,218.
		_refTime	= _division * 1000000.0f / _sampleRate;
		_evTimerStep = (int)(_refTime / _tempo * _EV_TIMER_FPVALUE_N);
		
		gotoHead();
		
		return	true;
	}

	// 再生状態
	public int					midiOutPorts		= 0xFFFF;
	/**
	 * Events pass when type is at most this value; 0x00FF admits channel and SysEx types but not
	 * meta events (0xFF00 and above), while 0xFFFF admits all.
	 */
	private int					_eventFilter		= 0x00FF;
	private float				_sampleRate			= 44100.0f;
	
	/**
	 * Microseconds per quarter note; 500000 is 120 BPM.
	 */
	private double				_tempo				= 500000;

	private boolean			_isPlay				= false;
	private boolean			_loopPlay			= false;

	/**
	 * Next event to fire; null means the end of the track was reached.
	 */
	private SMFTrackEvent		_trackPos			= null;

	// イベント再生タイマー
	private final int		_EV_TIMER_FPBITS	= 24;
	/**
	 * The accumulator keeps sub-tick fractions below 2^24; only the bits above are removed from
	 * _evTimer.
	 */
	private final int		_EV_TIMER_FPVALUE	= ( 1 << _EV_TIMER_FPBITS );
	private final int		_EV_TIMER_FPMASK	= _EV_TIMER_FPVALUE - 1;
	private final double	_EV_TIMER_FPVALUE_N	= _EV_TIMER_FPVALUE;

	private double			_refTime			= 0.0;

	private int				_evTimer			= 0;
	private int				_evTimerAFP			= 0;
	private int				_evTimerStep		= 0;

	// 状態の取得・設定
	/**
	 * @return float
	 */
	public float getSampleRate() { return	_sampleRate;}
	/**
	 * @param val
	 */
	public void setSampleRate( float val )
	{
		_sampleRate = val;
		
		_refTime = (double)_division * 1000000 / _sampleRate;
		_evTimerStep = (int)(_refTime / _tempo * _EV_TIMER_FPVALUE_N);
	}

	/**
	 * @return boolean
	 */
	public boolean getOutputMetaMessage() { return	_eventFilter == 0xFFFF; }
	/**
	 * @param flag
	 */
	public void setOutputMetaMessage( boolean flag ) { _eventFilter = flag ? 0xFFFF : 0x00FF; }

	/**
	 * @return boolean
	 */
	public boolean playable() { return	_track != null; }
	/**
	 * @return boolean
	 */
	public boolean isPlay() { return	_isPlay; }
	/**
	 * @return boolean
	 */
	public boolean isLoopPlay() { return	_loopPlay; }
	/**
	 * @return boolean
	 */
	public boolean	endOfTrack() { return	_trackPos == null; }

	// 動作
	public void reset()
	{
		// Keeps the sequence and loop flag; gotoHead recomputes the zeroed step when a track is
		// loaded.
		_tempo		= 500000;
		_isPlay		= false;
		_trackPos	= null;
		_refTime	= (double)_division * 1000000 / _sampleRate;
		_evTimer	= 0;
		_evTimerAFP	= 0;
		_evTimerStep = 0;
		
		gotoHead();
	}
	/**
	 * Sample rate, pool, output ports and event filter are left as they are.
	 */
	public void initialize()
	{
		_sequence	= null;
		_track		= null;
		_division	= 480;
		_loopStart	= null;
		_loopEnd	= null;
		
		_tempo		= 500000;
		_isPlay		= false;
		_loopPlay	= false;
		_trackPos	= null;
		_refTime	= 0.0;
		_evTimer	= 0;
		_evTimerAFP	= 0;
		_evTimerStep = 0;
	}
	/**
	 * @return double
	 */
	public double getBPM()
	{
		return	60000000.0 / _tempo;
	}
	/**
	 * @param val
	 */
	public void setBPM( double val )
	{
		// Lasts until the next tempo event or gotoHead, which restores 500000.
		_tempo = 60000000.0 / val;
		_evTimerStep = (int)(_refTime / _tempo * _EV_TIMER_FPVALUE_N);
	}
	/**
	 * @return boolean
	 */
	public boolean play()
	{
		return	play( false );
	}
	/**
	 * @param resume
	 * @return boolean
	 */
	public boolean play( boolean resume )
	{
		if( _track == null )
		{
			return	false;
		}
		
		// Without resume, or once the track has ended, playback restarts from the first event.
		if( !resume || ( _trackPos == null ) )
		{
			gotoHead();
		}
		
		_isPlay = true;
		
		return	true;
	}
	public void stop() { stop( false ); }
	
	
	/**
	 * @param pause
	 */
	public void stop( boolean pause )
	{
		_isPlay = false;
		
		if( _track == null )
		{
			return;
		}
		
		if( !pause )
		{
			gotoHead();
		}
	}
	
	/**
	 * @param v
	 */
	public void	loopPlay( boolean v )
	{
		_loopPlay = v;
	}
	public void gotoHead()
	{
		if( _track == null )
		{
			return;
		}
		
		_trackPos   = _track;
		// Tempo is reset here because tempo events before the new position are not replayed.
		_tempo      = 500000; _evTimerStep = (int)( _refTime / _tempo * _EV_TIMER_FPVALUE_N );
		// The first event fires after its own delta time.
		_evTimer    = _trackPos.deltaTime;
		_evTimerAFP = 0;
	}

	///////////////////////////////////
	//// IGrayBoxModule

	/**
	 * @param sampleRate
	 */
	@Override
	public void updateSampleRate( float sampleRate ) { setSampleRate( sampleRate ); }
	/**
	 * @param ch
	 */
	@Override
	public void updateAudioChannels( int ch ) {}
	/**
	 * @param size
	 */
	@Override
	public void updateProcessBlockSize( int size ) {}
	/**
	 * Each lifecycle callback empties the pool so no earlier block's events are handed to the
	 * host.
	 */
	@Override
	public void resetModule() { clearMIDIEventBuffer(); reset(); }
	@Override
	public void initiModule() { clearMIDIEventBuffer(); initialize(); }
	/**
	 * @param host
	 */
	@Override
	public void connectModule( GrayBox host ) { clearMIDIEventBuffer(); setSampleRate( host.getSampleRate() ); }
	@Override
	public void disconnectModule() { clearMIDIEventBuffer(); }
	/**
	 * @param flag
	 */
	@Override
	public void updateBypassStatus( boolean flag ) { clearMIDIEventBuffer(); }
	@Override
	public void startProcess() { clearMIDIEventBuffer(); }
	@Override
	public void stopProcess() { clearMIDIEventBuffer(); }
	@Override
	public void suspendProcess() { clearMIDIEventBuffer(); }
	@Override
	public void resumeProcess() { clearMIDIEventBuffer(); }
	/**
	 * @param procData
	 */
	@Override
	public void process( ProcessData procData )
	{
		// Events are buffered only while playing; a stopped sequencer leaves the host list
		// untouched.
		if( !_isPlay ) return;

		// 処理ブロック分MIDIイベントを進めてバッファにストック
		_usedEvents = 0;
		int end = procData.offsetFrames + procData.sampleFrames;
		for( int bufferPos = procData.offsetFrames; bufferPos < end; bufferPos++ )
		{
			// イベント時間に到達した
			while( _evTimer <= 0 ) {
				// ループ終端まで来たらループポイントに移動する条件ならループ
				if( ( _trackPos == _loopEnd ) && _loopPlay ) {
					// At the loop end the loop-start event is emitted in place of the end event,
					// then playback continues after it.
					_trackPos = _loopStart;
				}
				
				// イベントが対象範囲内ならばバッファへ格納
				if( _trackPos.type <= _eventFilter && _usedEvents < _eventBufferSize ) {
					// When the pool is full the event is dropped, but tempo and position still
					// advance.
					MidiEvent ev = _eventBuffer[_usedEvents++];
					
					ev.next        = null;
					ev.midiPorts   = midiOutPorts;
					ev.offsetFrames  = bufferPos;
					
					ev.type        = _trackPos.type;
					ev.channel       = _trackPos.channel;
					ev.value0       = _trackPos.value0;
					ev.value1       = _trackPos.value1;
					ev.data        = _trackPos.data;
					ev.dataSize    = _trackPos.dataSize;
				}
				
				// テンポイベントを処理
				if( _trackPos.type == 0xFF51 ) {
					// Tempo events are applied even when the filter keeps them out of the output.
					_tempo = _trackPos.value0;
					_evTimerStep = (int)( _refTime / _tempo * _EV_TIMER_FPVALUE_N );
				}
				
				// 次のイベントに進む
				if( ( _trackPos = _trackPos.next ) != null ) _evTimer += _trackPos.deltaTime;
				else if( _loopPlay ) gotoHead();
				else for( _isPlay = false, _evTimer = 1; bufferPos < end; bufferPos++ ) {}
			}
			// With a step of 365,218, 45 frames leave 16,434,810 in the accumulator; the 46th
			// makes 16,800,028, so one tick is removed and 22,812 remains.
			_evTimerAFP += _evTimerStep;
			_evTimer -= ( _evTimerAFP >> _EV_TIMER_FPBITS );
			_evTimerAFP &= _EV_TIMER_FPMASK;
		}

		// MIDIイベントキューにバッファの情報を転移
		MidiEvent mep = procData.midiEventList;
		// mep is not rewound, which relies on buffered offsets never decreasing.
		for( int p = 0; p < _usedEvents; p++ ) {
			MidiEvent ev = _eventBuffer[p];
			while( ( mep.next != null ) && ( ev.offsetFrames >= mep.next.offsetFrames ) ) mep = mep.next;
			ev.next  = mep.next; mep.next = ev;
		}
	}

	///////////////////////////////////
	//// 構築

	public SMFSequencer() { this( 512 ); }
	
	
	/**
	 * @param eventBufferSize
	 */
	public SMFSequencer( int eventBufferSize ) {
		// The no-argument constructor passes 512, overriding the field's initial 256.
		_eventBufferSize = eventBufferSize;
		_eventBuffer = new MidiEvent[_eventBufferSize];
		for( int p = 0; p < _eventBufferSize; p++ ) _eventBuffer[p] = new MidiEvent();
		_usedEvents = 0;
	}
}

// end of file
