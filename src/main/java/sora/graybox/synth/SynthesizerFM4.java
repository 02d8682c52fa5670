package sora.graybox.synth;

/**
 * FM synthesizer with four operators per voice.
 */
public final class SynthesizerFM4 extends MultiTimberSynthBase {

	/**
	 * The table size must stay a power of two, because indices are masked with WAVE_TABLE_SIZE - 1
	 * (2048 - 1 = 2047).
	 */
	public static final int WAVE_TABLE_SIZE_BITS = 11;
	public static final int WAVE_TABLE_SIZE = 1 << WAVE_TABLE_SIZE_BITS;
	/**
	 * Phases carry 16 fraction bits below the wave-table index.
	 */
	static final int PG_PHASE_FP = 16;
	static final int OVER_TONES = 16;

	/**
	 * Voice unit holding the state of four FM operators.<br>
	 */
	private class VoiceUnitFM4 extends MultiTimberSynthBase.VoiceUnitBase {

		// log2(v) table.
		private float[] _LOG2V_TABLE = null;

		// Integer version of the log2(v) table.
		private int[] _LOG2V_TABLE_I = null;

		// Index bits per octave of the pow2 tables.
		private final int _POW2T_OCTV_BITS = 13;

		// Mask for the octave index bits.
		private final int _POW2T_OCTV_MASK = 8192 - 1;

		// Table of powers of 2.
		private int[] _POW2_TABLE = null;

		// Pow2 Table for RS.
		private int[] _POW2T_RS_TABLE = null;

		// Pow2 Table for keyc.
		private int[] _POW2T_KEY_TABLE = null;

		// Envelope Generator - PRM conversion.
		private final int _EG_PRAM_OCTV_LS = _POW2T_OCTV_BITS - 3;
		// Envelope Generator - Counter fraction bits.
		private final int _EG_CNT_FP = _EG_PRAM_OCTV_LS + 8;
		// Envelope Generator - Counter maximum.
		private final int _EG_MAX_CNT = 1 << 30;
		// Envelope Generator - Counter value on ATTACK mode.
		private final int _EG_CNT_ENV_ATK = 0;

		// Total Level Table.
		private int[] _EG_TOTAL_LEVEL_TABLE = null;

		// Envelope level table for the attack curve.
		private int[] _EG_LEVEL_TABLE_UP = null;

		// Envelope level table for the decay and release curves.
		private int[] _EG_LEVEL_TABLE_DW = null;

		// Envelope key scale table.
		private int[] _EG_KEY_TABLE = null;

		// Envelope rate scale table.
		private int[] _EG_POW2T_RS_TABLE = null;

		// Envelope gate counter table.
		private int[] _EG_CNT_GATE_TABLE = null;

		// wave-table index mask for PG.
		private final int _WAVE_TABLE_MASK = SynthesizerFM4.WAVE_TABLE_SIZE - 1;

		// Phase constants.
		private final int _PG_PHASE_FP = SynthesizerFM4.PG_PHASE_FP;
		private final int _PG_PHASE_FP_MASK = (1 << _PG_PHASE_FP) - 1;
		/**
		 * Masking with this wraps the phase at 2048 << 16 = 2^27. For example, 2^27 - 1 is table
		 * position 2047 with fraction 0xFFFF.
		 */
		private final int _PG_PHASE_MASK = (1 << _PG_PHASE_FP) * SynthesizerFM4.WAVE_TABLE_SIZE - 1;

		// Frequency multiple table.
		private int[] _MUL_TABLE = null;

		// LFO.
		private int[][] _LFO_WAVE_TABLES = null;
		private final int _LFO_TIMER_INIT_VALUE = 1 << 30;// Initial value of _lfoTimer
		/**
		 * This masks LFO table indices to the range 0 to 255.
		 */
		private final int _LFO_WAVE_TABLE_MASK = 256 - 1;// LFO wave table index mask

		VoicePart[] VOICE_PARTS = null;

		int[][] WAVE_TABLES = null;

		TonePresetFM4[] TONE_PRESETS = null;

		SampleData[] SAMPLE_DATAS = null;

		SamplerPreset[] SAMPLER_PRESETS = null;

		int pgSamplePow2tIdx = 0;

		int pgKeyPow2tIdx = 0;

		int egPow2tIdx = 0;

		int egPhaseStepSndOff = 0;

		int lfoTimerCoef = 0;

		private int _ptBend = 0;

		private int _ptBendSens = 0;

		private int _lfoPhase = 0;

		private int _lfoTimer = 0;

		private int _lfoTimerStep = 0;

		private int[] _lfoWaveTable = null;

		private int _pgBend = 0;

		private int _fdbk = 0;

		// Operator 0 work area.

		private int[] _waveTable_0 = null;

		private int _lfoMod_0 = 0;

		private int _lfoModSens_0 = 0;

		private int _lfoOutPM_0 = 0;

		private int _lfoOutAM_0 = 0;

		private int _pgKey_0 = 0;

		private int _pgPhase_0 = 0;

		private int _pgPhaseStep_0 = 0;

		private int _egState_0 = 0;

		private int[] _egLevelTable_0 = null;

		private int _egCount_0 = 0;

		private int _egCountStep_0 = 0;

		private int _egCountStepDR_0 = 0;

		private int _egCountStepRR_0 = 0;

		private int _egCntEnvSus_0 = 0;

		private int _egCntEnvBtm_0 = 0;

		private int _egGate_0 = 0;

		private int _egSL_0 = 0;

		private int _egTLv_0 = 0;

		// Operator 1 work area.

		private int[] _waveTable_1 = null;

		private int _lfoMod_1 = 0;

		private int _lfoModSens_1 = 0;

		private int _lfoOutPM_1 = 0;

		private int _lfoOutAM_1 = 0;

		private int _pgKey_1 = 0;

		private int _pgPhase_1 = 0;

		private int _pgPhaseStep_1 = 0;

		private int _egState_1 = 0;

		private int[] _egLevelTable_1 = null;

		private int _egCount_1 = 0;

		private int _egCountStep_1 = 0;

		private int _egCountStepDR_1 = 0;

		private int _egCountStepRR_1 = 0;

		private int _egCntEnvSus_1 = 0;

		private int _egCntEnvBtm_1 = 0;

		private int _egGate_1 = 0;

		private int _egSL_1 = 0;

		private int _egTLv_1 = 0;

		// Operator 2 work area.

		private int[] _waveTable_2 = null;

		private int _lfoMod_2 = 0;

		private int _lfoModSens_2 = 0;

		private int _lfoOutPM_2 = 0;

		private int _lfoOutAM_2 = 0;

		private int _pgKey_2 = 0;

		private int _pgPhase_2 = 0;

		private int _pgPhaseStep_2 = 0;

		private int _egState_2 = 0;

		private int[] _egLevelTable_2 = null;

		private int _egCount_2 = 0;

		private int _egCountStep_2 = 0;

		private int _egCountStepDR_2 = 0;

		private int _egCountStepRR_2 = 0;

		private int _egCntEnvSus_2 = 0;

		private int _egCntEnvBtm_2 = 0;

		private int _egGate_2 = 0;

		private int _egSL_2 = 0;

		private int _egTLv_2 = 0;

		// Operator 3 work area.

		private int[] _waveTable_3 = null;

		private int _lfoMod_3 = 0;

		private int _lfoModSens_3 = 0;

		private int _lfoOutPM_3 = 0;

		private int _lfoOutAM_3 = 0;

		private int _pgKey_3 = 0;

		private int _pgPhase_3 = 0;

		private int _pgPhaseStep_3 = 0;

		private int _egState_3 = 0;

		private int[] _egLevelTable_3 = null;

		private int _egCount_3 = 0;

		private int _egCountStep_3 = 0;

		private int _egCountStepDR_3 = 0;

		private int _egCountStepRR_3 = 0;

		private int _egCntEnvSus_3 = 0;

		private int _egCntEnvBtm_3 = 0;

		private int _egGate_3 = 0;

		private int _egSL_3 = 0;

		private int _egTLv_3 = 0;

		// Playback work area.

		private int _pgPhaseAFP = 0;

		private int _plbkE = 0;

		private int _loopE = 0;

		private int _loopF = 0;

		private int _loopFk = 0;

		// state bits 0-3 mark the active operators.
		@Override
		void keyOff() {

			if ((this.state & 0x10) != 0) {

				// Operator 0
				if ((this.state & 1) != 0) {

					// State 1 is attack, which counts on _EG_LEVEL_TABLE_UP. Its count must be
					// rescaled before the down table is used.
					if (_egState_0 == 1) {
						// shift to release phase
						// APPROXIMATION for the Attack curve
						_egLevelTable_0 = _EG_LEVEL_TABLE_DW; // downer table.
						// A count at or above _EG_MAX_CNT would shift to an index of 4096 or more,
						// so it is set to count 0 instead of being looked up.
						if (_egCount_0 >= _EG_MAX_CNT) {
							// the level may already have reached 0 dB.
							_egCount_0 = 0;
						} else {
							// This turns an attack position into a release-count position. The
							// counter's top bits (count >> 18, which is 0 to 4095 while the count
							// is below _EG_MAX_CNT) index the attack table, and the entry found
							// there is shifted left 17 to become the new count.
							_egCount_0 = _EG_LEVEL_TABLE_UP[_egCount_0 >> _EG_CNT_FP] << 17;
						}
					}

					_egGate_0 = _egCntEnvBtm_0;
					_egCountStep_0 = _egCountStepRR_0;
					_egState_0 = 8;

					// Gate, step and state are set to release values before this test, so an
					// operator that stays active goes on in release. An operator already past its
					// bottom has its bit cleared and its state set to 0.
					if (_egCount_0 > _egCntEnvBtm_0) { // already past the bottom
						// no other operator is active,
						if ((this.state & 0xe) == 0) {
							// Mask 0xe tests operators 1 to 3. Returning here skips the later
							// operators and the final state assignment, so the state keeps bit
							// 0x10.
							killProcess(); // *** return *** //
							return;
						}
						// other operators are still active,
						this.state &= 0xfe;
						_egState_0 = 0;
					}

					// In keyOff only operator 0 copies the playback end and loop position here.
					_loopE = _plbkE;
					_loopF = _loopFk;
				}

				// Operator 1
				if ((this.state & 2) != 0) {

					if (_egState_1 == 1) {
						// shift to release phase
						// APPROXIMATION for the Attack curve
						_egLevelTable_1 = _EG_LEVEL_TABLE_DW; // downer table.
						if (_egCount_1 >= _EG_MAX_CNT) {
							// the level may already have reached 0 dB.
							_egCount_1 = 0;
						} else {
							_egCount_1 = _EG_LEVEL_TABLE_UP[_egCount_1 >> _EG_CNT_FP] << 17;
						}
					}

					_egGate_1 = _egCntEnvBtm_1;
					_egCountStep_1 = _egCountStepRR_1;
					_egState_1 = 8;

					if (_egCount_1 > _egCntEnvBtm_1) {
						// already past the bottom
						if ((this.state & 0xd) == 0) {
							// Mask 0xd tests operators 0, 2 and 3. Operator 0's bit may already
							// have been cleared earlier in this call.
							killProcess(); // *** return *** //
							return;
						}
						this.state &= 0xfd;
						_egState_1 = 0;
					}
				}

				// Operator 2
				if ((this.state & 4) != 0) {

					if (_egState_2 == 1) {
						// shift to release phase
						// APPROXIMATION for the Attack curve
						_egLevelTable_2 = _EG_LEVEL_TABLE_DW; // downer table.
						if (_egCount_2 >= _EG_MAX_CNT) {
							// the level may already have reached 0 dB.
							_egCount_2 = 0;
						} else {
							_egCount_2 = _EG_LEVEL_TABLE_UP[_egCount_2 >> _EG_CNT_FP] << 17;
						}
					}

					_egGate_2 = _egCntEnvBtm_2;
					_egCountStep_2 = _egCountStepRR_2;
					_egState_2 = 8;

					if (_egCount_2 > _egCntEnvBtm_2) { // already past the bottom
						if ((this.state & 0xb) == 0) {
							// Mask 0xb tests operators 0, 1 and 3.
							killProcess(); // *** return *** //
							return;
						}
						this.state &= 0xfb;
						_egState_2 = 0;
					}
				}

				// Operator 3
				if ((this.state & 8) != 0) {

					if (_egState_3 == 1) {
						// shift to release phase
						// APPROXIMATION for the Attack curve
						_egLevelTable_3 = _EG_LEVEL_TABLE_DW; // downer table.
						if (_egCount_3 >= _EG_MAX_CNT) {
							// the level may already have reached 0 dB.
							_egCount_3 = 0;
						} else {
							_egCount_3 = _EG_LEVEL_TABLE_UP[_egCount_3 >> _EG_CNT_FP] << 17;
						}
					}

					_egGate_3 = _egCntEnvBtm_3;
					_egCountStep_3 = _egCountStepRR_3;
					_egState_3 = 8;

					if (_egCount_3 > _egCntEnvBtm_3) {
						// already past the bottom
						if ((this.state & 7) == 0) {
							// Mask 7 tests operators 0 to 2.
							killProcess(); // *** return *** //
							return;
						}
						this.state &= 0xf7;
						_egState_3 = 0;
					}
				}

				// This keeps only the operator bits still set and marks the voice as keyed off
				// (0x20). Bit 0x10 is dropped, so a second keyOff does nothing.
				this.state = 0x20 | (this.state & 0xf);
			}
		}

		@Override
		void soundOff() {

			// This runs while the voice is keyed on (0x10) or keyed off (0x20). Afterwards only
			// 0x40 and the operator bits remain, so a repeated call does nothing.
			if ((this.state & 0x30) != 0) {

				// Operator 0
				if ((this.state & 1) != 0) {

					if (_egState_0 == 1) {
						// APPROXIMATION for the Attack curve
						_egLevelTable_0 = _EG_LEVEL_TABLE_DW; // downer table.
						if (_egCount_0 >= _EG_MAX_CNT) {
							// the level may already have reached 0 dB.
							_egCount_0 = 0;
						} else {
							_egCount_0 = _EG_LEVEL_TABLE_UP[_egCount_0 >> _EG_CNT_FP] << 17;
						}
					}

					// Unlike keyOff, the bottom test runs before gate and step change. The
					// operator's own settings below are still written even when its bit was just
					// cleared.
					if (_egCount_0 > _egCntEnvBtm_0) {
						// already past the bottom
						// and no other operator is active,
						if ((this.state & 0xe) == 0) {
							killProcess(); // *** return *** //
							return;
						}
						this.state &= 0xfe;
					}

					_egGate_0 = _egCntEnvBtm_0;
					// Every operator that is still sounding gets the same step, egPhaseStepSndOff,
					// and state 0, in place of its own release rate.
					_egCountStep_0 = egPhaseStepSndOff;
					_egState_0 = 0;

					_loopE = _plbkE;
					_loopF = _loopFk;
				}

				// Operator 1
				if ((this.state & 2) != 0) {

					if (_egState_1 == 1) {
						// APPROXIMATION for the Attack curve
						_egLevelTable_1 = _EG_LEVEL_TABLE_DW; // downer table.
						if (_egCount_1 >= _EG_MAX_CNT) {
							// the level may already have reached 0 dB.
							_egCount_1 = 0;
						} else {
							_egCount_1 = _EG_LEVEL_TABLE_UP[_egCount_1 >> _EG_CNT_FP] << 17;
						}
					}

					if (_egCount_1 > _egCntEnvBtm_1) {
						// already past the bottom
						if ((this.state & 0xd) == 0) {
							killProcess(); // *** return *** //
							return;
						}
						this.state &= 0xfd;
					}

					_egGate_1 = _egCntEnvBtm_1;
					_egCountStep_1 = egPhaseStepSndOff;
					_egState_1 = 0;
				}

				// Operator 2
				if ((this.state & 4) != 0) {

					if (_egState_2 == 1) {
						// APPROXIMATION for the Attack curve
						_egLevelTable_2 = _EG_LEVEL_TABLE_DW; // downer table.
						if (_egCount_2 >= _EG_MAX_CNT) {
							// the level may already have reached 0 dB.
							_egCount_2 = 0;
						} else {
							_egCount_2 = _EG_LEVEL_TABLE_UP[_egCount_2 >> _EG_CNT_FP] << 17;
						}
					}

					if (_egCount_2 > _egCntEnvBtm_2) {
						// already past the bottom
						if ((this.state & 0xb) == 0) {
							killProcess(); // *** return *** //
							return;
						}
						this.state &= 0xfb;
					}

					_egGate_2 = _egCntEnvBtm_2;
					_egCountStep_2 = egPhaseStepSndOff;
					_egState_2 = 0;

					_loopE = _plbkE;
					_loopF = _loopFk;
				}

				// Operator 3
				if ((this.state & 8) != 0) {

					if (_egState_3 == 1) {
						// APPROXIMATION for the Attack curve
						_egLevelTable_3 = _EG_LEVEL_TABLE_DW; // downer table.
						if (_egCount_3 >= _EG_MAX_CNT) {
							// the level may already have reached 0 dB.
							_egCount_3 = 0;
						} else {
							_egCount_3 = _EG_LEVEL_TABLE_UP[_egCount_3 >> _EG_CNT_FP] << 17;
						}
					}

					if (_egCount_3 > _egCntEnvBtm_3) {
						// already past the bottom
						if ((this.state & 7) == 0) {
							killProcess(); // *** return *** //
							return;
						}
						this.state &= 0xf7;
					}

					_egGate_3 = _egCntEnvBtm_3;
					_egCountStep_3 = egPhaseStepSndOff;
					_egState_3 = 0;

					_loopE = _plbkE;
					_loopF = _loopFk;
				}

				this.state = 0x40 | (this.state & 0xf);
				partNumber = -1; // sound off
			}
		}

		// Envelope Generator
		// Moves each operator's envelope to its next state
		// (1: attack, 2: decay, 4: sustain, 8: release, 0: off).

		private int _shiftEGState_0() {

			// This returns the new state, and 0 means the operator has finished. States 0 and 8,
			// and any unknown value, all end at 0.
			switch (_egState_0) {
			default:
			case 0:
			case 8:
				_egState_0 = 0;
				return _egState_0;

			case 1:
				_egLevelTable_0 = _EG_LEVEL_TABLE_DW; // downer table.
				_egCount_0 = 0;
				// An SL of 0 or less skips decay. A gate of Integer.MAX_VALUE with a step of 0
				// keeps the count at 0, so the operator holds in sustain.
				if (_egSL_0 > 0) {
					_egGate_0 = _egCntEnvSus_0;
					_egCountStep_0 = _egCountStepDR_0;
					_egState_0 = 2;
				} else {
					_egGate_0 = Integer.MAX_VALUE;
					_egCountStep_0 = 0;
					_egState_0 = 4;
				}
				return _egState_0;

			case 2:
				// Sustain is entered only if the sustain count lies below the bottom count;
				// otherwise the operator turns off.
				if (_egCntEnvSus_0 < _egCntEnvBtm_0) {
					_egLevelTable_0 = _EG_LEVEL_TABLE_DW; // downer table.
					_egGate_0 = Integer.MAX_VALUE;
					_egCountStep_0 = 0;
					// Sustain holds at exactly the sustain count, whatever value decay had
					// reached.
					_egCount_0 = _egCntEnvSus_0;
					_egState_0 = 4;
					return _egState_0;
				}
				_egState_0 = 0;
				return _egState_0;
			}
		}

		/**
		 * These are the same transitions as _shiftEGState_0, for operator 1. The four copies must
		 * be kept identical.
		 */
		private int _shiftEGState_1() {

			switch (_egState_1) {
			default:
			case 0:
			case 8:
				_egState_1 = 0;
				return _egState_1;

			case 1:
				_egLevelTable_1 = _EG_LEVEL_TABLE_DW; // downer table.
				_egCount_1 = 0;
				if (_egSL_1 > 0) {
					_egGate_1 = _egCntEnvSus_1;
					_egCountStep_1 = _egCountStepDR_1;
					_egState_1 = 2;
				} else {
					_egGate_1 = Integer.MAX_VALUE;
					_egCountStep_1 = 0;
					_egState_1 = 4;
				}
				return _egState_1;

			case 2:
				if (_egCntEnvSus_1 < _egCntEnvBtm_1) {
					_egLevelTable_1 = _EG_LEVEL_TABLE_DW; // downer table.
					_egGate_1 = Integer.MAX_VALUE;
					_egCountStep_1 = 0;
					_egCount_1 = _egCntEnvSus_1;
					_egState_1 = 4;
					return _egState_1;
				}
				_egState_1 = 0;
				return _egState_1;
			}
		}

		private int _shiftEGState_2() {

			switch (_egState_2) {
			default:
			case 0:
			case 8:
				_egState_2 = 0;
				return _egState_2;

			case 1:
				_egLevelTable_2 = _EG_LEVEL_TABLE_DW; // downer table.
				_egCount_2 = 0;
				if (_egSL_2 > 0) {
					_egGate_2 = _egCntEnvSus_2;
					_egCountStep_2 = _egCountStepDR_2;
					_egState_2 = 2;
				} else {
					_egGate_2 = Integer.MAX_VALUE;
					_egCountStep_2 = 0;
					_egState_2 = 4;
				}
				return _egState_2;

			case 2:
				if (_egCntEnvSus_2 < _egCntEnvBtm_2) {
					_egLevelTable_2 = _EG_LEVEL_TABLE_DW; // downer table.
					_egGate_2 = Integer.MAX_VALUE;
					_egCountStep_2 = 0;
					_egCount_2 = _egCntEnvSus_2;
					_egState_2 = 4;
					return _egState_2;
				}
				_egState_2 = 0;
				return _egState_2;
			}
		}

		private int _shiftEGState_3() {

			switch (_egState_3) {
			default:
			case 0:
			case 8:
				_egState_3 = 0;
				return _egState_3;

			case 1:
				_egLevelTable_3 = _EG_LEVEL_TABLE_DW; // downer table.
				_egCount_3 = 0;
				if (_egSL_3 > 0) {
					_egGate_3 = _egCntEnvSus_3;
					_egCountStep_3 = _egCountStepDR_3;
					_egState_3 = 2;
				} else {
					_egGate_3 = Integer.MAX_VALUE;
					_egCountStep_3 = 0;
					_egState_3 = 4;
				}
				return _egState_3;

			case 2:
				if (_egCntEnvSus_3 < _egCntEnvBtm_3) {
					_egLevelTable_3 = _EG_LEVEL_TABLE_DW; // downer table.
					_egGate_3 = Integer.MAX_VALUE;
					_egCountStep_3 = 0;
					_egCount_3 = _egCntEnvSus_3;
					_egState_3 = 4;
					return _egState_3;
				}
				_egState_3 = 0;
				return _egState_3;
			}
		}

	} // ----< END of VoiceUnitFM4 >----
}
