package sora.graybox.efx;

import sora.graybox.GrayBox;
import sora.graybox.IGrayBoxModule;
import sora.graybox.ProcessData;

/**
 * Same structure as EFXStereoDelay: line 1 feeds the left channel and line 2 the right, sharing
 * one write cursor.
 */
public class EFXStereoReverb extends EffectorBase implements IGrayBoxModule
{
	//////////////////////////////////////////////////////////////////////////////////////////////

	private int       _ringBufferSizeBits = 15;
	/**
	 * Size must be a power of two so that masking wraps indices; the default is 2^15 = 32768
	 * frames.
	 */
	private int       _ringBufferSize     = 1 << _ringBufferSizeBits;
	private int       _ringBufferMask     = _ringBufferSize - 1;   //For AND operation..

	private float     _delayBuffer1[] = null;  //Delay 1 line
	private float     _delayBuffer2[] = null;  //Delay 2 line

	private float     _sampleRate = 44100.0f; //Sampling Rate

	private int       _wp = 0;                   //Writes the cursor position, this delay must be common to the left and right.

	//Delay 1
	private float     _feedBack1 = 0.4f;         //Feedback level
	private int       _rp1       = 0;            //Read the pointer position of the cursor
	private int       _delay1    = 0;            //The delay (sample frame n) of 1
	private float     _delayTime1 = 0.0f;        //Delay (seconds)

	//Delay 2
	private float     _feedBack2 = 0.4f;         //Feedback level
	private int       _rp2       = 0;            //Read the pointer position of the cursor
	private int       _delay2    = 0;            //The delay (sample frame n) of the 2
	private float     _delayTime2 = 0.0f;        //Delay (seconds)

	//////////////////////////////////////////////////////////////////////////////////////////////

	public int getRingBufferSize()
	{
		return _ringBufferSize;
	}

	public float getSampleRate()
	{
		return _sampleRate;
	}

	/**
	 * Delays are kept in frames and only the seconds are recomputed. For example, 15435 frames is
	 * 0.35 s at 44100 Hz and 0.175 s at 88200 Hz.
	 */
	public void setSampleRate(float rate)
	{
		_sampleRate = rate;

		_delayTime1 = _delay1 / _sampleRate;
		_delayTime2 = _delay2 / _sampleRate;
	}

	//////////////////////////////////////////////////////////////////////////////////////////////

	public float getDelayFeedBackLevel1()
	{
		return _feedBack1;
	}

	public float getDelayFeedBackLevel2()
	{
		return _feedBack2;
	}

	public void setDelayFeedBackLevel1(float val)
	{
		_feedBack1 = val;
	}

	public void setDelayFeedBackLevel2(float val)
	{
		_feedBack2 = val;
	}

	//////////////////////////////////////////////////////////////////////////////////////////////

	public float getDelayTime1()
	{
		return _delayTime1;
	}

	public float getDelayTime2()
	{
		return _delayTime2;
	}

	public float setDelayTime1(float val)
	{
		// Seconds become whole frames by truncation: 0.25 s at 44100 Hz gives 11025. Longer delays
		// are capped at the mask, 32767 frames with the default size.
		int df = (int)(val * _sampleRate);

		if(df > _ringBufferMask) df = _ringBufferMask;  //Maximum can be filled from is the size of the ring buffer

		_delay1    = df;
		// mask - delay ahead modulo the size is delay + 1 slots behind the write cursor. Output
		// therefore lags input by _delay1 + 1 frames, and a delay of 0 still lags one frame.
		_rp1       = (_wp + (_ringBufferMask - _delay1)) & _ringBufferMask;
		_delayTime1 = df / _sampleRate;

		return _delayTime1;
	}

	public float setDelayTime2(float val)
	{
		int df = (int)(val * _sampleRate);

		if(df > _ringBufferMask) df = _ringBufferMask;     //Maximum can be filled from is the size of the ring buffer

		_delay2    = df;
		_rp2       = (_wp + (_ringBufferMask - _delay2)) & _ringBufferMask;
		_delayTime2 = df / _sampleRate;

		return _delayTime2;
	}

	//////////////////////////////////////////////////////////////////////////////////////////////

	public int getDelayFrame1()
	{
		return _delay1;
	}

	public int getDelayFrame2()
	{
		return _delay2;
	}

	public void setDelayFrame1(int val)
	{
		// Same as setDelayTime1 but takes frames directly. Only the upper bound is clamped.
		_delay1 = val;

		if(_delay1 > _ringBufferMask) _delay1 = _ringBufferMask;

		_rp1        = (_wp + (_ringBufferMask - _delay1)) & _ringBufferMask;
		_delayTime1 = _delay1 / _sampleRate;
	}

	public void setDelayFrame2(int val)
	{
		_delay2 = val;

		if(_delay2 > _ringBufferMask) _delay2 = _ringBufferMask;

		_rp2        = (_wp + (_ringBufferMask - _delay2)) & _ringBufferMask;
		_delayTime2 = _delay2 / _sampleRate;
	}

	//////////////////////////////////////////////////////////////////////////////////////////////

	public void setEffectParam()
	{
		// Defaults are mix 0.2, line 1 at 0.25 s and line 2 at 0.35 s, both with feedback 0.4,
		// converted at the current _sampleRate.
		setEffectParam(0.2f, 0.25f, 0.4f, 0.35f, 0.4f);
	}

	public void setEffectParam(float mix, float delayTime1, float feedBackLevel1, float delayTime2, float feedBackLevel2)
	{
		_mix =  mix;
		// The dry level is derived from mix: mix 0.2 keeps 0.8 of the dry signal.
		_antiMix = 1.0f - _mix;

		setDelayTime1(delayTime1);
		setDelayTime2(delayTime2);   

		_feedBack1 = feedBackLevel1;
		_feedBack2 = feedBackLevel2;
	}

	//////////////////////////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////////////////////////

	public EFXStereoReverb()
	{
		this(15);
	}

	public EFXStereoReverb(int bufferSizeBits)
	{
		// Bits are clamped to 4..20, giving 16 to 1048576 frames per line. The buffers are
		// allocated only here and never resized.
		if(bufferSizeBits > 20) {
			bufferSizeBits = 20;
		}else if(bufferSizeBits < 4) {
			bufferSizeBits = 4;
		}

		_ringBufferSizeBits = bufferSizeBits;
		_ringBufferSize     = 1 << _ringBufferSizeBits;
		_ringBufferMask     = _ringBufferSize - 1;

		_delayBuffer1 = new float[_ringBufferSize];
		_delayBuffer2 = new float[_ringBufferSize];

		clearBuffer();
		// Converted at the default 44100 Hz. connectModule later adopts the host rate and keeps
		// the frame counts.
		setEffectParam();
	}

	//////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public void applyEffect(float[] outL, float[] outR, int startFrame, int sampleFrames)
	{
		//-----------------------
		//sample frame processing
		//-----------------------
		for(int i = startFrame, count = startFrame + sampleFrames; i < count; ++i) {
			//Calculate the sample data for the left side
			//Copy the delay data to a temporary variable
			float del     = _delayBuffer1[_rp1];

			// The read comes before this write in each frame, so even the maximum delay reads old
			// data. Feedback re-enters the line, while the output mixes in the delayed sample
			// without the feedback scaling.
			_delayBuffer1[_wp] = outL[i] + (del * _feedBack1); 

			/////////////////////////////////////////////
			outL[i] = (outL[i] * _antiMix) + (del * _mix); //Mixing reverb sound
			/////////////////////////////////////////////

			//Calculate the sample data for the right side
			//Copy the delay data to a temporary variable
			del = _delayBuffer2[_rp2];

			_delayBuffer2[_wp] = outR[i] + (del * _feedBack2);

			/////////////////////////////////////////////
			outR[i] = (outR[i] * _antiMix) + (del * _mix); //Mixing reverb sound
			/////////////////////////////////////////////

			//advances the cursor in both the read
			//and increments the write cursor

			_rp1 = (_rp1 + 1) & _ringBufferMask;
			_rp2 = (_rp2 + 1) & _ringBufferMask;
			// Masking keeps all cursors in range and their spacing fixed, so the delays hold
			// across calls.
			_wp  = (_wp  + 1) & _ringBufferMask;
		}
	}

	//////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public void resetParameters()
	{
		setEffectParam();
	}

	//////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public void clearBuffer()
	{
		for(int i = 0; i < _ringBufferSize; ++i) {
			_delayBuffer1[i] = _delayBuffer2[i] = 0.0f;
		}
	}

	//////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public void initialize()
	{
		clearBuffer();
		setEffectParam();
	}

	//////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public void updateSampleRate(float sampleRate)
	{
		setSampleRate(sampleRate);
	}

	@Override
	public void updateAudioChannels(int ch)
	{
	}

	@Override
	public void updateProcessBlockSize(int size)
	{
	}

	//////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public void resetModule()
	{
		initialize();
	}

	@Override
	public void initiModule()
	{
		initialize();
	}

	@Override
	public void connectModule(GrayBox host)
	{
		clearBuffer();

		// The lines are wiped and the host rate adopted. Frame delays stay, so only the seconds
		// change.
		setSampleRate(host.getSampleRate());
	}

	@Override
	public void disconnectModule()
	{
		clearBuffer();
	}

	@Override
	public void updateBypassStatus(boolean bypass)
	{
		// Any bypass change wipes both lines, so no stale tail plays when processing resumes.
		clearBuffer();
	}

	@Override
	public void startProcess()
	{
		clearBuffer();
	}

	@Override
	public void stopProcess()
	{
		clearBuffer();
	}

	@Override
	public void suspendProcess()
	{
		clearBuffer();
	}

	@Override
	public void resumeProcess()
	{
		clearBuffer();
	}

	//////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public void process(ProcessData procData)
	{
		// Uses channels 0 and 1 only and works in place on frames offsetFrames to offsetFrames +
		// sampleFrames - 1.
		float[] outL = procData.audioOut[0];
		float[] outR = procData.audioOut[1];

		//-----------------------
		//sample frame processing
		//-----------------------
		for(int i = procData.offsetFrames, count = procData.offsetFrames + procData.sampleFrames; i < count; ++i) {
			//Calculate the sample data for the left side
			//Copy the delay data to a temporary variable
			float del     = _delayBuffer1[_rp1];

			// Same per-frame steps as applyEffect, on the host's buffers.
			_delayBuffer1[_wp] = outL[i] + (del * _feedBack1); 

			/////////////////////////////////////////////
			outL[i] = (outL[i] * _antiMix) + (del * _mix); //Mixing reverb sound
			/////////////////////////////////////////////

			//Calculate the sample data for the right side
			//Copy the delay data to a temporary variable
			del = _delayBuffer2[_rp2];

			_delayBuffer2[_wp] = outR[i] + (del * _feedBack2);

			/////////////////////////////////////////////
			outR[i] = (outR[i] * _antiMix) + (del * _mix); //Mixing reverb sound
			/////////////////////////////////////////////

			//advances the cursor in both the read
			//and increments the write cursor

			_rp1 = (_rp1 + 1) & _ringBufferMask;
			_rp2 = (_rp2 + 1) & _ringBufferMask;
			_wp  = (_wp  + 1) & _ringBufferMask;
		}
	}

	//////////////////////////////////////////////////////////////////////////////////////////////
}
