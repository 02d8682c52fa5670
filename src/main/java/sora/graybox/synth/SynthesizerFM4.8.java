/**
 * 4オペレーターFM音源又はサンプラー音源のステレオMIDIシンセサイザクラス。
 */
public final class SynthesizerFM4 extends MultiTimberSynthBase {
//============================================================================================ class VoiceUnitFM4
	private class VoiceUnitFM4 extends MultiTimberSynthBase.VoiceUnitBase {
		//============================================================================ private data
		private float[] _LOG2V_TABLE = null;
		private int[] _LOG2V_TABLE_I = null;
		private int _lfoPhase = 0;
		private int _lfoTimer = 0;
		private int _lfoTimerStep = 0;
		private int[] _lfoWaveTable = null;
		private int _fdbk = 0;
		private int[] _waveTable_0 = null;
		private int _lfoMod_0 = 0;
		private int _lfoOutAM_0 = 0;
		private int _pgPhase_0 = 0;
		private int _pgPhaseStep_0 = 0;
		private int[] _egLevelTable_0 = null;
		private int _egCount_0 = 0;
		private int _egCountStep_0 = 0;
		private int _egGate_0 = 0;
		private int _egTLv_0 = 0;
		private int[] _waveTable_1 = null;
		private int _lfoMod_1 = 0;
		private int _lfoOutAM_1 = 0;
		private int _pgPhase_1 = 0;
		private int _pgPhaseStep_1 = 0;
		private int[] _egLevelTable_1 = null;
		private int _egCount_1 = 0;
		private int _egCountStep_1 = 0;
		private int _egGate_1 = 0;
		private int _egTLv_1 = 0;
		private int[] _waveTable_2 = null;
		private int _lfoMod_2 = 0;
		private int _lfoOutAM_2 = 0;
		private int _pgPhase_2 = 0;
		private int _pgPhaseStep_2 = 0;
		private int[] _egLevelTable_2 = null;
		private int _egCount_2 = 0;
		private int _egCountStep_2 = 0;
		private int _egGate_2 = 0;
		private int _egTLv_2 = 0;
		private int[] _waveTable_3 = null;
		private int _lfoMod_3 = 0;
		private int _lfoOutAM_3 = 0;
		private int _pgPhase_3 = 0;
		private int _pgPhaseStep_3 = 0;
		private int[] _egLevelTable_3 = null;
		private int _egCount_3 = 0;
		private int _egCountStep_3 = 0;
		private int _egGate_3 = 0;
		private int _egTLv_3 = 0;
		private int _pgPhaseAFP = 0;
		// Sampler
		private int _loopE = 0;
		private int _loopF = 0;

		//============================================================================ private method

		private void _procF(float[] outL, float[] outR, int end) {
			float c = 0.0f;
			int[]   egT = _egLevelTable_0;
			int[]   egT1 = _egLevelTable_1;
			int[]   egT2 = _egLevelTable_2;
			int[]   egT3 = _egLevelTable_3;
			float[] log2vt = _LOG2V_TABLE;
			int[] log2vti = _LOG2V_TABLE_I;
			int[]   wT0 = _waveTable_0;
			int[]   wT1 = _waveTable_1;
			int[]   wT2 = _waveTable_2;
			int[]   wT3 = _waveTable_3;
			int i;
			for (i = startFrame; i < end; i++) {
				{
					// The LFO advances once every 2^30 / _lfoTimerStep frames. Phase steps by 2
					// and wraps at 256, so a cycle has 128 steps over even entries only.
					if (_lfoTimer <= 0) {
						int lfw = _lfoWaveTable[_lfoPhase];
						// Clearing bit 0 keeps the sign bit of the wave entry when this amount is
						// added to a log-domain index; clearing bit 31 keeps it non-negative.
						_lfoOutAM_0 = (lfw * _lfoMod_0) >> 11 & 0x7FFFFFFE;
						_lfoOutAM_1 = (lfw * _lfoMod_1) >> 11 & 0x7FFFFFFE;
						_lfoOutAM_2 = (lfw * _lfoMod_2) >> 11 & 0x7FFFFFFE;
						_lfoOutAM_3 = (lfw * _lfoMod_3) >> 11 & 0x7FFFFFFE;
						_lfoPhase = (_lfoPhase + 2) & 0xFF;
						_lfoTimer += 0x40000000;
					}
					int c0 = 0;
					// Bits 0..3 of state mark operators 0..3 as active. When an envelope ends, the
					// voice is killed only if no other operator bit is set; otherwise only this
					// bit is cleared.
					if ((state & 1) != 0) {
						if (_egCount_0 >= _egGate_0) {
							if (_shiftEGState_0() == 0) {
								if ((state & 0xE) == 0) {
									// Voice Complete !!
									killProcess();
									return;
								}
								else state &= 0xFE;
								// 0x3FFFFFFF >> 18 is 4095, the last envelope table index.
								_egCount_0 = 0x3FFFFFFF;
							}
							else egT = _egLevelTable_0;
						}
						int tmp0 = egT[_egCount_0 >> 18] + _egTLv_0 + _lfoOutAM_0;
						// Self-feedback: the phase index is offset by this operator's own wave
						// value at the current phase, scaled by _fdbk in the log domain, then
						// wrapped to 0..2047.
						c0 = log2vti[
							wT0[(_pgPhase_0 >> 16) +
								log2vti[
									wT0[_pgPhase_0 >> 16] + _fdbk
								] & 0x7FF
							] + tmp0
						];
						_egCount_0 += _egCountStep_0;
						// A 27-bit phase, so (phase >> 16) always falls in 0..2047, the wave table
						// length.
						_pgPhase_0 = (_pgPhase_0 + _pgPhaseStep_0) & 0x7FFFFFF;
					}
					int c1 = 0;
					if ((state & 2) != 0) {
						if (_egCount_1 >= _egGate_1) {
							if (_shiftEGState_1() == 0) {
								if ((state & 0xD) == 0) {
									killProcess();
									return;
								}
								else state &= 0xFD;
								_egCount_1 = 0x3FFFFFFF;
							}
							else egT1 = _egLevelTable_1;
						}
						int tmp1 = egT1[_egCount_1 >> 18] + _egTLv_1 + _lfoOutAM_1;
						c1 = log2vti[
							wT1[c0 + (_pgPhase_1 >> 16) & 0x7FF] +
							tmp1
						];
						_egCount_1 += _egCountStep_1;
						_pgPhase_1 = (_pgPhase_1 + _pgPhaseStep_1) & 0x7FFFFFF;
					}
					int c2 = 0;
					if ((state & 4) != 0) {
						if (_egCount_2 >= _egGate_2) {
							if (_shiftEGState_2() == 0) {
								if ((state & 0xB) == 0) {
									killProcess();
									return;
								}
								else state &= 0xFB;
								_egCount_2 = 0x3FFFFFFF;
							}
							else egT2 = _egLevelTable_2;
						}
						int tmp2 = egT2[_egCount_2 >> 18] + _egTLv_2 + _lfoOutAM_2;
						c2 = log2vti[
							wT2[c1 + (_pgPhase_2 >> 16) & 0x7FF] +
							tmp2
						];
						_egCount_2 += _egCountStep_2;
						_pgPhase_2 = (_pgPhase_2 + _pgPhaseStep_2) & 0x7FFFFFF;
					}
					if ((state & 8) != 0) {
						if (_egCount_3 >= _egGate_3) {
							// Operator 3 produces the output, so its envelope ending always ends
							// the voice.
							if (_shiftEGState_3() == 0) {
								killProcess();
								return;
							}
							else egT3 = _egLevelTable_3;
						}
						int tmp3 = egT3[_egCount_3 >> 18] + _egTLv_3 + _lfoOutAM_3;
						c = log2vt[
							wT3[c2 + (_pgPhase_3 >> 16) & 0x7FF] +
							tmp3
						];
						_egCount_3 += _egCountStep_3;
						_pgPhase_3 = (_pgPhase_3 + _pgPhaseStep_3) & 0x7FFFFFF;
					}
					outL[i] += c * _vOutL;
					outR[i] += c * _vOutR;
					_lfoTimer -= _lfoTimerStep;
				}
			}
			// Stores where rendering stopped so the next call continues from here.
			startFrame = i;
		}

		private void _procSmpl1ch(float[] outL, float[] outR, int end) {
			int[]   egT = _egLevelTable_0;
			float[] log2vt = _LOG2V_TABLE;
			int[]   wT = _waveTable_0;
			int i;
			for (i = startFrame; i < end; i++) {
				{
					int tmp = 0;
					if (_egCount_0 >= _egGate_0) {
						if (_shiftEGState_0() == 0) {
							killProcess();
							return;
						}
						else egT = _egLevelTable_0;
					}
					tmp = egT[_egCount_0 >> 18] + _egTLv_0;
					// _loopF is the loop length, subtracted until the position is back before
					// _loopE. A length of 0 or less means no loop, so the voice ends at _loopE.
					if (_pgPhase_0 >= _loopE)
					{
						if (_loopF <= 0)
						{
							killProcess();
							return;
						}
						else do {
							_pgPhase_0 -= _loopF;
						}
						while (_pgPhase_0 >= _loopE);
					}
					float c = log2vt[wT[_pgPhase_0] + tmp];
					outL[i] += c * _vOutL;
					outR[i] += c * _vOutR;
					_egCount_0 += _egCountStep_0;
					_pgPhaseAFP += _pgPhaseStep_0;
					// Sample position is 16.16 fixed point split across two fields: a step of
					// 0x18000 moves 1.5 samples per frame.
					_pgPhase_0 += _pgPhaseAFP >> 16;
					_pgPhaseAFP &= 0xFFFF;
				}
			}
			startFrame = i;
		}

		private void _procSmpl2ch(float[] outL, float[] outR, int end) {
			int[]   egT = _egLevelTable_0;
			float[] log2vt = _LOG2V_TABLE;
			int[]   wT = _waveTable_0;
			int i;
			for (i = startFrame; i < end; i++) {
				{
					int tmp = 0;
					if (_egCount_0 >= _egGate_0) {
						if (_shiftEGState_0() == 0) {
							killProcess();
							return;
						}
						else egT = _egLevelTable_0;
					}
					tmp = egT[_egCount_0 >> 18] + _egTLv_0;
					if (_pgPhase_0 >= _loopE)
					{
						if (_loopF <= 0)
						{
							killProcess();
							return;
						}
						else do {
							_pgPhase_0 -= _loopF;
						}
						while (_pgPhase_0 >= _loopE);
					}
					// interleaved stereo samples
					int wi = _pgPhase_0 << 1;
					outL[i] += log2vt[wT[wi    ] + tmp] * _vOutL;
					outR[i] += log2vt[wT[wi + 1] + tmp] * _vOutR;
					_egCount_0 += _egCountStep_0;
					_pgPhaseAFP += _pgPhaseStep_0;
					_pgPhase_0 += _pgPhaseAFP >> 16;
					_pgPhaseAFP &= 0xFFFF;
				}
			}
			startFrame = i;
		}
	}
//================================================================================ end of class VoiceUnitFM4

	//============================================================================ protected method override

	@Override
	protected void _recreateVU(int maxPoly) {
		_voiceUnits = new VoiceUnitBase[maxPoly];
		// Same voices kept twice: as base type for the superclass and as VoiceUnitFM4 for this
		// class.
		_voiceUnitExt = new VoiceUnitFM4[maxPoly];
		for (int i = 0; i < maxPoly; i++) {
			_voiceUnitExt[i] = new VoiceUnitFM4();
			VoiceUnitFM4 vu = _voiceUnitExt[i];
			_voiceUnits[i] = vu;
			vu.setup(_synthData);
			vu.killProcess();
			vu.VOICE_PARTS = voiceParts;
			vu.WAVE_TABLES = waveTables;
			vu.SAMPLE_DATAS = sampleDatas;
			vu.TONE_PRESETS = tonePresets;
			vu.SAMPLER_PRESETS = samplerPresets;
			vu.setMasterVolume(_masterVolume);
		}
		// New voices get no key parameters here; _resetKeyParams supplies them.
		_maxPolyphony = maxPoly;
	}

	@Override
	protected void _resetKeyParams() {
		//トーン系テーブル系定数
		double divisor = _sampleRate / 32.0 / 128.0;
		if (divisor < 1.0) divisor = 1.0;
		// divisor is sampleRate / 4096, clamped to 1 so lfoCoef never exceeds 65540. At 44100 Hz
		// it is about 6087.
		int lfoCoef = (int)(65540.00024415553 / divisor + 0.5);
		int egPow2tIdx = SynthData.toPow2tIndexValue(1073741824.0 / (256.0 * _sampleRate));
		// 2^30 * 512 / sampleRate, about 12,466,000 at 44100 Hz.
		int egPhaseStep = (int)(1073741824.0 / (0.001953125 * _sampleRate) + 0.5);
		int pgSamplePow2tIdx;
		int pgKeyPow2tIdx;
		pgSamplePow2tIdx = SynthData.toPow2tIndexValue( 65536.0 ) - SynthData.toPow2tIndexValue(_sampleRate);
		// referencePitch * 2^-5.75 is the frequency of MIDI note 0 (about 8.18 Hz at 440). 2^27
		// matches the 27-bit operator phase range.
		pgKeyPow2tIdx    =  SynthData.toPow2tIndexValue( 134217728.0 ) - SynthData.toPow2tIndexValue(_sampleRate) + SynthData.toPow2tIndexValue(_referencePitch * Math.pow(2, -5.75));
		for (int i = 0; i < _maxPolyphony; i++) {
			VoiceUnitFM4 vu = _voiceUnitExt[i];
				vu.killProcess();
				vu.pgSamplePow2tIdx = pgSamplePow2tIdx;
				vu.pgKeyPow2tIdx = pgKeyPow2tIdx;
				vu.egPow2tIdx = egPow2tIdx;
				vu.egPhaseStepSndOff = egPhaseStep;
				vu.lfoTimerCoef = lfoCoef;
			}
		}

	//============================================================================ data

	private int[][] waveTables = null;
	private SampleData[] sampleDatas = null;
	public TonePresetFM4[] tonePresets = null;
	public SamplerPreset[] samplerPresets = null;
	private SynthData _synthData = null;
	private VoiceUnitFM4[] _voiceUnitExt = null;

	//============================================================================ public method

	public void getWaveForm(int n, float[] wt2048) {
		// Shorter arrays are left untouched.
		if (wt2048.length < 2048) return;
		int[] waveT = waveTables[n];
		float[] log2vt = _synthData.getLOG2V_TABLE();
		for (int i = 0; i < 2048; i++) wt2048[i] = log2vt[waveT[i]];
	}
	public void setWaveForm(int n, float[] wt2048) {
		if (wt2048.length < 2048) return;
		int[] waveT = waveTables[n];
		for (int i = 0; i < 2048; i++)
		{
			float w = wt2048[i];
			// 369.33 is 256/ln 2, so the index is -256*log2(|w|) rounded, shifted left with the
			// sign in bit 0: w = 0.5 gives 512, w = -0.5 gives 513. Magnitudes at or below 2^-16
			// become the silence code 0x2000.
			if (w > 1.5258789E-5f) waveT[i] = ((int) (Math.log(w) * -369.3299304675746 + 0.5)) << 1;
			else if (w < -1.5258789E-5f) waveT[i] = ((((int) (Math.log(-w) * -369.3299304675746 + 0.5)) << 1) ) + 1;
			else waveT[i] = 0x2000;
		}
	}
	public SampleData getSampleData(int n) {
		return sampleDatas[n];
	}
	public void setSampleData(int n, SampleData sd, boolean fullClone) {
		// Stops every voice first so none is playing this slot while it changes.
		allSoundStop();
		sampleDatas[n].copy(sd, fullClone);
	}

	public void loadPCMSamples(int n, float[] mns, int ch) {

		allSoundStop();

		sampleDatas[n].loadPCMSamples(mns, ch);
	}

	public void loadPCMData(int n, byte[] pcm, int startPos, int mnsLength, int ch, int bit, boolean sign, boolean bigEndian) {

		allSoundStop();

		sampleDatas[n].loadPCMData(pcm, startPos, mnsLength, ch, bit, sign, bigEndian);
	}

	public void clearSampleData(int n) {
		allSoundStop();
		sampleDatas[n].clear();
	}

	@Override
	public void factoryDataReset() {
		final int
			SIZE_L = 2048,
			SIZE_LB = SIZE_L>>1;
		// Skipped while constructing, since voices do not exist yet.
		if (_voiceUnitExt != null) allSoundStop();
		double data, r, sqsum;
		double[]weight = new double[16];
		double[]freq = new double[16];
		int l, ln;
		// Existing arrays are reused rather than replaced, so voice units holding references to
		// them stay valid.
		if (waveTables == null) waveTables = new int[8][];
		for (int j = 0; j < 8; j++) {
			if (waveTables[j] == null) waveTables[j] = new int[SIZE_L];
		}
		for (l = 0, ln = 0; l < SIZE_LB; l++, ln+=2) {
			r = Math.sin(l / (double)SIZE_L * Math.PI * 2);
			if (r > 1.52587890625E-5) data = ((int) (Math.log(r) * -369.3299304675746 + 0.5)) << 1;
			else if (r < -1.52587890625E-5) data = ((((int) (Math.log(-r) * -369.3299304675746 + 0.5)) << 1)) + 1;
			else data = 0x2000;
			waveTables[0][l] = (int) data;
			// Adding 1 sets the sign bit, so the second half is the negative lobe of the sine.
			waveTables[0][l + SIZE_LB] = (int) (data + 1);
			waveTables[1][l] = (int) data;
			waveTables[1][l + SIZE_LB] = 0x2000;
			waveTables[2][l] = (int) data;
			waveTables[2][l + SIZE_LB] = (int) data;
			if ((l & 1) == 0) {
				// Tables 3 and 4 fit a double-speed cycle into the first 1024 entries. The second
				// half stays silent.
				waveTables[3][l >> 1] = (int) data;
				waveTables[3][(l >> 1) + 512] = (int) (data + 1);
				waveTables[4][l >> 1] = (int) data;
				waveTables[4][(l >> 1) + 512] = (int) data;
			}
			waveTables[3][l + SIZE_LB] = 0x2000;
			waveTables[4][l + SIZE_LB] = 0x2000;
		}
		for (l = 0; l < 16; ++l) {
			freq[l] = SIZE_L / (double) ((l << 1) + 1);
		}
		for (l = 0; l < 16; ++l) {
			// Odd harmonics weighted ±1/n² form a triangle wave. The result is normalized by its
			// value at entry 512, the quarter-cycle peak.
			weight[l] = (l & 1) != 0 ? -1 / ((double) ((l << 1) + 1) * ((l << 1) + 1)) : 1 / ((double) ((l << 1) + 1) * ((l << 1) + 1));
		}
		for (sqsum = 0, l = 0; l < 16; ++l) {
			sqsum += Math.sin(512 / (double) freq[l] * 2.0 * Math.PI) * weight[l];
		}
		sqsum = 1.0 / sqsum;
		for (l = 0; l < SIZE_L; ++l) {
			for (data = 0, ln = 0; ln < 16; ++ln) {
				data += Math.sin(l / (double) freq[ln] * 2.0 * Math.PI) * weight[ln];
			}
			data *= sqsum;
			if ((data) > 1.52587890625E-5) { waveTables[5][l] = ((int) (Math.log(data) * -369.3299304675746 + 0.5)) << 1; }
			else if ((data) < -1.52587890625E-5) { waveTables[5][l] = ((((int) (Math.log(-data) * -369.3299304675746 + 0.5)) << 1) ) + 1; }
			else {waveTables[5][l] = 0x2000;}
		}
		for (l = 0; l < 16; ++l) {
			// Odd harmonics weighted 1/n form a square wave, normalized by its value at entry 32.
			weight[l] = 1 / (double) ((l << 1) + 1);
		}
		for (sqsum = 0, l = 0; l < 16; ++l) {
			sqsum += Math.sin(32 / (double) freq[l] * 2.0 * Math.PI) * weight[l];
		}
		sqsum = 1.0 / sqsum;
		for (l = 0; l < SIZE_L; ++l) {
			for (data = 0, ln = 0; ln < 16; ++ln) {
				data += Math.sin(l / (double) freq[ln] * 2.0 * Math.PI) * weight[ln];
			}
			data *= sqsum;
			if ((data) > 1.52587890625E-5) { waveTables[6][l] = ((int) (Math.log(data) * -369.3299304675746 + 0.5)) << 1; }
			else if ((data) < -1.52587890625E-5) { waveTables[6][l] = ((((int) (Math.log(-data) * -369.3299304675746 + 0.5)) << 1) ) + 1; }
			else {waveTables[6][l] = 0x2000;}
		}
		for (l = 0; l < 16; ++l) {
			freq[l] = SIZE_L / (double) (l + 1);
		}
		for (l = 0; l < 16; ++l) {
			weight[l] = 1 / (double) (l + 1);
		}
		// 1024 divided by the product of (l+2)/(l+1) over 16 terms is 1024/17, about 60.2, so
		// peakPos is 61.
		for (sqsum = SIZE_LB, l = 0; l < 16; ++l) {
			sqsum /= (1.0 + (1 / (double) (l + 1)));
		}
		// position used to normalize the peak
		double peakPos = Math.round((sqsum + 0.5));
		for (sqsum = 0, l = 0; l < 16; ++l) {
			sqsum += Math.sin(peakPos / (double) freq[l] * 2.0 * Math.PI) * weight[l];
		}
		sqsum = 1.0 / sqsum;
		for (l = 0; l < SIZE_L; ++l) {
			for (data = 0, ln = 0; ln < 16; ++ln) {
				data += Math.sin(l / (double) freq[ln] * 2.0 * Math.PI) * weight[ln];
			}
			data *= sqsum;
			if ((data) > 1.52587890625E-5) { waveTables[7][l] = ((int) (Math.log(data) * -369.3299304675746 + 0.5)) << 1; }
			else if ((data) < -1.52587890625E-5) { waveTables[7][l] = ((((int) (Math.log(-data) * -369.3299304675746 + 0.5)) << 1) ) + 1; }
			else {waveTables[7][l] = 0x2000;}
		}
		if (tonePresets == null) tonePresets = new TonePresetFM4[256];
		for (int i = 0; i < 0x100; i++) {
			if (tonePresets[i] == null) tonePresets[i] = new TonePresetFM4();
			tonePresets[i].reset();
		}
		if (sampleDatas == null) sampleDatas = new SampleData[128];
		if (samplerPresets == null) samplerPresets = new SamplerPreset[128];
		for (int i = 128; i-- != 0;) {
			if ( sampleDatas[i] == null) sampleDatas[i] = new SampleData();
			 else sampleDatas[i].clear();
			if (samplerPresets[i] == null) samplerPresets[i] = new SamplerPreset();
			else samplerPresets[i].reset();
		}
	}

	//============================================================================ constructor

	public SynthesizerFM4() {
		this(32, 440, 1, true);
	}

	public SynthesizerFM4(int maxPolyphony, float referencePitch, float masterVol, boolean privateTableData) {
		super(maxPolyphony, referencePitch, masterVol);

		_modelID = 34;
		_maxPMN = 3;
		// Either a private SynthData or the shared one.
		_synthData = privateTableData ? new SynthData() : SynthData.getInstance();
		// Tables must exist before _recreateVU hands them to the voices. _resetKeyParams needs the
		// voices.
		factoryDataReset();
		_recreateVU(_maxPolyphony);
		_resetKeyParams();
	}
//============================================================================================ end of class SynthesizerFM4
}
