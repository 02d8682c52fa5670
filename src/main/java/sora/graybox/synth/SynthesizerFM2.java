package sora.graybox.synth;

import sora.graybox.MidiEvent;

/**
 * This is an FM(Frequency Modulation) Synthesizer with two operators per voice
 * and a PCM sampler.
 *
 * @see SynthData
 */
public final class SynthesizerFM2 extends MultiTimberSynthBase {

	public static final int WAVE_TABLE_SIZE_BITS = 11;
	/** Wave wavetable size. */
	public static final int WAVE_TABLE_SIZE = 1 << WAVE_TABLE_SIZE_BITS;	//1<<11
	/** Phase Fixed Point Bits. */
	static final int PG_PHASE_FP = 16;
	/** Number of overtones used to build the harmonic wave tables. */
	static final int OVER_TONES = 16;

	/**
	 * One voice: two operators (fields ending _0 for left, _1 for right), or the left slot only
	 * for sampler parts. Wave entries and envelope levels are log-domain attenuation indexes.
	 * Adding them multiplies amplitudes, and one _LOG2V_TABLE lookup turns the sum back into a
	 * linear float. Bit 0 of a wave entry is its sign, as setWaveForm encodes it.
	 */
	private class VoiceUnitFM2 extends MultiTimberSynthBase.VoiceUnitBase {
	// ...VOLUME
		/** Approximate log2(Linear Volume) table. */
		private float[] _LOG2V_TABLE = null;	//pointer
		/** Integer version of the log to linear table. */
		private int[] _LOG2V_TABLE_I = null;	//pointer
	// ...POWER of 2
		private final int _POW2T_OCTV_BITS = 13;
		private final int _POW2T_OCTV_MASK = (1<<_POW2T_OCTV_BITS) - 1;
		/** 2^x table, x=0-0x1FFF [0..8191] */
		private int[] _POW2_TABLE = null;	//pointer
		/** Power Of 2 Table RightShift Step */
		private int[] _POW2T_RS_TABLE = null;	//pointer
	// ...PHASE GENERATOR
		/** Semitone to power of 2 table index. */
		private int[] _POW2T_KEY_TABLE = null;	//pointer
	// ...ENVELOPE GENERATOR
		/** Envelope Generator parameter octave adjustment. */
		private final int _EG_PRAM_OCTV_LS = 10;
		/** Envelope Counter Fixed Point Bits. */
		private final int _EG_CNT_FP = 18;
		/** Envelope Generator TotalLevel Max Count. */
		private final int _EG_MAX_CNT = 1 << 30;
		private final int _EG_CNT_ENV_ATK = 0;
		/** Total Level Table */
		private int[] _EG_TOTAL_LEVEL_TABLE = null;	//pointer
		/** Envelope Generator Level Table UP */
		private int[] _EG_LEVEL_TABLE_UP = null;	//pointer
		/** Envelope Generator Level Table DOWN */
		private int[] _EG_LEVEL_TABLE_DW = null;	//pointer
		/** Keyscaling Table */
		private int[] _EG_KEY_TABLE = null;	//pointer
		/** Envelope Power Of 2 Table RightShift Step */
		private int[] _EG_POW2T_RS_TABLE = null;	//pointer
		/** Envelope Counter End Gate Table, (Sustain,BottomLimit). */
		private int[] _EG_CNT_GATE_TABLE = null;	//pointer
	// ...PHASE GENERATOR
		/** Wave index mask. */
		private final int _WAVE_TABLE_MASK = WAVE_TABLE_SIZE - 1;
		/** Phase Fixed Point Bits. */
		private final int _PG_PHASE_FP = 16;
		/** Phase FixedPoint Mask. */
		private final int _PG_PHASE_FP_MASK = (1 << _PG_PHASE_FP) - 1;
		/** Phase Mask. */
		private final int _PG_PHASE_MASK = (1 << (WAVE_TABLE_SIZE_BITS+_PG_PHASE_FP)) - 1;
	// ...MULTIPLE TABLE
		private int[] _MUL_TABLE = null;	//pointer
	// ...LFO
		/** Pointers of LFO wave table. */
		private int[][] _LFO_WAVE_TABLES = null;	//pointer[][]
		/** LFO Timer Initialize Value. */
		private final int _LFO_TIMER_INIT_VALUE = 1 << 30;
		/** LFO Phase Mask. */
		private final int _LFO_WAVE_TABLE_MASK = 255;

		/** Voice Part Table. */
		VoicePart[] VOICE_PARTS = null;	//pointer
		/** Wave Table. */
		int[][] WAVE_TABLES = null;	//pointer[][]
		/** Tone Preset. */
		TonePresetFM[] TONE_PRESETS = null;	//pointer
		/** Sample Data. */
		SampleData[] SAMPLE_DATAS = null;	//pointer
		/** Sampler Preset. */
		SamplerPreset[] SAMPLER_PRESETS = null;	//pointer
		/** Sampler pitch offset as power of 2 table index. */
		int pgSamplePow2tIdx = 0;
		/** Key pitch offset as power of 2 table index. */
		int pgKeyPow2tIdx = 0;
		/** Envelope rate offset as power of 2 table index. */
		int egPow2tIdx = 0;
		/** Envelope Generator SoundOff Phase Step. */
		int egPhaseStepSndOff = 0;
		/** Lfo Timer Coefficient. */
		int lfoTimerCoef = 0;
	//PROCESS AREA
		private int _ptBend = 0;
		private int _ptBendSens = 0;
		private int _lfoPhase = 0;
		private int _lfoTimer = 0;
		private int _lfoTimerStep = 0;
		private int _lfoMod_0, _lfoMod_1 = 0;
		private int _lfoModSens_0, _lfoModSens_1 = 0;
		private int _lfoOutPM_0, _lfoOutPM_1 = 0;	//Phase Modulation Out
		private int _lfoOutAM_0, _lfoOutAM_1 = 0;	//Amplitude Modulation Out
		private int[] _lfoWaveTable = null;	//pointer
		private int _pgBend = 0;
		private int _fdbk = 0;
		//operator_left
		private int[] _waveTable_0 = null;	//pointer
		private int _pgKey_0 = 0;
		private int _pgPhase_0 = 0;
		private int _pgPhaseStep_0 = 0;
		//EG
		private int _egState_0 = 0;
		private int[] _egLevelTable_0 = null;	//pointer
		private int _egCount_0 = 0;
		private int _egCountStep_0 = 0;
		private int _egCountStepDR_0 = 0;
		private int _egCountStepRR_0 = 0;
		private int _egCntEnvSus_0 = 0;
		private int _egCntEnvBtm_0 = 0;
		private int _egGate_0 = 0;	//for Check..Phase End
		private int _egSL_0 = 0;
		private int _egTLv_0 = 0;
		//operator_right
		private int[] _waveTable_1 = null;	//pointer
		private int _pgKey_1 = 0;
		private int _pgPhase_1 = 0;
		private int _pgPhaseStep_1 = 0;
		//EG
		private int _egState_1 = 0;
		private int[] _egLevelTable_1 = null;	//pointer
		private int _egCount_1 = 0;
		private int _egCountStep_1 = 0;
		private int _egCountStepDR_1 = 0;
		private int _egCountStepRR_1 = 0;
		private int _egCntEnvSus_1 = 0;
		private int _egCntEnvBtm_1 = 0;
		private int _egGate_1 = 0;	//for Check..Phase End
		private int _egSL_1 = 0;
		private int _egTLv_1 = 0;
		//for Sampler
		private int _pgPhaseAFP = 0;
		//LOOP Point
		private int _plbkE = 0;
		private int _loopE = 0;
		private int _loopF = 0;
		private int _loopFk = 0;

	/**
	 * Starts the release of the voice.
	 */
	@Override
	void keyOff() {	//Note Stop
		// Only a held voice (0x10) can be released. The final state write clears 0x10, so a
		// repeated key off does nothing.
		if ((state & 0x10) != 0) {	//NOT STOP
			if ((state & 1) != 0) {	//LEFT PROC ON
				if (_egState_0 == 1) {	//ATTACK STATE
					_egLevelTable_0 = _EG_LEVEL_TABLE_DW;
					// Attack runs on the UP level table but release runs on DW. The current attack
					// level is converted to the matching DW count, so the release starts from the
					// level being heard rather than jumping. A finished attack (count at
					// _EG_MAX_CNT) starts at DW count 0, the top.
					if (_egCount_0 >= _EG_MAX_CNT) {
						_egCount_0 = 0;
					} else {
						_egCount_0 = _EG_LEVEL_TABLE_UP[_egCount_0>>_EG_CNT_FP]<<17;
					}
				}
				_egGate_0 = _egCntEnvBtm_0;
				_egCountStep_0 = _egCountStepRR_0;
				// State 8 has no case in _shiftEGState_0, so when the count reaches _egGate_0 (the
				// bottom) the operator ends.
				_egState_0 = 8;	//_EG_CNT_ENV_RLS
				// The level is already past the bottom, so this operator ends now. The whole voice
				// ends too if the right operator is not running.
				if (_egCount_0 > _egCntEnvBtm_0) {	//count is lower than release ending value
					if ((state & 2) == 0) {
						killProcess();
						return;
					} else {
						// Clears the left bit (and bits 2-3) and keeps the right operator running.
						state &= 0xf2;	//1111_0010
						_egState_0 = 0;
					}
				}
				// Sampler release: playback now runs to the playback end and loops by _loopFk. A
				// _loopFk of 0 or less ends the voice at that point.
				_loopE = _plbkE;
				_loopF = _loopFk;
			}
			if ((state & 2) != 0) {	//RIGHT PROC ON
				if (_egState_1 == 1) {	//ATTACK STATE
					_egLevelTable_1 = _EG_LEVEL_TABLE_DW;
					if (_egCount_1 >= _EG_MAX_CNT) {
						_egCount_1 = 0;
					} else {
						_egCount_1 = _EG_LEVEL_TABLE_UP[_egCount_1>>_EG_CNT_FP]<<17;
					}
				}
				_egGate_1 = _egCntEnvBtm_1;
				_egCountStep_1 = _egCountStepRR_1;
				_egState_1 = 8;	//_EG_CNT_ENV_RLS
				if (_egCount_1 > _egCntEnvBtm_1) {	//count is lower than release ending value
					if ((state & 1) == 0) {
						killProcess();
						return;
					} else {
						state &= 0xf1;	//1111_0001
						_egState_1 = 0;
					}
				}
			}
			// Keeps only the operator bits and marks the voice released (0x20).
			state = (state & 0x3) | 0x20;
		}
	}

	/**
	 * Quickly fades out the voice and detaches it from its part.
	 */
	@Override
	void soundOff() {	//Sound Stop
		// Acts on held or released voices (0x30). A voice already in sound off is left alone.
		if ((state & 0x30) != 0) {	//NOT STOP
			if ((state & 1) != 0) {	//LEFT PROC ON
				if (_egState_0 == 1) {	//ATTACK STATE
					_egLevelTable_0 = _EG_LEVEL_TABLE_DW;
					if (_egCount_0 >= _EG_MAX_CNT) {
						_egCount_0 = 0;
					} else {
						_egCount_0 = _EG_LEVEL_TABLE_UP[_egCount_0>>_EG_CNT_FP]<<17;
					}
				}
				if (_egCount_0 > _egCntEnvBtm_0) {	//count is lower than release ending value
					if ((state & 2) == 0) {
						killProcess();
						return;
					} else {
						state &= 0xf2;	//1111_0010
					}
				}
				_egGate_0 = _egCntEnvBtm_0;
				// egPhaseStepSndOff is a fixed fast release set in _resetKeyParams. With state 0,
				// the next gate hit ends the operator.
				_egCountStep_0 = egPhaseStepSndOff;
				_egState_0 = 0;
				_loopE = _plbkE;
				_loopF = _loopFk;
			}
			if ((state & 2) != 0) {	//RIGHT PROC ON
				if (_egState_1 == 1) {	//ATTACK STATE
					_egLevelTable_1 = _EG_LEVEL_TABLE_DW;
					if (_egCount_1 >= _EG_MAX_CNT) {
						_egCount_1 = 0;
					} else {
						_egCount_1 = _EG_LEVEL_TABLE_UP[_egCount_1>>_EG_CNT_FP]<<17;
					}
				}
				if (_egCount_1 > _egCntEnvBtm_1) {	//count is lower than release ending value
					if ((state & 1) == 0) {
						killProcess();
						return;
					} else {
						state &= 0xf1;	//1111_0001
					}
				}
				_egGate_1 = _egCntEnvBtm_1;
				_egCountStep_1 = egPhaseStepSndOff;
				_egState_1 = 0;
			}
			state = (state & 0x3) | 0x40;	//_VOICE_STATE_SOUNDOFF
			// With partNumber -1 the voice is tied to no part while it fades out.
			partNumber = -1;
		}
	}

	/**
	 * Called when _egCount_0 reaches _egGate_0. Returns the new state, or 0 when the operator has
	 * finished. Attack (1) goes to decay (2), or straight to sustain (4) when the sustain level is
	 * 0. Decay goes to sustain, and every other state ends.
	 */
	private int _shiftEGState_0() {
		switch (_egState_0) {
		case 1:	//ATTACK
			_egLevelTable_0 = _EG_LEVEL_TABLE_DW;
			_egCount_0 = 0;
			if (_egSL_0 > 0) {
				_egGate_0 = _egCntEnvSus_0;
				_egCountStep_0 = _egCountStepDR_0;
				_egState_0 = 2;	//_EG_CNT_ENV_DR
				return 2;
			} else {
				// A gate of MAX_VALUE with a step of 0 holds the level still until key off, and
				// the count can never overflow.
				_egGate_0 = Integer.MAX_VALUE;
				_egCountStep_0 = 0;
				_egState_0 = 4;	//_EG_CNT_ENV_SUS
				return 4;
			}
		case 2:	//DR
			// keyOn clamps the sustain gate to the bottom gate, so equal gates mean a silent
			// sustain. In that case this falls through into default and the operator ends.
			if (_egCntEnvSus_0 < _egCntEnvBtm_0) {
				_egLevelTable_0 = _EG_LEVEL_TABLE_DW;
				_egGate_0 = Integer.MAX_VALUE;
				_egCountStep_0 = 0;
				_egCount_0 = _egCntEnvSus_0;
				_egState_0 = 4;	//_EG_CNT_ENV_SUS
				return 4;
			}
		default:
			_egState_0 = 0;	//ENDED
			return 0;
		}
	}
	/**
	 * Same rules as _shiftEGState_0, for the right operator.
	 */
	private int _shiftEGState_1() {
		switch (_egState_1) {
		case 1:	//ATTACK
			_egLevelTable_1 = _EG_LEVEL_TABLE_DW;
			_egCount_1 = 0;
			if (_egSL_1 > 0) {
				_egGate_1 = _egCntEnvSus_1;
				_egCountStep_1 = _egCountStepDR_1;
				_egState_1 = 2;	//_EG_CNT_ENV_DR
				return 2;
			} else {
				_egGate_1 = Integer.MAX_VALUE;
				_egCountStep_1 = 0;
				_egState_1 = 4;	//_EG_CNT_ENV_SUS
				return 4;
			}
		case 2:	//DR
			if (_egCntEnvSus_1 < _egCntEnvBtm_1) {
				_egLevelTable_1 = _EG_LEVEL_TABLE_DW;
				_egGate_1 = Integer.MAX_VALUE;
				_egCountStep_1 = 0;
				_egCount_1 = _egCntEnvSus_1;
				_egState_1 = 4;	//_EG_CNT_ENV_SUS
				return 4;
			}
		default:
			_egState_1 = 0;	//ENDED
			return 0;
		}
	}

	/**
	 * Starts the voice process. The timbers tone generation starting.
	 * @param ch  midi channel part number.
	 * @param note  midi note number.
	 * @param velo  midi velocity.
	 */
	@Override
	void keyOn(int ch, int note, int velo) {	//NOTE ON
		// State bits: 0x01 left operator running, 0x02 right operator running, 0x10 key held, 0x20
		// released, 0x40 sound off. A state of 0 marks a free voice.
		state = 0x13;	//_VOICE_STATE_ON
		partNumber = ch;
		noteNumber = note;
		//Calc AmpEnvelope
		VoicePart ppp = VOICE_PARTS[partNumber];
		int _pgPhaseStep = 0;	//FixedPhaseStep
		int _egPow2tIdxOp0 = egPow2tIdx;	//operator0
		int _egPow2tIdxOp1 = egPow2tIdx;	//operator1
		TonePresetFM tont = null;	//tone data pointer
		// Drum-kit parts use presets 128-255 indexed by note, the preset's fixed key and pan, and
		// no envelope key scaling.
		if (ppp.mode == 2) {
			//DRUMKIT
			tont = TONE_PRESETS[noteNumber | 0x80];
			// Pitch as a pow2 index at 8192 per octave. It sums the key, the operator multiple,
			// fine tune centered on 8192 (±8192 is ±1 octave), and the sample-rate and
			// reference-pitch base.
			_pgKey_0 = _POW2T_KEY_TABLE[tont.key] + _MUL_TABLE[tont.mul_0] + (tont.tune_0 - 8192) + pgKeyPow2tIdx;	//NOTE & EXPRESSION
			_pgKey_1 = _POW2T_KEY_TABLE[tont.key] + _MUL_TABLE[tont.mul_1] + (tont.tune_1 - 8192) + pgKeyPow2tIdx;	//NOTE & EXPRESSION
			_prPan = tont.pan;	//PAN
		} else {
			//MELODY PART
			tont = TONE_PRESETS[ppp.programChange];
			_pgKey_0 = _POW2T_KEY_TABLE[noteNumber] + _MUL_TABLE[tont.mul_0] + (tont.tune_0 - 8192) + pgKeyPow2tIdx;	//NOTE & EXPRESSION
			_pgKey_1 = _POW2T_KEY_TABLE[noteNumber] + _MUL_TABLE[tont.mul_1] + (tont.tune_1 - 8192) + pgKeyPow2tIdx;	//NOTE & EXPRESSION
			//Key scaling of the envelope rates
			_pgPhaseStep = noteNumber + 127 - tont.kfStart_0;
			_egPow2tIdxOp0 += _EG_KEY_TABLE[_pgPhaseStep]<<tont.kf_0;
			_pgPhaseStep = noteNumber + 127 - tont.kfStart_1;
			_egPow2tIdxOp1 += _EG_KEY_TABLE[_pgPhaseStep]<<tont.kf_1;
			_prPan = 64;	//MELODY PAN
		}
		//LFO SETUP
		_lfoWaveTable = _LFO_WAVE_TABLES[tont.lfoWave];	//wave type
		_lfoModSens_0 = tont.lms_0;	//LFO Modulation Sensitivity
		_lfoModSens_1 = tont.lms_1;	//LFO Modulation Sensitivity
		// Depth is the modulation wheel (cc1) times the sensitivity, at most 127*15 = 1905.
		_lfoMod_0 = ppp.ccValues[1]*_lfoModSens_0;	//LFO Modulation Depth
		_lfoMod_1 = ppp.ccValues[1]*_lfoModSens_1;	//LFO Modulation Depth
		// Frames per LFO step = 2^30 / (lfoFreq * lfoTimerCoef), where lfoFreq is a 14-bit value.
		_lfoTimerStep = tont.lfoFreq * lfoTimerCoef;
		// Starting at 2^30 delays the first LFO update by one full interval, and the LFO outputs
		// stay 0 until then.
		_lfoTimer = _LFO_TIMER_INIT_VALUE;
		// Structures 2 and 6 start on even LFO entries, and 3 and 7 on odd ones. The phase steps
		// by 2, so each structure only ever reads entries of its own parity.
		_lfoPhase = tont.strc & 0x1;
		_lfoOutPM_0 = 0;
		_lfoOutPM_1 = 0;
		_lfoOutAM_0 = 0;
		_lfoOutAM_1 = 0;

//VOLUME
		_vPtVol = _mainVolTable[ppp.ccValues[7]];
		_vPtExp = _exprVolTable[ppp.ccValues[11]];
		_vVel = _veloVolTable[velo];
		_vVol = _vVel * _masterVolume;
		// Linear gain is part volume × expression × velocity × master. Pan is applied separately
		// for each side.
		_vOut = _vPtVol * _vPtExp * _vVol;
		// With preset pan p and cc10 c, left reads p+c and right reads 256-p-c. Centered (64, 64),
		// both read entry 128. For 7-bit inputs the table needs 257 entries.
		_vPanL = _panTable[_prPan + ppp.ccValues[10]];	//10:Panpot
		_vPanR = _panTable[0x100 - _prPan - ppp.ccValues[10]];	//10:Panpot
		_vOutL = _vOut * _vPanL;
		_vOutR = _vOut * _vPanR;

//BEND
		_ptBendSens = _POW2T_KEY_TABLE[ppp.bendSens];
		_ptBend = ppp.pitchBend - 8192;
		// Bend is centered on 8192, and >>13 makes full deflection equal to the key-table value
		// for bendSens. Example: a bend of 12288 gives _ptBend 4096, which is half that value.
		_pgBend = (_ptBend*_ptBendSens)>>_POW2T_OCTV_BITS;	//pitch_bend

// Calc Frequency Modulation Value
		process = _PROC_PTRS[tont.strc];	//STRUCTURE
		// The feedback level is a log value added to the operator sample before it becomes a phase
		// offset.
		_fdbk = _EG_TOTAL_LEVEL_TABLE[tont.fl];	//FEEDBACK
		//***LEFT*** ***LEFT*** ***LEFT*** ***LEFT*** ***LEFT*** ***LEFT*** 
		//	Setup OUT
		_waveTable_0 = WAVE_TABLES[tont.wave_0];	//wave type
		//Calc PhaseStep(FixedPhaseStep)
		_pgPhaseStep = _pgKey_0 + _pgBend;
		// The low 13 bits of the index pick the _POW2_TABLE entry and the bits above pick the
		// shift.
		_pgPhaseStep_0 = _POW2_TABLE[_pgPhaseStep&_POW2T_OCTV_MASK]>>_POW2T_RS_TABLE[_pgPhaseStep>>_POW2T_OCTV_BITS];
		_pgPhase_0 = 0;
		//Total level with velocity control
		_pgPhaseStep = tont.tl_0+((127-velo)>>(7-tont.tlVelCtrl_0));
		if (_pgPhaseStep > 127) _pgPhaseStep = 127;
		_egTLv_0 = _EG_TOTAL_LEVEL_TABLE[_pgPhaseStep];
		// The bottom gate reads entries 1..128. The sustain gate is clamped to it so decay never
		// aims past the end point.
		_egCntEnvBtm_0 = _EG_CNT_GATE_TABLE[128-_pgPhaseStep];
		_egSL_0 = tont.sl_0;
		_egCntEnvSus_0 = _EG_CNT_GATE_TABLE[_egSL_0];
		if (_egCntEnvSus_0 > _egCntEnvBtm_0) _egCntEnvSus_0 = _egCntEnvBtm_0;
//Decay_Rate
		_pgPhaseStep = (tont.dr_0<<_EG_PRAM_OCTV_LS)+_egPow2tIdxOp0;
		_egCountStepDR_0 = _POW2_TABLE[_pgPhaseStep&_POW2T_OCTV_MASK]>>_EG_POW2T_RS_TABLE[_pgPhaseStep>>_POW2T_OCTV_BITS];
//releace_rate
		_pgPhaseStep = (tont.rr_0<<_EG_PRAM_OCTV_LS)+_egPow2tIdxOp0;
		_egCountStepRR_0 = _POW2_TABLE[_pgPhaseStep&_POW2T_OCTV_MASK]>>_EG_POW2T_RS_TABLE[_pgPhaseStep>>_POW2T_OCTV_BITS];
//Attack_Rate
		if (tont.ar_0 < 127) {	//NOT(arValue==127)
			_egCount_0 = 0;
			_egLevelTable_0 = _EG_LEVEL_TABLE_UP;
			_egGate_0 = _EG_MAX_CNT;
			_pgPhaseStep = (tont.ar_0<<_EG_PRAM_OCTV_LS)+_egPow2tIdxOp0;
			_egCountStep_0 = _POW2_TABLE[_pgPhaseStep&_POW2T_OCTV_MASK]>>_EG_POW2T_RS_TABLE[_pgPhaseStep>>_POW2T_OCTV_BITS];
			_egState_0 = 1;	//ATTACK
		} else {
			_egLevelTable_0 = _EG_LEVEL_TABLE_DW;
			_egCount_0 = 0;
			if (_egSL_0 > 0) {
				_egGate_0 = _egCntEnvSus_0;
				_egCountStep_0 = _egCountStepDR_0;
				_egState_0 = 2;	//_EG_CNT_ENV_DR
			} else {
				_egGate_0 = Integer.MAX_VALUE;
				_egCountStep_0 = 0;
				_egState_0 = 4;	//_EG_CNT_ENV_SUS
			}
		}
		//***RIGHT*** ***RIGHT*** ***RIGHT*** ***RIGHT*** ***RIGHT*** ***RIGHT*** 
		//	Setup OUT
		_waveTable_1 = WAVE_TABLES[tont.wave_1];	//wave type
		//Calc PhaseStep(FixedPhaseStep)
		_pgPhaseStep = _pgKey_1 + _pgBend;
		// Right operator: the same setup as the left one, using the _1 parameters.
		_pgPhaseStep_1 = _POW2_TABLE[_pgPhaseStep&_POW2T_OCTV_MASK]>>_POW2T_RS_TABLE[_pgPhaseStep>>_POW2T_OCTV_BITS];
		_pgPhase_1 = 0;
		//Total level with velocity control
		_pgPhaseStep = tont.tl_1+((127-velo)>>(7-tont.tlVelCtrl_1));
		if (_pgPhaseStep > 127) _pgPhaseStep = 127;
		_egTLv_1 = _EG_TOTAL_LEVEL_TABLE[_pgPhaseStep];
		_egCntEnvBtm_1 = _EG_CNT_GATE_TABLE[128-_pgPhaseStep];
		_egSL_1 = tont.sl_1;
		_egCntEnvSus_1 = _EG_CNT_GATE_TABLE[_egSL_1];
		if (_egCntEnvSus_1 > _egCntEnvBtm_1) _egCntEnvSus_1 = _egCntEnvBtm_1;
//Decay_Rate
		_pgPhaseStep = (tont.dr_1<<_EG_PRAM_OCTV_LS)+_egPow2tIdxOp1;
		_egCountStepDR_1 = _POW2_TABLE[_pgPhaseStep&_POW2T_OCTV_MASK]>>_EG_POW2T_RS_TABLE[_pgPhaseStep>>_POW2T_OCTV_BITS];
//releace_rate
		_pgPhaseStep = (tont.rr_1<<_EG_PRAM_OCTV_LS)+_egPow2tIdxOp1;
		_egCountStepRR_1 = _POW2_TABLE[_pgPhaseStep&_POW2T_OCTV_MASK]>>_EG_POW2T_RS_TABLE[_pgPhaseStep>>_POW2T_OCTV_BITS];
//Attack_Rate
		if (tont.ar_1 < 127) {	//NOT(arValue==127)
			_egCount_1 = 0;
			_egLevelTable_1 = _EG_LEVEL_TABLE_UP;
			_egGate_1 = _EG_MAX_CNT;
			_pgPhaseStep = (tont.ar_1<<_EG_PRAM_OCTV_LS)+_egPow2tIdxOp1;
			_egCountStep_1 = _POW2_TABLE[_pgPhaseStep&_POW2T_OCTV_MASK]>>_EG_POW2T_RS_TABLE[_pgPhaseStep>>_POW2T_OCTV_BITS];
			_egState_1 = 1;	//ATTACK
		} else {
			_egLevelTable_1 = _EG_LEVEL_TABLE_DW;
			_egCount_1 = 0;
			if (_egSL_1 > 0) {
				_egGate_1 = _egCntEnvSus_1;
				_egCountStep_1 = _egCountStepDR_1;
				_egState_1 = 2;	//_EG_CNT_ENV_DR
			} else {
				_egGate_1 = Integer.MAX_VALUE;
				_egCountStep_1 = 0;
				_egState_1 = 4;	//_EG_CNT_ENV_SUS
			}
		}
	}	//keyON

	/**
	 * Starts the voice process for a sampler part.
	 * @param ch  midi channel part number.
	 * @param note  midi note number.
	 * @param velo  midi velocity.
	 */
	void keyOnSampler(int ch, int note, int velo) {	//NOTE ON for SAMPLER
		// Sampler voices use the left operator only (0x11).
		state = 0x11;	//_VOICE_STATE_ON
		partNumber = ch;
		noteNumber = note;
		//Calc AmpEnvelope
		VoicePart ppp = VOICE_PARTS[partNumber];
		SamplerPreset tont = SAMPLER_PRESETS[noteNumber];	//tone data pointer
		SampleData smpdat = SAMPLE_DATAS[tont.smplNum];
		// An empty sample slot releases the voice without sounding.
		if (smpdat.sampleData == null) {
			killProcess();
			return;
		}
		//Setup IN
		_waveTable_0 = smpdat.sampleData;	//wave type
		_plbkE = smpdat.plbkE;
		_loopE = smpdat.loopE;
		_loopF = smpdat.loopF;
		_loopFk = smpdat.loopFk;

//LFO SETUP
		_lfoOutPM_0 = 0;	//Phase Modulation Out
		_lfoOutAM_0 = 0;	//Amplitude Modulation Out

//VOLUME
		_vPtVol = _mainVolTable[ppp.ccValues[7]];
		_vPtExp = _exprVolTable[ppp.ccValues[11]];
		_vVel = _veloVolTable[velo];
		_vVol = _vVel * _masterVolume;
		_vOut = _vPtVol * _vPtExp * _vVol;
		_prPan = tont.pan;	//PAN
		_vPanL = _panTable[_prPan + ppp.ccValues[10]];	//10:Panpot
		_vPanR = _panTable[0x100 - _prPan - ppp.ccValues[10]];	//10:Panpot
		_vOutL = _vOut * _vPanL;
		_vOutR = _vOut * _vPanR;

//BEND
		_ptBendSens = _POW2T_KEY_TABLE[ppp.bendSens];
		_ptBend = ppp.pitchBend - 8192;
		_pgBend = (_ptBend*_ptBendSens)>>_POW2T_OCTV_BITS;	//pitch_bend

		//Setup OUT
		//Calc PhaseStep(FixedPhaseStep)
		_pgKey_0 = ((tont.octv-8) << _POW2T_OCTV_BITS) + (tont.tune-8192) + smpdat.pgSample + pgSamplePow2tIdx;
		int _pgPhaseStep = _pgKey_0 + _pgBend;
		_pgPhaseStep_0 = _POW2_TABLE[_pgPhaseStep&_POW2T_OCTV_MASK]>>_POW2T_RS_TABLE[_pgPhaseStep>>_POW2T_OCTV_BITS];
		// Here the phase is a whole sample-frame index starting at the playback start, and the
		// fraction is kept in _pgPhaseAFP.
		_pgPhase_0 = smpdat.plbkS;
		_pgPhaseAFP = 0;	//phase fraction
		_egTLv_0 = _EG_TOTAL_LEVEL_TABLE[tont.tl];
		// The total level ignores velocity. Velocity only enters through _vVel.
		_egCntEnvBtm_0 = _EG_CNT_GATE_TABLE[128-tont.tl];
		_egSL_0 = tont.sl;
		_egCntEnvSus_0 = _EG_CNT_GATE_TABLE[_egSL_0];
		if (_egCntEnvSus_0 > _egCntEnvBtm_0) _egCntEnvSus_0 = _egCntEnvBtm_0;
//Decay_Rate
		_pgPhaseStep = (tont.dr<<_EG_PRAM_OCTV_LS)+egPow2tIdx;
		_egCountStepDR_0 = _POW2_TABLE[_pgPhaseStep&_POW2T_OCTV_MASK]>>_EG_POW2T_RS_TABLE[_pgPhaseStep>>_POW2T_OCTV_BITS];
//releace_rate
		_pgPhaseStep = (tont.rr<<_EG_PRAM_OCTV_LS)+egPow2tIdx;
		_egCountStepRR_0 = _POW2_TABLE[_pgPhaseStep&_POW2T_OCTV_MASK]>>_EG_POW2T_RS_TABLE[_pgPhaseStep>>_POW2T_OCTV_BITS];
//Attack_Rate
		if (tont.ar < 127) {	//NOT(arValue==127)
			_egCount_0 = 0;
			_egLevelTable_0 = _EG_LEVEL_TABLE_UP;
			_egGate_0 = _EG_MAX_CNT;
			_pgPhaseStep = (tont.ar<<_EG_PRAM_OCTV_LS)+egPow2tIdx;
			_egCountStep_0 = _POW2_TABLE[_pgPhaseStep&_POW2T_OCTV_MASK]>>_EG_POW2T_RS_TABLE[_pgPhaseStep>>_POW2T_OCTV_BITS];
			_egState_0 = 1;	//ATTACK
		} else {
			_egLevelTable_0 = _EG_LEVEL_TABLE_DW;
			_egCount_0 = 0;
			if (_egSL_0 > 0) {
				_egGate_0 = _egCntEnvSus_0;
				_egCountStep_0 = _egCountStepDR_0;
				_egState_0 = 2;	//_EG_CNT_ENV_DR
			} else {
				_egGate_0 = Integer.MAX_VALUE;
				_egCountStep_0 = 0;
				_egState_0 = 4;	//_EG_CNT_ENV_SUS
			}
		}

		//strc
		process = (smpdat.channelCount == 2) ? this::_procSmpl2ch : this::_procSmpl1ch;
	}	//keyOnSampler

	/**
	 * Through call again method Timber Feature(pitchbend, cc7, or cc10 etc..) loaded by the note on is reflected.
	 * @param val  part bendSens value.
	 */
	@Override
	void updPartBendSens(int val) {
		// Includes the current LFO pitch offset so a bend change keeps any active vibrato. The
		// right operator is updated only while it runs.
		_ptBendSens = _POW2T_KEY_TABLE[val];
		_pgBend = (_ptBend*_ptBendSens)>>_POW2T_OCTV_BITS;	//pitch_bend
		int _pgPhaseStep = _pgKey_0 + _pgBend + _lfoOutPM_0;
		_pgPhaseStep_0 = _POW2_TABLE[_pgPhaseStep&_POW2T_OCTV_MASK]>>_POW2T_RS_TABLE[_pgPhaseStep>>_POW2T_OCTV_BITS];
		if ((state & 2) != 0) {	//RIGHT PROC ON
			_pgPhaseStep = _pgKey_1 + _pgBend + _lfoOutPM_1;
			_pgPhaseStep_1 = _POW2_TABLE[_pgPhaseStep&_POW2T_OCTV_MASK]>>_POW2T_RS_TABLE[_pgPhaseStep>>_POW2T_OCTV_BITS];
		}
	}

	/**
	 * Through call again method Timber Feature(pitchbend, cc7, or cc10 etc..) loaded by the note on is reflected.
	 * @param val  Part pitchBend value.
	 */
	@Override
	void updPartPitchBend(int val) {
		_ptBend = val - 8192;
		_pgBend = (_ptBend*_ptBendSens)>>_POW2T_OCTV_BITS;	//pitch_bend
		int _pgPhaseStep = _pgKey_0 + _pgBend + _lfoOutPM_0;
		_pgPhaseStep_0 = _POW2_TABLE[_pgPhaseStep&_POW2T_OCTV_MASK]>>_POW2T_RS_TABLE[_pgPhaseStep>>_POW2T_OCTV_BITS];
		if ((state & 2) != 0) {	//RIGHT PROC ON
			_pgPhaseStep = _pgKey_1 + _pgBend + _lfoOutPM_1;
			_pgPhaseStep_1 = _POW2_TABLE[_pgPhaseStep&_POW2T_OCTV_MASK]>>_POW2T_RS_TABLE[_pgPhaseStep>>_POW2T_OCTV_BITS];
		}
	}

	/**
	 * Through call again method Timber Feature(pitchbend, cc7, or cc10 etc..) loaded by the note on is reflected.
	 * @param val  Part modulation value.
	 */
	@Override
	void updPartModulation(int val) {
		// Takes effect at the next LFO update, when the outputs are recomputed.
		_lfoMod_0 = val * _lfoModSens_0;
		_lfoMod_1 = val * _lfoModSens_1;
	}

	void updateLfoFrequency(int val) {
		// val uses the same units as the tone preset's lfoFreq.
		_lfoTimerStep = val * lfoTimerCoef;
	}

	/**
	 * Equipment of data.
	 * @param synthData  data.
	 */
	void setup(SynthData synthData) {
		// Volume, expression and velocity all use the same 0 dB table.
		_mainVolTable = synthData.getVOLUME_TABLE_0dB();	//7: Volume
		_exprVolTable = synthData.getVOLUME_TABLE_0dB();	//11: Expression
		_veloVolTable = synthData.getVOLUME_TABLE_0dB();	//MIDI VELOCITY
		_panTable = synthData.getPAN_TABLE_SIN();	//10: Panpot
		_LOG2V_TABLE = synthData.getLOG2V_TABLE();
		_LOG2V_TABLE_I = synthData.getLOG2V_TABLE_I();
		_POW2_TABLE = synthData.getPOW2_TABLE();
		_POW2T_RS_TABLE = synthData.getPOW2T_RS_TABLE();
		_POW2T_KEY_TABLE = synthData.getPOW2T_KEY_TABLE();
		_EG_TOTAL_LEVEL_TABLE = synthData.getEG_TOTAL_LEVEL_TABLE();
		_EG_LEVEL_TABLE_UP = synthData.getEG_LEVEL_TABLE_UP();
		_EG_LEVEL_TABLE_DW = synthData.getEG_LEVEL_TABLE_DW();
		_EG_KEY_TABLE = synthData.getEG_KEY_TABLE();
		_EG_POW2T_RS_TABLE = synthData.getEG_POW2T_RS_TABLE();
		_EG_CNT_GATE_TABLE = synthData.getEG_CNT_GATE_TABLE();
		_MUL_TABLE = synthData.getMUL_TABLE();
		_LFO_WAVE_TABLES = synthData.getLFO_WAVE_TABLES();
	}

	/**
	 * The _PROC_PTRS index equals the tone's structure number, tont.strc, 0-7.
	 */
	VoiceUnitFM2() {
		_PROC_PTRS[0x0] = this::_proc0;
		_PROC_PTRS[0x1] = this::_proc1;
		_PROC_PTRS[0x2] = this::_proc2;
		_PROC_PTRS[0x3] = this::_proc3;
		_PROC_PTRS[0x4] = this::_proc4;
		_PROC_PTRS[0x5] = this::_proc5;
		_PROC_PTRS[0x6] = this::_proc6;
		_PROC_PTRS[0x7] = this::_proc7;
	}
	/**
	 * Field initializers run before the constructor body, so this array already exists when
	 * VoiceUnitFM2() fills it.
	 */
	private final Function_PRC[] _PROC_PTRS = new Function_PRC[0x8];	//Process Functions by structure

	//two parallel carriers
	private void _proc0(float[] outL, float[] outR, int end) {
		// Table references are cached in locals. levelTableL must be reloaded after a state shift
		// because _shiftEGState_0 can swap the level table.
		int[] levelTableL = _egLevelTable_0;
		int[] levelTableR = _egLevelTable_1;
		float[] linearTabl = _LOG2V_TABLE;
		int[] tableL = _waveTable_0;
		int[] tableR = _waveTable_1;
		float vo = 0;
		int startFrame = this.startFrame;
		while (startFrame < end) {
			if ((state&0x1) != 0) {	/*LEFT PROC ON*/
				// The gate test comes before the table read, so a count at the gate (2^30 during
				// attack, index 4096) is never used as an index.
				if (_egCount_0 >= _egGate_0) {	/*TABLE END*/
					if (_shiftEGState_0() != 0) {
						//TABLE CHANGE
						levelTableL = _egLevelTable_0;
					} else {	//PROC END
						if ((state & 0x2) == 0) {
							killProcess();
							return;	//PROC END
						}
						state &= 0xf2;	//1111_0010
						// Parks the count at the last level-table slot (index 4095) now that this
						// operator has stopped.
						_egCount_0 = _EG_MAX_CNT - 1;	//MAX
					}
				}
				// The wave entry, envelope level and total level add up as log attenuation, and
				// one lookup yields the linear sample.
				vo = linearTabl[tableL[(_pgPhase_0>>_PG_PHASE_FP)] + (levelTableL[(_egCount_0>>_EG_CNT_FP)] + _egTLv_0)];
				_egCount_0 += _egCountStep_0;
				// The phase wraps at 2^27, so >>16 always stays within 0..2047.
				_pgPhase_0 = (_pgPhase_0 + _pgPhaseStep_0) & _PG_PHASE_MASK;
			} else { vo = 0; }	//NON EFFECT AREA
			if ((state&0x2) != 0) {	/*RIGHT PROC ON*/
				if (_egCount_1 >= _egGate_1) {	/*TABLE END*/
					if (_shiftEGState_1() != 0) {
						//TABLE CHANGE
						levelTableR = _egLevelTable_1;
					} else {	//PROC END
						if ((state & 0x1) == 0) {
							killProcess();
							return;	//PROC END
						}
						state &= 0xf1;	//1111_0001
						_egCount_1 = _EG_MAX_CNT - 1;	//MAX
					}
				}
				vo += linearTabl[tableR[(_pgPhase_1>>_PG_PHASE_FP)] + (levelTableR[(_egCount_1>>_EG_CNT_FP)] + _egTLv_1)];
				_egCount_1 += _egCountStep_1;
				_pgPhase_1 = (_pgPhase_1 + _pgPhaseStep_1) & _PG_PHASE_MASK;
			}
			// Adds into the buffers, since other voices write to the same frames.
			outL[startFrame] += vo * _vOutL;
			outR[startFrame] += vo * _vOutR;
			startFrame++;
		}	//STARTFRAME LOOP
		this.startFrame = startFrame;
	}

	//two parallel carriers, feedback on the left operator
	private void _proc1(float[] outL, float[] outR, int end) {
		int[] levelTableL = _egLevelTable_0;
		int[] levelTableR = _egLevelTable_1;
		float[] linearTabl = _LOG2V_TABLE;
		int[] invLinearTab = _LOG2V_TABLE_I;
		int[] tableL = _waveTable_0;
		int[] tableR = _waveTable_1;
		float vo = 0;
		int startFrame = this.startFrame;
		while (startFrame < end) {
			if ((state&0x1) != 0) {	/*LEFT PROC ON*/
				if (_egCount_0 >= _egGate_0) {	/*TABLE END*/
					if (_shiftEGState_0() != 0) {
						//TABLE CHANGE
						levelTableL = _egLevelTable_0;
					} else {	//PROC END
						if ((state & 0x2) == 0) {
							killProcess();
							return;	//PROC END
						}
						state &= 0xf2;	//1111_0010
						_egCount_0 = _EG_MAX_CNT - 1;	//MAX
					}
				}
				int _phase = _pgPhase_0>>_PG_PHASE_FP;
				// Self feedback: the current sample plus _fdbk is turned back into a phase offset.
				// That offset is added to this sample's index and wrapped to the table size.
				vo = linearTabl[tableL[(_phase + invLinearTab[tableL[_phase] + _fdbk]) & _WAVE_TABLE_MASK] + (levelTableL[(_egCount_0>>_EG_CNT_FP)] + _egTLv_0)];	//FEED_BACK
				_egCount_0 += _egCountStep_0;
				_pgPhase_0 = (_pgPhase_0 + _pgPhaseStep_0) & _PG_PHASE_MASK;
			} else { vo = 0; }	//NON EFFECT AREA
			if ((state&0x2) != 0) {	/*RIGHT PROC ON*/
				if (_egCount_1 >= _egGate_1) {	/*TABLE END*/
					if (_shiftEGState_1() != 0) {
						//TABLE CHANGE
						levelTableR = _egLevelTable_1;
					} else {	//PROC END
						if ((state & 0x1) == 0) {
							killProcess();
							return;	//PROC END
						}
						state &= 0xf1;	//1111_0001
						_egCount_1 = _EG_MAX_CNT - 1;	//MAX
					}
				}
				vo += linearTabl[tableR[(_pgPhase_1>>_PG_PHASE_FP)] + (levelTableR[(_egCount_1>>_EG_CNT_FP)] + _egTLv_1)];
				_egCount_1 += _egCountStep_1;
				_pgPhase_1 = (_pgPhase_1 + _pgPhaseStep_1) & _PG_PHASE_MASK;
			}
			outL[startFrame] += vo * _vOutL;
			outR[startFrame] += vo * _vOutR;
			startFrame++;
		}	//STARTFRAME LOOP
		this.startFrame = startFrame;
	}

	//two parallel carriers, feedback on the left operator, LFO pitch modulation
	private void _proc2(float[] outL, float[] outR, int end) {
		int[] levelTableL = _egLevelTable_0;
		int[] levelTableR = _egLevelTable_1;
		float[] linearTabl = _LOG2V_TABLE;
		int[] invLinearTab = _LOG2V_TABLE_I;
		int[] tableL = _waveTable_0;
		int[] tableR = _waveTable_1;
		float vo = 0;
		int startFrame = this.startFrame;
		while (startFrame < end) {
			// LFO pitch update, once per timer period. The offset is added to each operator's pow2
			// index with the same formula the bend updates use.
			if (_lfoTimer <= 0) {//UPDATE PHASE STEP
				_lfoOutPM_0 = ((_lfoWaveTable[_lfoPhase] * _lfoMod_0)>>11);
				int _pgPhaseStep = _pgKey_0 + _pgBend + _lfoOutPM_0;
				_pgPhaseStep_0 = _POW2_TABLE[_pgPhaseStep&_POW2T_OCTV_MASK]>>_POW2T_RS_TABLE[_pgPhaseStep>>_POW2T_OCTV_BITS];
				_lfoOutPM_1 = ((_lfoWaveTable[_lfoPhase] * _lfoMod_1)>>11);
				_pgPhaseStep = _pgKey_1 + _pgBend + _lfoOutPM_1;
				_pgPhaseStep_1 = _POW2_TABLE[_pgPhaseStep&_POW2T_OCTV_MASK]>>_POW2T_RS_TABLE[_pgPhaseStep>>_POW2T_OCTV_BITS];
				// A step of 2 with mask 255 gives 128 updates per LFO cycle.
				_lfoPhase = (_lfoPhase + 2) & _LFO_WAVE_TABLE_MASK;
				_lfoTimer += _LFO_TIMER_INIT_VALUE;
			}
			if ((state&0x1) != 0) {	//LEFT PROC ON
				if (_egCount_0 >= _egGate_0) {	/*TABLE END*/
					if (_shiftEGState_0() != 0) {
						//TABLE CHANGE
						levelTableL = _egLevelTable_0;
					} else {	//PROC END
						if ((state & 0x2) == 0) {
							killProcess();
							return;	//PROC END
						}
						state &= 0xf2;	//1111_0010
						_egCount_0 = _EG_MAX_CNT - 1;	//MAX
					}
				}
				int _phase = _pgPhase_0>>_PG_PHASE_FP;
				vo = linearTabl[tableL[(_phase + invLinearTab[tableL[_phase] + _fdbk]) & _WAVE_TABLE_MASK] + (levelTableL[(_egCount_0>>_EG_CNT_FP)] + _egTLv_0)];	//FEED_BACK
				_egCount_0 += _egCountStep_0;	//TIME STEP
				_pgPhase_0 = (_pgPhase_0 + _pgPhaseStep_0) & _PG_PHASE_MASK;
			} else { vo = 0; }	//NON EFFECT AREA
			if ((state&0x2) != 0) {	//RIGHT PROC ON
				if (_egCount_1 >= _egGate_1) {	/*TABLE END*/
					if (_shiftEGState_1() != 0) {
						//TABLE CHANGE
						levelTableR = _egLevelTable_1;
					} else {	//PROC END
						if ((state & 0x1) == 0) {
							killProcess();
							return;	//PROC END
						}
						state &= 0xf1;	//1111_0001
						_egCount_1 = _EG_MAX_CNT - 1;	//MAX
					}
				}
				vo += linearTabl[tableR[(_pgPhase_1>>_PG_PHASE_FP)] + (levelTableR[(_egCount_1>>_EG_CNT_FP)] + _egTLv_1)];
				_egCount_1 += _egCountStep_1;	//TIME STEP
				_pgPhase_1 = (_pgPhase_1 + _pgPhaseStep_1) & _PG_PHASE_MASK;
			}
			outL[startFrame] += vo * _vOutL;
			outR[startFrame] += vo * _vOutR;
			// The timer is decremented after the frame, so an update falls at the start of a later
			// frame. Adding 2^30 back keeps the remainder.
			_lfoTimer -= _lfoTimerStep;
			startFrame++;
		}	//STARTFRAME LOOP
		this.startFrame = startFrame;
	}

	//two parallel carriers, feedback on the left operator, LFO amplitude modulation
	private void _proc3(float[] outL, float[] outR, int end) {
		int[] levelTableL = _egLevelTable_0;
		int[] levelTableR = _egLevelTable_1;
		float[] linearTabl = _LOG2V_TABLE;
		int[] invLinearTab = _LOG2V_TABLE_I;
		int[] tableL = _waveTable_0;
		int[] tableR = _waveTable_1;
		float vo = 0;
		int startFrame = this.startFrame;
		while (startFrame < end) {
			if (_lfoTimer <= 0) {//UPDATE AMPLITUDE
				// AM adds attenuation in the log domain. The mask keeps bit 0 clear, so the sum
				// cannot flip the sign bit of the wave entry.
				_lfoOutAM_0 = ((_lfoWaveTable[_lfoPhase] * _lfoMod_0)>>11) & 0x7ffffffe;	//LAST_BIT 0 ONLY
				_lfoOutAM_1 = ((_lfoWaveTable[_lfoPhase] * _lfoMod_1)>>11) & 0x7ffffffe;
				_lfoPhase = (_lfoPhase + 2) & _LFO_WAVE_TABLE_MASK;
				_lfoTimer += _LFO_TIMER_INIT_VALUE;
			}
			if ((state&0x1) != 0) {	//LEFT PROC ON
				if (_egCount_0 >= _egGate_0) {	/*TABLE END*/
					if (_shiftEGState_0() != 0) {
						//TABLE CHANGE
						levelTableL = _egLevelTable_0;
					} else {	//PROC END
						if ((state & 0x2) == 0) {
							killProcess();
							return;	//PROC END
						}
						state &= 0xf2;	//1111_0010
						_egCount_0 = _EG_MAX_CNT - 1;	//MAX
					}
				}
				int _phase = _pgPhase_0>>_PG_PHASE_FP;
				vo = linearTabl[tableL[(_phase + invLinearTab[tableL[_phase] + _fdbk]) & _WAVE_TABLE_MASK] + (levelTableL[(_egCount_0>>_EG_CNT_FP)] + _egTLv_0 + _lfoOutAM_0)];	//FEED_BACK
				_egCount_0 += _egCountStep_0;	//TIME STEP
				_pgPhase_0 = (_pgPhase_0 + _pgPhaseStep_0) & _PG_PHASE_MASK;
			} else { vo = 0; }	//NON EFFECT AREA
			if ((state&0x2) != 0) {	//RIGHT PROC ON
				if (_egCount_1 >= _egGate_1) {	/*TABLE END*/
					if (_shiftEGState_1() != 0) {
						//TABLE CHANGE
						levelTableR = _egLevelTable_1;
					} else {	//PROC END
						if ((state & 0x1) == 0) {
							killProcess();
							return;	//PROC END
						}
						state &= 0xf1;	//1111_0001
						_egCount_1 = _EG_MAX_CNT - 1;	//MAX
					}
				}
				vo += linearTabl[tableR[(_pgPhase_1>>_PG_PHASE_FP)] + (levelTableR[(_egCount_1>>_EG_CNT_FP)] + _egTLv_1 + _lfoOutAM_1)];
				_egCount_1 += _egCountStep_1;	//TIME STEP
				_pgPhase_1 = (_pgPhase_1 + _pgPhaseStep_1) & _PG_PHASE_MASK;
			}
			outL[startFrame] += vo * _vOutL;
			outR[startFrame] += vo * _vOutR;
			_lfoTimer -= _lfoTimerStep;
			startFrame++;
		}// STARTFRAME LOOP
		this.startFrame = startFrame;
	}

	//left operator modulates the right carrier
	private void _proc4(float[] outL, float[] outR, int end) {
		int[] levelTableL = _egLevelTable_0;
		int[] levelTableR = _egLevelTable_1;
		float[] linearTabl = _LOG2V_TABLE;
		int[] invLinearTab = _LOG2V_TABLE_I;
		int[] tableL = _waveTable_0;
		int[] tableR = _waveTable_1;
		float vo = 0;
		int startFrame = this.startFrame;
		while (startFrame < end) {
			int _phase;
			if ((state&0x1) != 0) {	/*LEFT PROC ON*/
				if (_egCount_0 >= _egGate_0) {	/*TABLE END*/
					if (_shiftEGState_0() != 0) {
						//TABLE CHANGE
						levelTableL = _egLevelTable_0;
					} else {	//PROC END
						if ((state & 0x2) == 0) {
							killProcess();
							return;	//PROC END
						}
						state &= 0xf2;	//1111_0010
						_egCount_0 = _EG_MAX_CNT - 1;	//MAX
					}
				}
				// The modulator output is converted from log to a linear phase offset for the
				// carrier.
				_phase = tableL[(_pgPhase_0>>_PG_PHASE_FP)] + (levelTableL[(_egCount_0>>_EG_CNT_FP)] + _egTLv_0);
				_phase = invLinearTab[_phase];	//CHANGE MODULATOR
				_egCount_0 += _egCountStep_0;
				_pgPhase_0 = (_pgPhase_0 + _pgPhaseStep_0) & _PG_PHASE_MASK;
			} else {
				_phase = 0;	//NO MODULATION
			}
			if ((state&0x2) != 0) {	/*RIGHT PROC ON*/
				if (_egCount_1 >= _egGate_1) {	/*TABLE END*/
					// Right is the carrier: when it ends the voice ends, even if the modulator is
					// still running.
					if (_shiftEGState_1() == 0) {
						killProcess();
						return;	//PROC END
					}
					//TABLE CHANGE
					levelTableR = _egLevelTable_1;
				}
				// The modulator offset is added to the carrier's index, wrapped to 2048 entries.
				vo = linearTabl[tableR[(_phase + (_pgPhase_1>>_PG_PHASE_FP)) & _WAVE_TABLE_MASK] + (levelTableR[(_egCount_1>>_EG_CNT_FP)] + _egTLv_1)];
				_egCount_1 += _egCountStep_1;
				_pgPhase_1 = (_pgPhase_1 + _pgPhaseStep_1) & _PG_PHASE_MASK;
			} else {
				vo = 0;	//NON EFFECT AREA
			}
			outL[startFrame] += vo * _vOutL;
			outR[startFrame] += vo * _vOutR;
			startFrame++;
		}	//STARTFRAME LOOP
		this.startFrame = startFrame;
	}

	//left operator with feedback modulates the right carrier
	private void _proc5(float[] outL, float[] outR, int end) {
		int[] levelTableL = _egLevelTable_0;
		int[] levelTableR = _egLevelTable_1;
		float[] linearTabl = _LOG2V_TABLE;
		int[] invLinearTab = _LOG2V_TABLE_I;
		int[] tableL = _waveTable_0;
		int[] tableR = _waveTable_1;
		float vo = 0;
		int startFrame = this.startFrame;
		while (startFrame < end) {
			int _phase;
			if ((state&0x1) != 0) {	/*LEFT PROC ON*/
				if (_egCount_0 >= _egGate_0) {	/*TABLE END*/
					if (_shiftEGState_0() != 0) {
						//TABLE CHANGE
						levelTableL = _egLevelTable_0;
					} else {	//PROC END
						if ((state & 0x2) == 0) {
							killProcess();
							return;	//PROC END
						}
						state &= 0xf2;	//1111_0010
						_egCount_0 = _EG_MAX_CNT - 1;	//MAX
					}
				}
				_phase = _pgPhase_0>>_PG_PHASE_FP;
				_phase = tableL[(_phase + invLinearTab[tableL[_phase] + _fdbk]) & _WAVE_TABLE_MASK] + (levelTableL[(_egCount_0>>_EG_CNT_FP)] + _egTLv_0);	//FEED_BACK
				_phase = invLinearTab[_phase];	//CHANGE MODULATOR
				_egCount_0 += _egCountStep_0;
				_pgPhase_0 = (_pgPhase_0 + _pgPhaseStep_0) & _PG_PHASE_MASK;
			} else {
				_phase = 0;	//NO MODULATION
			}
			if ((state&0x2) != 0) {	/*RIGHT PROC ON*/
				if (_egCount_1 >= _egGate_1) {	/*TABLE END*/
					if (_shiftEGState_1() == 0) {
						killProcess();
						return;	//PROC END
					}
					//TABLE CHANGE
					levelTableR = _egLevelTable_1;
				}
				vo = linearTabl[tableR[(_phase + (_pgPhase_1>>_PG_PHASE_FP)) & _WAVE_TABLE_MASK] + (levelTableR[(_egCount_1>>_EG_CNT_FP)] + _egTLv_1)];
				_egCount_1 += _egCountStep_1;
				_pgPhase_1 = (_pgPhase_1 + _pgPhaseStep_1) & _PG_PHASE_MASK;
			} else {
				vo = 0;	//NON EFFECT AREA
			}
			outL[startFrame] += vo * _vOutL;
			outR[startFrame] += vo * _vOutR;
			startFrame++;
		}	//STARTFRAME LOOP
		this.startFrame = startFrame;
	}

	//left operator with feedback modulates the right carrier, LFO pitch modulation
	private void _proc6(float[] outL, float[] outR, int end) {
		int[] levelTableL = _egLevelTable_0;
		int[] levelTableR = _egLevelTable_1;
		float[] linearTabl = _LOG2V_TABLE;
		int[] invLinearTab = _LOG2V_TABLE_I;
		int[] tableL = _waveTable_0;
		int[] tableR = _waveTable_1;
		float vo = 0;
		int startFrame = this.startFrame;
		while (startFrame < end) {
			if (_lfoTimer <= 0) {//UPDATE PHASE STEP
				_lfoOutPM_0 = ((_lfoWaveTable[_lfoPhase] * _lfoMod_0)>>11);
				int _pgPhaseStep = _pgKey_0 + _pgBend + _lfoOutPM_0;
				_pgPhaseStep_0 = _POW2_TABLE[_pgPhaseStep&_POW2T_OCTV_MASK]>>_POW2T_RS_TABLE[_pgPhaseStep>>_POW2T_OCTV_BITS];
				_lfoOutPM_1 = ((_lfoWaveTable[_lfoPhase] * _lfoMod_1)>>11);
				_pgPhaseStep = _pgKey_1 + _pgBend + _lfoOutPM_1;
				_pgPhaseStep_1 = _POW2_TABLE[_pgPhaseStep&_POW2T_OCTV_MASK]>>_POW2T_RS_TABLE[_pgPhaseStep>>_POW2T_OCTV_BITS];
				_lfoPhase = (_lfoPhase + 2) & _LFO_WAVE_TABLE_MASK;
				_lfoTimer += _LFO_TIMER_INIT_VALUE;
			}
			int _phase;
			if ((state&0x1) != 0) {	/*LEFT PROC ON*/
				if (_egCount_0 >= _egGate_0) {	/*TABLE END*/
					if (_shiftEGState_0() != 0) {
						//TABLE CHANGE
						levelTableL = _egLevelTable_0;
					} else {	//PROC END
						if ((state & 0x2) == 0) {
							killProcess();
							return;	//PROC END
						}
						state &= 0xf2;	//1111_0010
						_egCount_0 = _EG_MAX_CNT - 1;	//MAX
					}
				}
				_phase = _pgPhase_0>>_PG_PHASE_FP;
				_phase = tableL[(_phase + invLinearTab[tableL[_phase] + _fdbk]) & _WAVE_TABLE_MASK] + (levelTableL[(_egCount_0>>_EG_CNT_FP)] + _egTLv_0);	//FEED_BACK
				_phase = invLinearTab[_phase];	//CHANGE MODULATOR
				_egCount_0 += _egCountStep_0;
				_pgPhase_0 = (_pgPhase_0 + _pgPhaseStep_0) & _PG_PHASE_MASK;
			} else {
				_phase = 0;	//NO MODULATION
			}
			if ((state&0x2) != 0) {	/*RIGHT PROC ON*/
				if (_egCount_1 >= _egGate_1) {	/*TABLE END*/
					if (_shiftEGState_1() == 0) {
						killProcess();
						return;	//PROC END
					}
					//TABLE CHANGE
					levelTableR = _egLevelTable_1;
				}
				vo = linearTabl[tableR[(_phase + (_pgPhase_1>>_PG_PHASE_FP)) & _WAVE_TABLE_MASK] + (levelTableR[(_egCount_1>>_EG_CNT_FP)] + _egTLv_1)];
				_egCount_1 += _egCountStep_1;
				_pgPhase_1 = (_pgPhase_1 + _pgPhaseStep_1) & _PG_PHASE_MASK;
			} else {
				vo = 0;	//NON EFFECT AREA
			}
			outL[startFrame] += vo * _vOutL;
			outR[startFrame] += vo * _vOutR;
			_lfoTimer -= _lfoTimerStep;
			startFrame++;
		}	//STARTFRAME LOOP
		this.startFrame = startFrame;
	}

	//left operator with feedback modulates the right carrier, LFO amplitude modulation
	private void _proc7(float[] outL, float[] outR, int end) {
		int[] levelTableL = _egLevelTable_0;
		int[] levelTableR = _egLevelTable_1;
		float[] linearTabl = _LOG2V_TABLE;
		int[] invLinearTab = _LOG2V_TABLE_I;
		int[] tableL = _waveTable_0;
		int[] tableR = _waveTable_1;
		float vo = 0;
		int startFrame = this.startFrame;
		while (startFrame < end) {
			if (_lfoTimer <= 0) {//UPDATE AMPLITUDE
				_lfoOutAM_0 = ((_lfoWaveTable[_lfoPhase] * _lfoMod_0)>>11) & 0x7ffffffe;	//LAST_BIT 0 ONLY
				_lfoOutAM_1 = ((_lfoWaveTable[_lfoPhase] * _lfoMod_1)>>11) & 0x7ffffffe;
				_lfoPhase = (_lfoPhase + 2) & _LFO_WAVE_TABLE_MASK;
				_lfoTimer += _LFO_TIMER_INIT_VALUE;
			}
			int _phase;
			if ((state&0x1) != 0) {	/*LEFT PROC ON*/
				if (_egCount_0 >= _egGate_0) {	/*TABLE END*/
					if (_shiftEGState_0() != 0) {
						//TABLE CHANGE
						levelTableL = _egLevelTable_0;
					} else {	//PROC END
						if ((state & 0x2) == 0) {
							killProcess();
							return;	//PROC END
						}
						state &= 0xf2;	//1111_0010
						_egCount_0 = _EG_MAX_CNT - 1;	//MAX
					}
				}
				_phase = _pgPhase_0>>_PG_PHASE_FP;
				_phase = tableL[(_phase + invLinearTab[tableL[_phase] + _fdbk]) & _WAVE_TABLE_MASK] + (levelTableL[(_egCount_0>>_EG_CNT_FP)] + _egTLv_0 + _lfoOutAM_0);	//FEED_BACK
				_phase = invLinearTab[_phase];	//CHANGE MODULATOR
				_egCount_0 += _egCountStep_0;
				_pgPhase_0 = (_pgPhase_0 + _pgPhaseStep_0) & _PG_PHASE_MASK;
			} else {
				_phase = 0;	//NO MODULATION
			}
			if ((state&0x2) != 0) {	/*RIGHT PROC ON*/
				if (_egCount_1 >= _egGate_1) {	/*TABLE END*/
					if (_shiftEGState_1() == 0) {
						killProcess();
						return;	//PROC END
					}
					//TABLE CHANGE
					levelTableR = _egLevelTable_1;
				}
				vo = linearTabl[tableR[(_phase + (_pgPhase_1>>_PG_PHASE_FP)) & _WAVE_TABLE_MASK] + (levelTableR[(_egCount_1>>_EG_CNT_FP)] + _egTLv_1 + _lfoOutAM_1)];
				_egCount_1 += _egCountStep_1;
				_pgPhase_1 = (_pgPhase_1 + _pgPhaseStep_1) & _PG_PHASE_MASK;
			} else {
				vo = 0;	//NON EFFECT AREA
			}
			outL[startFrame] += vo * _vOutL;
			outR[startFrame] += vo * _vOutR;
			_lfoTimer -= _lfoTimerStep;
			startFrame++;
		}// STARTFRAME LOOP
		this.startFrame = startFrame;
	}

	//_procSmpl1ch
	private void _procSmpl1ch(float[] outL, float[] outR, int end) {
		int[] levelTable = _egLevelTable_0;
		float[] linearTabl = _LOG2V_TABLE;
		int[] table = _waveTable_0;
		float vo = 0;
		int startFrame = this.startFrame;
		while (startFrame < end) {
			if (_egCount_0 >= _egGate_0) {	/*TABLE END*/
				if (_shiftEGState_0() == 0) {
					killProcess();
					return;	//PROC END
				}
				//TABLE CHANGE
				levelTable = _egLevelTable_0;
			}
			int level = levelTable[(_egCount_0>>_EG_CNT_FP)] + _egTLv_0;
			// Past the loop end, the phase steps back by the loop length until it is inside again.
			// Repeated subtraction covers steps longer than the loop. A loop length of 0 or less
			// means one-shot playback, and the voice ends here.
			if (_pgPhase_0 >= _loopE) {
				if (_loopF <= 0) {
					killProcess();
					return;
				}
				do {
					_pgPhase_0 -= _loopF;
				} while (_pgPhase_0 >= _loopE);
			}
			vo = linearTabl[table[_pgPhase_0] + level];
			outL[startFrame] += vo * _vOutL;
			outR[startFrame] += vo * _vOutR;
			_egCount_0 += _egCountStep_0;
			// The step is 16.16 fixed point: whole frames go to _pgPhase_0 and the fraction stays
			// in _pgPhaseAFP. A step of 65536 plays one sample frame per output frame.
			_pgPhaseAFP += _pgPhaseStep_0;
			_pgPhase_0 += (_pgPhaseAFP>>_PG_PHASE_FP);
			_pgPhaseAFP &= _PG_PHASE_FP_MASK;
			startFrame++;
		}	//STARTFRAME LOOP
		this.startFrame = startFrame;
	}

	//_procSmpl2ch
	private void _procSmpl2ch(float[] outL, float[] outR, int end) {
		int[] levelTable = _egLevelTable_0;
		float[] linearTabl = _LOG2V_TABLE;
		int[] table = _waveTable_0;
		int startFrame = this.startFrame;
		while (startFrame < end) {
			if (_egCount_0 >= _egGate_0) {	/*TABLE END*/
				if (_shiftEGState_0() == 0) {
					killProcess();
					return;	//PROC END
				}
				//TABLE CHANGE
				levelTable = _egLevelTable_0;
			}
			int level = levelTable[(_egCount_0>>_EG_CNT_FP)] + _egTLv_0;
			if (_pgPhase_0 >= _loopE) {
				if (_loopF <= 0) {
					killProcess();
					return;
				}
				do {
					_pgPhase_0 -= _loopF;
				} while (_pgPhase_0 >= _loopE);
			}
			// Each frame stores left then right, so the sample array needs two entries per frame.
			int _phase = _pgPhase_0<<1;	//interleaved stereo frames
			outL[startFrame] += linearTabl[table[_phase] + level] * _vOutL;
			outR[startFrame] += linearTabl[table[_phase + 1] + level] * _vOutR;
			_egCount_0 += _egCountStep_0;
			_pgPhaseAFP += _pgPhaseStep_0;
			_pgPhase_0 += (_pgPhaseAFP>>_PG_PHASE_FP);
			_pgPhaseAFP &= _PG_PHASE_FP_MASK;
			startFrame++;
		}	//STARTFRAME LOOP
		this.startFrame = startFrame;
	}	//_procSmpl2ch
	}

	@Override
	protected void _recreateVU(int maxPoly) {
		// All voice units hold references to this synthesizer's wave, sample and preset arrays.
		// factoryDataReset fills those arrays in place.
		_voiceUnits = new MultiTimberSynthBase.VoiceUnitBase[maxPoly];
		_voiceUnitExt = new VoiceUnitFM2[maxPoly];	//polyphony
		for (int i=0; i<maxPoly; i++) {
			_voiceUnitExt[i] = new VoiceUnitFM2();
			final VoiceUnitFM2 vu = _voiceUnitExt[i];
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
		_maxPolyphony = maxPoly;
	}

	@Override
	protected void _resetKeyParams() {
		// Recomputes the rate- and pitch-dependent values for every voice and stops them all,
		// because the steps already in use would no longer match.
		double sampleRate = _sampleRate;
		// lfoRate is sampleRate/4096, clamped to at least 1 so the coefficient is at most 65540,
		// and 16383 * 65540 still fits in an int. At 44100 Hz, lfoRate ≈ 10.77 and the coefficient
		// is 6087.
		double lfoRate = sampleRate / 32.0 / 128.0;
		if (lfoRate < 1.0)
			lfoRate = 1.0;
		int _lfoTimerCoef = (int)(65540.00024415553 / lfoRate + 0.5);
		int egPow2tIdx = SynthData.toPow2tIndexValue((double)(1 << 30) / (256.0 * sampleRate));
		// This is a plain count step covering 2^30 in sampleRate/512 frames: 12466118 per frame at
		// 44100 Hz, about 86 frames.
		int egPhaseStepSndOff = (int)((double)(1 << 30) / (0.001953125 * sampleRate) + 0.5);	//short release for sound off
		int sampleRatePow2tIdx = SynthData.toPow2tIndexValue(sampleRate);
		// A sample offset equal to the pow2 index of the output rate makes the step 65536, one
		// frame per output frame.
		int pgSamplePow2tIdx = SynthData.toPow2tIndexValue(65536.0) - sampleRatePow2tIdx;
		// The phase wraps at 2^27, so the step is f * 2^27 / sampleRate. The base f is the
		// reference pitch 5.75 octaves (69 semitones) down, about 8.18 Hz for 440 Hz.
		int pgKeyPow2tIdx = SynthData.toPow2tIndexValue((double)(1 << 27)) - sampleRatePow2tIdx
				+ SynthData.toPow2tIndexValue(_referencePitch * Math.pow(2.0, -5.75));	//BaseKey from reference pitch
		for (int i=0; i<_maxPolyphony; i++) {
			final VoiceUnitFM2 vu = _voiceUnitExt[i];
			vu.killProcess();
			vu.pgSamplePow2tIdx = pgSamplePow2tIdx;
			vu.pgKeyPow2tIdx = pgKeyPow2tIdx;
			vu.egPow2tIdx = egPow2tIdx;
			vu.egPhaseStepSndOff = egPhaseStepSndOff;
			vu.lfoTimerCoef = _lfoTimerCoef;
		}
	}

	private int[][] waveTables = null;
	private SampleData[] sampleDatas = null;

	public TonePresetFM[] tonePresets = null;
	public SamplerPreset[] samplerPresets = null;
	/** DATA */
	private SynthData _synthData = null;

	/**
	 * Decodes a log-encoded wave table to linear floats. Does nothing if waveForm is shorter than
	 * 2048.
	 */
	public void getWaveForm(int ID, float[] waveForm) {
		if (waveForm.length < WAVE_TABLE_SIZE) return;
		int[] waveTable = waveTables[ID];
		float[] fp = _synthData.getLOG2V_TABLE();
		for (int i=0; i<WAVE_TABLE_SIZE; i++) {
			waveForm[i] = fp[waveTable[i]];
		}
	}

	/**
	 * Encodes -ln|s|, scaled, rounded and shifted left, with bit 0 set for negative values, so 1.0
	 * gives 0 and -1.0 gives 1. Magnitudes at or below 1/65536 become 8192 (silence). The table is
	 * written in place, so playing voices hear the change at once.
	 */
	public void setWaveForm(int ID, float[] waveForm) {
		if (waveForm.length < WAVE_TABLE_SIZE) return;
		int[] waveTable = waveTables[ID];
		for (int i=0; i<WAVE_TABLE_SIZE; i++) {
			float sw = waveForm[i];
			//very small value: ghost voice!
			if (sw > 1.0/65536.0) {
				waveTable[i] = (int)((Math.log(sw) * -369.3299304675746 + 0.5)) << 1;
			} else {
				if (sw < -1.0/65536.0) {
					waveTable[i] = ((int)((Math.log(-sw) * -369.3299304675746 + 0.5)) << 1) | 1;
				} else {
					waveTable[i] = 8192;	//silence
				}
			}
		}
	}

	public SampleData getSampleData(int ID) {
		return sampleDatas[ID];
	}

	/**
	 * Set the sample to the specified ID.
	 * @param deepCopy  deep copy(clone) or shallow copy(reference) method.
	 */
	public void setSampleData(int ID, SampleData data, boolean deepCopy) {
		// Stops all voices first, because a playing voice holds the sample array and copies of its
		// loop points.
		allSoundStop();
		sampleDatas[ID].copy(data, deepCopy);
	}

	public void loadPCMSamples(int ID, float[] rawSampleData, int channelCount) {
		allSoundStop();
		sampleDatas[ID].loadPCMSamples(rawSampleData, channelCount);
	}

	/**
	 * Attempt to load the data specified location into the specified ID.
	 */
	public void loadPCMData(int ID, byte[] data, int point_data, int sampleFrames, int channelCount, int bitRate, boolean signed, boolean bigEndian) {
		allSoundStop();
		sampleDatas[ID].loadPCMData(data, point_data, sampleFrames, channelCount, bitRate, signed, bigEndian);
	}

	public void clearSampleData(int ID) {
		allSoundStop();
		sampleDatas[ID].clear();
	}

	@Override
	public void factoryDataReset() {
		// During construction no voice units exist yet, so the stop is skipped.
		if (_voiceUnitExt != null) allSoundStop();

		final double[] x = new double[OVER_TONES], y = new double[OVER_TONES];

		// Existing arrays are filled in place, because voice units hold references to them.
		if (waveTables == null) waveTables = new int[8][];
		for (int i=0; i<8; i++) {
			if (waveTables[i] == null) waveTables[i] = new int[WAVE_TABLE_SIZE];
		}
		//[0] SINE
		//[1] HALF SINE (second half silent)
		//[2] ABS SINE
		//[3] DOUBLE SPEED SINE, second half silent
		//[4] DOUBLE SPEED ABS SINE, second half silent
		for (int i=0; i<1024; i++) {
			// Tables 0-4 are built from the first half-cycle (i below 1024). The second half
			// reuses it: |1 negates and 8192 silences.
			double s = Math.sin(i / 2048.0 * (Math.PI * 2));
			int srcd = (s > 1.0/65536.0) ? ((int)((Math.log(s) * -369.3299304675746 + 0.5)) << 1) :
				((s < -1.0/65536.0) ? (((int)((Math.log(-s) * -369.3299304675746 + 0.5)) << 1) | 1) : 8192);
			waveTables[0][i] = srcd;
			waveTables[0][1024+i] = srcd|1;
			waveTables[1][i] = srcd;
			waveTables[1][1024+i] = 8192;
			waveTables[2][i] = srcd;
			waveTables[2][1024+i] = srcd;
			// Even i only: 512 entries hold a full sine cycle in the first half, at double speed.
			if ((i & 0x1) == 0) {
			waveTables[3][i>>1] = srcd;
			waveTables[3][512+(i>>1)] = srcd|1;
			waveTables[4][i>>1] = srcd;
			waveTables[4][512+(i>>1)] = srcd;
			}
			waveTables[3][1024+i] = 8192;
			waveTables[4][1024+i] = 8192;
		}
		//   [5]TRIANGLE (odd harmonics, 1/n^2 alternating)
		for (int i=0, n=1; i<OVER_TONES; i++) { x[i] = (double)WAVE_TABLE_SIZE/n; n+=2; }
		// x holds each harmonic's period in table entries (2048/n for odd n). y holds the
		// triangle's alternating 1/n^2 amplitudes.
		for (int i=0, n=1; i<OVER_TONES; i++) { y[i] = ((i & 0x1) == 0) ? (1.0/(n*n)) : (-1.0/(n*n)); n+=2; }
		double sum = 0;
		// Scales the wave so entry 512, the quarter-cycle peak, equals 1.0.
		for (int i=0; i<OVER_TONES; i++) sum += Math.sin(512.0 / x[i] * (Math.PI * 2)) * y[i];
		sum = 1.0 / sum;
		for (int i=0; i<WAVE_TABLE_SIZE; i++) {
			double acc_sw = 0;
			for (int n=0; n<OVER_TONES; n++) { acc_sw += Math.sin(i / x[n] * (Math.PI * 2)) * y[n]; }
			acc_sw *= sum;
			waveTables[5][i] = (acc_sw > 1.0/65536.0) ? ((int)((Math.log(acc_sw) * -369.3299304675746 + 0.5)) << 1) :
				((acc_sw < -1.0/65536.0) ? (((int)((Math.log(-acc_sw) * -369.3299304675746 + 0.5)) << 1) | 1) : 8192);
		}
		//   [6]SQUARE (odd harmonics, 1/n)
		for (int i=0, n=1; i<OVER_TONES; i++) { y[i] = 1.0/n; n+=2; }
		// x still holds the odd-harmonic periods from the triangle, so this block must follow it.
		// Scales the wave so entry 32 equals 1.0.
		sum = 0;
		for (int i=0; i<OVER_TONES; i++) sum += Math.sin(32.0 / x[i] * (Math.PI * 2)) * y[i];
		sum = 1.0 / sum;
		for (int i=0; i<WAVE_TABLE_SIZE; i++) {
			double acc_sw = 0;
			for (int n=0; n<OVER_TONES; n++) { acc_sw += Math.sin(i / x[n] * (Math.PI * 2)) * y[n]; }
			acc_sw *= sum;
			waveTables[6][i] = (acc_sw > 1.0/65536.0) ? ((int)((Math.log(acc_sw) * -369.3299304675746 + 0.5)) << 1) :
				((acc_sw < -1.0/65536.0) ? (((int)((Math.log(-acc_sw) * -369.3299304675746 + 0.5)) << 1) | 1) : 8192);
		}
		//   [7]SAW (all harmonics, 1/n)
		for (int i=0, n=1; i<OVER_TONES; i++) { x[i] = (double)WAVE_TABLE_SIZE/n; n++; }
		for (int i=0, n=1; i<OVER_TONES; i++) { y[i] = 1.0/n; n++; }
		// The normalizing position is 1024 / product(1+1/n) for n = 1..16, which is 1024/17 ≈
		// 60.24, rounded to 61.
		double peak = 1024;	//position used for normalizing
		for (int n=1; n<=OVER_TONES; n++) peak /= 1.0+1.0/n;
		peak = Math.round(peak + 0.5);
		sum = 0;
		for (int i=0; i<OVER_TONES; i++) sum += Math.sin(peak / x[i] * (Math.PI * 2)) * y[i];
		sum = 1.0 / sum;
		for (int i=0; i<WAVE_TABLE_SIZE; i++) {
			double acc_sw = 0;
			for (int n=0; n<OVER_TONES; n++) { acc_sw += Math.sin(i / x[n] * (Math.PI * 2)) * y[n]; }
			acc_sw *= sum;
			waveTables[7][i] = (acc_sw > 1.0/65536.0) ? ((int)((Math.log(acc_sw) * -369.3299304675746 + 0.5)) << 1) :
				((acc_sw < -1.0/65536.0) ? (((int)((Math.log(-acc_sw) * -369.3299304675746 + 0.5)) << 1) | 1) : 8192);
		}

		//TonePreset
		if (tonePresets == null) tonePresets = new TonePresetFM[256];
		// 256 tone presets: 0-127 are melody programs and 128-255 are drum-kit notes (keyOn uses
		// note|0x80).
		for (int i=0; i<256; i++) {
			if (tonePresets[i] == null) tonePresets[i] = new TonePresetFM();
			tonePresets[i].reset();
		}
		//SampleData
		if (sampleDatas == null) sampleDatas = new SampleData[128];
		//SamplerPreset
		if (samplerPresets == null) samplerPresets = new SamplerPreset[128];
		// Existing entries are reset in place rather than replaced.
		for (int i=0; i<128; i++) {
			if (sampleDatas[i] == null) sampleDatas[i] = new SampleData();
			else sampleDatas[i].clear();
			if (samplerPresets[i] == null) samplerPresets[i] = new SamplerPreset();
			else samplerPresets[i].reset();
		}
	}	//factoryDataReset

	private VoiceUnitFM2[] _voiceUnitExt = null;

	/**
	 * Constructor of this synthesizer.
	 */
	public SynthesizerFM2() {
		this(32, 440, 1.0f, true);
	}

	/**
	 * Constructor of this synthesizer.
	 * @param polyphony  maximum voice count.
	 * @param privateSynthData  use private synth data. If multiple synthesizer object, set false to share the common data.
	 */
	public SynthesizerFM2(int polyphony, float referencePitch, float masterVolume, boolean privateSynthData) {
		super(polyphony, referencePitch, masterVolume);
		_modelID = 0x21;
		_maxPMN = 3;
		_synthData = (privateSynthData) ? (new SynthData()) : SynthData.getInstance();
		// Order matters: the voice units copy the wave and preset arrays, which must exist first,
		// and _resetKeyParams loops over the voice units.
		factoryDataReset();	//Waves and others
		_recreateVU(_maxPolyphony);
		_resetKeyParams();
	}	//SynthesizerFM2

	/**
	 * Process sound when NOTE ON receiving.
	 * Never call this method from your code.
	 */
	@Override
	protected void _noteOn(MidiEvent ev) {
		// Voice allocation is round-robin from the last used slot. It takes a free voice first,
		// then one that is releasing or in sound off (0x60), and last steals any held voice
		// (0x10). If all three passes fail, the note is dropped. Each pass tests every voice once,
		// the start index last, so the next pass starts from the same place.
		final VoicePart vp = voiceParts[ev.channel];
		final int nto = _nton;
		do {
			_nton = (_nton + 1) & _ntonM;
			final VoiceUnitFM2 vu = _voiceUnitExt[_nton];
			if (vu.state == 0) {
				vu.startFrame = ev.offsetFrames;
				// Mode 3 parts are samplers.
				if (vp.mode == 0x3) {
					vu.keyOnSampler(ev.channel, ev.value0, ev.value1);
				} else {
					vu.keyOn(ev.channel, ev.value0, ev.value1);
				}
				return;
			}
		} while (_nton != nto);
		//SEARCH RELEASE VOICE
		do {
			_nton = (_nton + 1) & _ntonM;
			final VoiceUnitFM2 vu = _voiceUnitExt[_nton];
			if ((vu.state & 0x60) != 0) {	//RELEASE||SNDOFF
				vu.startFrame = ev.offsetFrames;
				if (vp.mode == 0x3) {
					vu.keyOnSampler(ev.channel, ev.value0, ev.value1);
				} else {
					vu.keyOn(ev.channel, ev.value0, ev.value1);
				}
				return;
			}
		} while (_nton != nto);
		//SEARCH NOTESTOP VOICE
		do {
			_nton = (_nton + 1) & _ntonM;
			final VoiceUnitFM2 vu = _voiceUnitExt[_nton];
			if ((vu.state & 0x10) != 0) {	//ACTIVE
				vu.startFrame = ev.offsetFrames;
				if (vp.mode == 0x3) {
					vu.keyOnSampler(ev.channel, ev.value0, ev.value1);
				} else {
					vu.keyOn(ev.channel, ev.value0, ev.value1);
				}
				return;
			}
		} while (_nton != nto);
//no voice found
	}	//_noteON


	//for SysEx
	@Override
	protected void _readSysExData(MidiEvent midiMessage) {
		// Layout: manufacturer, device and model IDs, then the command and its data, at least 9
		// bytes in all. Each block switch enters at the given parameter number and falls through,
		// writing consecutive parameters until the data runs out. The byte at index last is never
		// read as a value.
		byte[] x = midiMessage.data;
		int last = midiMessage.dataSize - 1;
		if (last < 8) return;	//too short
		int nn = 0, num=0, wk = 0;
		if ((x[nn++]&0xff) != _manufacID) return;	//manufacturer ID
		if ((x[nn++]&0xff) != _deiceID) return;	//device ID
		if ((x[nn++]&0xff) != _modelID) return;	//model ID
		switch (x[nn++]&0xff) {	//Command_ID
		case 0x00:	//PARAMETER
			// The parameter number is 16 bits, high byte first.
			num = (x[nn++]&0xff)<<8;
			num |= x[nn++]&0xff;
			switch (num) {
			case 0:
				setMasterVolume(_masterVolumeTable[x[nn++]&0x7f]);	//Volume MAX is 7f(127)
				if (nn >= last) break;
			case 1:
				wk = ((x[nn++]&0x7f) - 64);
				// Reference pitch moves 0.5 Hz per step from 64: 0 gives 408 Hz and 127 gives
				// 471.5 Hz.
				setReferencePitch(440 + wk*0.5f);
			}
			break;
		case 0x02:	//PART_MODE
			num = x[nn++]&0x0f;	//PartNumber
			switch (x[nn++]&0x7f) {
			case 0:
				setDefaultPartMode(num, x[nn++]);
				if (nn >= last) break;
			case 1:
				setPartMode(num, x[nn++]);
			}
			break;
		case 0x05:
			// Command 5 addresses drum presets: num 128 falls into command 4, giving preset 128+n.
			num = 128;
		case 0x04:
			// & binds tighter than |, so this is num | (byte & 0x7f).
			TonePresetFM tn0 = tonePresets[num | x[nn++]&0x7f];
			switch (x[nn++]&0xff) {
			case 0:
				tn0.toneName[0] = (char)x[nn++]; if (nn >= last) break;
			case 1:
				tn0.toneName[1] = (char)x[nn++]; if (nn >= last) break;
			case 2:
				tn0.toneName[2] = (char)x[nn++]; if (nn >= last) break;
			case 3:
				tn0.toneName[3] = (char)x[nn++]; if (nn >= last) break;
			case 4:
				tn0.toneName[4] = (char)x[nn++]; if (nn >= last) break;
			case 5:
				tn0.toneName[5] = (char)x[nn++]; if (nn >= last) break;
			case 6:
				tn0.toneName[6] = (char)x[nn++]; if (nn >= last) break;
			case 7:
				tn0.toneName[7] = (char)x[nn++]; if (nn >= last) break;
			case 8:
				tn0.toneName[8] = (char)x[nn++]; if (nn >= last) break;
			case 9:
				tn0.toneName[9] = (char)x[nn++]; if (nn >= last) break;
			case 10:
				tn0.toneName[10] = (char)x[nn++]; if (nn >= last) break;
			case 11:
				tn0.toneName[11] = (char)x[nn++]; if (nn >= last) break;
			case 12:
				tn0.toneName[12] = (char)x[nn++]; if (nn >= last) break;
			case 13:
				tn0.toneName[13] = (char)x[nn++]; if (nn >= last) break;
			case 14:
				tn0.toneName[14] = (char)x[nn++]; if (nn >= last) break;
			case 15:
				tn0.toneName[15] = (char)x[nn++]; if (nn >= last) break;
			case 16:
				nn++; if (nn >= last) break;	//RESERVED
			case 17:
				nn++; if (nn >= last) break;	//RESERVED
			case 18:
				nn++; if (nn >= last) break;	//RESERVED
			case 19:
				nn++; if (nn >= last) break;	//RESERVED
			case 20:
				nn++; if (nn >= last) break;	//RESERVED
			case 21:
				nn++; if (nn >= last) break;	//RESERVED
			case 22:
				nn++; if (nn >= last) break;	//RESERVED
			case 23:
				nn++; if (nn >= last) break;	//RESERVED
			case 24:
				nn++; if (nn >= last) break;	//RESERVED
			case 25:
				tn0.key = x[nn++]&0x7f; if (nn >= last) break;
			case 26:
				tn0.pan = x[nn++]&0x7f; if (nn >= last) break;
			case 27:
				tn0.lfoWave = x[nn++]&0x3; if (nn >= last) break;
			case 28:
				// 14-bit values arrive as low 7 bits, then high 7 bits, and each write keeps the
				// other half. Example: 8192 is low 0, high 64.
				tn0.lfoFreq = (tn0.lfoFreq & 0x3f80) | (x[nn++]&0x7f); if (nn >= last) break;
			case 29:
				tn0.lfoFreq = (tn0.lfoFreq & 0x007f) | ((x[nn++]&0x7f)<<7); if (nn >= last) break;
			case 30:
				tn0.fl = x[nn++]&0x7f; if (nn >= last) break;
			case 31:
				tn0.strc = x[nn++]&0x7; if (nn >= last) break;
			case 32:
				nn++; if (nn >= last) break;	//RESERVED
			case 33:
				nn++; if (nn >= last) break;	//RESERVED
			case 34:
				nn++; if (nn >= last) break;	//RESERVED
			case 35:
				tn0.tlVelCtrl_0 = x[nn++]&0x7; if (nn >= last) break;
			case 36:
				tn0.mul_0 = x[nn++]&0xf; if (nn >= last) break;
			case 37:
				tn0.tune_0 = (tn0.tune_0 & 0x3f80) | (x[nn++]&0x7f); if (nn >= last) break;
			case 38:
				tn0.tune_0 = (tn0.tune_0 & 0x007f) | ((x[nn++]&0x7f)<<7); if (nn >= last) break;
			case 39:
				tn0.lms_0 = x[nn++]&0xf; if (nn >= last) break;
			case 40:
				tn0.wave_0 = x[nn++]&0x7; if (nn >= last) break;
			case 41:
				tn0.tl_0 = x[nn++]&0x7f; if (nn >= last) break;
			case 42:
				tn0.ar_0 = x[nn++]&0x7f; if (nn >= last) break;
			case 43:
				tn0.dr_0 = x[nn++]&0x7f; if (nn >= last) break;
			case 44:
				tn0.sl_0 = x[nn++]&0x7f; if (nn >= last) break;
			case 45:
				tn0.rr_0 = x[nn++]&0x7f; if (nn >= last) break;
			case 46:
				tn0.kf_0 = x[nn++]&0x3; if (nn >= last) break;
			case 47:
				tn0.kfStart_0 = x[nn++]&0x7f; if (nn >= last) break;
			case 48:
				nn++; if (nn >= last) break; //RESERVED
			case 49:
				nn++; if (nn >= last) break;	//RESERVED
			case 50:
				nn++; if (nn >= last) break;	//RESERVED
			case 51:
				tn0.tlVelCtrl_1 = x[nn++]&0x7; if (nn >= last) break;
			case 52:
				tn0.mul_1 = x[nn++]&0xf; if (nn >= last) break;
			case 53:
				tn0.tune_1 = (tn0.tune_1 & 0x3f80) | (x[nn++]&0x7f); if (nn >= last) break;
			case 54:
				tn0.tune_1 = (tn0.tune_1 & 0x007f) | ((x[nn++]&0x7f)<<7); if (nn >= last) break;
			case 55:
				tn0.lms_1 = x[nn++]&0xf; if (nn >= last) break;
			case 56:
				tn0.wave_1 = x[nn++]&0x7; if (nn >= last) break;
			case 57:
				tn0.tl_1 = x[nn++]&0x7f; if (nn >= last) break;
			case 58:
				tn0.ar_1 = x[nn++]&0x7f; if (nn >= last) break;
			case 59:
				tn0.dr_1 = x[nn++]&0x7f; if (nn >= last) break;
			case 60:
				tn0.sl_1 = x[nn++]&0x7f; if (nn >= last) break;
			case 61:
				tn0.rr_1 = x[nn++]&0x7f; if (nn >= last) break;
			case 62:
				tn0.kf_1 = x[nn++]&0x3; if (nn >= last) break;
			case 63:
				tn0.kfStart_1 = x[nn++]&0x7f;
			}
			break;
		case 0x06:
			// Sampler presets are indexed by note number, as keyOnSampler reads them.
			SamplerPreset tn1 = samplerPresets[x[nn++]&0x7f];
			switch (x[nn++]&0xff) {
			case 0:
				tn1.toneName[0] = (char)x[nn++]; if (nn >= last) break;
			case 1:
				tn1.toneName[1] = (char)x[nn++]; if (nn >= last) break;
			case 2:
				tn1.toneName[2] = (char)x[nn++]; if (nn >= last) break;
			case 3:
				tn1.toneName[3] = (char)x[nn++]; if (nn >= last) break;
			case 4:
				tn1.toneName[4] = (char)x[nn++]; if (nn >= last) break;
			case 5:
				tn1.toneName[5] = (char)x[nn++]; if (nn >= last) break;
			case 6:
				tn1.toneName[6] = (char)x[nn++]; if (nn >= last) break;
			case 7:
				tn1.toneName[7] = (char)x[nn++]; if (nn >= last) break;
			case 8:
				tn1.toneName[8] = (char)x[nn++]; if (nn >= last) break;
			case 9:
				tn1.toneName[9] = (char)x[nn++]; if (nn >= last) break;
			case 10:
				tn1.toneName[10] = (char)x[nn++]; if (nn >= last) break;
			case 11:
				tn1.toneName[11] = (char)x[nn++]; if (nn >= last) break;
			case 12:
				tn1.toneName[12] = (char)x[nn++]; if (nn >= last) break;
			case 13:
				tn1.toneName[13] = (char)x[nn++]; if (nn >= last) break;
			case 14:
				tn1.toneName[14] = (char)x[nn++]; if (nn >= last) break;
			case 15:
				tn1.toneName[15] = (char)x[nn++]; if (nn >= last) break;
			case 16:
				tn1.smplNum = x[nn++]&0x7f; if (nn >= last) break;
			case 17:
				tn1.pan = x[nn++]&0x7f; if (nn >= last) break;
			case 18:
				tn1.octv = x[nn++]&0xf; if (nn >= last) break;
			case 19:
				tn1.tune = (tn1.tune & 0x3f80) | (x[nn++]&0x7f); if (nn >= last) break;
			case 20:
				tn1.tune = (tn1.tune & 0x007f) | ((x[nn++]&0x7f)<<7); if (nn >= last) break;
			case 21:
				tn1.tl = x[nn++]&0x7f; if (nn >= last) break;
			case 22:
				tn1.ar = x[nn++]&0x7f; if (nn >= last) break;
			case 23:
				tn1.dr = x[nn++]&0x7f; if (nn >= last) break;
			case 24:
				tn1.sl = x[nn++]&0x7f; if (nn >= last) break;
			case 25:
				tn1.rr = x[nn++]&0x7f;
			}
		}
	}



}	//SynthesizerFM2
