/*
 * Plays PCM samples as voices of a multi-timbral synthesizer. Each VoiceUnitPCM reads a sample
 * table, adds the envelope and optional LFO values to each sample value, looks up the result in a
 * shared table, and adds it into left and right float buffers. The constructor must run
 * factoryDataReset, then _recreateVU, then _resetKeyParams. The preset arrays must exist before
 * voices are linked to them, and the per-sample-rate coefficients are written into voices that
 * already exist. Note-on takes a voice round-robin and starts it from either a program's tone
 * preset or a per-note sampler preset. SysEx messages edit master settings, part modes and preset
 * fields in place.
 */
package sora.graybox.synth;

import sora.graybox.MidiEvent;

/**
 * PCM音源エンジン
 * PCM音源エンジン用のフィールドを定義しています。<br>PCM音源パラメータ、音色プリセット、音源波形管理などの機能が追加されています。
 *
 * @see MultiTimberSynthBase
 */

public final class SynthesizerPCM extends MultiTimberSynthBase {

	/**
	 * Number of fractional bits in a playback phase step; a step of 1 << 18 moves the read
	 * position by exactly one sample frame.
	 */
	static final int PG_PHASE_FP = 18;

	// ************************************************************************************************************
	//
	// private class VoiceUnitPCM
	//
	// ************************************************************************************************************
	/**
	 * PCM音源システム用MIDIシンセサイザーボイスユニット
	 *
	 * @see MultiTimberSynthBase.VoiceUnitBase
	 */
	private class VoiceUnitPCM extends VoiceUnitBase {
		// テーブルデータ情報
		private float[] _LOG2V_TABLE = null;

		/**
		 * A pitch index holds 13 fractional bits per octave: the low 13 bits (the mask below)
		 * select a _POW2_TABLE entry and the bits above select a right shift from _POW2T_RS_TABLE.
		 * For example, index 2 * 8192 + 100 yields _POW2_TABLE[100] >> _POW2T_RS_TABLE[2].
		 */
		private final int _POW2T_OCTV_BITS = 13;
		private final int _POW2T_OCTV_MASK = 8191;
		private int[] _POW2_TABLE = null;
		private int[] _POW2T_RS_TABLE = null;
		private int[] _POW2T_KEY_TABLE = null;

		/**
		 * Rate parameters are shifted left by 10 before they are added to a pitch index, so one
		 * rate step moves the rate by 1024 / 8192, an eighth of an octave.
		 */
		private final int _EG_PRAM_OCTV_LS = 10;
		/**
		 * _egCount >> 18 is the index into the current envelope level table, so the upper bits of
		 * the count select the level and the low 18 bits hold the fraction.
		 */
		private final int _EG_CNT_FP = 18;
		/**
		 * The attack ends when _egCount reaches 2^30, which is level-table index 4096.
		 */
		private final int _EG_MAX_CNT = 1073741824;
		private final int _EG_CNT_ENV_ATK = 0;
		private int[] _EG_TOTAL_LEVEL_TABLE = null;
		private int[] _EG_LEVEL_TABLE_UP = null;
		private int[] _EG_LEVEL_TABLE_DW = null;
		private int[] _EG_KEY_TABLE = null;
		private int[] _EG_POW2T_RS_TABLE = null;
		private int[] _EG_CNT_GATE_TABLE = null;

		/**
		 * _pgPhase is the integer frame position and _pgPhaseAFP holds the fraction below it in 18
		 * bits; the mask keeps only that fraction after each carry.
		 */
		private final int _PG_PHASE_FP = 18;
		private final int _PG_PHASE_FP_MASK = (1 << _PG_PHASE_FP) - 1;

		/**
		 * The LFO timer counts down by _lfoTimerStep each frame. Each time it reaches zero or
		 * below, this value is added back, so larger steps update the LFO more often.
		 */
		private final int _LFO_TIMER_INIT_VALUE = 1073741824;
		/**
		 * _lfoPhase always moves by 2 and is wrapped to 0..255, so a voice stays on either the
		 * even or the odd entries of the 256-entry wave table.
		 */
		private final int _LFO_WAVE_TABLE_MASK = 0xFF;
		private int[] _LFO_WAVE_TABLE = null;

		/**
		 * These four array references are shared with the synthesizer and set by _recreateVU.
		 * Presets and samples edited in place are therefore seen by every voice.
		 */
		VoicePart[] VOICE_PARTS = null;
		SampleData[] SAMPLE_DATAS = null;
		TonePresetPCM[] TONE_PRESETS = null;
		SamplerPreset[] SAMPLER_PRESETS = null;

		// キーパラメータ再計算で設定されるデータ
		int pgSamplePow2tIdx = 0;
		/**
		 * Per-sample-rate offsets from _resetKeyParams. The key offset is added to the pitch index
		 * of tone notes, the sample offset to the pitch index of sampler notes, and the envelope
		 * offset to every rate index. egPhaseStepSndOff is used directly as the count step for
		 * sound-off, and lfoTimerCoef is multiplied by the preset LFO frequency.
		 */
		int pgKeyPow2tIdx = 0;
		int egPow2tIdx = 0;
		int egPhaseStepSndOff = 0;
		int lfoTimerCoef = 0;

		// パートデータリンク
		private int _ptBend = 0;
		/**
		 * Pitch-bend depth for the current bend sensitivity, as a pitch index scaled by 2^13.
		 */
		private int _ptBendSens = 0;

		// LFOデータ
		private int _lfoPhase = 0;
		private int _lfoTimer = 0;
		private int _lfoTimerStep = 0;
		private int _lfoMod = 0;
		private int _lfoModSens = 0;
		/**
		 * LFO output last added to the pitch index (the PM routines) or to the sample lookup index
		 * (the AM routines). It is cleared at key-on so that bend updates before the first LFO
		 * tick add nothing.
		 */
		private int _lfoOutPM = 0;
		private int _lfoOutAM = 0;

		// 音色波形データ
		private int[] _waveTable = null;

		// EGデータ
		private int _egState = 0;
		/**
		 * Envelope stages: 1 attack on the rising table, 2 decay toward sustain, 4 sustain hold, 8
		 * release, 0 finished. When _egCount reaches _egGate, the render loop calls _shiftEGState
		 * to move to the next stage.
		 */
		private int[] _egLevelTable = null;
		private int _egCount = 0;
		private int _egCountStep = 0;
		private int _egCountStepDR = 0;
		private int _egCountStepRR = 0;
		private int _egCntEnvSus = 0;
		private int _egCntEnvBtm = 0;
		/**
		 * Count at which the current stage ends; Integer.MAX_VALUE means the stage never ends by
		 * itself.
		 */
		private int _egGate = 0;
		private int _egSL = 0;
		/**
		 * Value added to the envelope level when indexing _LOG2V_TABLE, so a higher TL setting
		 * shifts every sample lookup by the same amount.
		 */
		private int _egTLv = 0; // total-level

		// PGデータ
		private int _pgKey = 0;
		/**
		 * _pgKey plus _pgBend plus _lfoOutPM forms the pitch index from which _pgPhaseStep is
		 * rebuilt whenever any of them changes.
		 */
		private int _pgBend = 0;
		private int _pgPhase = 0;
		private int _pgPhaseAFP = 0; // Phase AFP
		private int _pgPhaseStep = 0;
		/**
		 * When playback passes the loop end, the phase is moved back by the loop length. A loop
		 * length of 0 means the end is final and the voice stops.
		 */
		private int _plbkE = 0; // 再生範囲終了フレーム
		private int _loopE = 0; // ループ範囲終了フレーム
		private int _loopF = 0; // ループ範囲フレーム数
		private int _loopFk = 0; // キーオフ後のループ範囲フレーム数

		/**
		 * Starts the release of a key-on voice. If the voice is still in attack, its rising-table
		 * count is first converted to the matching count on the falling table, so the release
		 * starts from the level already reached and does not jump.
		 */
		@Override
		void keyOff() {
			// Only a voice flagged as key-on is affected; repeated key-offs and key-offs to free
			// voices do nothing.
			if ((state & 16) != 0) {
				// 発音ステートが「KeyOn」ならば「KeyOff」へ移行
				if (_egState == 1) {
					_egLevelTable = _EG_LEVEL_TABLE_DW;
					// A finished attack maps to count 0, the top of the falling table. Otherwise,
					// the rising-table value at the current index is scaled up by 2^17 to give a
					// falling-table count.
					if (_egCount >= _EG_MAX_CNT) {
						_egCount = 0;
					} else {
						_egCount = (_EG_LEVEL_TABLE_UP[_egCount >> _EG_CNT_FP] << (_EG_CNT_FP - 1));
					}
					// If the converted count is already past the audible bottom, the release would
					// start silent, so the voice is freed at once.
					if (_egCount > _egCntEnvBtm) {
						// 音が消えるまで飛ばす
						killProcess();
						return;
					}
				}
				_egGate = _egCntEnvBtm;
				// The release runs from the current count up to _egCntEnvBtm at the
				// key-follow-adjusted RR rate, and _shiftEGState then returns 0 to end the voice.
				_egCountStep = _egCountStepRR;
				_egState = 8;
				state = (32 | 1);
				// After key-off the loop end becomes the playback end and the loop length switches
				// to the key-off length. With a key-off length of 0 the sample plays to its end
				// once and the voice stops.
				_loopE = _plbkE;
				_loopF = _loopFk;
			}
		}

		/**
		 * Like keyOff, but it also acts on voices already in release, uses the fast sound-off step
		 * from _resetKeyParams, and clears the part number. The voice then no longer responds to
		 * part-wide control changes while it fades.
		 */
		@Override
		void soundOff() {
			if ((state & (16 | 32)) != 0) {
				// 発音ステートが「KeyOn」または「KeyOff」ならば「SndOff」へ移行
				if (_egState == 1) {
					_egLevelTable = _EG_LEVEL_TABLE_DW;
					if (_egCount >= _EG_MAX_CNT) {
						_egCount = 0;
					} else {
						_egCount = (_EG_LEVEL_TABLE_UP[_egCount >> _EG_CNT_FP] << (_EG_CNT_FP - 1));
					}
					if (_egCount > _egCntEnvBtm) {
						// 音が消えるまで飛ばす
						killProcess();
						return;
					}
				}
				_egGate = _egCntEnvBtm;
				_egCountStep = egPhaseStepSndOff;
				_egState = 0;
				partNumber = -1;
				state = (64 | 1);
				_loopE = _plbkE;
				_loopF = _loopFk;
			}
		}

		/**
		 * Advances the envelope once _egCount reaches _egGate and returns the new stage; 0 tells
		 * the render loop to free the voice. From attack, the count restarts at the top of the
		 * falling table. Decay goes to hold only if sustain lies above the bottom. Release, and
		 * decay whose sustain is at or below the bottom, fall to the default case and end.
		 */
		private int _shiftEGState() {
			switch (_egState) {
			case 1:
				_egLevelTable = _EG_LEVEL_TABLE_DW;
				_egCount = _EG_CNT_ENV_ATK;
				if (_egSL > 0) {
					_egGate = _egCntEnvSus;
					_egCountStep = _egCountStepDR;
					_egState = 2;
					return 2;
				} else {
					// SL 0 skips decay: the envelope holds at full level until key-off, and the
					// gate of Integer.MAX_VALUE with step 0 never triggers.
					_egGate = Integer.MAX_VALUE;
					_egCountStep = 0;
					_egState = 4;
					return 4;
				}
			case 2:
				// No break: if sustain equals the bottom level, the decay has already reached
				// silence and control falls through to the default case.
				if (_egCntEnvSus < _egCntEnvBtm) {
					_egLevelTable = _EG_LEVEL_TABLE_DW;
					_egGate = Integer.MAX_VALUE;
					_egCountStep = 0;
					_egCount = _egCntEnvSus;
					_egState = 4;
					return 4;
				}
			default:
				_egState = 0;
				return 0;
			}
		}

		/**
		 * Starts a note from the tone preset of the part's current program and sets up volume,
		 * pan, pitch, envelope and the render routine. The previous sound of this voice is
		 * overwritten.
		 */
		@Override
		void keyOn(int ch, int note, int velo) {
			state = (1 | 16);
			partNumber = ch;
			noteNumber = note;

			VoicePart vcPart = VOICE_PARTS[partNumber];
			TonePresetPCM tp = TONE_PRESETS[vcPart.programChange];
			SampleData sd = SAMPLE_DATAS[tp.smplNum];
			// A preset that points at an empty sample slot frees the voice without sounding.
			if (sd.sampleData == null) {
				killProcess();
				return;
			}

			_waveTable = sd.sampleData;
			_plbkE = sd.plbkE;
			_loopE = sd.loopE;
			_loopF = sd.loopF;
			_loopFk = sd.loopFk;
			_lfoModSens = tp.lms;
			// The modulation wheel (controller 1) times the preset LFO sensitivity sets the LFO
			// depth; updPartModulation keeps this in step later.
			_lfoMod = vcPart.ccValues[1] * _lfoModSens;
			_lfoTimerStep = (tp.lfoFreq * lfoTimerCoef);
			_lfoTimer = _LFO_TIMER_INIT_VALUE;
			// An even structure value starts the LFO on entry 1, an odd one on entry 0. Because
			// the phase moves by 2, the voice reads only the odd or only the even table entries.
			_lfoPhase = (tp.strc + 1) & 1;
			_lfoOutPM = 0;
			_lfoOutAM = 0;
			_vPtVol = _mainVolTable[vcPart.ccValues[7]];
			_vPtExp = _exprVolTable[vcPart.ccValues[11]];
			_vVel = _veloVolTable[velo];
			_vVol = _vVel * _masterVolume;
			_vOut = _vPtVol * _vPtExp * _vVol;
			// Tone notes use a fixed centre pan of 64. With controller 10 at 64, both lookups use
			// entry 128. At controller 10 = 0, left uses entry 64 and right uses entry 192.
			_prPan = 64;
			_vPanL = _panTable[_prPan + vcPart.ccValues[10]];
			_vPanR = _panTable[256 - _prPan - vcPart.ccValues[10]];
			_vOutL = _vOut * _vPanL;
			_vOutR = _vOut * _vPanR;
			_ptBendSens = _POW2T_KEY_TABLE[vcPart.bendSens];
			_ptBend = vcPart.pitchBend - 8192;
			// pitchBend is centred by subtracting 8192. Full bend up (16383) gives 8191 *
			// sensitivity >> 13, almost one sensitivity depth of pitch index.
			_pgBend = (_ptBend * _ptBendSens) >> _POW2T_OCTV_BITS;
			// The note's pitch index plus the preset tune centred at 8192, the sample's own offset
			// and the sample-rate offset together form the base pitch index of the note.
			_pgKey = _POW2T_KEY_TABLE[noteNumber] + (tp.tune - 8192) + sd.pgKey + pgKeyPow2tIdx;
			_pgPhaseStep = _POW2_TABLE[(_pgKey + _pgBend) & _POW2T_OCTV_MASK]
					>> _POW2T_RS_TABLE[(_pgKey + _pgBend) >> _POW2T_OCTV_BITS];
			_pgPhase = sd.plbkS;
			_pgPhaseAFP = 0;
			_egTLv = _EG_TOTAL_LEVEL_TABLE[tp.tl];
			// The level bottom is taken from the table at 128 - TL, so a louder TL setting leaves
			// more count range before the voice counts as silent.
			_egCntEnvBtm = _EG_CNT_GATE_TABLE[128 - tp.tl];
			_egSL = tp.sl;
			// The sustain gate is clamped to the bottom, so decay never targets a point below
			// audibility.
			if ((_egCntEnvSus = _EG_CNT_GATE_TABLE[_egSL]) > _egCntEnvBtm)
				_egCntEnvSus = _egCntEnvBtm;
			// Key follow: the note's distance from kfStart (0..254 after the +127 offset) selects
			// a table value that is scaled by 2^kf and added to every envelope rate index of this
			// note.
			int egPTRSIdx = (_EG_KEY_TABLE[127 + noteNumber - tp.kfStart] << tp.kf)
					+ egPow2tIdx;
			// Each rate becomes a count step in the same way as pitch: the low 13 bits select a
			// power-of-two entry and the high bits select a right shift from the envelope shift
			// table.
			int egPhaseStep = egPTRSIdx + (tp.dr << _EG_PRAM_OCTV_LS);
			_egCountStepDR = (_POW2_TABLE[egPhaseStep & _POW2T_OCTV_MASK]
					>> _EG_POW2T_RS_TABLE[egPhaseStep >> _POW2T_OCTV_BITS]);
			egPhaseStep = egPTRSIdx + (tp.rr << _EG_PRAM_OCTV_LS);
			_egCountStepRR = (_POW2_TABLE[egPhaseStep & _POW2T_OCTV_MASK]
					>> _EG_POW2T_RS_TABLE[egPhaseStep >> _POW2T_OCTV_BITS]);
			// AR 127 skips the attack and starts on the falling table at full level. Any lower AR
			// climbs the rising table until the count reaches 2^30.
			if (tp.ar < 127) { // AR<127
				_egCount = 0;
				_egLevelTable = _EG_LEVEL_TABLE_UP;
				_egGate = _EG_MAX_CNT;
				egPhaseStep = egPTRSIdx + (tp.ar << _EG_PRAM_OCTV_LS);
				_egCountStep = (_POW2_TABLE[egPhaseStep & _POW2T_OCTV_MASK]
						>> _EG_POW2T_RS_TABLE[egPhaseStep >> _POW2T_OCTV_BITS]);

				_egState = 1;

			} else {
				_egLevelTable = _EG_LEVEL_TABLE_DW;
				_egCount = _EG_CNT_ENV_ATK;
				if (_egSL > 0) {
					_egGate = _egCntEnvSus;
					_egCountStep = _egCountStepDR;
					_egState = 2;
				} else {
					_egGate = Integer.MAX_VALUE;
					_egCountStep = 0;
					_egState = 4;
				}
			}

			// Structure (0..3) times 2, plus 1 for stereo samples, selects one of the eight render
			// routines: 0/1 plain, 2/3 LFO pitch, 4/5 LFO amplitude, 6/7 plain again.
			int nibble = (tp.strc & 3) << 1;
			if (sd.channelCount == 2)
				nibble += 1;

			process = _PROC_PTRS[nibble];
		}

		/**
		 * Drum-style start used for parts in mode 3. The note number selects a sampler preset,
		 * pitch comes from the preset's octave and tune rather than the note, pan comes from the
		 * preset, and the envelope has no key follow. No LFO is set up, and only the plain mono or
		 * stereo routine is used.
		 */
		void keyOnSampler(int ch, int note, int velo) {
			state = (1 | 16);
			partNumber = ch;
			noteNumber = note;

			VoicePart vcPart = VOICE_PARTS[partNumber];
			SamplerPreset sp = SAMPLER_PRESETS[noteNumber];
			SampleData sd = SAMPLE_DATAS[sp.smplNum];
			if (sd.sampleData == null) {
				killProcess();
				return;
			}

			_waveTable = sd.sampleData;
			_plbkE = sd.plbkE;
			_loopE = sd.loopE;
			_loopF = sd.loopF;
			_loopFk = sd.loopFk;
			_lfoOutPM = 0;
			_lfoOutAM = 0;
			_vPtVol = _mainVolTable[vcPart.ccValues[7]];
			_vPtExp = _exprVolTable[vcPart.ccValues[11]];
			_vVel = _veloVolTable[velo];
			_vVol = _vVel * _masterVolume;
			_vOut = _vPtVol * _vPtExp * _vVol;
			_prPan = sp.pan;
			_vPanL = _panTable[_prPan + vcPart.ccValues[10]];
			_vPanR = _panTable[256 - _prPan - vcPart.ccValues[10]];
			_vOutL = _vOut * _vPanL;
			_vOutR = _vOut * _vPanR;
			_ptBendSens = _POW2T_KEY_TABLE[vcPart.bendSens];
			_ptBend = vcPart.pitchBend - 8192;
			_pgBend = (_ptBend * _ptBendSens) >> _POW2T_OCTV_BITS;
			// The octave field is centred on 8, so each step moves the pitch by one octave: octave
			// 9 adds 8192 to the index, octave 7 subtracts 8192.
			_pgKey = ((sp.octv - 8) << _POW2T_OCTV_BITS) + (sp.tune - 8192)
					+ sd.pgSample + pgSamplePow2tIdx;
			_pgPhaseStep = _POW2_TABLE[(_pgKey + _pgBend) & _POW2T_OCTV_MASK]
					>> _POW2T_RS_TABLE[(_pgKey + _pgBend) >> _POW2T_OCTV_BITS];
			_pgPhase = sd.plbkS;
			_pgPhaseAFP = 0;
			_egTLv = _EG_TOTAL_LEVEL_TABLE[sp.tl];
			_egCntEnvBtm = _EG_CNT_GATE_TABLE[128 - sp.tl];
			_egSL = sp.sl;
			if ((_egCntEnvSus = _EG_CNT_GATE_TABLE[_egSL]) > _egCntEnvBtm)
				_egCntEnvSus = _egCntEnvBtm;

			int egPhaseStep = egPow2tIdx + (sp.dr << _EG_PRAM_OCTV_LS);
			_egCountStepDR = (_POW2_TABLE[egPhaseStep & _POW2T_OCTV_MASK]
					>> _EG_POW2T_RS_TABLE[egPhaseStep >> _POW2T_OCTV_BITS]);
			egPhaseStep = egPow2tIdx + (sp.rr << _EG_PRAM_OCTV_LS);
			_egCountStepRR = (_POW2_TABLE[egPhaseStep & _POW2T_OCTV_MASK]
					>> _EG_POW2T_RS_TABLE[egPhaseStep >> _POW2T_OCTV_BITS]);
			if (sp.ar < 127) { // AR<127
				_egCount = 0;
				_egLevelTable = _EG_LEVEL_TABLE_UP;
				_egGate = _EG_MAX_CNT;
				egPhaseStep = egPow2tIdx + (sp.ar << _EG_PRAM_OCTV_LS);
				_egCountStep = (_POW2_TABLE[egPhaseStep & _POW2T_OCTV_MASK]
						>> _EG_POW2T_RS_TABLE[egPhaseStep >> _POW2T_OCTV_BITS]);

				_egState = 1;

			} else {
				_egLevelTable = _EG_LEVEL_TABLE_DW;
				_egCount = _EG_CNT_ENV_ATK;
				if (_egSL > 0) {
					_egGate = _egCntEnvSus;
					_egCountStep = _egCountStepDR;
					_egState = 2;
				} else {
					_egGate = Integer.MAX_VALUE;
					_egCountStep = 0;
					_egState = 4;
				}
			}
			// The sampler path never uses an LFO routine, so its LFO fields keep whatever values
			// the voice last had.
			process = (sd.channelCount == 2) ? this::_procSmpl2ch : this::_procSmpl1ch;
		}

		// 演奏コントロールメソッド
		@Override
		void updPartBendSens(int val) {
			// Bend sensitivity and pitch bend rebuild the step with the current LFO offset
			// included, so a change during vibrato does not reset the LFO deviation.
			_ptBendSens = _POW2T_KEY_TABLE[val];
			_pgBend = (_ptBend * _ptBendSens) >> _POW2T_OCTV_BITS;
			_pgPhaseStep = _POW2_TABLE[(_pgKey + _pgBend + _lfoOutPM) & _POW2T_OCTV_MASK]
					>> _POW2T_RS_TABLE[(_pgKey + _pgBend + _lfoOutPM) >> _POW2T_OCTV_BITS];
		}

		@Override
		void updPartPitchBend(int val) {
			_ptBend = val - 8192;
			_pgBend = (_ptBend * _ptBendSens) >> _POW2T_OCTV_BITS;
			_pgPhaseStep = _POW2_TABLE[(_pgKey + _pgBend + _lfoOutPM) & _POW2T_OCTV_MASK]
					>> _POW2T_RS_TABLE[(_pgKey + _pgBend + _lfoOutPM) >> _POW2T_OCTV_BITS];
		}

		@Override
		void updPartModulation(int val) {
			// The new depth takes effect at the next LFO tick, because the LFO outputs are only
			// recomputed when the timer expires.
			_lfoMod = val * _lfoModSens;
		}

		// 内部メソッド
		void updateLfoFrequency(int val) {
			// Changes the LFO speed of a sounding voice; the step is the frequency value times the
			// sample-rate coefficient, as at key-on.
			_lfoTimerStep = (val * lfoTimerCoef);
		}

		// セットアップ
		void setup(SynthData sd) {
			// Main volume, expression and velocity all use the same 0 dB volume table. Each voice
			// keeps references to the tables of the shared SynthData and must be set up before any
			// key-on.
			_mainVolTable = sd.getVOLUME_TABLE_0dB();
			_exprVolTable = sd.getVOLUME_TABLE_0dB();
			_veloVolTable = sd.getVOLUME_TABLE_0dB();
			_panTable = sd.getPAN_TABLE_SIN();

			_LOG2V_TABLE = sd.getLOG2V_TABLE();
			_POW2_TABLE = sd.getPOW2_TABLE();
			_POW2T_RS_TABLE = sd.getPOW2T_RS_TABLE();
			_POW2T_KEY_TABLE = sd.getPOW2T_KEY_TABLE();
			_EG_TOTAL_LEVEL_TABLE = sd.getEG_TOTAL_LEVEL_TABLE();
			_EG_LEVEL_TABLE_UP = sd.getEG_LEVEL_TABLE_UP();
			_EG_LEVEL_TABLE_DW = sd.getEG_LEVEL_TABLE_DW();
			_EG_KEY_TABLE = sd.getEG_KEY_TABLE();
			_EG_POW2T_RS_TABLE = sd.getEG_POW2T_RS_TABLE();
			_EG_CNT_GATE_TABLE = sd.getEG_CNT_GATE_TABLE();
			_LFO_WAVE_TABLE = sd.getLFO_WAVE_TABLES()[0];
		}

		// コンストラクタ
		VoiceUnitPCM() {
			// _PROC_PTRS is filled here although it is declared further down; Java runs field
			// initializers before the constructor body, so the array already exists.
			_PROC_PTRS[0] = this::_proc0; // BPM
			_PROC_PTRS[1] = this::_proc1; // BPG
			_PROC_PTRS[2] = this::_proc2; // LP1PM
			_PROC_PTRS[3] = this::_proc3; // LP2PM
			_PROC_PTRS[4] = this::_proc4; // LP1AM
			_PROC_PTRS[5] = this::_proc5; // LP2AM
			_PROC_PTRS[6] = this::_proc0; // BPM2
			_PROC_PTRS[7] = this::_proc1; // BPG2
		}

		// 発音処理メソッド
		private final Function_PRC[] _PROC_PTRS = new Function_PRC[8];

		/**
		 * Renders a mono sample from startFrame up to end. Each frame runs the envelope, the loop
		 * check, the sample lookup and the counter advances. startFrame is saved only when the
		 * block completes, because the voice is freed on an early return.
		 */
		private void _proc0(float[] outL, float[] outR, int end) {
			// ベース波形演算BPM
			int frameIndex = startFrame;

			// The tables are cached in locals for the loop; egLv must be reloaded after any stage
			// change because _shiftEGState may switch between the rising and falling tables.
			var egLv = _egLevelTable;
			var logTbl = _LOG2V_TABLE;
			var wavedata = _waveTable;

			for (; frameIndex < end; frameIndex++) {
				// EG処理
				if (_egCount >= _egGate) {
					if (_shiftEGState() == 0) {
						// 音が出なくなったので飛ばす
						killProcess();
						return;
					}
					egLv = _egLevelTable;
				}
				// The envelope is computed before the loop check, so a voice that ends in this
				// frame adds nothing to it.
				int env = egLv[_egCount >> _EG_CNT_FP] + _egTLv;

				// ループ処理
				if (_pgPhase >= _loopE) {
					// The loop check runs before the sample read, so _pgPhase is always below
					// _loopE when it indexes the wave data. For example, with loop end 1000, loop
					// length 200 and phase 1003, the phase becomes 803.
					if (_loopF > 0) {
						do {
							_pgPhase -= _loopF;
						} while (_pgPhase >= _loopE);

					} else {
						// 音が出ないと判定したので飛ばす
						killProcess();
						return;
					}
				}

				// 位相演算
				float vL = logTbl[wavedata[_pgPhase] + env];

				// 発音データ増加
				outL[frameIndex] += vL * _vOutL;
				// The sample value and envelope are summed into one index of _LOG2V_TABLE, and the
				// float result is scaled by the precomputed left and right gains.
				outR[frameIndex] += vL * _vOutR;

				// カウント処理
				_egCount += _egCountStep;
				// Fractional step: with a step of 3 << 17 (1.5 frames), the phase advances by 1
				// and then 2 frames in turn, and the remainder stays in _pgPhaseAFP.
				_pgPhaseAFP += _pgPhaseStep;
				_pgPhase += (_pgPhaseAFP >> _PG_PHASE_FP);
				_pgPhaseAFP &= _PG_PHASE_FP_MASK;
			}
			startFrame = frameIndex;
		}

		/**
		 * Stereo version of _proc0: samples are interleaved, so frame n reads left from 2n and
		 * right from 2n + 1, and each side gets its own lookup with the shared envelope.
		 */
		private void _proc1(float[] outL, float[] outR, int end) {
			// ベース波形演算BPG
			int frameIndex = startFrame;

			var egLv = _egLevelTable;
			var logTbl = _LOG2V_TABLE;
			var wavedata = _waveTable;

			for (; frameIndex < end; frameIndex++) {
				// EG処理
				if (_egCount >= _egGate) {
					if (_shiftEGState() == 0) {
						// 音が出なくなったので飛ばす
						killProcess();
						return;
					}
					egLv = _egLevelTable;
				}
				int env = egLv[_egCount >> _EG_CNT_FP] + _egTLv;

				// ループ処理
				if (_pgPhase >= _loopE) {
					if (_loopF > 0) {
						do {
							_pgPhase -= _loopF;
						} while (_pgPhase >= _loopE);

					} else {
						// 音が出ないと判定したので飛ばす
						killProcess();
						return;
					}
				}

				// 位相演算
				int phseLR = _pgPhase << 1;

				// 発音データ増加
				outL[frameIndex] += logTbl[wavedata[phseLR] + env] * _vOutL;
				outR[frameIndex] += logTbl[wavedata[phseLR + 1] + env] * _vOutR;

				// カウント処理
				_egCount += _egCountStep;
				_pgPhaseAFP += _pgPhaseStep;
				_pgPhase += (_pgPhaseAFP >> _PG_PHASE_FP);
				_pgPhaseAFP &= _PG_PHASE_FP_MASK;
			}
			startFrame = frameIndex;
		}

		/**
		 * Mono rendering with LFO pitch modulation. The LFO is checked first in each frame, so a
		 * newly computed step applies to the same frame's phase advance.
		 */
		private void _proc2(float[] outL, float[] outR, int end) {
			// LFO&BPM&PM
			int frameIndex = startFrame;

			var egLv = _egLevelTable;
			var logTbl = _LOG2V_TABLE;
			var wavedata = _waveTable;

			for (; frameIndex < end; frameIndex++) {
				// LFO処理
				if (_lfoTimer <= 0) {
					// The wave entry times the depth, shifted right by 11, is the pitch-index
					// deviation, and the step is rebuilt from key, bend and this deviation.
					_lfoOutPM = _LFO_WAVE_TABLE[_lfoPhase] * _lfoMod >> 11;
					_pgPhaseStep = _POW2_TABLE[(_pgKey + _pgBend + _lfoOutPM) & _POW2T_OCTV_MASK]
							>> _POW2T_RS_TABLE[(_pgKey + _pgBend + _lfoOutPM) >> _POW2T_OCTV_BITS];
					_lfoPhase = (_lfoPhase + 2) & _LFO_WAVE_TABLE_MASK;
					_lfoTimer += _LFO_TIMER_INIT_VALUE;
				}

				// EG処理
				if (_egCount >= _egGate) {
					if (_shiftEGState() == 0) {
						// 音が出なくなったので飛ばす
						killProcess();
						return;
					}
					egLv = _egLevelTable;
				}
				int env = egLv[_egCount >> _EG_CNT_FP] + _egTLv;

				// ループ処理
				if (_pgPhase >= _loopE) {
					if (_loopF > 0) {
						do {
							_pgPhase -= _loopF;
						} while (_pgPhase >= _loopE);

					} else {
						// 音が出ないと判定したので飛ばす
						killProcess();
						return;
					}
				}

				// 位相演算
				float vL = logTbl[wavedata[_pgPhase] + env];

				// 発音データ増加
				outL[frameIndex] += vL * _vOutL;
				outR[frameIndex] += vL * _vOutR;

				// カウント処理
				_lfoTimer -= _lfoTimerStep;
				// The timer is decremented after the frame is written and can go below zero.
				// Adding 2^30 back at the next tick keeps the overshoot, so the tick rate averages
				// exactly to the step.
				_egCount += _egCountStep;
				_pgPhaseAFP += _pgPhaseStep;
				_pgPhase += (_pgPhaseAFP >> _PG_PHASE_FP);
				_pgPhaseAFP &= _PG_PHASE_FP_MASK;
			}
			startFrame = frameIndex;
		}

		/**
		 * Stereo version of _proc2: the same LFO pitch update, with interleaved left and right
		 * samples as in _proc1.
		 */
		private void _proc3(float[] outL, float[] outR, int end) {
			// LFO&BPG&PM
			int frameIndex = startFrame;

			var egLv = _egLevelTable;
			var logTbl = _LOG2V_TABLE;
			var wavedata = _waveTable;

			for (; frameIndex < end; frameIndex++) {
				// LFO処理
				if (_lfoTimer <= 0) {
					_lfoOutPM = _LFO_WAVE_TABLE[_lfoPhase] * _lfoMod >> 11;
					_pgPhaseStep = _POW2_TABLE[(_pgKey + _pgBend + _lfoOutPM) & _POW2T_OCTV_MASK]
							>> _POW2T_RS_TABLE[(_pgKey + _pgBend + _lfoOutPM) >> _POW2T_OCTV_BITS];
					_lfoPhase = (_lfoPhase + 2) & _LFO_WAVE_TABLE_MASK;
					_lfoTimer += _LFO_TIMER_INIT_VALUE;
				}

				// EG処理
				if (_egCount >= _egGate) {
					if (_shiftEGState() == 0) {
						// 音が出なくなったので飛ばす
						killProcess();
						return;
					}
					egLv = _egLevelTable;
				}
				int env = egLv[_egCount >> _EG_CNT_FP] + _egTLv;

				// ループ処理
				if (_pgPhase >= _loopE) {
					if (_loopF > 0) {
						do {
							_pgPhase -= _loopF;
						} while (_pgPhase >= _loopE);

					} else {
						// 音が出ないと判定したので飛ばす
						killProcess();
						return;
					}
				}

				// 位相演算
				int phseLR = _pgPhase << 1;

				// 発音データ増加
				outL[frameIndex] += logTbl[wavedata[phseLR] + env] * _vOutL;
				outR[frameIndex] += logTbl[wavedata[phseLR + 1] + env] * _vOutR;

				// カウント処理
				_lfoTimer -= _lfoTimerStep;
				_egCount += _egCountStep;
				_pgPhaseAFP += _pgPhaseStep;
				_pgPhase += (_pgPhaseAFP >> _PG_PHASE_FP);
				_pgPhaseAFP &= _PG_PHASE_FP_MASK;
			}
			startFrame = frameIndex;
		}

		/**
		 * Mono rendering with LFO amplitude modulation: the LFO value is added to the table index
		 * of every sample, alongside the envelope.
		 */
		private void _proc4(float[] outL, float[] outR, int end) {
			// LFO&BPM&AML
			int frameIndex = startFrame;

			var egLv = _egLevelTable;
			var logTbl = _LOG2V_TABLE;
			var wavedata = _waveTable;

			for (; frameIndex < end; frameIndex++) {
				// LFO処理
				if (_lfoTimer <= 0) {
					// The mask clears the sign bit and the lowest bit, so the added offset is
					// never negative and always even.
					_lfoOutAM = (_LFO_WAVE_TABLE[_lfoPhase] * _lfoMod >> 11) & 0x7FFFFFFE;
					_lfoPhase = (_lfoPhase + 2) & _LFO_WAVE_TABLE_MASK;
					_lfoTimer += _LFO_TIMER_INIT_VALUE;
				}

				// EG処理
				if (_egCount >= _egGate) {
					if (_shiftEGState() == 0) {
						// 音が出なくなったので飛ばす
						killProcess();
						return;
					}
					egLv = _egLevelTable;
				}
				int env = egLv[_egCount >> _EG_CNT_FP] + _egTLv;

				// ループ処理
				if (_pgPhase >= _loopE) {
					if (_loopF > 0) {
						do {
							_pgPhase -= _loopF;
						} while (_pgPhase >= _loopE);

					} else {
						// 音が出ないと判定したので飛ばす
						killProcess();
						return;
					}
				}

				// 位相演算
				float vL = logTbl[wavedata[_pgPhase] + env + _lfoOutAM];

				// 発音データ増加
				outL[frameIndex] += vL * _vOutL;
				outR[frameIndex] += vL * _vOutR;

				// カウント処理
				_lfoTimer -= _lfoTimerStep;
				_egCount += _egCountStep;
				_pgPhaseAFP += _pgPhaseStep;
				_pgPhase += (_pgPhaseAFP >> _PG_PHASE_FP);
				_pgPhaseAFP &= _PG_PHASE_FP_MASK;
			}
			startFrame = frameIndex;
		}

		/**
		 * Stereo amplitude modulation. Unlike _proc4, it always reads an odd table entry and adds
		 * the offset into the envelope value shared by both channels.
		 */
		private void _proc5(float[] outL, float[] outR, int end) {
			// LFO&BPG&AML
			int frameIndex = startFrame;

			var egLv = _egLevelTable;
			var logTbl = _LOG2V_TABLE;
			var wavedata = _waveTable;

			for (; frameIndex < end; frameIndex++) {
				// LFO処理
				if (_lfoTimer <= 0) {
					// _lfoPhase | 1 forces an odd index, so this routine reads the odd table
					// entries whatever the starting phase was.
					_lfoOutAM = (_LFO_WAVE_TABLE[(_lfoPhase | 1)] * _lfoMod >> 11) & 0x7FFFFFFE;
					_lfoPhase = (_lfoPhase + 2) & _LFO_WAVE_TABLE_MASK;
					_lfoTimer += _LFO_TIMER_INIT_VALUE;
				}

				// EG処理
				if (_egCount >= _egGate) {
					if (_shiftEGState() == 0) {
						// 音が出なくなったので飛ばす
						killProcess();
						return;
					}
					egLv = _egLevelTable;
				}
				int env = egLv[_egCount >> _EG_CNT_FP] + _egTLv + _lfoOutAM;

				// ループ処理
				if (_pgPhase >= _loopE) {
					if (_loopF > 0) {
						do {
							_pgPhase -= _loopF;
						} while (_pgPhase >= _loopE);
					} else {
						// 音が出ないと判定したので飛ばす
						killProcess();
						return;
					}
				}

				// 位相演算
				int phseLR = _pgPhase << 1;

				// 発音データ増加
				outL[frameIndex] += logTbl[wavedata[phseLR] + env] * _vOutL;
				outR[frameIndex] += logTbl[wavedata[phseLR + 1] + env] * _vOutR;

				// カウント処理
				_lfoTimer -= _lfoTimerStep;
				_egCount += _egCountStep;
				_pgPhaseAFP += _pgPhaseStep;
				_pgPhase += (_pgPhaseAFP >> _PG_PHASE_FP);
				_pgPhaseAFP &= _PG_PHASE_FP_MASK;
			}
			startFrame = frameIndex;
		}

		/**
		 * Render routine for sampler notes with a mono sample; the loop is the same as _proc0 and
		 * has no LFO.
		 */
		private void _procSmpl1ch(float[] outL, float[] outR, int end) {
			// サンプルBPM 1ch
			int frameIndex = startFrame;

			var egLv = _egLevelTable;
			var logTbl = _LOG2V_TABLE;
			var wavedata = _waveTable;

			for (; frameIndex < end; frameIndex++) {
				// EG処理
				if (_egCount >= _egGate) {
					if (_shiftEGState() == 0) {
						// 音が出なくなったので飛ばす
						killProcess();
						return;
					}
					egLv = _egLevelTable;
				}
				int env = egLv[_egCount >> _EG_CNT_FP] + _egTLv;

				// ループ処理
				if (_pgPhase >= _loopE) {
					if (_loopF > 0) {
						do {
							_pgPhase -= _loopF;
						} while (_pgPhase >= _loopE);

					} else {
						// 音が出ないと判定したので飛ばす
						killProcess();
						return;
					}
				}

				// 位相演算
				float vL = logTbl[wavedata[_pgPhase] + env];

				// 発音データ増加
				outL[frameIndex] += vL * _vOutL;
				outR[frameIndex] += vL * _vOutR;

				// カウント処理
				_egCount += _egCountStep;
				_pgPhaseAFP += _pgPhaseStep;
				_pgPhase += (_pgPhaseAFP >> _PG_PHASE_FP);
				_pgPhaseAFP &= _PG_PHASE_FP_MASK;
			}
			startFrame = frameIndex;
		}

		/**
		 * Render routine for sampler notes with a stereo sample; the loop is the same as _proc1
		 * and has no LFO.
		 */
		private void _procSmpl2ch(float[] outL, float[] outR, int end) {
			// サンプルBPM 2ch
			int frameIndex = startFrame;

			var egLv = _egLevelTable;
			var logTbl = _LOG2V_TABLE;
			var wavedata = _waveTable;

			for (; frameIndex < end; frameIndex++) {
				// EG処理
				if (_egCount >= _egGate) {
					if (_shiftEGState() == 0) {
						// 音が出なくなったので飛ばす
						killProcess();
						return;
					}
					egLv = _egLevelTable;
				}
				int env = egLv[_egCount >> _EG_CNT_FP] + _egTLv;

				// ループ処理
				if (_pgPhase >= _loopE) {
					if (_loopF > 0) {
						do {
							_pgPhase -= _loopF;
						} while (_pgPhase >= _loopE);

					} else {
						// 音が出ないと判定したので飛ばす
						killProcess();
						return;
					}
				}

				// 位相演算
				int phseLR = _pgPhase << 1;

				// 発音データ増加
				outL[frameIndex] += logTbl[wavedata[phseLR] + env] * _vOutL;
				outR[frameIndex] += logTbl[wavedata[phseLR + 1] + env] * _vOutR;

				// カウント処理
				_egCount += _egCountStep;
				_pgPhaseAFP += _pgPhaseStep;
				_pgPhase += (_pgPhaseAFP >> _PG_PHASE_FP);
				_pgPhaseAFP &= _PG_PHASE_FP_MASK;
			}
			startFrame = frameIndex;
		}
	}

	// ************************************************************************************************************

	/*
	 * 音源エンジン実装用追加メソッド
	 */

	// ボイスユニットの作成
	@Override
	protected void _recreateVU(int maxPoly) {
		// ポリフォニーの数だけボイスユニットを作成する
		_voiceUnits = new VoiceUnitBase[maxPoly];
		// Voices are kept twice: in the base-class array for generic handling and in a typed array
		// so PCM-specific fields and keyOnSampler can be reached.
		_voiceUnitExt = new VoiceUnitPCM[maxPoly];
		for (int i = 0; i < maxPoly; i++) {
			_voiceUnitExt[i] = new VoiceUnitPCM();
			_voiceUnits[i] = _voiceUnitExt[i];
			_voiceUnitExt[i].setup(_synthData);
			// A new voice is made idle at once, so note allocation sees it as free and no render
			// routine runs before a key-on.
			_voiceUnitExt[i].killProcess();
			// The preset arrays must already exist, which is why the constructor runs
			// factoryDataReset before this method.
			_voiceUnitExt[i].VOICE_PARTS = voiceParts;
			_voiceUnitExt[i].SAMPLE_DATAS = sampleDatas;
			_voiceUnitExt[i].TONE_PRESETS = tonePresets;
			_voiceUnitExt[i].SAMPLER_PRESETS = samplerPresets;
			_voiceUnitExt[i].setMasterVolume(_masterVolume);
		}
		// _resetKeyParams must follow, because new voices have zero sample-rate coefficients until
		// it runs.
		_maxPolyphony = maxPoly;
	}

	// 音源エンジンのキーパラメータ再計算
	@Override
	protected void _resetKeyParams() {
		// Recomputes every coefficient that depends on the sample rate or reference pitch and
		// stops all voices, since sounding notes hold steps computed from the old values.
		double sampleRate = _sampleRate;

		// LFO周波数係数
		final double LFO_FREQ_COEF = 65540.00024415553;
		// The LFO timer rate is the sample rate divided by 4096, with a floor of 1. At 44100 Hz
		// this is about 10.77, so the coefficient rounds to about 6087.
		double lfoTimerRate = sampleRate / 32.0 / 128.0;
		if (lfoTimerRate < 1.0) {
			lfoTimerRate = 1.0;
		}
		int lfoTimerCoef = (int) (LFO_FREQ_COEF / lfoTimerRate + 0.5);

		// EGレート係数と消音時のEGカウントステップ
		int egTimerCoef = SynthData.toPow2tIndexValue(1.073741824E09 / (256.0 * sampleRate));
		// The sound-off step covers the full 2^30 count range in sampleRate / 512 frames, about 86
		// frames or 2 ms at 44100 Hz.
		int egCntStepIdxSndOff = (int) (1.073741824E09 / (0.001953125 * sampleRate) + 0.5);

		// サンプル再生用ピッチ補正値
		int sampleRateIndex = SynthData.toPow2tIndexValue(sampleRate);
		// 262144 is 1 << 18, the phase step for one frame per output frame. This offset relates
		// that unit to the sample-rate index for sampler pitch.
		int pgSampleTuningOffset = SynthData.toPow2tIndexValue(262144.0) - sampleRateIndex;

		// 基準ピッチ×2^-5.75 を加味したキー用ピッチ補正値
		int pgKeyTuningIndex = pgSampleTuningOffset
				+ SynthData.toPow2tIndexValue(_referencePitch * Math.pow(2.0, -5.75));

		// レジスタリセット
		for (int i = 0; i < _maxPolyphony; i++) {
			// The voice is stopped before its coefficients change, so no rendering mixes old and
			// new values.
			_voiceUnitExt[i].killProcess();
			_voiceUnitExt[i].pgSamplePow2tIdx = pgSampleTuningOffset;
			_voiceUnitExt[i].pgKeyPow2tIdx = pgKeyTuningIndex;
			_voiceUnitExt[i].egPow2tIdx = egTimerCoef;
			_voiceUnitExt[i].egPhaseStepSndOff = egCntStepIdxSndOff;
			_voiceUnitExt[i].lfoTimerCoef = lfoTimerCoef;
		}
	}

	// Sample Preset

	private SampleData[] sampleDatas = null;
	/**
	 * Tone presets are chosen by program number at key-on and sampler presets by note number. The
	 * arrays are public and edited in place, and voices see edits at their next key-on.
	 */
	public TonePresetPCM[] tonePresets = null;
	public SamplerPreset[] samplerPresets = null;

	/**
	 * Returns the live slot object, not a copy.
	 */
	public SampleData getSampleData(int id) {
		return sampleDatas[id];
	}

	/**
	 * Sample edits first stop all sound, so no voice keeps reading a sample table that is being
	 * replaced. The slot object is kept and filled in place, so voice links stay valid.
	 */
	public void setSampleData(int id, SampleData sampleData, boolean deepCopy) {
		allSoundStop();
		sampleDatas[id].copy(sampleData, deepCopy);
	}

	public void loadPCMSamples(int id, float[] wave, int ch) {
		allSoundStop();
		sampleDatas[id].loadPCMSamples(wave, ch);
	}

	/**
	 * Loads raw PCM bytes into a slot, with the frame count, channel count, bit depth, signedness
	 * and byte order passed on to the slot.
	 */
	public void loadPCMData(int id, byte[] dat, int position, int sampleFrames,
			int ch, int bitRate, boolean sign, boolean bigEndian) {
		allSoundStop();
		sampleDatas[id].loadPCMData(dat, position, sampleFrames, ch, bitRate,
				sign, bigEndian);
	}

	public void clearSampleData(int id) {
		allSoundStop();
		sampleDatas[id].clear();
	}

	/**
	 * Restores 128 empty sample slots and 128 default tone and sampler presets. Existing objects
	 * are reset rather than replaced, because voices hold references to these arrays.
	 */
	@Override
	public void factoryDataReset() {
		// The constructor calls this before any voice exists, so stopping sound is skipped until
		// _voiceUnitExt is set.
		if (_voiceUnitExt != null)
			allSoundStop();

		if (sampleDatas == null) {
			// PCM PCMサンプルデータ のプリセット化
			sampleDatas = new SampleData[128];
		}
		for (int i = 0; i < 128; i++) {
			if (sampleDatas[i] == null) {
				sampleDatas[i] = new SampleData();
			}
			sampleDatas[i].clear();
		}

		if (tonePresets == null) {
			// PCM PCM音色パラメータ のプリセット化
			tonePresets = new TonePresetPCM[128];
		}
		if (samplerPresets == null) {
			// PCM サンプラープリセット のプリセット化
			samplerPresets = new SamplerPreset[128];
		}
		// Each slot is allocated only when missing and then reset, so a second call keeps the same
		// objects.
		for (int i = 0; i < 128; i++) {
			if (tonePresets[i] == null) {
				tonePresets[i] = new TonePresetPCM();
			}
			if (samplerPresets[i] == null) {
				samplerPresets[i] = new SamplerPreset();
			}
			tonePresets[i].reset();
			samplerPresets[i].reset();
		}
	}

	// Synthesizer Main Interface

	private VoiceUnitPCM[] _voiceUnitExt = null;

	/**
	 * Defaults: 32 voices, a 440 Hz reference and a master volume of 1.0, with private table data.
	 */
	public SynthesizerPCM() {
		this(32, 440.0F, 1.0F, true);
	}

	public SynthesizerPCM(int maxPoly, float refPitch, float masVol, boolean privateTableData) {
		super(maxPoly, refPitch, masVol);
		_modelID = 35;
		_maxPMN = 3;
		// Private tables give this instance its own SynthData; otherwise the shared instance from
		// getInstance is used.
		_synthData = privateTableData ? new SynthData() : SynthData.getInstance();
		// The order matters: presets first, then voices linked to them, then sample-rate
		// coefficients written into those voices.
		factoryDataReset();
		_recreateVU(_maxPolyphony);
		_resetKeyParams();
	}

	@Override
	protected void _noteOn(MidiEvent me) {
		VoicePart vp = voiceParts[me.channel];
		int nton0 = _nton;
		// Three round-robin passes start from the voice after the last one used. Free voices come
		// first, then voices in key-off or sound-off, then sounding voices are taken. Each pass
		// tests every voice once, the start index last, and if all three find nothing the note is
		// dropped.
		do {
			_nton = (_nton + 1) & _ntonM;
			var vu = _voiceUnitExt[_nton];
			if (vu.state == 0) {
				// 空いているボイスを探す
				vu.startFrame = me.offsetFrames;
				// startFrame is set before key-on so that rendering starts at the event's offset
				// within the current block. Mode 3 parts use per-note sampler presets.
				if (vp.mode == 3)
					vu.keyOnSampler(me.channel, me.value0, me.value1);
				else
					vu.keyOn(me.channel, me.value0, me.value1);
				return;
			}
		} while (_nton != nton0);
		// Second pass: voices in release or sound-off are reused before any sounding voice.
		do {
			_nton = (_nton + 1) & _ntonM;
			var vu = _voiceUnitExt[_nton];
			if ((vu.state & (64 | 32)) != 0) {
				// 見つからなければキーオフ中または消音中のボイスを探す
				vu.startFrame = me.offsetFrames;
				if (vp.mode == 3)
					vu.keyOnSampler(me.channel, me.value0, me.value1);
				else
					vu.keyOn(me.channel, me.value0, me.value1);
				return;
			}
		} while (_nton != nton0);
		// Last pass: a key-on voice is restarted, and its current sound is cut without a release.
		do {
			_nton = (_nton + 1) & _ntonM;
			var vu = _voiceUnitExt[_nton];
			if ((vu.state & 16) != 0) {
				// それも無ければ発音中のボイスを奪う
				vu.startFrame = me.offsetFrames;
				if (vp.mode == 3)
					vu.keyOnSampler(me.channel, me.value0, me.value1);
				else
					vu.keyOn(me.channel, me.value0, me.value1);
				return;
			}
		} while (_nton != nton0);
	}

	private SynthData _synthData = null;

	// SysEx処理
	@Override
	protected void _readSysExData(MidiEvent me) {
		// The message layout is manufacturer, device, model, command, then address bytes and data.
		// The last byte is excluded through endPosition, and messages shorter than 9 bytes are
		// ignored.
		byte[] data = me.data;
		int endPosition = me.dataSize - 1;
		if (endPosition < 8) {
			return; // データ不足のためエラー
		}
		int pos = 0;
		// The bytes are masked to 0..255 before comparison, so IDs at 128 and above also match.
		if ((data[pos++] & 0xff) != _manufacID) {
			return; // Does Not Correspond
		}
		if ((data[pos++] & 0xff) != _deiceID) {
			return; // ID Error
		}
		if ((data[pos++] & 0xff) != _modelID) {
			return; // 対応していない音源
		}
		switch (data[pos++] & 0xff) {
		case 0:
			// Command 0 uses a two-byte address. Address 0 sets the master volume and, if one more
			// byte is present, the reference pitch.
			switch (((data[pos++] & 0xff) << 8) | (data[pos++] & 0xff)) {
			case 0:
				setMasterVolume(_masterVolumeTable[data[pos++] & 0x7F]);
				if (pos < endPosition) {
					// リファレンスピッチ設定: 64を440Hzとし1step=0.5Hz
					setReferencePitch(440.0f + ((data[pos++] & 0x7F) - 64) * 0.5f);
				}
				break;
			// For example, data 72 gives 440 + 8 * 0.5 = 444 Hz, and data 0 gives 408 Hz.
			case 1:
				// リファレンスピッチ設定: 64を440Hzとし1step=0.5Hz
				setReferencePitch(440.0f + ((data[pos++] & 0x7F) - 64) * 0.5f);
				break;
			default:
				return; // 未対応のアドレス
			}
			break;
		case 2:
			// The part number is the low 4 bits of its byte, so it is always 0..15.
			int part = data[pos++] & 0xf;
			switch (data[pos++] & 0x7f) {
			case 0:
				// With a further data byte, address 0 falls through to address 1, so one message
				// can set both the default mode and the current mode.
				setDefaultPartMode(part, data[pos++]);
				if (pos >= endPosition) {
					return; // 正常終了
				}
			case 1:
				setPartMode(part, data[pos++]);
				break;
			default:
				return; // 未対応のアドレス
			}
			break;
		case 4:
			// Command 4 writes tone preset fields. Each case falls through to the next, so the
			// data bytes fill consecutive parameters from the start address until the data runs
			// out.
			TonePresetPCM stp = tonePresets[data[pos++] & 0x7f];
			switch (data[pos++] & 0xff) {
			case 0:
				stp.toneName[0] = (char) data[pos++];
				if (pos >= endPosition) {
					return; // 正常終了
				}
			case 1:
				stp.toneName[1] = (char) data[pos++];
				if (pos >= endPosition) {
					return; // 正常終了
				}
			case 2:
				stp.toneName[2] = (char) data[pos++];
				if (pos >= endPosition) {
					return; // 正常終了
				}
			case 3:
				stp.toneName[3] = (char) data[pos++];
				if (pos >= endPosition) {
					return; // 正常終了
				}
			case 4:
				stp.toneName[4] = (char) data[pos++];
				if (pos >= endPosition) {
					return; // 正常終了
				}
			case 5:
				stp.toneName[5] = (char) data[pos++];
				if (pos >= endPosition) {
					return; // 正常終了
				}
			case 6:
				stp.toneName[6] = (char) data[pos++];
				if (pos >= endPosition) {
					return; // 正常終了
				}
			case 7:
				stp.toneName[7] = (char) data[pos++];
				if (pos >= endPosition) {
					return; // 正常終了
				}
			case 8:
				stp.toneName[8] = (char) data[pos++];
				if (pos >= endPosition) {
					return; // 正常終了
				}
			case 9:
				stp.toneName[9] = (char) data[pos++];
				if (pos >= endPosition) {
					return; // 正常終了
				}
			case 10:
				stp.toneName[10] = (char) data[pos++];
				if (pos >= endPosition) {
					return; // 正常終了
				}
			case 11:
				stp.toneName[11] = (char) data[pos++];
				if (pos >= endPosition) {
					return; // 正常終了
				}
			case 12:
				stp.toneName[12] = (char) data[pos++];
				if (pos >= endPosition) {
					return; // 正常終了
				}
			case 13:
				stp.toneName[13] = (char) data[pos++];
				if (pos >= endPosition) {
					return; // 正常終了
				}
			case 14:
				stp.toneName[14] = (char) data[pos++];
				if (pos >= endPosition) {
					return; // 正常終了
				}
			case 15:
				stp.toneName[15] = (char) data[pos++];
				if (pos >= endPosition) {
					return; // 正常終了
				}
			// Addresses 16 and 17 take a byte each without storing it, so a message starting
			// earlier stays aligned with the later fields.
			case 16:
				// 未使用
				if (++pos >= endPosition) {
					return; // 正常終了
				}
			case 17:
				// 未使用
				if (++pos >= endPosition) {
					return; // 正常終了
				}
			case 18:
				// 14-bit values are sent as a low 7-bit part and a high 7-bit part, and each write
				// keeps the other part. For example, tune 8192 is low 0 and high 64.
				stp.lfoFreq = (stp.lfoFreq & 0x3F80) | (data[pos++] & 0x7F); // LFO周波数下位7bit
				if (pos >= endPosition) {
					return; // 正常終了
				}
			case 19:
				stp.lfoFreq = (stp.lfoFreq & 0x007F) | ((data[pos++] & 0x7F) << 7); // LFO周波数上位7bit
				if (pos >= endPosition) {
					return; // 正常終了
				}
			// Only the low 2 bits are kept, which limits the structure to the four LFO modes
			// chosen at key-on.
			case 20:
				stp.strc = data[pos++] & 3; // LFO方式
				if (pos >= endPosition) {
					return; // 正常終了
				}
			case 21:
				stp.tune = (stp.tune & 0x3F80) | (data[pos++] & 0x7F); // TUNE下位7bit
				if (pos >= endPosition) {
					return; // 正常終了
				}
			case 22:
				stp.tune = (stp.tune & 0x007F) | ((data[pos++] & 0x7F) << 7); // TUNE上位7bit
				if (pos >= endPosition) {
					return; // 正常終了
				}
			case 23:
				stp.lms = data[pos++] & 0xF; // LFO変調感度
				if (pos >= endPosition) {
					return; // 正常終了
				}
			case 24:
				// The sample number is stored unchecked; a preset pointing at an empty slot plays
				// nothing, because keyOn frees the voice.
				stp.smplNum = data[pos++] & 0x7F; // サンプル番号
				if (pos >= endPosition) {
					return; // 正常終了
				}
			case 25:
				stp.tl = data[pos++] & 0x7F; // TL
				if (pos >= endPosition) {
					return; // 正常終了
				}
			case 26:
				stp.ar = data[pos++] & 0x7F; // AR
				if (pos >= endPosition) {
					return; // 正常終了
				}
			case 27:
				stp.dr = data[pos++] & 0x7F; // DR
				if (pos >= endPosition) {
					return; // 正常終了
				}
			case 28:
				stp.sl = data[pos++] & 0x7F; // SL
				if (pos >= endPosition) {
					return; // 正常終了
				}
			case 29:
				stp.rr = data[pos++] & 0x7F; // RR
				if (pos >= endPosition) {
					return; // 正常終了
				}
			case 30:
				stp.kf = data[pos++] & 3; // キーフォロー
				if (pos >= endPosition) {
					return; // 正常終了
				}
			case 31:
				stp.kfStart = data[pos++] & 0x7F; // キーフォロー開始ノート
				if (pos >= endPosition) {
					return; // 正常終了
				}
				// Address 31 is the last tone field, and any further data bytes are ignored.
				break;
			default:
				return; // 未対応のアドレス
			}
			break;
		case 6:
			// Command 6 writes sampler preset fields, which are selected by note number. Fields
			// fill in order from the start address as for tone presets, ending at RR.
			SamplerPreset spp = samplerPresets[data[pos++] & 0x7f];
			switch (data[pos++] & 0xff) {
			case 0:
				spp.toneName[0] = (char) data[pos++];
				if (pos >= endPosition) {
					return; // 正常終了
				}
			case 1:
				spp.toneName[1] = (char) data[pos++];
				if (pos >= endPosition) {
					return; // 正常終了
				}
			case 2:
				spp.toneName[2] = (char) data[pos++];
				if (pos >= endPosition) {
					return; // 正常終了
				}
			case 3:
				spp.toneName[3] = (char) data[pos++];
				if (pos >= endPosition) {
					return; // 正常終了
				}
			case 4:
				spp.toneName[4] = (char) data[pos++];
				if (pos >= endPosition) {
					return; // 正常終了
				}
			case 5:
				spp.toneName[5] = (char) data[pos++];
				if (pos >= endPosition) {
					return; // 正常終了
				}
			case 6:
				spp.toneName[6] = (char) data[pos++];
				if (pos >= endPosition) {
					return; // 正常終了
				}
			case 7:
				spp.toneName[7] = (char) data[pos++];
				if (pos >= endPosition) {
					return; // 正常終了
				}
			case 8:
				spp.toneName[8] = (char) data[pos++];
				if (pos >= endPosition) {
					return; // 正常終了
				}
			case 9:
				spp.toneName[9] = (char) data[pos++];
				if (pos >= endPosition) {
					return; // 正常終了
				}
			case 10:
				spp.toneName[10] = (char) data[pos++];
				if (pos >= endPosition) {
					return; // 正常終了
				}
			case 11:
				spp.toneName[11] = (char) data[pos++];
				if (pos >= endPosition) {
					return; // 正常終了
				}
			case 12:
				spp.toneName[12] = (char) data[pos++];
				if (pos >= endPosition) {
					return; // 正常終了
				}
			case 13:
				spp.toneName[13] = (char) data[pos++];
				if (pos >= endPosition) {
					return; // 正常終了
				}
			case 14:
				spp.toneName[14] = (char) data[pos++];
				if (pos >= endPosition) {
					return; // 正常終了
				}
			case 15:
				spp.toneName[15] = (char) data[pos++];
				if (pos >= endPosition) {
					return; // 正常終了
				}
			case 16:
				spp.smplNum = data[pos++] & 0x7F; // サンプル番号
				if (pos >= endPosition) {
					return; // 正常終了
				}
			case 17:
				spp.pan = data[pos++] & 0x7F; // パン
				if (pos >= endPosition) {
					return; // 正常終了
				}
			// The octave keeps 4 bits (0..15). At key-on the pitch index is shifted by (octave -
			// 8) octaves, so 8 is the neutral value.
			case 18:
				spp.octv = data[pos++] & 0xF; // オクターブ
				if (pos >= endPosition) {
					return; // 正常終了
				}
			case 19:
				spp.tune = (spp.tune & 0x3F80) | (data[pos++] & 0x7F); // TUNE下位7bit
				if (pos >= endPosition) {
					return; // 正常終了
				}
			case 20:
				spp.tune = (spp.tune & 0x7F) | ((data[pos++] & 0x7F) << 7); // TUNE上位7bit
				if (pos >= endPosition) {
					return; // 正常終了
				}
			case 21:
				spp.tl = data[pos++] & 0x7F; // TL
				if (pos >= endPosition) {
					return; // 正常終了
				}
			case 22:
				spp.ar = data[pos++] & 0x7F; // AR
				if (pos >= endPosition) {
					return; // 正常終了
				}
			case 23:
				spp.dr = data[pos++] & 0x7F; // DR
				if (pos >= endPosition) {
					return; // 正常終了
				}
			case 24:
				spp.sl = data[pos++] & 0x7F; // SL
				if (pos >= endPosition) {
					return; // 正常終了
				}
			// RR is the last sampler field; reaching it ends the write.
			case 25:
				spp.rr = data[pos++] & 0x7F; // RR
				break;
			default:
				return; // 未対応のアドレス
			}
			break;
		// Unknown commands are ignored.
		default:
			break;
		}
	}
}
