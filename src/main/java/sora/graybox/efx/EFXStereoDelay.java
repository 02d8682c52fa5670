package sora.graybox.efx;

import sora.graybox.GrayBox;
import sora.graybox.IGrayBoxModule;
import sora.graybox.ProcessData;

/**
 * Two independent feedback delay lines, one per channel, sharing one write cursor. Each read
 * cursor trails the write cursor by its delay.
 */
public class EFXStereoDelay extends EffectorBase implements IGrayBoxModule
{
	//////////////////////////////////////////////////////////////////////////////////////////////

	private int       _ringBufferSizeBits = 15;
	/**
	 * Size must be a power of two so that masking wraps indices; the default is 2^15 = 32768
	 * frames.
	 */
	private int       _ringBufferSize     = 1 << _ringBufferSizeBits;
	private int       _ringBufferMask     = _ringBufferSize - 1;   //For AND operation..

	private float     _delayBufferL[] = null;  //Left channel delay line
	private float     _delayBufferR[] = null;  //Right channel delay line

	private float     _sampleRate = 44100.0f; //Sampling Rate

	private int       _wp = 0;                   //Writes the cursor position, this delay must be common to the left and right.

	//LeftChannel
	private float     _feedBackL = 0.4f;         //Feedback level of the left side
	private int       _rpL       = 0;            //Read the pointer position of the cursor
	private int       _delayL    = 0;            //The delay (sample frame n) of the left side
	private float     _delayTimeL = 0.0f;        //The delay (second) Left

	//RightChannel
	private float     _feedBackR = 0.4f;         //Feedback level of the right side
	private int       _rpR       = 0;            //Read the pointer position of the cursor
	private int       _delayR    = 0;            //The delay (sample frame n) of the right side
	private float     _delayTimeR = 0.0f;        //The delay (seconds) of the right side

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
	 * Delays are kept in frames and only the seconds are recomputed. For example, 11025 frames is
	 * 0.25 s at 44100 Hz and 0.125 s at 88200 Hz.
	 */
	public void setSampleRate(float rate)
	{
		_sampleRate = rate;

		_delayTimeL = _delayL / _sampleRate;
		_delayTimeR = _delayR / _sampleRate;
	}

	//////////////////////////////////////////////////////////////////////////////////////////////

	public float getDelayFeedBackLevelL()
	{
		return _feedBackL;
	}

	public float getDelayFeedBackLevelR()
	{
		return _feedBackR;
	}

	public void setDelayFeedBackLevelL(float val)
	{
		_feedBackL = val;
	}

	public void setDelayFeedBackLevelR(float val)
	{
		_feedBackR = val;
	}

	//////////////////////////////////////////////////////////////////////////////////////////////

	public float getDelayTimeL()
	{
		return _delayTimeL;
	}

	public float getDelayTimeR()
	{
		return _delayTimeR;
	}

	public float setDelayTimeL(float val)
	{
		// Seconds become whole frames by truncation: 0.25 s at 44100 Hz gives 11025. Longer delays
		// are capped at the mask, 32767 frames with the default size.
		int df = (int)(val * _sampleRate);

		if(df > _ringBufferMask) df = _ringBufferMask;  //Maximum can be filled from is the size of the ring buffer

		_delayL    = df;
		// mask - delay ahead modulo the size is delay + 1 slots behind the write cursor. Output
		// therefore lags input by _delayL + 1 frames, and a delay of 0 still lags one frame.
		_rpL       = (_wp + (_ringBufferMask - _delayL)) & _ringBufferMask;
		_delayTimeL = df / _sampleRate;

		return _delayTimeL;
	}

	public float setDelayTimeR(float val)
	{
		int df = (int)(val * _sampleRate);

		if(df > _ringBufferMask) df = _ringBufferMask;     //Maximum can be filled from is the size of the ring buffer

		_delayR    = df;
		_rpR       = (_wp + (_ringBufferMask - _delayR)) & _ringBufferMask;
		_delayTimeR = df / _sampleRate;

		return _delayTimeR;
	}

	//////////////////////////////////////////////////////////////////////////////////////////////

	public int getDelayFrameL()
	{
		return _delayL;
	}

	public int getDelayFrameR()
	{
		return _delayR;
	}

	public void setDelayFrameL(int val)
	{
		// Same as setDelayTimeL but takes frames directly. Only the upper bound is clamped.
		_delayL = val;

		if(_delayL > _ringBufferMask) _delayL = _ringBufferMask;

		_rpL        = (_wp + (_ringBufferMask - _delayL)) & _ringBufferMask;
		_delayTimeL = _delayL / _sampleRate;
	}

	public void setDelayFrameR(int val)
	{
		_delayR = val;

		if(_delayR > _ringBufferMask) _delayR = _ringBufferMask;

		_rpR        = (_wp + (_ringBufferMask - _delayR)) & _ringBufferMask;
		_delayTimeR = _delayR / _sampleRate;
	}

	//////////////////////////////////////////////////////////////////////////////////////////////

	public void setEffectParam()
	{
		// Defaults are mix 0.2, left 0.25 s and right 0.35 s, both with feedback 0.4, converted at
		// the current _sampleRate.
		setEffectParam(0.2f, 0.25f, 0.4f, 0.35f, 0.4f);
	}

	public void setEffectParam(float mix, float delayTimeL, float feedBackLevelL, float delayTimeR, float feedBackLevelR)
	{
		_mix =  mix;
		// The dry level is derived from mix: mix 0.2 keeps 0.8 of the dry signal.
		_antiMix = 1.0f - _mix;

		setDelayTimeL(delayTimeL);
		setDelayTimeR(delayTimeR);   

		_feedBackL = feedBackLevelL;
		_feedBackR = feedBackLevelR;
	}

	//////////////////////////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////////////////////////

	public EFXStereoDelay()
	{
		this(15);
	}

	public EFXStereoDelay(int bufferSizeBits)
	{
		// Bits are clamped to 4..20, giving 16 to 1048576 frames per channel. The buffers are
		// allocated only here and never resized.
		if(bufferSizeBits > 20) {
			bufferSizeBits = 20;
		}else if(bufferSizeBits < 4) {
			bufferSizeBits = 4;
		}

		_ringBufferSizeBits = bufferSizeBits;
		_ringBufferSize     = 1 << _ringBufferSizeBits;
		_ringBufferMask     = _ringBufferSize - 1;

		_delayBufferL = new float[_ringBufferSize];
		_delayBufferR = new float[_ringBufferSize];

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
			float del     = _delayBufferL[_rpL];

			// The read comes before this write in each frame, so even the maximum delay reads old
			// data. Feedback re-enters the line, while the output mixes in the delayed sample
			// without the feedback scaling.
			_delayBufferL[_wp] = outL[i] + (del * _feedBackL); 

			/////////////////////////////////////////////
			outL[i] = (outL[i] * _antiMix) + (del * _mix); //Mixing delay sound
			/////////////////////////////////////////////

			//Calculate the sample data for the right side
			//Copy the delay data to a temporary variable
			del = _delayBufferR[_rpR];

			_delayBufferR[_wp] = outR[i] + (del * _feedBackR);

			/////////////////////////////////////////////
			outR[i] = (outR[i] * _antiMix) + (del * _mix); //Mixing delay sound
			/////////////////////////////////////////////

			//advances the cursor in both the read
			//and increments the write cursor

			_rpL = (_rpL + 1) & _ringBufferMask;
			_rpR = (_rpR + 1) & _ringBufferMask;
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
			_delayBufferL[i] = _delayBufferR[i] = 0.0f;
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

		// The line is wiped and the host rate adopted. Frame delays stay, so only the seconds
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
		// Any bypass change wipes the line, so no stale tail plays when processing resumes.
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
			float del     = _delayBufferL[_rpL];

			// Same per-frame steps as applyEffect, on the host's buffers.
			_delayBufferL[_wp] = outL[i] + (del * _feedBackL); 

			/////////////////////////////////////////////
			outL[i] = (outL[i] * _antiMix) + (del * _mix); //Mixing delay sound
			/////////////////////////////////////////////

			//Calculate the sample data for the right side
			//Copy the delay data to a temporary variable
			del = _delayBufferR[_rpR];

			_delayBufferR[_wp] = outR[i] + (del * _feedBackR);

			/////////////////////////////////////////////
			outR[i] = (outR[i] * _antiMix) + (del * _mix); //Mixing delay sound
			/////////////////////////////////////////////

			//advances the cursor in both the read
			//and increments the write cursor

			_rpL = (_rpL + 1) & _ringBufferMask;
			_rpR = (_rpR + 1) & _ringBufferMask;
			_wp  = (_wp  + 1) & _ringBufferMask;
		}
	}

	//////////////////////////////////////////////////////////////////////////////////////////////
}
