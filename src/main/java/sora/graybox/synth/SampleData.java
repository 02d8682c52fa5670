/*
 * Holds one audio sample converted to integer log-volume indices, along with its frame count,
 * channel count, rate and pitch, and its playback and loop ranges. A sample is loaded with
 * loadPCMSamples or loadPCMData. Both clear all state first, then set the rate to 44100 and make
 * the playback and loop end equal the frame count. Call setPlaybackRange before resetLoopPoints,
 * because loop points are accepted only inside the playback range and setting a new range drops
 * any loop.
 */
package sora.graybox.synth;

public class SampleData {
	/**
	 * One log-volume index per channel per frame, in input order; after a shallow copy this array
	 * is shared with the source instance.
	 */
	int[] sampleData = null;
	int sampleFrames = 0;
	int channelCount = 0;
	private float _sampleRate = 0.0f;
	private float _recPitch = 0.0f;
	int pgSample = 0;
	int pgPitch = 0;
	int pgKey = 0;
	int plbkS = 0;
	int plbkE = 0;
	/**
	 * loopE is the loop end frame and loopF its length, with loopF 0 meaning no loop; loopFk
	 * equals loopF only when the loop ends exactly at plbkE, otherwise 0.
	 */
	int loopE = 0;
	int loopF = 0;
	int loopFk = 0;
	static final double _LOGE = -369.3299304675746;
	static final double _BOADER = 1.52587890625e-05;
	static final int _BOTTOM = 8192;
	
	public SampleData(){}
	
	public int getSampleFrames(){return sampleFrames;}
	public int getChannelCount(){return channelCount;}
	public float getSampleRate(){return _sampleRate;}
	public void setSampleRate(float rate){
		_sampleRate = rate;
		// Rates at or below 1 give 0, which avoids a zero or negative logarithm; pgKey is
		// recomputed here and in setRecPitch, so the two setters can be called in either order.
		pgSample = rate <= 1.0f? 0 : (int)(Math.log(rate) * 11818.557774962388 + 0.5);
		pgKey = pgSample - pgPitch;
	}
	public float getRecPitch(){return _recPitch;}
	public void setRecPitch(float pitch){
		_recPitch = pitch;
		pgPitch = pitch <= 1.0f? 0 : (int)(Math.log(pitch) * 11818.557774962388 + 0.5);
		pgKey = pgSample - pgPitch;
	}
	public int getPlayBackStartPoint(){return plbkS;}
	public int getPlayBackEndPoint(){return plbkE;}
	/**
	 * Loop start is derived as end minus length, e.g. loopE 300 and loopF 200 give 100.
	 */
	public int getLoopStartPoint(){return (loopF > 0? loopE - loopF : 0);}
	public int getLoopEndPoint(){return (loopF > 0? loopE : 0);}
	public boolean getLoopable(){return (loopF > 0);}
	
	public void clear(){
		_sampleRate = 0.0f;
		_recPitch = 0.0f;
		sampleFrames = 0;
		channelCount = 0;
		sampleData = null;
		pgSample = 0;
		pgPitch = 0;
		pgKey = 0;
		plbkS = 0;
		plbkE = 0;
		loopE = 0;
		loopF = 0;
		loopFk = 0;
	}
	
	public void copy(SampleData src){
		copy(src, false);
	}

	public void copy(SampleData src, boolean isDeep){
		sampleFrames = src.sampleFrames;
		channelCount = src.channelCount;
		_sampleRate =  src._sampleRate;
		_recPitch =  src._recPitch;
		pgSample =  src.pgSample;
		pgPitch =  src.pgPitch;
		pgKey =  src.pgKey;
		plbkS =  src.plbkS;
		plbkE =  src.plbkE;
		loopE =  src.loopE;
		loopF =  src.loopF;
		loopFk =  src.loopFk;
		// A deep copy clones the array; a shallow copy, or a null source array, makes this
		// instance reference the source's array directly.
		if(isDeep && src.sampleData != null){
			int len = src.sampleData.length;
			int[] table = src.sampleData;
			sampleData = new int[len];
			for(int i = 0; i < len; i++){
				sampleData[i] = table[i];
			}
		}else{
			sampleData = src.sampleData;
		}
	}
	
	public void setPlaybackRange(int start, int end){
		// Invalid ranges are ignored and leave the previous range and loop unchanged; a valid
		// range also removes any loop.
		if(start >= end || end > sampleFrames){
			return;
		}
		plbkS = start;
		plbkE = end;
		loopE = plbkE;
		loopF = 0;
		loopFk = 0;
	}

	public void resetLoopPoints(){
		resetLoopPoints(0, 0);
	}	
	public void resetLoopPoints(int start, int end){
		// With plbkS 0 and plbkE 300, (100, 300) sets loopE 300, loopF 200 and loopFk 200, while
		// (100, 250) sets loopFk 0; anything outside the playback range falls back to no loop, as
		// the no-argument form always does.
		if(start < plbkS || start >= end || end > plbkE){ //no loop
			loopE = plbkE;
			loopF = 0;
			loopFk = 0;
		}else{
			loopE = end;
			loopF = end - start;
			loopFk = (end == plbkE? loopF : 0);
		}
	}
	
	public void loadPCMSamples(float[] table, int channel){
		clear();
		
		int len = table.length;
		int[] table_ = new int[len];
		//convert each sample to a log-volume index; the lowest bit holds the sign, values near zero map to _BOTTOM
		for(int i = 0; i < len; i++){
			double val = table[i], glg;
			if(val > _BOADER){
				glg = Math.log(val) * _LOGE + 0.5;
				table_[i] = (int)glg << 1;
			}else if(val < -_BOADER){
				glg = Math.log(-val) * _LOGE + 0.5;
				table_[i] = ((int)glg << 1) + 1;
			} else {
				table_[i] = _BOTTOM;
			}
		}
		sampleData = table_;
		channelCount = channel;
		// The sample count divided by the channel count, e.g. 1000 stereo values give 500 frames.
		sampleFrames = len/ channelCount;
		_sampleRate = 44100.0f;
		// Derives pgSample and pgKey from the default rate.
		setSampleRate(_sampleRate);
		
		// Playback and loop end cover the whole sample; plbkS and loopF stay 0 from clear, so
		// there is no loop.
		plbkE = sampleFrames;
		loopE = sampleFrames;
	}
	
	public void loadPCMData(byte[] src, int offset, int frame, int channel, int bitsPerSample, boolean isSigned, boolean isBigEndian){
		clear();
		
		int srcPos = offset;
		// Reads frame * channel samples starting at offset, each bitsPerSample / 8 bytes long.
		int len = frame * channel;
		int[] table = null;
		switch(bitsPerSample){
			case 8:
				table = new int[len];
				double factor8 = 1.0/0x80;
				if(isSigned){//-128..127
					for(int i = 0; i < len; i++){
						table[i] = _log2VTindex(src[srcPos++] * factor8);
					}
				}else{//0..255
					for(int i = 0; i < len; i++){
						// Unsigned data is centered by subtracting the midpoint, so byte 0x80
						// becomes 0 and maps to _BOTTOM.
						table[i] = _log2VTindex(((src[srcPos++] & 0xFF) - 0x80) * factor8);
					}
				}
				break;
			case 16:
				table = new int[len];
				double factor16 = 1.0/0x8000;
				int ii1, ii0;
				// ii0 is the position of the most significant byte within one sample, and ii1 the
				// position of the next byte.
				if(isBigEndian){
					ii0 = 0;
					ii1 = 1;
				}else{
					ii0 = 1;
					ii1 = 0;
				}
				if(isSigned){//-32768..32767
					for(int i = 0; i < len; i++){
						short sh = (short)(src[srcPos + ii0] << 8 | src[srcPos + ii1] & 0xFF);
						table[i] = _log2VTindex(sh * factor16);
						srcPos += 2;
					}
				}else{//0..65535
					for(int i = 0; i < len; i++){
						int val = (src[srcPos + ii0] & 0xFF) << 8 | src[srcPos + ii1] & 0xFF;
						table[i] = _log2VTindex((val - 0x8000) * factor16);
						srcPos += 2;
					}
				}
				break;
			case 24:
				table = new int[len];
				double factor24 = 1.0/0x800000;
				int ii2;
				if(isBigEndian){
					ii0 = 0;
					ii1 = 1;
					ii2 = 2;
				}else{
					ii0 = 2;
					ii1 = 1;
					ii2 = 0;
				}
				if(isSigned){//-8388608..8388607
					for(int i = 0; i < len; i++){
						//shifted into the top bytes and divided back to keep the sign
						int val = ((src[srcPos + ii0] << 24) | ((src[srcPos + ii1] & 0xFF) << 16) | ((src[srcPos + ii2] & 0xFF) << 8)) / 0x100;
						table[i] = _log2VTindex(val * factor24);
						srcPos += 3;
					}
				}else{//0..16777215
					for(int i = 0; i < len; i++){
						int val = ((src[srcPos + ii0] & 0xFF) << 16) | ((src[srcPos + ii1] & 0xFF) << 8) | (src[srcPos + ii2] & 0xFF);
						table[i] = _log2VTindex((val - 0x800000) * factor24);
						srcPos += 3;
					}
				}
				break;
			case 32:
				table = new int[len];
				double factor32 = 1.0/0x80000000L;
				int ii3;
				if(isBigEndian){
					ii0 = 0;
					ii1 = 1;
					ii2 = 2;
					ii3 = 3;
				}else{
					ii0 = 3;
					ii1 = 2;
					ii2 = 1;
					ii3 = 0;
				}
				if(isSigned){//-2147483648..2147483647
					for(int i = 0; i < len; i++){
						int val = ((src[srcPos + ii0] << 24)  | ((src[srcPos + ii1] & 0xFF) << 16) | ((src[srcPos + ii2] & 0xFF) << 8) | (src[srcPos + ii3] & 0xFF));
						table[i] = _log2VTindex(val * factor32);
						srcPos += 4;
					}
				}else{//0..4294967295
					for(int i = 0; i < len; i++){
						// Masked to long so that values above 0x7FFFFFFF stay positive before the
						// midpoint is subtracted.
						long val = (((src[srcPos + ii0] & 0xFF) << 24) | ((src[srcPos + ii1] & 0xFF) << 16) | ((src[srcPos + ii2] & 0xFF) << 8) | (src[srcPos + ii3] & 0xFF)) & 0xFFFFFFFFL;
						table[i] = _log2VTindex((val - 0x80000000L) * factor32);
						srcPos += 4;
					}
				}
				break;
		}
		// Bit depths other than 8, 16, 24 or 32 leave table null and the sample empty.
		if(table == null){
			clear();
			return;
		}
		sampleData = table;
		channelCount = channel;
		sampleFrames = frame;		
		_sampleRate = 44100.0f;
		setSampleRate(_sampleRate);
		
		plbkE = sampleFrames;
		loopE = sampleFrames;
	}
	
	/**
	 * Positive input maps to an even index and negative input to an odd one; 1.0 gives 0 and -1.0
	 * gives 1. Quieter values give larger indices, because _LOGE is negative and the log of a
	 * value below 1 is negative.
	 */
	private static int _log2VTindex(double val){
		if(val > _BOADER){
			return (int)(Math.log(val) * _LOGE + 0.5) << 1;
		}
		if(val < -_BOADER){
			return ((int)(Math.log(-val) * _LOGE + 0.5) << 1) + 1;
		}
		return _BOTTOM;
	}
	
}
