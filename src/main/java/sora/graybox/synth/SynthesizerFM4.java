/*
 * Renders polyphonic four-operator FM voices and a one-operator PCM sampler voice into float
 * stereo buffers, and owns the wave tables, tone presets and sample data those voices read.
 * _noteOn picks a voice unit and calls keyOn or keyOnSampler, which fill per-operator fields and
 * select the render routine held in process. That routine mixes frames from startFrame up to a
 * limit, stepping each operator's phase, envelope counter and a shared LFO. Waveforms and levels
 * are integer codes that are added together and turned into amplitudes by table lookup. keyOff,
 * soundOff and the per-frame envelope checks clear operator bits in state and end the voice when
 * none remain.
 */
package sora.graybox.synth;

import sora.graybox.MidiEvent;

/**
 * FM synthesizer with four operators per voice.
 */
public final class SynthesizerFM4 extends MultiTimberSynthBase {

	/**
	 * 2^11 = 2048 entries per wave table; phase integer parts and modulation offsets are masked
	 * with WAVE_TABLE_SIZE - 1 so they wrap within one cycle.
	 */
	public static final int WAVE_TABLE_SIZE_BITS = 11;
	public static final int WAVE_TABLE_SIZE = 1 << WAVE_TABLE_SIZE_BITS;
	/**
	 * Fraction bits of an FM operator phase: phase >> 16 is the wave table index, so with 2048
	 * entries a phase wraps at 2^27. The sampler uses the same 16 bits for its fractional
	 * accumulator.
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
		/**
		 * Low 16 bits of a phase; the sampler keeps only this fraction in _pgPhaseAFP after
		 * carrying whole frames into _pgPhase_0.
		 */
		private final int _PG_PHASE_FP_MASK = (1 << _PG_PHASE_FP) - 1;
		/**
		 * 2^16 * 2048 - 1 = 2^27 - 1, so adding a phase step and masking brings an FM phase back
		 * into one wave cycle without a branch.
		 */
		private final int _PG_PHASE_MASK = (1 << _PG_PHASE_FP) * SynthesizerFM4.WAVE_TABLE_SIZE - 1;

		// Frequency multiple table.
		private int[] _MUL_TABLE = null;

		// LFO.
		private int[][] _LFO_WAVE_TABLES = null;
		/**
		 * The LFO timer counts down by _lfoTimerStep each frame; when it reaches 0 or below, the
		 * LFO outputs are recomputed and 2^30 is added back, so updates come every 2^30 /
		 * _lfoTimerStep frames, e.g. every 1024 frames for a step of 2^20.
		 */
		private final int _LFO_TIMER_INIT_VALUE = 1 << 30;// Initial value of _lfoTimer
		/**
		 * The LFO phase moves by 2 per update through 256 entries, so one pass takes 128 updates,
		 * and the starting parity set in keyOn decides whether only even or only odd entries are
		 * read.
		 */
		private final int _LFO_WAVE_TABLE_MASK = 256 - 1;// LFO wave table index mask

		/**
		 * Part array shared by _recreateVU; keyOn reads a part's mode, program, controller values,
		 * bend sensitivity and pitch bend from it.
		 */
		VoicePart[] VOICE_PARTS = null;

		/**
		 * The synthesizer's eight tables of 2048 wave codes; each operator picks one through the
		 * preset's wave field.
		 */
		int[][] WAVE_TABLES = null;

		/**
		 * 256 FM presets: entries 0-127 are chosen by the part's program, entries 128-255 by note
		 * number when the part's mode is 2.
		 */
		TonePresetFM4[] TONE_PRESETS = null;

		/**
		 * 128 sample slots; a sampler preset's smplNum selects one.
		 */
		SampleData[] SAMPLE_DATAS = null;

		/**
		 * 128 sampler presets, indexed by note number in keyOnSampler.
		 */
		SamplerPreset[] SAMPLER_PRESETS = null;

		/**
		 * Offset added to every sampler pitch index; _resetKeyParams derives it from the sample
		 * rate.
		 */
		int pgSamplePow2tIdx = 0;

		/**
		 * Offset added to every FM operator key index; _resetKeyParams derives it from the sample
		 * rate and reference pitch.
		 */
		int pgKeyPow2tIdx = 0;

		/**
		 * Base envelope rate index added to every scaled AR, DR and RR value before the pow2
		 * lookup; set by _resetKeyParams.
		 */
		int egPow2tIdx = 0;

		/**
		 * Counter step soundOff installs; _resetKeyParams sets it so the counter covers its full
		 * 2^30 range in sampleRate / 512 frames.
		 */
		int egPhaseStepSndOff = 0;

		/**
		 * Per-unit LFO speed factor; _lfoTimerStep is a preset's lfoFreq times this value.
		 */
		int lfoTimerCoef = 0;

		/**
		 * Part pitch bend centred on 0: the 14-bit bend value minus 8192, giving -8192..8191.
		 */
		private int _ptBend = 0;

		/**
		 * Bend range as a pow2 index, read from the key table at the part's bendSens.
		 */
		private int _ptBendSens = 0;

		/**
		 * Index into _lfoWaveTable, kept in 0..255 by the mask.
		 */
		private int _lfoPhase = 0;

		private int _lfoTimer = 0;

		/**
		 * Amount taken off _lfoTimer per frame; with 0 the timer stays at 2^30, so no LFO update
		 * ever runs and the LFO offsets stay at the 0 set by keyOn.
		 */
		private int _lfoTimerStep = 0;

		/**
		 * LFO waveform picked at key on by the preset's lfoWave, which SysEx limits to 0-3.
		 */
		private int[] _lfoWaveTable = null;

		/**
		 * Pitch bend in pow2 index units, (_ptBend * _ptBendSens) >> 13; it is added to every
		 * operator's key index when a phase step is rebuilt.
		 */
		private int _pgBend = 0;

		/**
		 * Feedback attenuation code read from the TL table at the preset's fl; it is added to
		 * operator 0's own wave code before that code becomes a phase offset.
		 */
		private int _fdbk = 0;

		// Operator 0 work area.

		private int[] _waveTable_0 = null;

		/**
		 * Controller 1 value times _lfoModSens_0; each LFO update scales the LFO wave by this
		 * value / 2048 for operator 0.
		 */
		private int _lfoMod_0 = 0;

		/**
		 * Preset LFO sensitivity, kept so updPartModulation can rebuild _lfoMod_0 when controller
		 * 1 changes.
		 */
		private int _lfoModSens_0 = 0;

		/**
		 * Last pitch LFO offset in index units; bend updates add it back so a bend change keeps
		 * the current vibrato position.
		 */
		private int _lfoOutPM_0 = 0;

		/**
		 * Last level LFO offset, always even; routines 8 to F add it to the attenuation code.
		 */
		private int _lfoOutAM_0 = 0;

		/**
		 * Operator key index before bend and LFO: key pitch, frequency multiple, tune - 8192 and
		 * the unit's key offset.
		 */
		private int _pgKey_0 = 0;

		/**
		 * FM phase with 16 fraction bits, wrapped by _PG_PHASE_MASK; a sampler voice keeps a whole
		 * sample frame index here instead.
		 */
		private int _pgPhase_0 = 0;

		/**
		 * Added to the phase each frame; rebuilt from key, bend and LFO through the pow2 tables.
		 */
		private int _pgPhaseStep_0 = 0;

		/**
		 * Envelope state as handled by _shiftEGState_0; keyOff writes 8 and soundOff writes 0.
		 */
		private int _egState_0 = 0;

		/**
		 * Level curve in use: the UP table during attack, the DW table in every later stage.
		 */
		private int[] _egLevelTable_0 = null;

		/**
		 * Envelope counter with 18 fraction bits; count >> 18 indexes the level table and stays
		 * within 0..4095 while below _EG_MAX_CNT.
		 */
		private int _egCount_0 = 0;

		/**
		 * Amount added to the counter each frame in the current stage; 0 holds the level still.
		 */
		private int _egCountStep_0 = 0;

		/**
		 * Decay step from the preset's DR plus key follow.
		 */
		private int _egCountStepDR_0 = 0;

		/**
		 * Release step from the preset's RR plus key follow; keyOff installs it.
		 */
		private int _egCountStepRR_0 = 0;

		/**
		 * Counter value where decay stops, read from the gate table at SL and clamped to the
		 * bottom value.
		 */
		private int _egCntEnvSus_0 = 0;

		/**
		 * Counter value where release ends, read from the gate table at 128 - total level.
		 */
		private int _egCntEnvBtm_0 = 0;

		/**
		 * When the counter reaches this value the render routine asks _shiftEGState_0 for the next
		 * stage.
		 */
		private int _egGate_0 = 0;

		/**
		 * Preset sustain level; 0 sends the end of attack straight to a held level with no decay.
		 */
		private int _egSL_0 = 0;

		/**
		 * Total level code from the TL table, added to every level lookup.
		 */
		private int _egTLv_0 = 0;

		// Operator 1 work area.

		private int[] _waveTable_1 = null;

		/**
		 * Operators 1 to 3 use fields with the same roles as operator 0's; only operator 0 has
		 * feedback, and the render routines decide how each operator is wired.
		 */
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

		/**
		 * Playback end frame from the sample data; keyOff and soundOff copy it into _loopE.
		 */
		private int _plbkE = 0;

		/**
		 * Frame at or past which the sampler wraps back by _loopF or stops.
		 */
		private int _loopE = 0;

		/**
		 * Loop length taken off the phase on wrap; 0 or less makes the voice end at _loopE.
		 */
		private int _loopF = 0;

		/**
		 * Loop length that replaces _loopF once the key is released.
		 */
		private int _loopFk = 0;

		// state bits 0-3 mark the active operators.
		@Override
		void keyOff() {

			// Only a keyed-on voice (bit 0x10) is released; a voice already released or sounded
			// off is left as it is. Operators are handled in order 0 to 3, and any of them can end
			// the whole voice early.
			if ((this.state & 0x10) != 0) {

				// Operator 0
				if ((this.state & 1) != 0) {

					// An operator still in attack moves to the DW curve so release starts from a
					// matching level instead of replaying the attack shape.
					if (_egState_0 == 1) {
						// shift to release phase
						// APPROXIMATION for the Attack curve
						_egLevelTable_0 = _EG_LEVEL_TABLE_DW; // downer table.
						// A count at or beyond _EG_MAX_CNT would give an index of 4096 or more, so
						// the count starts from 0 instead.
						if (_egCount_0 >= _EG_MAX_CNT) {
							// the level may already have reached 0 dB.
							_egCount_0 = 0;
						} else {
							// Reads the UP-curve entry at index count >> 18 and shifts it left 17
							// to get a counter on the DW curve at about the same level.
							_egCount_0 = _EG_LEVEL_TABLE_UP[_egCount_0 >> _EG_CNT_FP] << 17;
						}
					}

					// Release runs from the current count to the bottom value at the release rate;
					// state 8 makes _shiftEGState_0 end the operator when the gate is reached.
					_egGate_0 = _egCntEnvBtm_0;
					_egCountStep_0 = _egCountStepRR_0;
					_egState_0 = 8;

					// A count already past the bottom leaves nothing for release to play, so the
					// operator ends now; mask 0xe tests operators 1 to 3 to see whether any would
					// keep the voice alive.
					if (_egCount_0 > _egCntEnvBtm_0) { // already past the bottom
						// no other operator is active,
						if ((this.state & 0xe) == 0) {
							killProcess(); // *** return *** //
							return;
						}
						// other operators are still active,
						this.state &= 0xfe;
						_egState_0 = 0;
					}

					// Only the sampler routines read these; they switch the loop to the release
					// bounds stored by keyOnSampler.
					_loopE = _plbkE;
					_loopF = _loopFk;
				}

				// Operator 1
				if ((this.state & 2) != 0) {

					// Same steps for operator 1; its mask 0xd checks operators 0, 2 and 3 as they
					// stand now, so an operator 0 ended just above already counts as gone.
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
							killProcess(); // *** return *** //
							return;
						}
						this.state &= 0xfd;
						_egState_1 = 0;
					}
				}

				// Operator 2
				if ((this.state & 4) != 0) {

					// Same steps for operator 2; its mask 0xb checks operators 0, 1 and 3.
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
							killProcess(); // *** return *** //
							return;
						}
						this.state &= 0xfb;
						_egState_2 = 0;
					}
				}

				// Operator 3
				if ((this.state & 8) != 0) {

					// Same steps for operator 3; mask 7 checks operators 0 to 2, and if all were
					// cleared earlier in this call the voice ends here.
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
							killProcess(); // *** return *** //
							return;
						}
						this.state &= 0xf7;
						_egState_3 = 0;
					}
				}

				// Replaces the key-on bit with bit 0x20 and keeps the surviving operator bits;
				// _noteOn's second pass may reuse a voice marked this way.
				this.state = 0x20 | (this.state & 0xf);
			}
		}

		@Override
		void soundOff() {

			// Acts on voices that are keyed on or released (0x30); a voice already sounded off is
			// skipped.
			if ((this.state & 0x30) != 0) {

				// Operator 0
				if ((this.state & 1) != 0) {

					// As in keyOff, an operator in attack moves to the DW curve before the bottom
					// check.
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

					// Checked before the gate changes: a count past the bottom ends this operator,
					// or the whole voice if no other operator bit remains.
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
					// Uses the fixed sound-off step from _resetKeyParams instead of the preset's
					// release rate, and state 0 so reaching the bottom ends the operator.
					_egCountStep_0 = egPhaseStepSndOff;
					_egState_0 = 0;

					_loopE = _plbkE;
					_loopF = _loopFk;
				}

				// Operator 1
				if ((this.state & 2) != 0) {

					// Same handling for operator 1 with mask 0xd.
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

					// Same handling for operator 2 with mask 0xb.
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

					// Same handling for operator 3 with mask 7.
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

				// Sets bit 0x40 with the surviving operator bits and partNumber -1 so the voice no
				// longer carries its part number.
				this.state = 0x40 | (this.state & 0xf);
				partNumber = -1; // sound off
			}
		}

		// Envelope Generator
		// Moves each operator's envelope to its next state
		// (1: attack, 2: decay, 4: sustain, 8: release, 0: off).

		private int _shiftEGState_0() {

			// Runs when the counter reaches the gate and returns the new state; 0 tells the caller
			// the operator has finished. States 0 and 8 end the operator; state 4 never gets here
			// because its gate is Integer.MAX_VALUE.
			switch (_egState_0) {
			default:
			case 0:
			case 8:
				_egState_0 = 0;
				return _egState_0;

			// End of attack: the counter restarts at 0 on the DW curve; with SL 0 there is no
			// decay and the level is held at count 0.
			case 1:
				_egLevelTable_0 = _EG_LEVEL_TABLE_DW; // downer table.
				_egCount_0 = 0;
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

			// End of decay: if the sustain point lies above the bottom, hold there with step 0;
			// otherwise decay has reached the bottom and the operator ends.
			case 2:
				if (_egCntEnvSus_0 < _egCntEnvBtm_0) {
					_egLevelTable_0 = _EG_LEVEL_TABLE_DW; // downer table.
					_egGate_0 = Integer.MAX_VALUE;
					_egCountStep_0 = 0;
					_egCount_0 = _egCntEnvSus_0;
					_egState_0 = 4;
					return _egState_0;
				}
				_egState_0 = 0;
				return _egState_0;
			}
		}

		/**
		 * Same transitions as _shiftEGState_0, for operator 1's fields.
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

		/**
		 * Same transitions as _shiftEGState_0, for operator 2's fields.
		 */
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

		/**
		 * Same transitions as _shiftEGState_0, for operator 3's fields.
		 */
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


    /**
     * Key on.
     *
     * @param ch the part number
     * @param note the note number
     * @param velo the velocity
     */
    @Override
    void keyOn(int ch, int note, int velo) {
      // 31 is 0x1F: key-on bit 0x10 plus all four operator bits.
      state = 31; //key on
      partNumber = ch; //Part number (Channel 0 to 15)
      noteNumber = note; //Note number to process
      VoicePart part = VOICE_PARTS[partNumber];
      //Envelope rate index per operator, adjusted by key follow
      int egPow2tIdx_0 = egPow2tIdx;
      int egPow2tIdx_1 = egPow2tIdx;
      int egPow2tIdx_2 = egPow2tIdx;
      int egPow2tIdx_3 = egPow2tIdx;
      TonePresetFM4 fm; //FM parameters
      // Mode 2 takes preset 128 + note and plays it at the preset's fixed key and pan, without
      // envelope key follow; other modes use the part's program and the played note.
      if (part.mode == 2) {
        //Set 128 before ToneNumber
        fm = TONE_PRESETS[noteNumber | 0x80];
        // Key index = key pitch + multiple + (tune - 8192) + unit offset; tune 8192 is neutral and
        // one octave row of the pow2 tables is 8192 units, so tune 8875 raises the pitch by 683 /
        // 8192 of an octave, about a semitone.
        _pgKey_0 = _POW2T_KEY_TABLE[fm.key] + _MUL_TABLE[fm.mul_0] + (fm.tune_0 - 8192) + pgKeyPow2tIdx;
        _pgKey_1 = _POW2T_KEY_TABLE[fm.key] + _MUL_TABLE[fm.mul_1] + (fm.tune_1 - 8192) + pgKeyPow2tIdx;
        _pgKey_2 = _POW2T_KEY_TABLE[fm.key] + _MUL_TABLE[fm.mul_2] + (fm.tune_2 - 8192) + pgKeyPow2tIdx;
        _pgKey_3 = _POW2T_KEY_TABLE[fm.key] + _MUL_TABLE[fm.mul_3] + (fm.tune_3 - 8192) + pgKeyPow2tIdx;
        _prPan = fm.pan;

      } else {
        fm = TONE_PRESETS[part.programChange];
        _pgKey_0 = _POW2T_KEY_TABLE[noteNumber] + _MUL_TABLE[fm.mul_0] + (fm.tune_0 - 8192) + pgKeyPow2tIdx;
        // Key follow: the table index 127 + note - kfStart runs 0..254 and is 127 when the note
        // equals kfStart; the entry is shifted left by kf (0-3) and added to this operator's rate
        // index, so kf 2 counts the entry four times.
        egPow2tIdx_0 += _EG_KEY_TABLE[127 + noteNumber - fm.kfStart_0] << fm.kf_0;
        _pgKey_1 = _POW2T_KEY_TABLE[noteNumber] + _MUL_TABLE[fm.mul_1] + (fm.tune_1 - 8192) + pgKeyPow2tIdx;
        egPow2tIdx_1 += _EG_KEY_TABLE[127 + noteNumber - fm.kfStart_1] << fm.kf_1;
        _pgKey_2 = _POW2T_KEY_TABLE[noteNumber] + _MUL_TABLE[fm.mul_2] + (fm.tune_2 - 8192) + pgKeyPow2tIdx;
        egPow2tIdx_2 += _EG_KEY_TABLE[127 + noteNumber - fm.kfStart_2] << fm.kf_2;
        _pgKey_3 = _POW2T_KEY_TABLE[noteNumber] + _MUL_TABLE[fm.mul_3] + (fm.tune_3 - 8192) + pgKeyPow2tIdx;
        egPow2tIdx_3 += _EG_KEY_TABLE[127 + noteNumber - fm.kfStart_3] << fm.kf_3;
        // Program-played tones start at pan 64; controller 10 is added below.
        _prPan = 64;
      }
      //LFO setup
      _lfoWaveTable = _LFO_WAVE_TABLES[fm.lfoWave];
      // The first LFO update comes 2^30 / step frames after key on, so all LFO offsets stay at the
      // 0 set below until then.
      _lfoTimerStep = fm.lfoFreq * lfoTimerCoef; //LFO Frequency
      _lfoTimer = _LFO_TIMER_INIT_VALUE; //Initial LFO timer
      // strc 0-7 start at LFO phase 0 and strc 8-15 at phase 1; with steps of 2 the two groups
      // read separate even and odd entries of the LFO table.
      _lfoPhase = fm.strc >> 3;
      //Velocity Capacity(volume)
      _vPtVol = _mainVolTable[part.ccValues[7]];
      _vPtExp = _exprVolTable[part.ccValues[11]];
      _vVel = _veloVolTable[velo];
      _vVol = _vVel * _masterVolume;
      _vOut = _vPtVol * _vPtExp * _vVol;
      //Velocity Capacity(stereo);
      _vPanL = _panTable[_prPan + part.ccValues[10]];
      _vPanR = _panTable[256 - _prPan - part.ccValues[10]];
      _vOutL = _vOut * _vPanL;
      _vOutR = _vOut * _vPanR;
      //PitchBend phase step
      _ptBendSens = _POW2T_KEY_TABLE[part.bendSens];
      _ptBend = part.pitchBend - 8192;
      _pgBend = (_ptBend * _ptBendSens) >> _POW2T_OCTV_BITS;
      //Algorithm and feedback level(TL)
      process = _PROC_PTRS[fm.strc];
      _fdbk = _EG_TOTAL_LEVEL_TABLE[fm.fl];
      //Operator #1
      _waveTable_0 = WAVE_TABLES[fm.wave_0];
      _lfoModSens_0 = fm.lms_0;
      // Controller 1 times this operator's LFO sensitivity; updPartModulation rebuilds it when the
      // controller changes.
      _lfoMod_0 = part.ccValues[1] * _lfoModSens_0; //LFO amount for this operator with CONTROLVC
      _lfoOutPM_0 = 0; //Modifier out for PM
      _lfoOutAM_0 = 0; //Modifier out for AM
      // Phase step = POW2[index & 8191] >> RS[index >> 13]: the low 13 bits pick a step within an
      // octave row and the high bits pick a right shift.
      int pgPhaseIdx_0 = _pgKey_0 + _pgBend;
      _pgPhaseStep_0 = _POW2_TABLE[pgPhaseIdx_0 & _POW2T_OCTV_MASK] >> _POW2T_RS_TABLE[pgPhaseIdx_0 >> _POW2T_OCTV_BITS];
      _pgPhase_0 = 0;
      //EG Phase
      int egTl_0 = fm.tl_0 + ((127 - velo) >> (7 - fm.tlVelCtrl_0)); //Attenuator by velocity
      if (egTl_0 > 127) {
        egTl_0 = 127; //Clamp
      }
      _egTLv_0 = _EG_TOTAL_LEVEL_TABLE[egTl_0];
      // The bottom is read at entry 128 - egTl, so egTl 0 reads entry 128 and the clamped 127
      // reads entry 1.
      _egCntEnvBtm_0 = _EG_CNT_GATE_TABLE[(128 - egTl_0)]; //Envelope BTM
      _egSL_0 = fm.sl_0;
      _egCntEnvSus_0 = _EG_CNT_GATE_TABLE[_egSL_0]; //Envelope SUS
      // Sustain may not lie past the bottom; when both are equal, _shiftEGState_0 ends the
      // operator at the end of decay instead of holding.
      if (_egCntEnvSus_0 > _egCntEnvBtm_0) {
        _egCntEnvSus_0 = _egCntEnvBtm_0;
      }
      // Rate << 10 places 8 rate steps in one 8192-unit octave row before the key-follow base is
      // added; e.g. DR 16 gives 16384 plus the base.
      int drIdx_0 = (fm.dr_0 << _EG_PRAM_OCTV_LS) + egPow2tIdx_0;
      _egCountStepDR_0 = _POW2_TABLE[drIdx_0 & _POW2T_OCTV_MASK] >> _EG_POW2T_RS_TABLE[drIdx_0 >> _POW2T_OCTV_BITS];
      int rrIdx_0 = (fm.rr_0 << _EG_PRAM_OCTV_LS) + egPow2tIdx_0;
      _egCountStepRR_0 = _POW2_TABLE[rrIdx_0 & _POW2T_OCTV_MASK] >> _EG_POW2T_RS_TABLE[rrIdx_0 >> _POW2T_OCTV_BITS];
      // AR 127 skips attack and starts on the DW curve at count 0, in decay or, with SL 0, held
      // sustain, the same result _shiftEGState_0 gives at the end of attack.
      if (fm.ar_0 < 127) {
        _egCount_0 = 0;
        _egLevelTable_0 = _EG_LEVEL_TABLE_UP;
        // Attack climbs the UP curve until the counter reaches _EG_MAX_CNT, 2^30.
        _egGate_0 = _EG_MAX_CNT;
        int arIdx_0 = (fm.ar_0 << _EG_PRAM_OCTV_LS) + egPow2tIdx_0;
        _egCountStep_0 = _POW2_TABLE[arIdx_0 & _POW2T_OCTV_MASK] >> _EG_POW2T_RS_TABLE[arIdx_0 >> _POW2T_OCTV_BITS];
        _egState_0 = 1;
      } else {
        _egLevelTable_0 = _EG_LEVEL_TABLE_DW;
        _egCount_0 = 0;
        if (_egSL_0 > 0) {
          _egGate_0 = _egCntEnvSus_0;
          _egCountStep_0 = _egCountStepDR_0;
          _egState_0 = 2;
        } else {
          _egGate_0 = Integer.MAX_VALUE;
          _egCountStep_0 = 0;
          _egState_0 = 4;
        }
      }
      //Operator #2
      _waveTable_1 = WAVE_TABLES[fm.wave_1];
      // Operators 2, 3 and 4 below repeat operator 1's setup with their own preset fields.
      _lfoModSens_1 = fm.lms_1;
      _lfoMod_1 = part.ccValues[1] * _lfoModSens_1; //LFO amount for this operator with CONTROLVC
      _lfoOutPM_1 = 0; //Modifier out for PM
      _lfoOutAM_1 = 0; //Modifier out for AM
      int pgPhaseIdx_1 = _pgKey_1 + _pgBend;
      _pgPhaseStep_1 = _POW2_TABLE[pgPhaseIdx_1 & _POW2T_OCTV_MASK] >> _POW2T_RS_TABLE[pgPhaseIdx_1 >> _POW2T_OCTV_BITS];
      _pgPhase_1 = 0;
      int egTl_1 = fm.tl_1 + ((127 - velo) >> (7 - fm.tlVelCtrl_1)); //Attenuator by velocity
      if (egTl_1 > 127) {
        egTl_1 = 127; //Clamp
      }
      _egTLv_1 = _EG_TOTAL_LEVEL_TABLE[egTl_1];
      _egCntEnvBtm_1 = _EG_CNT_GATE_TABLE[(128 - egTl_1)]; //Envelope BTM
      _egSL_1 = fm.sl_1;
      _egCntEnvSus_1 = _EG_CNT_GATE_TABLE[_egSL_1]; //Envelope SUS
      if (_egCntEnvSus_1 > _egCntEnvBtm_1) {
        _egCntEnvSus_1 = _egCntEnvBtm_1;
      }
      int drIdx_1 = (fm.dr_1 << _EG_PRAM_OCTV_LS) + egPow2tIdx_1;
      _egCountStepDR_1 = _POW2_TABLE[drIdx_1 & _POW2T_OCTV_MASK] >> _EG_POW2T_RS_TABLE[drIdx_1 >> _POW2T_OCTV_BITS];
      int rrIdx_1 = (fm.rr_1 << _EG_PRAM_OCTV_LS) + egPow2tIdx_1;
      _egCountStepRR_1 = _POW2_TABLE[rrIdx_1 & _POW2T_OCTV_MASK] >> _EG_POW2T_RS_TABLE[rrIdx_1 >> _POW2T_OCTV_BITS];
      if (fm.ar_1 < 127) {
        _egCount_1 = 0;
        _egLevelTable_1 = _EG_LEVEL_TABLE_UP;
        _egGate_1 = _EG_MAX_CNT;
        int arIdx_1 = (fm.ar_1 << _EG_PRAM_OCTV_LS) + egPow2tIdx_1;
        _egCountStep_1 = _POW2_TABLE[arIdx_1 & _POW2T_OCTV_MASK] >> _EG_POW2T_RS_TABLE[arIdx_1 >> _POW2T_OCTV_BITS];
        _egState_1 = 1;
      } else {
        _egLevelTable_1 = _EG_LEVEL_TABLE_DW;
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
      }
      //Operator #3
      _waveTable_2 = WAVE_TABLES[fm.wave_2];
      _lfoModSens_2 = fm.lms_2;
      _lfoMod_2 = part.ccValues[1] * _lfoModSens_2; //LFO amount for this operator with CONTROLVC
      _lfoOutPM_2 = 0; //Modifier out for PM
      _lfoOutAM_2 = 0; //Modifier out for AM
      int pgPhaseIdx_2 = _pgKey_2 + _pgBend;
      _pgPhaseStep_2 = _POW2_TABLE[pgPhaseIdx_2 & _POW2T_OCTV_MASK] >> _POW2T_RS_TABLE[pgPhaseIdx_2 >> _POW2T_OCTV_BITS];
      _pgPhase_2 = 0;
      int egTl_2 = fm.tl_2 + ((127 - velo) >> (7 - fm.tlVelCtrl_2)); //Attenuator by velocity
      if (egTl_2 > 127) {
        egTl_2 = 127; //Clamp
      }
      _egTLv_2 = _EG_TOTAL_LEVEL_TABLE[egTl_2];
      _egCntEnvBtm_2 = _EG_CNT_GATE_TABLE[(128 - egTl_2)]; //Envelope BTM
      _egSL_2 = fm.sl_2;
      _egCntEnvSus_2 = _EG_CNT_GATE_TABLE[_egSL_2]; //Envelope SUS
      if (_egCntEnvSus_2 > _egCntEnvBtm_2) {
        _egCntEnvSus_2 = _egCntEnvBtm_2;
      }
      int drIdx_2 = (fm.dr_2 << _EG_PRAM_OCTV_LS) + egPow2tIdx_2;
      _egCountStepDR_2 = _POW2_TABLE[drIdx_2 & _POW2T_OCTV_MASK] >> _EG_POW2T_RS_TABLE[drIdx_2 >> _POW2T_OCTV_BITS];
      int rrIdx_2 = (fm.rr_2 << _EG_PRAM_OCTV_LS) + egPow2tIdx_2;
      _egCountStepRR_2 = _POW2_TABLE[rrIdx_2 & _POW2T_OCTV_MASK] >> _EG_POW2T_RS_TABLE[rrIdx_2 >> _POW2T_OCTV_BITS];
      if (fm.ar_2 < 127) {
        _egCount_2 = 0;
        _egLevelTable_2 = _EG_LEVEL_TABLE_UP;
        _egGate_2 = _EG_MAX_CNT;
        int arIdx_2 = (fm.ar_2 << _EG_PRAM_OCTV_LS) + egPow2tIdx_2;
        _egCountStep_2 = _POW2_TABLE[arIdx_2 & _POW2T_OCTV_MASK] >> _EG_POW2T_RS_TABLE[arIdx_2 >> _POW2T_OCTV_BITS];
        _egState_2 = 1;
      } else {
        _egLevelTable_2 = _EG_LEVEL_TABLE_DW;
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
      }
      //Operator #4
      _waveTable_3 = WAVE_TABLES[fm.wave_3];
      _lfoModSens_3 = fm.lms_3;
      _lfoMod_3 = part.ccValues[1] * _lfoModSens_3; //LFO amount for this operator with CONTROLVC
      _lfoOutPM_3 = 0; //Modifier out for PM
      _lfoOutAM_3 = 0; //Modifier out for AM
      int pgPhaseIdx_3 = _pgKey_3 + _pgBend;
      _pgPhaseStep_3 = _POW2_TABLE[pgPhaseIdx_3 & _POW2T_OCTV_MASK] >> _POW2T_RS_TABLE[pgPhaseIdx_3 >> _POW2T_OCTV_BITS];
      _pgPhase_3 = 0;
      int egTl_3 = fm.tl_3 + ((127 - velo) >> (7 - fm.tlVelCtrl_3)); //Attenuator by velocity
      if (egTl_3 > 127) {
        egTl_3 = 127; //Clamp
      }
      _egTLv_3 = _EG_TOTAL_LEVEL_TABLE[egTl_3];
      _egCntEnvBtm_3 = _EG_CNT_GATE_TABLE[(128 - egTl_3)]; //Envelope BTM
      _egSL_3 = fm.sl_3;
      _egCntEnvSus_3 = _EG_CNT_GATE_TABLE[_egSL_3]; //Envelope SUS
      if (_egCntEnvSus_3 > _egCntEnvBtm_3) {
        _egCntEnvSus_3 = _egCntEnvBtm_3;
      }
      int drIdx_3 = (fm.dr_3 << _EG_PRAM_OCTV_LS) + egPow2tIdx_3;
      _egCountStepDR_3 = _POW2_TABLE[drIdx_3 & _POW2T_OCTV_MASK] >> _EG_POW2T_RS_TABLE[drIdx_3 >> _POW2T_OCTV_BITS];
      int rrIdx_3 = (fm.rr_3 << _EG_PRAM_OCTV_LS) + egPow2tIdx_3;
      _egCountStepRR_3 = _POW2_TABLE[rrIdx_3 & _POW2T_OCTV_MASK] >> _EG_POW2T_RS_TABLE[rrIdx_3 >> _POW2T_OCTV_BITS];
      if (fm.ar_3 < 127) {
        _egCount_3 = 0;
        _egLevelTable_3 = _EG_LEVEL_TABLE_UP;
        _egGate_3 = _EG_MAX_CNT;
        int arIdx_3 = (fm.ar_3 << _EG_PRAM_OCTV_LS) + egPow2tIdx_3;
        _egCountStep_3 = _POW2_TABLE[arIdx_3 & _POW2T_OCTV_MASK] >> _EG_POW2T_RS_TABLE[arIdx_3 >> _POW2T_OCTV_BITS];
        _egState_3 = 1;
      } else {
        _egLevelTable_3 = _EG_LEVEL_TABLE_DW;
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
      }
    }  //END: keyOn

        /**
         * Stores references to the lookup tables; _recreateVU calls it once per unit before any
         * key on, and part volume, expression and velocity all read the same 0 dB table.
         */
        void setup(SynthData synthData) {
            _mainVolTable = synthData.getVOLUME_TABLE_0dB();
            _exprVolTable = synthData.getVOLUME_TABLE_0dB();
            _veloVolTable = synthData.getVOLUME_TABLE_0dB();
            _panTable = synthData.getPAN_TABLE_SIN();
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
         * Fills _PROC_PTRS with the sixteen render routines that keyOn picks by strc; the array
         * field declared below already exists here, because Java runs instance field initializers
         * right after super().
         */
        VoiceUnitFM4() {
            super();
                //  Processes, indexed by the active-operator bits of state:
            _PROC_PTRS[0x0] = this::_proc0;
            _PROC_PTRS[0x1] = this::_proc1;
            _PROC_PTRS[0x2] = this::_proc2;
            _PROC_PTRS[0x3] = this::_proc3;
            _PROC_PTRS[0x4] = this::_proc4;
            _PROC_PTRS[0x5] = this::_proc5;
            _PROC_PTRS[0x6] = this::_proc6;
            _PROC_PTRS[0x7] = this::_proc7;
            _PROC_PTRS[0x8] = this::_proc8;
            _PROC_PTRS[0x9] = this::_proc9;
            _PROC_PTRS[0xa] = this::_procA;
            _PROC_PTRS[0xb] = this::_procB;
            _PROC_PTRS[0xc] = this::_procC;
            _PROC_PTRS[0xd] = this::_procD;
            _PROC_PTRS[0xe] = this::_procE;
            _PROC_PTRS[0xf] = this::_procF;
        }

        /**
         * One routine slot per strc value 0 to 15.
         */
        private final MultiTimberSynthBase.Function_PRC[] _PROC_PTRS = new MultiTimberSynthBase.Function_PRC[16];

        /**
         * Routine for strc 0: all four operators are carriers summed into one sample, operator 0
         * with self feedback, and the LFO moves pitch. It mixes frames startFrame..count-1 and
         * stores the next frame in startFrame; a return after killProcess leaves startFrame
         * unchanged.
         */
        private void _proc0(float[] audioBufferL, float[] audioBufferR, int count) {
            // Level tables are cached in locals and refreshed only when a state shift swaps one.
            int[] egLevelTable_0 = _egLevelTable_0, egLevelTable_1 = _egLevelTable_1,
                egLevelTable_2 = _egLevelTable_2, egLevelTable_3 = _egLevelTable_3;
            float[] outLog2V = _LOG2V_TABLE;
            int[] outLog2I = _LOG2V_TABLE_I;
            int[] waveTable_0 = _waveTable_0, waveTable_1 = _waveTable_1, waveTable_2 = _waveTable_2, waveTable_3 = _waveTable_3;
            int index;
            for (index = startFrame; index < count; ++index) {
                // Pitch LFO update: each operator's offset is (LFO value * _lfoMod_n) >> 11, added
                // to key and bend before the pow2 lookup; e.g. LFO value -300 with _lfoMod_n 4096
                // gives -600 index units.
                if (_lfoTimer <= 0) {
                    int pmIdx = _lfoWaveTable[_lfoPhase];
                        _lfoOutPM_0 = (pmIdx * _lfoMod_0) >> 11;
                        pmIdx = _pgKey_0 + _pgBend + _lfoOutPM_0;
                        _pgPhaseStep_0 = _POW2_TABLE[pmIdx & _POW2T_OCTV_MASK] >> _POW2T_RS_TABLE[pmIdx >> _POW2T_OCTV_BITS];
                        pmIdx = _lfoWaveTable[_lfoPhase];
                        _lfoOutPM_1 = (pmIdx * _lfoMod_1) >> 11;
                        pmIdx = _pgKey_1 + _pgBend + _lfoOutPM_1;
                        _pgPhaseStep_1 = _POW2_TABLE[pmIdx & _POW2T_OCTV_MASK] >> _POW2T_RS_TABLE[pmIdx >> _POW2T_OCTV_BITS];
                        pmIdx = _lfoWaveTable[_lfoPhase];
                        _lfoOutPM_2 = (pmIdx * _lfoMod_2) >> 11;
                        pmIdx = _pgKey_2 + _pgBend + _lfoOutPM_2;
                        _pgPhaseStep_2 = _POW2_TABLE[pmIdx & _POW2T_OCTV_MASK] >> _POW2T_RS_TABLE[pmIdx >> _POW2T_OCTV_BITS];
                        pmIdx = _lfoWaveTable[_lfoPhase];
                        _lfoOutPM_3 = (pmIdx * _lfoMod_3) >> 11;
                        pmIdx = _pgKey_3 + _pgBend + _lfoOutPM_3;
                        _pgPhaseStep_3 = _POW2_TABLE[pmIdx & _POW2T_OCTV_MASK] >> _POW2T_RS_TABLE[pmIdx >> _POW2T_OCTV_BITS];
                    _lfoPhase = (_lfoPhase + 2) & _LFO_WAVE_TABLE_MASK;
                    _lfoTimer += _LFO_TIMER_INIT_VALUE;
                }
                    float sample = 0;
                    if ((state & 1) != 0) {
                        // Gate reached: move to the next stage, or, if the operator finished,
                        // clear its bit and park the counter at _EG_MAX_CNT - 1 (index 4095) for
                        // this final frame; with no other bit set the voice ends.
                        if (_egCount_0 >= _egGate_0) {
                            if (_shiftEGState_0() != 0) {
                                egLevelTable_0 = _egLevelTable_0;
                            }
                            else {
                                if ((state & 0xe) != 0) {
                                    state &= 0xfe;
                                    _egCount_0 = _EG_MAX_CNT - 1;
                                }
                                else {
                                    killProcess();
                                    return;
                                }
                            }
                        }
                        // Envelope level plus total level form the attenuation code added to the
                        // wave code before the amplitude lookup.
                        int pmIdx = egLevelTable_0[_egCount_0 >> _EG_CNT_FP] + _egTLv_0;
                        //  Operator 0 modulates itself through the feedback amount.
                        int xyIdx = _fdbk;
                        // Feedback: the operator's wave code plus _fdbk becomes a phase offset
                        // through the integer table, then the wave is read again at the shifted
                        // phase, masked to 2048 entries.
                        xyIdx += waveTable_0[_pgPhase_0 >> _PG_PHASE_FP];
                        xyIdx = waveTable_0[((_pgPhase_0 >> _PG_PHASE_FP) + outLog2I[xyIdx]) & _WAVE_TABLE_MASK];
                        // The float table turns wave code plus attenuation into this operator's
                        // amplitude.
                        sample = outLog2V[xyIdx + pmIdx];
                        _egCount_0 += _egCountStep_0;
                        _pgPhase_0 += _pgPhaseStep_0;
                        _pgPhase_0 &= _PG_PHASE_MASK;
                    }
                    
                    if ((state & 2) != 0) {
                        if (_egCount_1 >= _egGate_1) {
                            if (_shiftEGState_1() != 0) {
                                egLevelTable_1 = _egLevelTable_1;
                            }
                            else {
                                if ((state & 0xd) != 0) {
                                    state &= 0xfd;
                                    _egCount_1 = _EG_MAX_CNT - 1;
                                }
                                else {
                                    killProcess();
                                    return;
                                }
                            }
                        }
                        int pmIdx = egLevelTable_1[_egCount_1 >> _EG_CNT_FP] + _egTLv_1;
                        // Unmodulated carrier: the wave is read at the operator's own phase only.
                        int xyIdx = _pgPhase_1 >> _PG_PHASE_FP;
                        xyIdx = waveTable_1[xyIdx];
                        sample += outLog2V[xyIdx + pmIdx];
                        _egCount_1 += _egCountStep_1;
                        _pgPhase_1 += _pgPhaseStep_1;
                        _pgPhase_1 &= _PG_PHASE_MASK;
                    }
                    
                    if ((state & 4) != 0) {
                        if (_egCount_2 >= _egGate_2) {
                            if (_shiftEGState_2() != 0) {
                                egLevelTable_2 = _egLevelTable_2;
                            }
                            else {
                                if ((state & 0xb) != 0) {
                                    state &= 0xfb;
                                    _egCount_2 = _EG_MAX_CNT - 1;
                                }
                                else {
                                    killProcess();
                                    return;
                                }
                            }
                        }
                        int pmIdx = egLevelTable_2[_egCount_2 >> _EG_CNT_FP] + _egTLv_2;
                        int xyIdx = _pgPhase_2 >> _PG_PHASE_FP;
                        xyIdx = waveTable_2[xyIdx];
                        sample += outLog2V[xyIdx + pmIdx];
                        _egCount_2 += _egCountStep_2;
                        _pgPhase_2 += _pgPhaseStep_2;
                        _pgPhase_2 &= _PG_PHASE_MASK;
                    }
                    
                    if ((state & 8) != 0) {
                        if (_egCount_3 >= _egGate_3) {
                            if (_shiftEGState_3() != 0) {
                                egLevelTable_3 = _egLevelTable_3;
                            }
                            else {
                                if ((state & 0x7) != 0) {
                                    state &= 0xf7;
                                    _egCount_3 = _EG_MAX_CNT - 1;
                                }
                                else {
                                    killProcess();
                                    return;
                                }
                            }
                        }
                        int pmIdx = egLevelTable_3[_egCount_3 >> _EG_CNT_FP] + _egTLv_3;
                        int xyIdx = _pgPhase_3 >> _PG_PHASE_FP;
                        xyIdx = waveTable_3[xyIdx];
                        sample += outLog2V[xyIdx + pmIdx];
                        _egCount_3 += _egCountStep_3;
                        _pgPhase_3 += _pgPhaseStep_3;
                        _pgPhase_3 &= _PG_PHASE_MASK;
                    }
                
                // Adds into the buffers, so every active voice mixes into the same frames.
                audioBufferL[index] += sample * _vOutL;
                audioBufferR[index] += sample * _vOutR;

                _lfoTimer -= _lfoTimerStep;
            }
            startFrame = index;
        }

        /**
         * Starts a PCM voice for mode-3 parts: the note picks a sampler preset, the preset a
         * sample slot, and only operator 0 plays, so state 0x11 is key-on plus operator 0.
         */
        void keyOnSampler(final int ch, final int key, final int velo) {
            state = 0x11;
            partNumber = ch;
            noteNumber = key;
            final VoicePart part = VOICE_PARTS[partNumber];
            SamplerPreset prst = SAMPLER_PRESETS[noteNumber];
            final SampleData sdat = SAMPLE_DATAS[prst.smplNum];
            // With no sample data the voice is ended at once and none of the fields below are set.
            if (sdat.sampleData == null) {
                killProcess();
            }
            else {
                _waveTable_0 = sdat.sampleData;
                _plbkE = sdat.plbkE;
                _loopE = sdat.loopE;
                _loopF = sdat.loopF;
                _loopFk = sdat.loopFk;
                _lfoOutPM_0 = _lfoOutAM_0 = 0;
                // Same gain and pan chain as keyOn, with the pan taken from the sampler preset.
                _vPtVol = _mainVolTable[part.ccValues[7]];
                _vPtExp = _exprVolTable[part.ccValues[11]];
                _vVel = _veloVolTable[velo];
                _vVol = _vVel * _masterVolume;
                _vOut = _vPtVol * _vPtExp * _vVol;
                _prPan = prst.pan;
                _vPanL = _panTable[_prPan + part.ccValues[10]];
                _vPanR = _panTable[256 - _prPan - part.ccValues[10]];
                _vOutL = _vOut * _vPanL;
                _vOutR = _vOut * _vPanR;
                    _ptBendSens = _POW2T_KEY_TABLE[part.bendSens];
                    _ptBend = part.pitchBend - 8192;
                _pgBend = ((_ptBend * _ptBendSens) >> _POW2T_OCTV_BITS);
                // Pitch index: (octv - 8) octave rows of 8192, tune - 8192, the sample's own pitch
                // term and the rate offset; octv 8 and tune 8192 leave the sample unshifted.
                _pgKey_0 = ((prst.octv - 8) << _POW2T_OCTV_BITS) + (prst.tune - 8192) + sdat.pgSample + pgSamplePow2tIdx;
                    int pmIdx = _pgKey_0 + _pgBend;
                    _pgPhaseStep_0 = _POW2_TABLE[pmIdx & _POW2T_OCTV_MASK] >> _POW2T_RS_TABLE[pmIdx >> _POW2T_OCTV_BITS];
                    // Playback starts at the sample's start frame with an empty fractional
                    // accumulator.
                    _pgPhase_0 = sdat.plbkS;
                    _pgPhaseAFP = 0;
                // Level here comes from the preset's tl alone; velocity only acts through _vVel.
                _egTLv_0 = _EG_TOTAL_LEVEL_TABLE[prst.tl];
                _egCntEnvBtm_0 = _EG_CNT_GATE_TABLE[128 - prst.tl];
                _egSL_0 = prst.sl;
                _egCntEnvSus_0 = _EG_CNT_GATE_TABLE[_egSL_0];
                if (_egCntEnvSus_0 > _egCntEnvBtm_0) {
                    _egCntEnvSus_0 = _egCntEnvBtm_0;
                }
                // Envelope rates use the unit's base index without key follow.
                pmIdx = (prst.dr << _EG_PRAM_OCTV_LS) + egPow2tIdx;
                _egCountStepDR_0 = _POW2_TABLE[pmIdx & _POW2T_OCTV_MASK] >> _EG_POW2T_RS_TABLE[pmIdx >> _POW2T_OCTV_BITS];
                pmIdx = (prst.rr << _EG_PRAM_OCTV_LS) + egPow2tIdx;
                _egCountStepRR_0 = _POW2_TABLE[pmIdx & _POW2T_OCTV_MASK] >> _EG_POW2T_RS_TABLE[pmIdx >> _POW2T_OCTV_BITS];
                if (prst.ar < 127) {
                    _egCount_0 = 0;
                    _egLevelTable_0 = _EG_LEVEL_TABLE_UP;
                    _egGate_0 = _EG_MAX_CNT;
                    pmIdx = (prst.ar << _EG_PRAM_OCTV_LS) + egPow2tIdx;
                    _egCountStep_0 = _POW2_TABLE[pmIdx & _POW2T_OCTV_MASK] >> _EG_POW2T_RS_TABLE[pmIdx >> _POW2T_OCTV_BITS];
                    _egState_0 = 1;
                }
                else {
                    _egLevelTable_0 = _EG_LEVEL_TABLE_DW;
                    _egCount_0 = 0;
                    if (_egSL_0 > 0) {
                        _egGate_0 = _egCntEnvSus_0;
                        _egCountStep_0 = _egCountStepDR_0;
                        _egState_0 = 2;
                    }
                    else {
                        _egGate_0 = Integer.MAX_VALUE;
                        _egCountStep_0 = 0;
                        _egState_0 = 4;
                    }
                }
                // Two-channel samples use the interleaved routine.
                process = sdat.channelCount == 2 ? this::_procSmpl2ch : this::_procSmpl1ch;
            }
        }

        /**
         * Changes the LFO speed of a running voice, with k in the role of the preset's lfoFreq.
         */
        void updateLfoFrequency(final int k) {
            _lfoTimerStep = lfoTimerCoef * k;
        }

        /**
         * Rebuilds bend in index units from a new sensitivity and refreshes the phase step of each
         * active operator, keeping its current pitch LFO offset; a sampler voice has only bit 0,
         * so only its playback step changes.
         */
        @Override
        void updPartBendSens(final int bend) {
            _ptBendSens = _POW2T_KEY_TABLE[bend];
            _pgBend = ((_ptBend * _ptBendSens) >> _POW2T_OCTV_BITS);
            if ((state & 1) != 0) {
                int pmIdx = _pgKey_0 + _pgBend + _lfoOutPM_0;
                _pgPhaseStep_0 = _POW2_TABLE[pmIdx & _POW2T_OCTV_MASK] >> _POW2T_RS_TABLE[pmIdx >> _POW2T_OCTV_BITS];
            }
            if ((state & 2) != 0) {
                int pmIdx = _pgKey_1 + _pgBend + _lfoOutPM_1;
                _pgPhaseStep_1 = _POW2_TABLE[pmIdx & _POW2T_OCTV_MASK] >> _POW2T_RS_TABLE[pmIdx >> _POW2T_OCTV_BITS];
            }
            if ((state & 4) != 0) {
                int pmIdx = _pgKey_2 + _pgBend + _lfoOutPM_2;
                _pgPhaseStep_2 = _POW2_TABLE[pmIdx & _POW2T_OCTV_MASK] >> _POW2T_RS_TABLE[pmIdx >> _POW2T_OCTV_BITS];
            }
            if ((state & 8) != 0) {
                int pmIdx = _pgKey_3 + _pgBend + _lfoOutPM_3;
                _pgPhaseStep_3 = _POW2_TABLE[pmIdx & _POW2T_OCTV_MASK] >> _POW2T_RS_TABLE[pmIdx >> _POW2T_OCTV_BITS];
            }
        }

        /**
         * Same rebuild for a new 14-bit bend value centred at 8192.
         */
        @Override
        void updPartPitchBend(final int bend) {
            _ptBend = bend - 8192;
            _pgBend = ((_ptBend * _ptBendSens) >> _POW2T_OCTV_BITS);
            if ((state & 1) != 0) {
                int pmIdx = _pgKey_0 + _pgBend + _lfoOutPM_0;
                _pgPhaseStep_0 = _POW2_TABLE[pmIdx & _POW2T_OCTV_MASK] >> _POW2T_RS_TABLE[pmIdx >> _POW2T_OCTV_BITS];
            }
            if ((state & 2) != 0) {
                int pmIdx = _pgKey_1 + _pgBend + _lfoOutPM_1;
                _pgPhaseStep_1 = _POW2_TABLE[pmIdx & _POW2T_OCTV_MASK] >> _POW2T_RS_TABLE[pmIdx >> _POW2T_OCTV_BITS];
            }
            if ((state & 4) != 0) {
                int pmIdx = _pgKey_2 + _pgBend + _lfoOutPM_2;
                _pgPhaseStep_2 = _POW2_TABLE[pmIdx & _POW2T_OCTV_MASK] >> _POW2T_RS_TABLE[pmIdx >> _POW2T_OCTV_BITS];
            }
            if ((state & 8) != 0) {
                int pmIdx = _pgKey_3 + _pgBend + _lfoOutPM_3;
                _pgPhaseStep_3 = _POW2_TABLE[pmIdx & _POW2T_OCTV_MASK] >> _POW2T_RS_TABLE[pmIdx >> _POW2T_OCTV_BITS];
            }
        }

        /**
         * Rescales each operator's LFO depth for a new controller 1 value; the offsets change at
         * the next LFO update, not here.
         */
        @Override
        void updPartModulation(final int mod) {
            _lfoMod_0 = mod * _lfoModSens_0;
            _lfoMod_1 = mod * _lfoModSens_1;
            _lfoMod_2 = mod * _lfoModSens_2;
            _lfoMod_3 = mod * _lfoModSens_3;
        }

        //O0(自己フィードバック)→O1, O2・O3は無変調で加算
        private void _proc1(float[] outL, float[] outR, int s2) {
            // Routine for strc 1; operator 0's integer output code serves directly as a phase
            // offset for operator 1.
            int[] T0 = _egLevelTable_0;
            int[] T1 = _egLevelTable_1;
            int[] T2 = _egLevelTable_2;
            int[] T3 = _egLevelTable_3;
            float[] LOGV = _LOG2V_TABLE;
            int[] LOGV_I = _LOG2V_TABLE_I;
            int[] W0 = _waveTable_0;
            int[] W1 = _waveTable_1;
            int[] W2 = _waveTable_2;
            int[] W3 = _waveTable_3;
            int s = startFrame;
            for (; s < s2; s++) {
                //LFO処理
                if (_lfoTimer <= 0) {
                    int x = _lfoWaveTable[_lfoPhase];
                    {
                        _lfoOutPM_0 = (x * _lfoMod_0) >> 11;
                        int k1 = _pgKey_0 + _pgBend + _lfoOutPM_0;
                        _pgPhaseStep_0 = _POW2_TABLE[k1 & _POW2T_OCTV_MASK] >> _POW2T_RS_TABLE[k1 >> _POW2T_OCTV_BITS];
                    }
                    {
                        _lfoOutPM_1 = (x * _lfoMod_1) >> 11;
                        int k1 = _pgKey_1 + _pgBend + _lfoOutPM_1;
                        _pgPhaseStep_1 = _POW2_TABLE[k1 & _POW2T_OCTV_MASK] >> _POW2T_RS_TABLE[k1 >> _POW2T_OCTV_BITS];
                    }
                    {
                        _lfoOutPM_2 = (x * _lfoMod_2) >> 11;
                        int k1 = _pgKey_2 + _pgBend + _lfoOutPM_2;
                        _pgPhaseStep_2 = _POW2_TABLE[k1 & _POW2T_OCTV_MASK] >> _POW2T_RS_TABLE[k1 >> _POW2T_OCTV_BITS];
                    }
                    {
                        _lfoOutPM_3 = (x * _lfoMod_3) >> 11;
                        int k1 = _pgKey_3 + _pgBend + _lfoOutPM_3;
                        _pgPhaseStep_3 = _POW2_TABLE[k1 & _POW2T_OCTV_MASK] >> _POW2T_RS_TABLE[k1 >> _POW2T_OCTV_BITS];
                    }
                    _lfoPhase = (_lfoPhase + 2) & _LFO_WAVE_TABLE_MASK;
                    _lfoTimer += _LFO_TIMER_INIT_VALUE;
                }
                //O0
                int oF = 0;
                if ((state & 0x01) != 0) {
                    if (_egCount_0 >= _egGate_0) {
                        if (_shiftEGState_0() == 0) {
                            if ((state & 0x0e) == 0) {
                                killProcess();
                                return;
                            } else {
                                state &= 0xfe;
                                _egCount_0 = _EG_MAX_CNT - 1;//このオペレータを停止し、EGカウンタを終端値に固定
                            }
                        } else {
                            T0 = _egLevelTable_0;
                        }
                    }
                    int G = T0[_egCount_0 >> _EG_CNT_FP] + _egTLv_0;
                    int kG = _pgPhase_0 >> _PG_PHASE_FP;
                    // The inner lookup is the feedback offset; + binds tighter than &, so kG plus
                    // the offset wraps into 0..2047 before the outer read.
                    oF = (LOGV_I[W0[kG + LOGV_I[W0[kG] + _fdbk] & _WAVE_TABLE_MASK] + G]);
                    //EG,PGステップ
                    _egCount_0 += _egCountStep_0;
                    _pgPhase_0 = (_pgPhase_0 + _pgPhaseStep_0) & _PG_PHASE_MASK;
                }

                //O1
                float sigF = 0;
                if ((state & 0x02) != 0) {
                    if (_egCount_1 >= _egGate_1) {
                        if (_shiftEGState_1() == 0) {
                            if ((state & 0x0d) == 0) {
                                killProcess();
                                return;
                            } else {
                                state &= 0xfd;
                                _egCount_1 = _EG_MAX_CNT - 1;//このオペレータを停止し、EGカウンタを終端値に固定
                            }
                        } else {
                            T1 = _egLevelTable_1;
                        }
                    }
                    int G = T1[_egCount_1 >> _EG_CNT_FP] + _egTLv_1;
                    int kG = _pgPhase_1 >> _PG_PHASE_FP;
                    // oF + kG & mask means (oF + kG) & mask; with operator 0 off, oF stays 0 and
                    // operator 1 plays unmodulated.
                    sigF = LOGV[W1[oF + kG & _WAVE_TABLE_MASK] + G];
                    //EG,PGステップ
                    _egCount_1 += _egCountStep_1;
                    _pgPhase_1 = (_pgPhase_1 + _pgPhaseStep_1) & _PG_PHASE_MASK;
                }

                //O2
                if ((state & 0x04) != 0) {
                    if (_egCount_2 >= _egGate_2) {
                        if (_shiftEGState_2() == 0) {
                            if ((state & 0x0b) == 0) {
                                killProcess();
                                return;
                            } else {
                                state &= 0xfb;
                                _egCount_2 = _EG_MAX_CNT - 1;//このオペレータを停止し、EGカウンタを終端値に固定
                            }
                        } else {
                            T2 = _egLevelTable_2;
                        }
                    }
                    int G = T2[_egCount_2 >> _EG_CNT_FP] + _egTLv_2;
                    sigF += LOGV[W2[_pgPhase_2 >> _PG_PHASE_FP] + G];
                    //EG,PGステップ
                    _egCount_2 += _egCountStep_2;
                    _pgPhase_2 = (_pgPhase_2 + _pgPhaseStep_2) & _PG_PHASE_MASK;
                }

                //O3
                if ((state & 0x08) != 0) {
                    if (_egCount_3 >= _egGate_3) {
                        if (_shiftEGState_3() == 0) {
                            if ((state & 0x07) == 0) {
                                killProcess();
                                return;
                            } else {
                                state &= 0xf7;
                                _egCount_3 = _EG_MAX_CNT - 1;//このオペレータを停止し、EGカウンタを終端値に固定
                            }
                        } else {
                            T3 = _egLevelTable_3;
                        }
                    }
                    int G = T3[_egCount_3 >> _EG_CNT_FP] + _egTLv_3;
                    sigF += LOGV[W3[_pgPhase_3 >> _PG_PHASE_FP] + G];
                    //EG,PGステップ
                    _egCount_3 += _egCountStep_3;
                    _pgPhase_3 = (_pgPhase_3 + _pgPhaseStep_3) & _PG_PHASE_MASK;
                }
                outL[s] += sigF * _vOutL;
                outR[s] += sigF * _vOutR;
                _lfoTimer -= _lfoTimerStep;
            }
            startFrame = s;
        }

        //O0(自己フィードバック)→O1, O2, O3 の並列キャリア
        private void _proc2(float[] outL, float[] outR, int s2) {
            // Routine for strc 2: operator 0's code offsets the phases of operators 1, 2 and 3,
            // whose amplitudes are summed.
            int[] T0 = _egLevelTable_0;
            int[] T1 = _egLevelTable_1;
            int[] T2 = _egLevelTable_2;
            int[] T3 = _egLevelTable_3;
            float[] LOGV = _LOG2V_TABLE;
            int[] LOGV_I = _LOG2V_TABLE_I;
            int[] W0 = _waveTable_0;
            int[] W1 = _waveTable_1;
            int[] W2 = _waveTable_2;
            int[] W3 = _waveTable_3;
            int s = startFrame;
            for (; s < s2; s++) {
                //LFO処理
                if (_lfoTimer <= 0) {
                    int x = _lfoWaveTable[_lfoPhase];
                    {
                        _lfoOutPM_0 = (x * _lfoMod_0) >> 11;
                        int k1 = _pgKey_0 + _pgBend + _lfoOutPM_0;
                        _pgPhaseStep_0 = _POW2_TABLE[k1 & _POW2T_OCTV_MASK] >> _POW2T_RS_TABLE[k1 >> _POW2T_OCTV_BITS];
                    }
                    {
                        _lfoOutPM_1 = (x * _lfoMod_1) >> 11;
                        int k1 = _pgKey_1 + _pgBend + _lfoOutPM_1;
                        _pgPhaseStep_1 = _POW2_TABLE[k1 & _POW2T_OCTV_MASK] >> _POW2T_RS_TABLE[k1 >> _POW2T_OCTV_BITS];
                    }
                    {
                        _lfoOutPM_2 = (x * _lfoMod_2) >> 11;
                        int k1 = _pgKey_2 + _pgBend + _lfoOutPM_2;
                        _pgPhaseStep_2 = _POW2_TABLE[k1 & _POW2T_OCTV_MASK] >> _POW2T_RS_TABLE[k1 >> _POW2T_OCTV_BITS];
                    }
                    {
                        _lfoOutPM_3 = (x * _lfoMod_3) >> 11;
                        int k1 = _pgKey_3 + _pgBend + _lfoOutPM_3;
                        _pgPhaseStep_3 = _POW2_TABLE[k1 & _POW2T_OCTV_MASK] >> _POW2T_RS_TABLE[k1 >> _POW2T_OCTV_BITS];
                    }
                    _lfoPhase = (_lfoPhase + 2) & _LFO_WAVE_TABLE_MASK;
                    _lfoTimer += _LFO_TIMER_INIT_VALUE;
                }
                //O0
                int oF = 0;
                if ((state & 0x01) != 0) {
                    if (_egCount_0 >= _egGate_0) {
                        if (_shiftEGState_0() == 0) {
                            if ((state & 0x0e) == 0) {
                                killProcess();
                                return;
                            } else {
                                state &= 0xfe;
                                _egCount_0 = _EG_MAX_CNT - 1;//このオペレータを停止し、EGカウンタを終端値に固定
                            }
                        } else {
                            T0 = _egLevelTable_0;
                        }
                    }
                    int G = T0[_egCount_0 >> _EG_CNT_FP] + _egTLv_0;
                    int kG = _pgPhase_0 >> _PG_PHASE_FP;
                    oF = (LOGV_I[W0[kG + LOGV_I[W0[kG] + _fdbk] & _WAVE_TABLE_MASK] + G]);
                    //EG,PGステップ
                    _egCount_0 += _egCountStep_0;
                    _pgPhase_0 = (_pgPhase_0 + _pgPhaseStep_0) & _PG_PHASE_MASK;
                }

                //O1
                float sigF =0;
                if ((state & 0x02) != 0) {
                    if (_egCount_1 >= _egGate_1) {
                        if (_shiftEGState_1() == 0) {
                            if ((state & 0x0d) == 0) {
                                killProcess();
                                return;
                            } else {
                                state &= 0xfd;
                                _egCount_1 = _EG_MAX_CNT - 1;//このオペレータを停止し、EGカウンタを終端値に固定
                            }
                        } else {
                            T1 = _egLevelTable_1;
                        }
                    }
                    int G = T1[_egCount_1 >> _EG_CNT_FP] + _egTLv_1;
                    sigF = LOGV[W1[oF + (_pgPhase_1 >> _PG_PHASE_FP) & _WAVE_TABLE_MASK] + G];
                    //EG,PGステップ
                    _egCount_1 += _egCountStep_1;
                    _pgPhase_1 = (_pgPhase_1 + _pgPhaseStep_1) & _PG_PHASE_MASK;
                }

                //O2
                if ((state & 0x04) != 0) {
                    if (_egCount_2 >= _egGate_2) {
                        if (_shiftEGState_2() == 0) {
                            if ((state & 0x0b) == 0) {
                                killProcess();
                                return;
                            } else {
                                state &= 0xfb;
                                _egCount_2 = _EG_MAX_CNT - 1;//このオペレータを停止し、EGカウンタを終端値に固定
                            }
                        } else {
                            T2 = _egLevelTable_2;
                        }
                    }
                    int G = T2[_egCount_2 >> _EG_CNT_FP] + _egTLv_2;
                    // Operators 2 and 3 get the same offset oF as operator 1.
                    sigF += LOGV[W2[oF + (_pgPhase_2 >> _PG_PHASE_FP) & _WAVE_TABLE_MASK] + G];
                    //EG,PGステップ
                    _egCount_2 += _egCountStep_2;
                    _pgPhase_2 = (_pgPhase_2 + _pgPhaseStep_2) & _PG_PHASE_MASK;
                }

                //O3
                if ((state & 0x08) != 0) {
                    if (_egCount_3 >= _egGate_3) {
                        if (_shiftEGState_3() == 0) {
                            if ((state & 0x07) == 0) {
                                killProcess();
                                return;
                            } else {
                                state &= 0xf7;
                                _egCount_3 = _EG_MAX_CNT - 1;//このオペレータを停止し、EGカウンタを終端値に固定
                            }
                        } else {
                            T3 = _egLevelTable_3;
                        }
                    }
                    int G = T3[_egCount_3 >> _EG_CNT_FP] + _egTLv_3;
                    sigF += LOGV[W3[oF + (_pgPhase_3 >> _PG_PHASE_FP) & _WAVE_TABLE_MASK] + G];
                    //EG,PGステップ
                    _egCount_3 += _egCountStep_3;
                    _pgPhase_3 = (_pgPhase_3 + _pgPhaseStep_3) & _PG_PHASE_MASK;
                }
                outL[s] += sigF * _vOutL;
                outR[s] += sigF * _vOutR;
                _lfoTimer -= _lfoTimerStep;
            }
            startFrame = s;
        }

        //O0(自己フィードバック)→O1, O2→O3 の2系統
        private void _proc3(float[] outL, float[] outR, int s2) {
            // Routine for strc 3: operator 0 drives operator 1 and operator 2 drives operator 3;
            // only operators 1 and 3 are heard.
            int[] T0 = _egLevelTable_0;
            int[] T1 = _egLevelTable_1;
            int[] T2 = _egLevelTable_2;
            int[] T3 = _egLevelTable_3;
            float[] LOGV = _LOG2V_TABLE;
            int[] LOGV_I = _LOG2V_TABLE_I;
            int[] W0 = _waveTable_0;
            int[] W1 = _waveTable_1;
            int[] W2 = _waveTable_2;
            int[] W3 = _waveTable_3;
            int s = startFrame;
            for (; s < s2; s++) {
                //LFO処理
                if (_lfoTimer <= 0) {
                    int x = _lfoWaveTable[_lfoPhase];
                    {
                        _lfoOutPM_0 = (x * _lfoMod_0) >> 11;
                        int k1 = _pgKey_0 + _pgBend + _lfoOutPM_0;
                        _pgPhaseStep_0 = _POW2_TABLE[k1 & _POW2T_OCTV_MASK] >> _POW2T_RS_TABLE[k1 >> _POW2T_OCTV_BITS];
                    }
                    {
                        _lfoOutPM_1 = (x * _lfoMod_1) >> 11;
                        int k1 = _pgKey_1 + _pgBend + _lfoOutPM_1;
                        _pgPhaseStep_1 = _POW2_TABLE[k1 & _POW2T_OCTV_MASK] >> _POW2T_RS_TABLE[k1 >> _POW2T_OCTV_BITS];
                    }
                    {
                        _lfoOutPM_2 = (x * _lfoMod_2) >> 11;
                        int k1 = _pgKey_2 + _pgBend + _lfoOutPM_2;
                        _pgPhaseStep_2 = _POW2_TABLE[k1 & _POW2T_OCTV_MASK] >> _POW2T_RS_TABLE[k1 >> _POW2T_OCTV_BITS];
                    }
                    {
                        _lfoOutPM_3 = (x * _lfoMod_3) >> 11;
                        int k1 = _pgKey_3 + _pgBend + _lfoOutPM_3;
                        _pgPhaseStep_3 = _POW2_TABLE[k1 & _POW2T_OCTV_MASK] >> _POW2T_RS_TABLE[k1 >> _POW2T_OCTV_BITS];
                    }
                    _lfoPhase = (_lfoPhase + 2) & _LFO_WAVE_TABLE_MASK;
                    _lfoTimer += _LFO_TIMER_INIT_VALUE;
                }
                //O0
                int oF = 0;
                if ((state & 0x01) != 0) {
                    if (_egCount_0 >= _egGate_0) {
                        if (_shiftEGState_0() == 0) {
                            if ((state & 0x0e) == 0) {
                                killProcess();
                                return;
                            } else {
                                state &= 0xfe;
                                _egCount_0 = _EG_MAX_CNT - 1;//このオペレータを停止し、EGカウンタを終端値に固定
                            }
                        } else {
                            T0 = _egLevelTable_0;
                        }
                    }
                    int G = T0[_egCount_0 >> _EG_CNT_FP] + _egTLv_0;
                    int kG = _pgPhase_0 >> _PG_PHASE_FP;
                    oF = (LOGV_I[W0[kG + LOGV_I[W0[kG] + _fdbk] & _WAVE_TABLE_MASK] + G]);
                    //EG,PGステップ
                    _egCount_0 += _egCountStep_0;
                    _pgPhase_0 = (_pgPhase_0 + _pgPhaseStep_0) & _PG_PHASE_MASK;
                }

                //O1
                float sigF = 0;
                if ((state & 0x02) != 0) {
                    if (_egCount_1 >= _egGate_1) {
                        if (_shiftEGState_1() == 0) {
                            if ((state & 0x0d) == 0) {
                                killProcess();
                                return;
                            } else {
                                state &= 0xfd;
                                _egCount_1 = _EG_MAX_CNT - 1;//このオペレータを停止し、EGカウンタを終端値に固定
                            }
                        } else {
                            T1 = _egLevelTable_1;
                        }
                    }
                    int G = T1[_egCount_1 >> _EG_CNT_FP] + _egTLv_1;
                    sigF = LOGV[W1[oF + (_pgPhase_1 >> _PG_PHASE_FP) & _WAVE_TABLE_MASK] + G];
                    //EG,PGステップ
                    _egCount_1 += _egCountStep_1;
                    _pgPhase_1 = (_pgPhase_1 + _pgPhaseStep_1) & _PG_PHASE_MASK;
                }

                //O2
                int O2 = 0;
                if ((state & 0x04) != 0) {
                    if (_egCount_2 >= _egGate_2) {
                        if (_shiftEGState_2() == 0) {
                            if ((state & 0x0b) == 0) {
                                killProcess();
                                return;
                            } else {
                                state &= 0xfb;
                                _egCount_2 = _EG_MAX_CNT - 1;//このオペレータを停止し、EGカウンタを終端値に固定
                            }
                        } else {
                            T2 = _egLevelTable_2;
                        }
                    }
                    int G = T2[_egCount_2 >> _EG_CNT_FP] + _egTLv_2;
                    // Operator 2's integer code becomes operator 3's phase offset; it stays 0 when
                    // operator 2 is off.
                    O2 = LOGV_I[W2[_pgPhase_2 >> _PG_PHASE_FP] + G];
                    //EG,PGステップ
                    _egCount_2 += _egCountStep_2;
                    _pgPhase_2 = (_pgPhase_2 + _pgPhaseStep_2) & _PG_PHASE_MASK;
                }

                //O3
                if ((state & 0x08) != 0) {
                    if (_egCount_3 >= _egGate_3) {
                        if (_shiftEGState_3() == 0) {
                            if ((state & 0x07) == 0) {
                                killProcess();
                                return;
                            } else {
                                state &= 0xf7;
                                _egCount_3 = _EG_MAX_CNT - 1;//このオペレータを停止し、EGカウンタを終端値に固定
                            }
                        } else {
                            T3 = _egLevelTable_3;
                        }
                    }
                    int G = T3[_egCount_3 >> _EG_CNT_FP] + _egTLv_3;
                    sigF += LOGV[W3[O2 + (_pgPhase_3 >> _PG_PHASE_FP) & _WAVE_TABLE_MASK] + G];
                    //EG,PGステップ
                    _egCount_3 += _egCountStep_3;
                    _pgPhase_3 = (_pgPhase_3 + _pgPhaseStep_3) & _PG_PHASE_MASK;
                }
                outL[s] += sigF * _vOutL;
                outR[s] += sigF * _vOutR;
                _lfoTimer -= _lfoTimerStep;
            }
            startFrame = s;
        }

        /**
         * Routine for strc 4: operator 0 with feedback modulates operator 1, operators 1 and 2 are
         * summed as codes, and that sum modulates operator 3, the only carrier; the LFO moves
         * pitch.
         */
        private void _proc4(float[] outL, float[] outR, int limit) {
            int[]   egLevelTable_0 = this._egLevelTable_0;
            int[]   egLevelTable_1 = this._egLevelTable_1;
            int[]   egLevelTable_2 = this._egLevelTable_2;
            int[]   egLevelTable_3 = this._egLevelTable_3;
            float[] LOG2V_TABLE   = this._LOG2V_TABLE;
            int[] LOG2V_TABLE_I     = this._LOG2V_TABLE_I;
            int[] _waveTable_0    = this._waveTable_0;
            int[] _waveTable_1    = this._waveTable_1;
            int[] _waveTable_2    = this._waveTable_2;
            int[] _waveTable_3    = this._waveTable_3;

            float out = 0.0f;

            // Works on a local frame counter and writes it back at the end; an early return leaves
            // the field at the starting frame.
            int startFrame = this.startFrame;
            while (startFrame < limit) {
                if (this._lfoTimer <= 0) {
                    int m;
                    final int lfoWave = this._lfoWaveTable[this._lfoPhase];
                    int     op_ps;

                    // Scales the shared LFO value by _lfoMod_0 / 2048. For example, lfoWave 200
                    // with _lfoMod_0 1024 adds 100 to the pitch index, and a negative LFO value
                    // can pull op_ps down toward 0.
                    m = (lfoWave * this._lfoMod_0) >> 11;
                    this._lfoOutPM_0 = m;
                    op_ps = this._pgKey_0 + this._pgBend + m;
                    this._pgPhaseStep_0 = this._POW2_TABLE[op_ps & _POW2T_OCTV_MASK] >> this._POW2T_RS_TABLE[op_ps >> _POW2T_OCTV_BITS];

                    m = (lfoWave * this._lfoMod_1) >> 11;
                    this._lfoOutPM_1 = m;
                    op_ps = this._pgKey_1 + this._pgBend + m;
                    this._pgPhaseStep_1 = this._POW2_TABLE[op_ps & _POW2T_OCTV_MASK] >> this._POW2T_RS_TABLE[op_ps >> _POW2T_OCTV_BITS];

                    m = (lfoWave * this._lfoMod_2) >> 11;
                    this._lfoOutPM_2 = m;
                    op_ps = this._pgKey_2 + this._pgBend + m;
                    this._pgPhaseStep_2 = this._POW2_TABLE[op_ps & _POW2T_OCTV_MASK] >> this._POW2T_RS_TABLE[op_ps >> _POW2T_OCTV_BITS];

                    m = (lfoWave * this._lfoMod_3) >> 11;
                    this._lfoOutPM_3 = m;
                    op_ps = this._pgKey_3 + this._pgBend + m;
                    this._pgPhaseStep_3 = this._POW2_TABLE[op_ps & _POW2T_OCTV_MASK] >> this._POW2T_RS_TABLE[op_ps >> _POW2T_OCTV_BITS];

                    this._lfoPhase = (this._lfoPhase + 2) & _LFO_WAVE_TABLE_MASK;
                    this._lfoTimer += _LFO_TIMER_INIT_VALUE;
                }
                int op_val = 0;
                int mix_val = 0;
                int whAddr = 0;
                int whVal = 0;
                int tlv = 0;
                int tabVal = 0;
                if ((this.state & 0x1) != 0) {
                    if (this._egCount_0 >= this._egGate_0) {
                        final int st = _shiftEGState_0();
                        if (st != 0) {
                            egLevelTable_0 = _egLevelTable_0;
                        } else {
                            if ((this.state & 0xe) != 0) {
                                this.state = this.state & 0xfe;
                                this._egCount_0 = _EG_MAX_CNT - 1;
                            } else {
                                killProcess();
                                return;
                            }
                        }
                    }
                    tlv     = egLevelTable_0[this._egCount_0 >> _EG_CNT_FP] + this._egTLv_0;
                    // self-feedback: op0's own wave, attenuated by _fdbk, modulates its phase
                    whAddr  = this._pgPhase_0 >> _PG_PHASE_FP;
                    whVal   = LOG2V_TABLE_I[_waveTable_0[whAddr] + this._fdbk];
                    whVal   = _waveTable_0[(whAddr + whVal) & _WAVE_TABLE_MASK];
                    tabVal  = whVal + tlv;
                    op_val  = LOG2V_TABLE_I[tabVal];

                    this._egCount_0 += this._egCountStep_0;
                    this._pgPhase_0 = (this._pgPhase_0 + this._pgPhaseStep_0) & _PG_PHASE_MASK;
                }
                if ((this.state & 0x2) != 0) {
                    if (this._egCount_1 >= this._egGate_1) {
                        final int st = _shiftEGState_1();
                        if (st != 0) {
                            egLevelTable_1 = _egLevelTable_1;
                        } else {
                            if ((this.state & 0xd) != 0) {
                                this.state = this.state & 0xfd;
                                this._egCount_1 = _EG_MAX_CNT - 1;
                            } else {
                                killProcess();
                                return;
                            }
                        }
                    }
                    tlv     = egLevelTable_1[this._egCount_1 >> _EG_CNT_FP] + this._egTLv_1;
                    whAddr  = op_val + (this._pgPhase_1 >> _PG_PHASE_FP);
                    whVal   = _waveTable_1[whAddr & _WAVE_TABLE_MASK];
                    tabVal  = whVal + tlv;
                    mix_val = LOG2V_TABLE_I[tabVal];

                    this._egCount_1 += this._egCountStep_1;
                    this._pgPhase_1 = (this._pgPhase_1 + this._pgPhaseStep_1) & _PG_PHASE_MASK;
                }
                if ((this.state & 0x4) != 0) {
                    if (this._egCount_2 >= this._egGate_2) {
                        final int st = _shiftEGState_2();
                        if (st != 0) {
                            egLevelTable_2 = _egLevelTable_2;
                        } else {
                            if ((this.state & 0xb) != 0) {
                                this.state = this.state & 0xfb;
                                this._egCount_2 = _EG_MAX_CNT - 1;
                            } else {
                                killProcess();
                                return;
                            }
                        }
                    }
                    tlv     = egLevelTable_2[this._egCount_2 >> _EG_CNT_FP] + this._egTLv_2;
                    whAddr  = this._pgPhase_2 >> _PG_PHASE_FP;
                    whVal   = _waveTable_2[whAddr];
                    tabVal  = whVal + tlv;
                    // Adds operator 2's code to operator 1's, so operator 3 receives the sum as
                    // its phase offset.
                    mix_val += LOG2V_TABLE_I[tabVal];

                    this._egCount_2 += this._egCountStep_2;
                    this._pgPhase_2 = (this._pgPhase_2 + this._pgPhaseStep_2) & _PG_PHASE_MASK;
                }
                if ((this.state & 0x8) != 0) {
                    if (this._egCount_3 >= this._egGate_3) {
                        final int st = _shiftEGState_3();
                        // In this routine operator 3 finishing ends the whole voice, whatever
                        // other bits remain.
                        if (st == 0) {
                            killProcess();
                            return;
                        }
                        egLevelTable_3 = _egLevelTable_3;
                    }
                    tlv     = egLevelTable_3[this._egCount_3 >> _EG_CNT_FP] + this._egTLv_3;
                    whAddr  = mix_val + (this._pgPhase_3 >> _PG_PHASE_FP);
                    whVal   = _waveTable_3[whAddr & _WAVE_TABLE_MASK];
                    tabVal  = whVal + tlv;
                    out     = LOG2V_TABLE[tabVal];

                    this._egCount_3 += this._egCountStep_3;
                    this._pgPhase_3 = (this._pgPhase_3 + this._pgPhaseStep_3) & _PG_PHASE_MASK;
                }

                outL[startFrame] += out * this._vOutL;
                outR[startFrame] += out * this._vOutR;
                this._lfoTimer -= this._lfoTimerStep;
                startFrame++;
            }
            this.startFrame = startFrame;
        }

        /**
         * Routine for strc 5: operator 1 modulates operator 2, and operator 2's code plus operator
         * 0's feedback output modulate operator 3; operators run in order 1, 2, 0, 3 so each
         * offset exists before it is used.
         */
        private void _proc5(float[] outL, float[] outR, int limit) {
            int[]   egLevelTable_0 = this._egLevelTable_0;
            int[]   egLevelTable_1 = this._egLevelTable_1;
            int[]   egLevelTable_2 = this._egLevelTable_2;
            int[]   egLevelTable_3 = this._egLevelTable_3;
            float[] LOG2V_TABLE   = this._LOG2V_TABLE;
            int[] LOG2V_TABLE_I     = this._LOG2V_TABLE_I;
            int[] _waveTable_0    = this._waveTable_0;
            int[] _waveTable_1    = this._waveTable_1;
            int[] _waveTable_2    = this._waveTable_2;
            int[] _waveTable_3    = this._waveTable_3;

            float out = 0.0f;

            int startFrame = this.startFrame;
            while (startFrame < limit) {
                if (this._lfoTimer <= 0) {
                    int m;
                    final int lfoWave = this._lfoWaveTable[this._lfoPhase];
                    int     op_ps;

                    m = (lfoWave * this._lfoMod_0) >> 11;
                    this._lfoOutPM_0 = m;
                    op_ps = this._pgKey_0 + this._pgBend + m;
                    this._pgPhaseStep_0 = this._POW2_TABLE[op_ps & _POW2T_OCTV_MASK] >> this._POW2T_RS_TABLE[op_ps >> _POW2T_OCTV_BITS];

                    m = (lfoWave * this._lfoMod_1) >> 11;
                    this._lfoOutPM_1 = m;
                    op_ps = this._pgKey_1 + this._pgBend + m;
                    this._pgPhaseStep_1 = this._POW2_TABLE[op_ps & _POW2T_OCTV_MASK] >> this._POW2T_RS_TABLE[op_ps >> _POW2T_OCTV_BITS];

                    m = (lfoWave * this._lfoMod_2) >> 11;
                    this._lfoOutPM_2 = m;
                    op_ps = this._pgKey_2 + this._pgBend + m;
                    this._pgPhaseStep_2 = this._POW2_TABLE[op_ps & _POW2T_OCTV_MASK] >> this._POW2T_RS_TABLE[op_ps >> _POW2T_OCTV_BITS];

                    m = (lfoWave * this._lfoMod_3) >> 11;
                    this._lfoOutPM_3 = m;
                    op_ps = this._pgKey_3 + this._pgBend + m;
                    this._pgPhaseStep_3 = this._POW2_TABLE[op_ps & _POW2T_OCTV_MASK] >> this._POW2T_RS_TABLE[op_ps >> _POW2T_OCTV_BITS];

                    this._lfoPhase = (this._lfoPhase + 2) & _LFO_WAVE_TABLE_MASK;
                    this._lfoTimer += _LFO_TIMER_INIT_VALUE;
                }
                int op_val = 0;
                int mix_val = 0;
                int whAddr = 0;
                int whVal = 0;
                int tlv = 0;
                int tabVal = 0;
                if ((this.state & 0x2) != 0) {
                    if (this._egCount_1 >= this._egGate_1) {
                        final int st = _shiftEGState_1();
                        if (st != 0) {
                            egLevelTable_1 = _egLevelTable_1;
                        } else {
                            if ((this.state & 0xd) != 0) {
                                this.state = this.state & 0xfd;
                                this._egCount_1 = _EG_MAX_CNT - 1;
                            } else {
                                killProcess();
                                return;
                            }
                        }
                    }
                    tlv     = egLevelTable_1[this._egCount_1 >> _EG_CNT_FP] + this._egTLv_1;
                    whAddr  = this._pgPhase_1 >> _PG_PHASE_FP;
                    whVal   = _waveTable_1[whAddr];
                    tabVal  = whVal + tlv;
                    op_val  = LOG2V_TABLE_I[tabVal];

                    this._egCount_1 += this._egCountStep_1;
                    this._pgPhase_1 = (this._pgPhase_1 + this._pgPhaseStep_1) & _PG_PHASE_MASK;
                }
                if ((this.state & 0x4) != 0) {
                    if (this._egCount_2 >= this._egGate_2) {
                        final int st = _shiftEGState_2();
                        if (st != 0) {
                            egLevelTable_2 = _egLevelTable_2;
                        } else {
                            if ((this.state & 0xb) != 0) {
                                this.state = this.state & 0xfb;
                                this._egCount_2 = _EG_MAX_CNT - 1;
                            } else {
                                killProcess();
                                return;
                            }
                        }
                    }
                    tlv     = egLevelTable_2[this._egCount_2 >> _EG_CNT_FP] + this._egTLv_2;
                    whAddr  = op_val + (this._pgPhase_2 >> _PG_PHASE_FP);
                    whVal   = _waveTable_2[whAddr & _WAVE_TABLE_MASK];
                    tabVal  = whVal + tlv;
                    mix_val = LOG2V_TABLE_I[tabVal];

                    this._egCount_2 += this._egCountStep_2;
                    this._pgPhase_2 = (this._pgPhase_2 + this._pgPhaseStep_2) & _PG_PHASE_MASK;
                }
                if ((this.state & 0x1) != 0) {
                    if (this._egCount_0 >= this._egGate_0) {
                        final int st = _shiftEGState_0();
                        if (st != 0) {
                            egLevelTable_0 = _egLevelTable_0;
                        } else {
                            if ((this.state & 0xe) != 0) {
                                this.state = this.state & 0xfe;
                                this._egCount_0 = _EG_MAX_CNT - 1;
                            } else {
                                killProcess();
                                return;
                            }
                        }
                    }
                    tlv     = egLevelTable_0[this._egCount_0 >> _EG_CNT_FP] + this._egTLv_0;
                    // self-feedback: op0's own wave, attenuated by _fdbk, modulates its phase
                    whAddr  = this._pgPhase_0 >> _PG_PHASE_FP;
                    whVal   = LOG2V_TABLE_I[_waveTable_0[whAddr] + this._fdbk];
                    whVal   = _waveTable_0[(whAddr + whVal) & _WAVE_TABLE_MASK];
                    tabVal  = whVal + tlv;
                    // Operator 0's code joins operator 2's to form operator 3's offset.
                    mix_val += LOG2V_TABLE_I[tabVal];

                    this._egCount_0 += this._egCountStep_0;
                    this._pgPhase_0 = (this._pgPhase_0 + this._pgPhaseStep_0) & _PG_PHASE_MASK;
                }
                if ((this.state & 0x8) != 0) {
                    if (this._egCount_3 >= this._egGate_3) {
                        final int st = _shiftEGState_3();
                        if (st == 0) {
                            killProcess();
                            return;
                        }
                        egLevelTable_3 = _egLevelTable_3;
                    }
                    tlv     = egLevelTable_3[this._egCount_3 >> _EG_CNT_FP] + this._egTLv_3;
                    whAddr  = mix_val + (this._pgPhase_3 >> _PG_PHASE_FP);
                    whVal   = _waveTable_3[whAddr & _WAVE_TABLE_MASK];
                    tabVal  = whVal + tlv;
                    out     = LOG2V_TABLE[tabVal];

                    this._egCount_3 += this._egCountStep_3;
                    this._pgPhase_3 = (this._pgPhase_3 + this._pgPhaseStep_3) & _PG_PHASE_MASK;
                }

                outL[startFrame] += out * this._vOutL;
                outR[startFrame] += out * this._vOutR;
                this._lfoTimer -= this._lfoTimerStep;
                startFrame++;
            }
            this.startFrame = startFrame;
        }

        /**
         * Routine for strc 6: operators 0 and 1 are summed as codes, the sum modulates operator 2,
         * and operator 2 modulates operator 3.
         */
        private void _proc6(float[] outL, float[] outR, int limit) {
            int[]   egLevelTable_0 = this._egLevelTable_0;
            int[]   egLevelTable_1 = this._egLevelTable_1;
            int[]   egLevelTable_2 = this._egLevelTable_2;
            int[]   egLevelTable_3 = this._egLevelTable_3;
            float[] LOG2V_TABLE   = this._LOG2V_TABLE;
            int[] LOG2V_TABLE_I     = this._LOG2V_TABLE_I;
            int[] _waveTable_0    = this._waveTable_0;
            int[] _waveTable_1    = this._waveTable_1;
            int[] _waveTable_2    = this._waveTable_2;
            int[] _waveTable_3    = this._waveTable_3;

            float out = 0.0f;

            int startFrame = this.startFrame;
            while (startFrame < limit) {
                if (this._lfoTimer <= 0) {
                    int m;
                    final int lfoWave = this._lfoWaveTable[this._lfoPhase];
                    int     op_ps;

                    m = (lfoWave * this._lfoMod_0) >> 11;
                    this._lfoOutPM_0 = m;
                    op_ps = this._pgKey_0 + this._pgBend + m;
                    this._pgPhaseStep_0 = this._POW2_TABLE[op_ps & _POW2T_OCTV_MASK] >> this._POW2T_RS_TABLE[op_ps >> _POW2T_OCTV_BITS];

                    m = (lfoWave * this._lfoMod_1) >> 11;
                    this._lfoOutPM_1 = m;
                    op_ps = this._pgKey_1 + this._pgBend + m;
                    this._pgPhaseStep_1 = this._POW2_TABLE[op_ps & _POW2T_OCTV_MASK] >> this._POW2T_RS_TABLE[op_ps >> _POW2T_OCTV_BITS];

                    m = (lfoWave * this._lfoMod_2) >> 11;
                    this._lfoOutPM_2 = m;
                    op_ps = this._pgKey_2 + this._pgBend + m;
                    this._pgPhaseStep_2 = this._POW2_TABLE[op_ps & _POW2T_OCTV_MASK] >> this._POW2T_RS_TABLE[op_ps >> _POW2T_OCTV_BITS];

                    m = (lfoWave * this._lfoMod_3) >> 11;
                    this._lfoOutPM_3 = m;
                    op_ps = this._pgKey_3 + this._pgBend + m;
                    this._pgPhaseStep_3 = this._POW2_TABLE[op_ps & _POW2T_OCTV_MASK] >> this._POW2T_RS_TABLE[op_ps >> _POW2T_OCTV_BITS];

                    this._lfoPhase = (this._lfoPhase + 2) & _LFO_WAVE_TABLE_MASK;
                    this._lfoTimer += _LFO_TIMER_INIT_VALUE;
                }
                int op_val = 0;
                int mix_val = 0;
                int whAddr = 0;
                int whVal = 0;
                int tlv = 0;
                int tabVal = 0;
                if ((this.state & 0x1) != 0) {
                    if (this._egCount_0 >= this._egGate_0) {
                        final int st = _shiftEGState_0();
                        if (st != 0) {
                            egLevelTable_0 = _egLevelTable_0;
                        } else {
                            if ((this.state & 0xe) != 0) {
                                this.state = this.state & 0xfe;
                                this._egCount_0 = _EG_MAX_CNT - 1;
                            } else {
                                killProcess();
                                return;
                            }
                        }
                    }
                    tlv     = egLevelTable_0[this._egCount_0 >> _EG_CNT_FP] + this._egTLv_0;
                    // self-feedback: op0's own wave, attenuated by _fdbk, modulates its phase
                    whAddr  = this._pgPhase_0 >> _PG_PHASE_FP;
                    whVal   = LOG2V_TABLE_I[_waveTable_0[whAddr] + this._fdbk];
                    whVal   = _waveTable_0[(whAddr + whVal) & _WAVE_TABLE_MASK];
                    tabVal  = whVal + tlv;
                    op_val  = LOG2V_TABLE_I[tabVal];

                    this._egCount_0 += this._egCountStep_0;
                    this._pgPhase_0 = (this._pgPhase_0 + this._pgPhaseStep_0) & _PG_PHASE_MASK;
                }
                if ((this.state & 0x2) != 0) {
                    if (this._egCount_1 >= this._egGate_1) {
                        final int st = _shiftEGState_1();
                        if (st != 0) {
                            egLevelTable_1 = _egLevelTable_1;
                        } else {
                            if ((this.state & 0xd) != 0) {
                                this.state = this.state & 0xfd;
                                this._egCount_1 = _EG_MAX_CNT - 1;
                            } else {
                                killProcess();
                                return;
                            }
                        }
                    }
                    tlv     = egLevelTable_1[this._egCount_1 >> _EG_CNT_FP] + this._egTLv_1;
                    whAddr  = this._pgPhase_1 >> _PG_PHASE_FP;
                    whVal   = _waveTable_1[whAddr];
                    tabVal  = whVal + tlv;
                    // Adds operator 1 to operator 0's code to form operator 2's offset.
                    op_val  += LOG2V_TABLE_I[tabVal];

                    this._egCount_1 += this._egCountStep_1;
                    this._pgPhase_1 = (this._pgPhase_1 + this._pgPhaseStep_1) & _PG_PHASE_MASK;
                }
                if ((this.state & 0x4) != 0) {
                    if (this._egCount_2 >= this._egGate_2) {
                        final int st = _shiftEGState_2();
                        if (st != 0) {
                            egLevelTable_2 = _egLevelTable_2;
                        } else {
                            if ((this.state & 0xb) != 0) {
                                this.state = this.state & 0xfb;
                                this._egCount_2 = _EG_MAX_CNT - 1;
                            } else {
                                killProcess();
                                return;
                            }
                        }
                    }
                    tlv     = egLevelTable_2[this._egCount_2 >> _EG_CNT_FP] + this._egTLv_2;
                    whAddr  = op_val + (this._pgPhase_2 >> _PG_PHASE_FP);
                    whVal   = _waveTable_2[whAddr & _WAVE_TABLE_MASK];
                    tabVal  = whVal + tlv;
                    mix_val = LOG2V_TABLE_I[tabVal];

                    this._egCount_2 += this._egCountStep_2;
                    this._pgPhase_2 = (this._pgPhase_2 + this._pgPhaseStep_2) & _PG_PHASE_MASK;
                }
                if ((this.state & 0x8) != 0) {
                    if (this._egCount_3 >= this._egGate_3) {
                        final int st = _shiftEGState_3();
                        if (st == 0) {
                            killProcess();
                            return;
                        }
                        egLevelTable_3 = _egLevelTable_3;
                    }
                    tlv     = egLevelTable_3[this._egCount_3 >> _EG_CNT_FP] + this._egTLv_3;
                    whAddr  = mix_val + (this._pgPhase_3 >> _PG_PHASE_FP);
                    whVal   = _waveTable_3[whAddr & _WAVE_TABLE_MASK];
                    tabVal  = whVal + tlv;
                    out     = LOG2V_TABLE[tabVal];

                    this._egCount_3 += this._egCountStep_3;
                    this._pgPhase_3 = (this._pgPhase_3 + this._pgPhaseStep_3) & _PG_PHASE_MASK;
                }

                outL[startFrame] += out * this._vOutL;
                outR[startFrame] += out * this._vOutR;
                this._lfoTimer -= this._lfoTimerStep;
                startFrame++;
            }
            this.startFrame = startFrame;
        }

/*
 *******************************************************************************
 * PROC
 *******************************************************************************
 */
		private void _proc7(final float[] outL, final float[] outR, final int loopToFrame){
			// Routine for strc 7: a chain 0 → 1 → 2 → 3 with feedback on operator 0, where only
			// operator 3 is heard and the LFO moves pitch.
			int[]	egLT0	= _egLevelTable_0;
			int[]	egLT1	= _egLevelTable_1;
			int[]	egLT2	= _egLevelTable_2;
			int[]	egLT3	= _egLevelTable_3;

			final float[]	lg	= _LOG2V_TABLE;
			final int[]		lgi	= _LOG2V_TABLE_I;

			final int[] wT0 = _waveTable_0;
			final int[] wT1 = _waveTable_1;
			final int[] wT2 = _waveTable_2;
			final int[] wT3 = _waveTable_3;

			float s = 0f;

			int f;
			for(f = startFrame; f < loopToFrame; ++f){
				if(_lfoTimer <= 0){
				//LFO process
					final int lfo = _lfoWaveTable[_lfoPhase];
				//Operator0 frequency modulate
					_lfoOutPM_0 = (lfo * _lfoMod_0) >> 11;
					final int key0 = _pgKey_0 + _pgBend + _lfoOutPM_0;
					_pgPhaseStep_0 = _POW2_TABLE[key0 & _POW2T_OCTV_MASK] >> _POW2T_RS_TABLE[key0 >> _POW2T_OCTV_BITS];
				//Operator1 frequency modulate
					_lfoOutPM_1 = (lfo * _lfoMod_1) >> 11;
					final int key1 = _pgKey_1 + _pgBend + _lfoOutPM_1;
					_pgPhaseStep_1 = _POW2_TABLE[key1 & _POW2T_OCTV_MASK] >> _POW2T_RS_TABLE[key1 >> _POW2T_OCTV_BITS];
				//Operator2 frequency modulate
					_lfoOutPM_2 = (lfo * _lfoMod_2) >> 11;
					final int key2 = _pgKey_2 + _pgBend + _lfoOutPM_2;
					_pgPhaseStep_2 = _POW2_TABLE[key2 & _POW2T_OCTV_MASK] >> _POW2T_RS_TABLE[key2 >> _POW2T_OCTV_BITS];
				//Operator3 frequency modulate
					_lfoOutPM_3 = (lfo * _lfoMod_3) >> 11;
					final int key3 = _pgKey_3 + _pgBend + _lfoOutPM_3;
					_pgPhaseStep_3 = _POW2_TABLE[key3 & _POW2T_OCTV_MASK] >> _POW2T_RS_TABLE[key3 >> _POW2T_OCTV_BITS];
				//LFO Counters
					_lfoPhase += 2;
					_lfoPhase &= _LFO_WAVE_TABLE_MASK;
					_lfoTimer += _LFO_TIMER_INIT_VALUE;
				}

			//OPERATOR_0 process
				int iS0;
				if((state & 0x01) != 0){
				//Key-On !
					if(_egCount_0 >= _egGate_0){
					//Counter overflow -> Next EG
						if(_shiftEGState_0() != 0){
							egLT0 = _egLevelTable_0;
						}
					//All process off -> Exit
						else if((state & 0x0e) != 0){
							state &= 0xfe;
							_egCount_0 = _EG_MAX_CNT - 1;
						}else{
							killProcess();
							return;
						}
					}
					// iS0 stays 0 when operator 0 is off, so operator 1 then runs unmodulated.
					iS0 = lgi[wT0[(_pgPhase_0 >> _PG_PHASE_FP) + lgi[wT0[(_pgPhase_0 >> _PG_PHASE_FP)] + _fdbk] & _WAVE_TABLE_MASK] + egLT0[_egCount_0 >> _EG_CNT_FP] + _egTLv_0];
				//Counters
					_egCount_0 += _egCountStep_0;
					_pgPhase_0 += _pgPhaseStep_0;
					_pgPhase_0 &= _PG_PHASE_MASK;
				}else iS0 = 0;

			//OPERATOR_1 process
				int iS1;
				if((state & 0x02) != 0){
					if(_egCount_1 >= _egGate_1){
						if(_shiftEGState_1() != 0){
							egLT1 = _egLevelTable_1;
						}else if((state & 0x0d) != 0){
							state &= 0xfd;
							_egCount_1 = _EG_MAX_CNT - 1;
						}else{
							killProcess();
							return;
						}
					}
					iS1 = lgi[wT1[((_pgPhase_1 >> _PG_PHASE_FP) + iS0) & _WAVE_TABLE_MASK] + egLT1[_egCount_1 >> _EG_CNT_FP] + _egTLv_1];
					_egCount_1 += _egCountStep_1;
					_pgPhase_1 += _pgPhaseStep_1;
					_pgPhase_1 &= _PG_PHASE_MASK;
				}else iS1 = 0;

			//OPERATOR_2 process
				int iS2;
				if((state & 0x04) != 0){
					if(_egCount_2 >= _egGate_2){
						if(_shiftEGState_2() != 0){
							egLT2 = _egLevelTable_2;
						}else if((state & 0x0b) != 0){
							state &= 0xfb;
							_egCount_2 = _EG_MAX_CNT - 1;
						}else{
							killProcess();
							return;
						}
					}
					iS2 = lgi[wT2[((_pgPhase_2 >> _PG_PHASE_FP) + iS1) & _WAVE_TABLE_MASK] + egLT2[_egCount_2 >> _EG_CNT_FP] + _egTLv_2];
					_egCount_2 += _egCountStep_2;
					_pgPhase_2 += _pgPhaseStep_2;
					_pgPhase_2 &= _PG_PHASE_MASK;
				}else iS2 = 0;

			//OPERATOR_3 process
				if((state & 0x08) != 0){
					// Operator 3 finishing ends the voice here, whatever other bits remain.
					if(_egCount_3 >= _egGate_3){
						if(_shiftEGState_3() != 0){
							egLT3 = _egLevelTable_3;
						}else{
							killProcess();
							return;
						}
					}
					s = lg[wT3[((_pgPhase_3 >> _PG_PHASE_FP) + iS2) & _WAVE_TABLE_MASK] + egLT3[_egCount_3 >> _EG_CNT_FP] + _egTLv_3];
					_egCount_3 += _egCountStep_3;
					_pgPhase_3 += _pgPhaseStep_3;
					_pgPhase_3 &= _PG_PHASE_MASK;
				}

			//Write
				outL[f] += s * _vOutL;
				outR[f] += s * _vOutR;

			//LFO Counter
				_lfoTimer -= _lfoTimerStep;
			}
			startFrame = f;
		}

/*
 *******************************************************************************
 * PROC
 *******************************************************************************
 */
		private void _proc8(final float[] outL, final float[] outR, final int loopToFrame){
			// Routine for strc 8: four summed carriers as in strc 0, but the LFO changes level, so
			// phase steps are never rebuilt here.
			int[]	egLT0	= _egLevelTable_0;
			int[]	egLT1	= _egLevelTable_1;
			int[]	egLT2	= _egLevelTable_2;
			int[]	egLT3	= _egLevelTable_3;

			final float[]	lg	= _LOG2V_TABLE;
			final int[]		lgi	= _LOG2V_TABLE_I;

			final int[] wT0 = _waveTable_0;
			final int[] wT1 = _waveTable_1;
			final int[] wT2 = _waveTable_2;
			final int[] wT3 = _waveTable_3;

			float s = 0f;

			int f;
			for(f = startFrame; f < loopToFrame; ++f){
				if(_lfoTimer <= 0){
					final int lfo = _lfoWaveTable[_lfoPhase];
					// Level offset = (LFO value * depth) >> 11 with bits 0 and 31 cleared; staying
					// even leaves bit 0 of the summed code, which carries the sign in
					// setWaveForm's encoding, unchanged. E.g. a raw offset of 37 becomes 36.
					_lfoOutAM_0 = ((lfo * _lfoMod_0) >> 11) & 0x7FFFFFFE;
					_lfoOutAM_1 = ((lfo * _lfoMod_1) >> 11) & 0x7FFFFFFE;
					_lfoOutAM_2 = ((lfo * _lfoMod_2) >> 11) & 0x7FFFFFFE;
					_lfoOutAM_3 = ((lfo * _lfoMod_3) >> 11) & 0x7FFFFFFE;
					_lfoPhase += 2;
					_lfoPhase &= _LFO_WAVE_TABLE_MASK;
					_lfoTimer += _LFO_TIMER_INIT_VALUE;
				}

			//OPERATOR_0 process
				if((state & 0x01) != 0){
					if(_egCount_0 >= _egGate_0){
						if(_shiftEGState_0() != 0){
							egLT0 = _egLevelTable_0;
						}else if((state & 0x0e) != 0){
							state &= 0xfe;
							_egCount_0 = _EG_MAX_CNT - 1;
						}else{
							killProcess();
							return;
						}
					}
					// The level LFO offset joins the envelope and total level in the attenuation
					// code.
					s = lg[wT0[(_pgPhase_0 >> _PG_PHASE_FP) + lgi[wT0[(_pgPhase_0 >> _PG_PHASE_FP)] + _fdbk] & _WAVE_TABLE_MASK] + egLT0[_egCount_0 >> _EG_CNT_FP] + _egTLv_0 + _lfoOutAM_0];
					_egCount_0 += _egCountStep_0;
					_pgPhase_0 += _pgPhaseStep_0;
					_pgPhase_0 &= _PG_PHASE_MASK;
				}else s = 0f;

			//OPERATOR_1 process
				if((state & 0x02) != 0){
					if(_egCount_1 >= _egGate_1){
						if(_shiftEGState_1() != 0){
							egLT1 = _egLevelTable_1;
						}else if((state & 0x0d) != 0){
							state &= 0xfd;
							_egCount_1 = _EG_MAX_CNT - 1;
						}else{
							killProcess();
							return;
						}
					}
					s += lg[wT1[_pgPhase_1 >> _PG_PHASE_FP] + egLT1[_egCount_1 >> _EG_CNT_FP] + _egTLv_1 + _lfoOutAM_1];
					_egCount_1 += _egCountStep_1;
					_pgPhase_1 += _pgPhaseStep_1;
					_pgPhase_1 &= _PG_PHASE_MASK;
				}

			//OPERATOR_2 process
				if((state & 0x04) != 0){
					if(_egCount_2 >= _egGate_2){
						if(_shiftEGState_2() != 0){
							egLT2 = _egLevelTable_2;
						}else if((state & 0x0b) != 0){
							state &= 0xfb;
							_egCount_2 = _EG_MAX_CNT - 1;
						}else{
							killProcess();
							return;
						}
					}
					s += lg[wT2[_pgPhase_2 >> _PG_PHASE_FP] + egLT2[_egCount_2 >> _EG_CNT_FP] + _egTLv_2 + _lfoOutAM_2];
					_egCount_2 += _egCountStep_2;
					_pgPhase_2 += _pgPhaseStep_2;
					_pgPhase_2 &= _PG_PHASE_MASK;
				}

			//OPERATOR_3 process
				if((state & 0x08) != 0){
					if(_egCount_3 >= _egGate_3){
						if(_shiftEGState_3() != 0){
							egLT3 = _egLevelTable_3;
						}else if((state & 0x07) != 0){
							state &= 0xf7;
							_egCount_3 = _EG_MAX_CNT - 1;
						}else{
							killProcess();
							return;
						}
					}
					s += lg[wT3[_pgPhase_3 >> _PG_PHASE_FP] + egLT3[_egCount_3 >> _EG_CNT_FP] + _egTLv_3 + _lfoOutAM_3];
					_egCount_3 += _egCountStep_3;
					_pgPhase_3 += _pgPhaseStep_3;
					_pgPhase_3 &= _PG_PHASE_MASK;
				}

			//Write
				outL[f] += s * _vOutL;
				outR[f] += s * _vOutR;

			//LFO Counter
				_lfoTimer -= _lfoTimerStep;
			}
			startFrame = f;
		}

/*
 *******************************************************************************
 * PROC
 *******************************************************************************
 */
		private void _proc9(final float[] outL, final float[] outR, final int loopToFrame){
			// Routine for strc 9: operator 0 modulates operator 1, operators 2 and 3 play
			// unmodulated, and the three carriers are summed; the LFO changes level.
			int[]	egLT0	= _egLevelTable_0;
			int[]	egLT1	= _egLevelTable_1;
			int[]	egLT2	= _egLevelTable_2;
			int[]	egLT3	= _egLevelTable_3;

			final float[]	lg	= _LOG2V_TABLE;
			final int[]		lgi	= _LOG2V_TABLE_I;

			final int[] wT0 = _waveTable_0;
			final int[] wT1 = _waveTable_1;
			final int[] wT2 = _waveTable_2;
			final int[] wT3 = _waveTable_3;

			float s = 0f;

			int f;
			for(f = startFrame; f < loopToFrame; ++f){
				if(_lfoTimer <= 0){
					final int lfo = _lfoWaveTable[_lfoPhase];
					_lfoOutAM_0 = ((lfo * _lfoMod_0) >> 11) & 0x7FFFFFFE;
					_lfoOutAM_1 = ((lfo * _lfoMod_1) >> 11) & 0x7FFFFFFE;
					_lfoOutAM_2 = ((lfo * _lfoMod_2) >> 11) & 0x7FFFFFFE;
					_lfoOutAM_3 = ((lfo * _lfoMod_3) >> 11) & 0x7FFFFFFE;
					_lfoPhase += 2;
					_lfoPhase &= _LFO_WAVE_TABLE_MASK;
					_lfoTimer += _LFO_TIMER_INIT_VALUE;
				}

			//OPERATOR_0 process
				int iS0;
				if((state & 0x01) != 0){
					if(_egCount_0 >= _egGate_0){
						if(_shiftEGState_0() != 0){
							egLT0 = _egLevelTable_0;
						}else if((state & 0x0e) != 0){
							state &= 0xfe;
							_egCount_0 = _EG_MAX_CNT - 1;
						}else{
							killProcess();
							return;
						}
					}
					iS0 = lgi[wT0[(_pgPhase_0 >> _PG_PHASE_FP) + lgi[wT0[(_pgPhase_0 >> _PG_PHASE_FP)] + _fdbk] & _WAVE_TABLE_MASK] + egLT0[_egCount_0 >> _EG_CNT_FP] + _egTLv_0 + _lfoOutAM_0];
					_egCount_0 += _egCountStep_0;
					_pgPhase_0 += _pgPhaseStep_0;
					_pgPhase_0 &= _PG_PHASE_MASK;
				}else iS0 = 0;

			//OPERATOR_1 process
				if((state & 0x02) != 0){
					if(_egCount_1 >= _egGate_1){
						if(_shiftEGState_1() != 0){
							egLT1 = _egLevelTable_1;
						}else if((state & 0x0d) != 0){
							state &= 0xfd;
							_egCount_1 = _EG_MAX_CNT - 1;
						}else{
							killProcess();
							return;
						}
					}
					s = lg[wT1[((_pgPhase_1 >> _PG_PHASE_FP) + iS0) & _WAVE_TABLE_MASK] + egLT1[_egCount_1 >> _EG_CNT_FP] + _egTLv_1 + _lfoOutAM_1];
					_egCount_1 += _egCountStep_1;
					_pgPhase_1 += _pgPhaseStep_1;
					_pgPhase_1 &= _PG_PHASE_MASK;
				}else s = 0f;

			//OPERATOR_2 process
				if((state & 0x04) != 0){
					if(_egCount_2 >= _egGate_2){
						if(_shiftEGState_2() != 0){
							egLT2 = _egLevelTable_2;
						}else if((state & 0x0b) != 0){
							state &= 0xfb;
							_egCount_2 = _EG_MAX_CNT - 1;
						}else{
							killProcess();
							return;
						}
					}
					s += lg[wT2[_pgPhase_2 >> _PG_PHASE_FP] + egLT2[_egCount_2 >> _EG_CNT_FP] + _egTLv_2 + _lfoOutAM_2];
					_egCount_2 += _egCountStep_2;
					_pgPhase_2 += _pgPhaseStep_2;
					_pgPhase_2 &= _PG_PHASE_MASK;
				}

			//OPERATOR_3 process
				if((state & 0x08) != 0){
					if(_egCount_3 >= _egGate_3){
						if(_shiftEGState_3() != 0){
							egLT3 = _egLevelTable_3;
						}else if((state & 0x07) != 0){
							state &= 0xf7;
							_egCount_3 = _EG_MAX_CNT - 1;
						}else{
							killProcess();
							return;
						}
					}
					s += lg[wT3[_pgPhase_3 >> _PG_PHASE_FP] + egLT3[_egCount_3 >> _EG_CNT_FP] + _egTLv_3 + _lfoOutAM_3];
					_egCount_3 += _egCountStep_3;
					_pgPhase_3 += _pgPhaseStep_3;
					_pgPhase_3 &= _PG_PHASE_MASK;
				}

			//Write
				outL[f] += s * _vOutL;
				outR[f] += s * _vOutR;

			//LFO Counter
				_lfoTimer -= _lfoTimerStep;
			}
			startFrame = f;
		}

/*
 *******************************************************************************
 * PROC
 *******************************************************************************
 */
		private void _procA(final float[] outL, final float[] outR, final int loopToFrame){
			// Routine for strc A: operator 0 offsets operators 1, 2 and 3, which are summed; the
			// LFO changes level.
			int[]	egLT0	= _egLevelTable_0;
			int[]	egLT1	= _egLevelTable_1;
			int[]	egLT2	= _egLevelTable_2;
			int[]	egLT3	= _egLevelTable_3;

			final float[]	lg	= _LOG2V_TABLE;
			final int[]		lgi	= _LOG2V_TABLE_I;

			final int[] wT0 = _waveTable_0;
			final int[] wT1 = _waveTable_1;
			final int[] wT2 = _waveTable_2;
			final int[] wT3 = _waveTable_3;

			float s = 0f;
			int iS0;

			int f;
			for(f = startFrame; f < loopToFrame; ++f){
				if(_lfoTimer <= 0){
					final int lfo = _lfoWaveTable[_lfoPhase];
					_lfoOutAM_0 = ((lfo * _lfoMod_0) >> 11) & 0x7FFFFFFE;
					_lfoOutAM_1 = ((lfo * _lfoMod_1) >> 11) & 0x7FFFFFFE;
					_lfoOutAM_2 = ((lfo * _lfoMod_2) >> 11) & 0x7FFFFFFE;
					_lfoOutAM_3 = ((lfo * _lfoMod_3) >> 11) & 0x7FFFFFFE;
					_lfoPhase += 2;
					_lfoPhase &= _LFO_WAVE_TABLE_MASK;
					_lfoTimer += _LFO_TIMER_INIT_VALUE;
				}

			//OPERATOR_0 process
				if((state & 0x01) != 0){
					if(_egCount_0 >= _egGate_0){
						if(_shiftEGState_0() != 0){
							egLT0 = _egLevelTable_0;
						}else if((state & 0x0e) != 0){
							state &= 0xfe;
							_egCount_0 = _EG_MAX_CNT - 1;
						}else{
							killProcess();
							return;
						}
					}
					iS0 = lgi[wT0[(_pgPhase_0 >> _PG_PHASE_FP) + lgi[wT0[(_pgPhase_0 >> _PG_PHASE_FP)] + _fdbk] & _WAVE_TABLE_MASK] + egLT0[_egCount_0 >> _EG_CNT_FP] + _egTLv_0 + _lfoOutAM_0];
					_egCount_0 += _egCountStep_0;
					_pgPhase_0 += _pgPhaseStep_0;
					_pgPhase_0 &= _PG_PHASE_MASK;
				}else iS0 = 0;

			//OPERATOR_1 process
				if((state & 0x02) != 0){
					if(_egCount_1 >= _egGate_1){
						if(_shiftEGState_1() != 0){
							egLT1 = _egLevelTable_1;
						}else if((state & 0x0d) != 0){
							state &= 0xfd;
							_egCount_1 = _EG_MAX_CNT - 1;
						}else{
							killProcess();
							return;
						}
					}
					// (phase + iS0) & mask, since + binds tighter than &.
					s = lg[wT1[(_pgPhase_1 >> _PG_PHASE_FP) + iS0 & _WAVE_TABLE_MASK] + egLT1[_egCount_1 >> _EG_CNT_FP] + _egTLv_1 + _lfoOutAM_1];
					_egCount_1 += _egCountStep_1;
					_pgPhase_1 += _pgPhaseStep_1;
					_pgPhase_1 &= _PG_PHASE_MASK;
				}else s = 0f;

			//OPERATOR_2 process
				if((state & 0x04) != 0){
					if(_egCount_2 >= _egGate_2){
						if(_shiftEGState_2() != 0){
							egLT2 = _egLevelTable_2;
						}else if((state & 0x0b) != 0){
							state &= 0xfb;
							_egCount_2 = _EG_MAX_CNT - 1;
						}else{
							killProcess();
							return;
						}
					}
					s += lg[wT2[(_pgPhase_2 >> _PG_PHASE_FP) + iS0 & _WAVE_TABLE_MASK] + egLT2[_egCount_2 >> _EG_CNT_FP] + _egTLv_2 + _lfoOutAM_2];
					_egCount_2 += _egCountStep_2;
					_pgPhase_2 += _pgPhaseStep_2;
					_pgPhase_2 &= _PG_PHASE_MASK;
				}

			//OPERATOR_3 process
				if((state & 0x08) != 0){
					if(_egCount_3 >= _egGate_3){
						if(_shiftEGState_3() != 0){
							egLT3 = _egLevelTable_3;
						}else if((state & 0x07) != 0){
							state &= 0xf7;
							_egCount_3 = _EG_MAX_CNT - 1;
						}else{
							killProcess();
							return;
						}
					}
					s += lg[wT3[(_pgPhase_3 >> _PG_PHASE_FP) + iS0 & _WAVE_TABLE_MASK] + egLT3[_egCount_3 >> _EG_CNT_FP] + _egTLv_3 + _lfoOutAM_3];
					_egCount_3 += _egCountStep_3;
					_pgPhase_3 += _pgPhaseStep_3;
					_pgPhase_3 &= _PG_PHASE_MASK;
				}

			//Write
				outL[f] += s * _vOutL;
				outR[f] += s * _vOutR;

			//LFO Counter
				_lfoTimer -= _lfoTimerStep;
			}
			startFrame = f;
		}

        // op0 (self feedback) -> op1, op2 -> op3; op1 and op3 are summed
        private void _procB(float [] oL, float [] oR, int tSamples)
        {
            // Level-LFO form of the strc 3 wiring.
            int [] _vEgTble_0       = _egLevelTable_0;
            int [] _vEgTble_1       = _egLevelTable_1;
            int [] _vEgTble_2       = _egLevelTable_2;
            int[]  _vEgTble_3       = _egLevelTable_3;
            float[] _vLog2V         = _LOG2V_TABLE;
            int  []_vLog2VI         = _LOG2V_TABLE_I;
            int []_vWaveTbl_0       = _waveTable_0;
            int []_vWaveTbl_1       = _waveTable_1;
            int []_vWaveTbl_2       = _waveTable_2;
            int [] _vWaveTbl_3      = _waveTable_3;

            int i;
            for (i= startFrame; i < tSamples; i++) {
                if (_lfoTimer <= 0) {
                    int _lfoWave = _lfoWaveTable[_lfoPhase];
                    _lfoOutAM_0 = (_lfoWave * _lfoMod_0) >> 11 & 0x7FFFFFFE;
                    _lfoOutAM_1 = (_lfoWave * _lfoMod_1) >> 11 & 0x7FFFFFFE;
                    _lfoOutAM_2 = (_lfoWave * _lfoMod_2) >> 11 & 0x7FFFFFFE;
                    _lfoOutAM_3 = (_lfoWave * _lfoMod_3) >> 11 & 0x7FFFFFFE;

                    _lfoPhase = (_lfoPhase +  2) & _LFO_WAVE_TABLE_MASK;
                    _lfoTimer += _LFO_TIMER_INIT_VALUE;
                }

                int _vOutA;
                if ((state & 0x1) != 0) {
                    if (_egCount_0 >= _egGate_0) {
                        if (_shiftEGState_0() != 0) {
                            _vEgTble_0 = _egLevelTable_0;
                        } else if ((state & 0xE) != 0) {
                            // operator finished; park its envelope counter
                            state &= 0xFE;
                            _egCount_0 = _EG_MAX_CNT - 1;
                        } else {
                            killProcess();
                            return;
                        }
                    }

                    int idx = _egCount_0 >> _EG_CNT_FP;
                    int _vAtt = _vEgTble_0[idx] + _egTLv_0 + _lfoOutAM_0;

                    int tPhase = _pgPhase_0 >> _PG_PHASE_FP;
                    int tV = _vLog2VI[_vWaveTbl_0[tPhase] + _fdbk];
                    _vOutA = _vLog2VI[_vWaveTbl_0[(tPhase + tV) & _WAVE_TABLE_MASK] + _vAtt];

                    _egCount_0   += _egCountStep_0;
                    _pgPhase_0   += _pgPhaseStep_0;
                    _pgPhase_0   &= _PG_PHASE_MASK;
                } else {
                    _vOutA = 0;
                }

                float _vOutB;
                if ((state & 0x2) != 0) {
                    if (_egCount_1 >= _egGate_1) {
                        if (_shiftEGState_1() != 0) {
                            _vEgTble_1 = _egLevelTable_1;
                        } else if ((state & 0xD) != 0) {
                            state &= 0xFD;
                            _egCount_1 = _EG_MAX_CNT - 1;
                        } else {
                            killProcess();
                            return;
                        }
                    }

                    int idx = _egCount_1 >> _EG_CNT_FP;
                    int _vAtt = _vEgTble_1[idx] + _egTLv_1 + _lfoOutAM_1;

                    int tPhase = _pgPhase_1 >> _PG_PHASE_FP;
                    int tV     = _vOutA + tPhase;
                    _vOutB = _vLog2V[_vWaveTbl_1[tV & _WAVE_TABLE_MASK] + _vAtt];

                    _egCount_1   += _egCountStep_1;
                    _pgPhase_1   += _pgPhaseStep_1;
                    _pgPhase_1  &= _PG_PHASE_MASK;
                } else {
                    _vOutB = 0;
                }

                if ((state & 0x4) != 0) {
                    if (_egCount_2 >= _egGate_2) {
                        if (_shiftEGState_2() != 0) {
                            _vEgTble_2 = _egLevelTable_2;
                        } else if ((state & 0xB) != 0) {
                            state &= 0xFB;
                            _egCount_2 = _EG_MAX_CNT - 1;
                        } else {
                            killProcess();
                            return;
                        }
                    }

                    int idx = _egCount_2 >> _EG_CNT_FP;
                    int _vAtt = _vEgTble_2[idx] + _egTLv_2 + _lfoOutAM_2;

                    int tPhase = _pgPhase_2 >> _PG_PHASE_FP;
                    // _vOutA is reused here to hold operator 2's code, which offsets operator 3.
                    _vOutA = _vLog2VI[_vWaveTbl_2[tPhase] + _vAtt];

                    _egCount_2   += _egCountStep_2;
                    _pgPhase_2   += _pgPhaseStep_2;
                    _pgPhase_2  &= _PG_PHASE_MASK;
                } else {
                    _vOutA = 0;
                }

                if ((state & 0x8) != 0) {
                    if (_egCount_3 >= _egGate_3) {
                        if (_shiftEGState_3() != 0) {
                            _vEgTble_3 = _egLevelTable_3;
                        } else if ((state & 0x7) != 0) {
                            state &= 0xF7;
                            _egCount_3 = _EG_MAX_CNT - 1;
                        } else {
                            killProcess();
                            return;
                        }
                    }

                    int idx = _egCount_3 >> _EG_CNT_FP;
                    int _vAtt = _vEgTble_3[idx] + _egTLv_3 + _lfoOutAM_3;

                    int tPhase = _pgPhase_3 >> _PG_PHASE_FP;
                    int tV     = _vOutA + tPhase;
                    _vOutB  += _vLog2V[_vWaveTbl_3[tV & _WAVE_TABLE_MASK] + _vAtt];

                    _egCount_3   += _egCountStep_3;
                    _pgPhase_3   += _pgPhaseStep_3;
                    _pgPhase_3  &= _PG_PHASE_MASK;
                }

                oL[i] += _vOutB * _vOutL;
                oR[i] += _vOutB * _vOutR;

                _lfoTimer -= _lfoTimerStep;
            }


            startFrame = i;
        }

        // op0 (self feedback) -> op1, (op1 + op2) -> op3
        private void _procC(float [] oL, float [] oR, int tSamples)
        {
            // Level-LFO form of the strc 4 wiring.
            int [] _vEgTble_0       = _egLevelTable_0;
            int [] _vEgTble_1       = _egLevelTable_1;
            int [] _vEgTble_2       = _egLevelTable_2;
            int[]  _vEgTble_3       = _egLevelTable_3;
            float[] _vLog2V         = _LOG2V_TABLE;
            int  []_vLog2VI         = _LOG2V_TABLE_I;
            int []_vWaveTbl_0       = _waveTable_0;
            int []_vWaveTbl_1       = _waveTable_1;
            int []_vWaveTbl_2       = _waveTable_2;
            int [] _vWaveTbl_3      = _waveTable_3;
            // keeps the last carrier output between frames
            float  fOut             = 0;

            int i;
            for (i= startFrame; i < tSamples; i++) {
                if (_lfoTimer <= 0) {
                    int _lfoWave = _lfoWaveTable[_lfoPhase];
                    _lfoOutAM_0 = (_lfoWave * _lfoMod_0) >> 11 & 0x7FFFFFFE;
                    _lfoOutAM_1 = (_lfoWave * _lfoMod_1) >> 11 & 0x7FFFFFFE;
                    _lfoOutAM_2 = (_lfoWave * _lfoMod_2) >> 11 & 0x7FFFFFFE;
                    _lfoOutAM_3 = (_lfoWave * _lfoMod_3) >> 11 & 0x7FFFFFFE;

                    _lfoPhase = (_lfoPhase +  2) & _LFO_WAVE_TABLE_MASK;
                    _lfoTimer += _LFO_TIMER_INIT_VALUE;
                }

                int _vOutA;
                if ((state & 0x1) != 0) {
                    if (_egCount_0 >= _egGate_0) {
                        if (_shiftEGState_0() != 0) {
                            _vEgTble_0 = _egLevelTable_0;
                        } else if ((state & 0xE) != 0) {
                            state &= 0xFE;
                            _egCount_0 = _EG_MAX_CNT - 1;
                        } else {
                            killProcess();
                            return;
                        }
                    }

                    int idx = _egCount_0 >> _EG_CNT_FP;
                    int _vAtt = _vEgTble_0[idx] + _egTLv_0 + _lfoOutAM_0;

                    int tPhase = _pgPhase_0 >> _PG_PHASE_FP;
                    int tV = _vLog2VI[_vWaveTbl_0[tPhase] + _fdbk];
                    _vOutA = _vLog2VI[_vWaveTbl_0[(tPhase + tV) & _WAVE_TABLE_MASK] + _vAtt];

                    _egCount_0   += _egCountStep_0;
                    _pgPhase_0   += _pgPhaseStep_0;
                    _pgPhase_0   &= _PG_PHASE_MASK;
                } else {
                    _vOutA = 0;
                }

                // Kept as an integer code because it becomes operator 3's phase offset.
                int _vOutB;
                if ((state & 0x2) != 0) {
                    if (_egCount_1 >= _egGate_1) {
                        if (_shiftEGState_1() != 0) {
                            _vEgTble_1 = _egLevelTable_1;
                        } else if ((state & 0xD) != 0) {
                            state &= 0xFD;
                            _egCount_1 = _EG_MAX_CNT - 1;
                        } else {
                            killProcess();
                            return;
                        }
                    }

                    int idx = _egCount_1 >> _EG_CNT_FP;
                    int _vAtt = _vEgTble_1[idx] + _egTLv_1 + _lfoOutAM_1;

                    int tPhase = _pgPhase_1 >> _PG_PHASE_FP;
                    int tV     = _vOutA + tPhase;
                    _vOutB = _vLog2VI[_vWaveTbl_1[tV & _WAVE_TABLE_MASK] + _vAtt];

                    _egCount_1   += _egCountStep_1;
                    _pgPhase_1   += _pgPhaseStep_1;
                    _pgPhase_1  &= _PG_PHASE_MASK;
                } else {
                    _vOutB = 0;
                }

                if ((state & 0x4) != 0) {
                    if (_egCount_2 >= _egGate_2) {
                        if (_shiftEGState_2() != 0) {
                            _vEgTble_2 = _egLevelTable_2;
                        } else if ((state & 0xB) != 0) {
                            state &= 0xFB;
                            _egCount_2 = _EG_MAX_CNT - 1;
                        } else {
                            killProcess();
                            return;
                        }
                    }

                    int idx = _egCount_2 >> _EG_CNT_FP;
                    int _vAtt = _vEgTble_2[idx] + _egTLv_2 + _lfoOutAM_2;

                    int tPhase = _pgPhase_2 >> _PG_PHASE_FP;
                    // Operator 2's code adds to operator 1's before both modulate operator 3.
                    _vOutB += _vLog2VI[_vWaveTbl_2[tPhase] + _vAtt];

                    _egCount_2   += _egCountStep_2;
                    _pgPhase_2   += _pgPhaseStep_2;
                    _pgPhase_2  &= _PG_PHASE_MASK;
                }

                if ((state & 0x8) != 0) {
                    if (_egCount_3 >= _egGate_3) {
                        // Operator 3 finishing ends the voice here.
                        if (_shiftEGState_3() == 0) {
                            killProcess();
                            return;
                        }
                        _vEgTble_3 = _egLevelTable_3;
                    }

                    int idx = _egCount_3 >> _EG_CNT_FP;
                    int _vAtt = _vEgTble_3[idx] + _egTLv_3 + _lfoOutAM_3;

                    int tPhase = _pgPhase_3 >> _PG_PHASE_FP;
                    int tV     = _vOutB + tPhase;
                    fOut  = _vLog2V[_vWaveTbl_3[tV & _WAVE_TABLE_MASK] + _vAtt];

                    _egCount_3   += _egCountStep_3;
                    _pgPhase_3   += _pgPhaseStep_3;
                    _pgPhase_3  &= _PG_PHASE_MASK;
                }

                oL[i] += fOut * _vOutL;
                oR[i] += fOut * _vOutR;

                _lfoTimer -= _lfoTimerStep;
            }


            startFrame = i;
        }

        // op1 -> op2, (op2 + op0 with self feedback) -> op3
        private void _procD(float [] oL, float [] oR, int tSamples)
        {
            // Level-LFO form of the strc 5 wiring; operators run in order 1, 2, 0, 3 so operator
            // 3's offset is complete.
            int [] _vEgTble_0       = _egLevelTable_0;
            int [] _vEgTble_1       = _egLevelTable_1;
            int [] _vEgTble_2       = _egLevelTable_2;
            int[]  _vEgTble_3       = _egLevelTable_3;
            float[] _vLog2V         = _LOG2V_TABLE;
            int  []_vLog2VI         = _LOG2V_TABLE_I;
            int []_vWaveTbl_0       = _waveTable_0;
            int []_vWaveTbl_1       = _waveTable_1;
            int []_vWaveTbl_2       = _waveTable_2;
            int [] _vWaveTbl_3      = _waveTable_3;
            // keeps the last carrier output between frames
            float  fOut             = 0;

            int i;
            for (i= startFrame; i < tSamples; i++) {
                if (_lfoTimer <= 0) {
                    int _lfoWave = _lfoWaveTable[_lfoPhase];
                    _lfoOutAM_0 = (_lfoWave * _lfoMod_0) >> 11 & 0x7FFFFFFE;
                    _lfoOutAM_1 = (_lfoWave * _lfoMod_1) >> 11 & 0x7FFFFFFE;
                    _lfoOutAM_2 = (_lfoWave * _lfoMod_2) >> 11 & 0x7FFFFFFE;
                    _lfoOutAM_3 = (_lfoWave * _lfoMod_3) >> 11 & 0x7FFFFFFE;

                    _lfoPhase = (_lfoPhase +  2) & _LFO_WAVE_TABLE_MASK;
                    _lfoTimer += _LFO_TIMER_INIT_VALUE;
                }

                int _vOutB;
                if ((state & 0x2) != 0) {
                    if (_egCount_1 >= _egGate_1) {
                        if (_shiftEGState_1() != 0) {
                            _vEgTble_1 = _egLevelTable_1;
                        } else if ((state & 0xD) != 0) {
                            state &= 0xFD;
                            _egCount_1 = _EG_MAX_CNT - 1;
                        } else {
                            killProcess();
                            return;
                        }
                    }

                    int idx = _egCount_1 >> _EG_CNT_FP;
                    int _vAtt = _vEgTble_1[idx] + _egTLv_1 + _lfoOutAM_1;

                    int tPhase = _pgPhase_1 >> _PG_PHASE_FP;
                    _vOutB = _vLog2VI[_vWaveTbl_1[tPhase] + _vAtt];

                    _egCount_1   += _egCountStep_1;
                    _pgPhase_1   += _pgPhaseStep_1;
                    _pgPhase_1  &= _PG_PHASE_MASK;
                } else {
                    _vOutB = 0;
                }

                int _vOutA;
                if ((state & 0x4) != 0) {
                    if (_egCount_2 >= _egGate_2) {
                        if (_shiftEGState_2() != 0) {
                            _vEgTble_2 = _egLevelTable_2;
                        } else if ((state & 0xB) != 0) {
                            state &= 0xFB;
                            _egCount_2 = _EG_MAX_CNT - 1;
                        } else {
                            killProcess();
                            return;
                        }
                    }

                    int idx = _egCount_2 >> _EG_CNT_FP;
                    int _vAtt = _vEgTble_2[idx] + _egTLv_2 + _lfoOutAM_2;

                    int tPhase = _pgPhase_2 >> _PG_PHASE_FP;
                    int tV     = _vOutB + tPhase;
                    _vOutA = _vLog2VI[_vWaveTbl_2[tV & _WAVE_TABLE_MASK] + _vAtt];

                    _egCount_2   += _egCountStep_2;
                    _pgPhase_2   += _pgPhaseStep_2;
                    _pgPhase_2  &= _PG_PHASE_MASK;
                } else {
                    _vOutA = 0;
                }

                if ((state & 0x1) != 0) {
                    if (_egCount_0 >= _egGate_0) {
                        if (_shiftEGState_0() != 0) {
                            _vEgTble_0 = _egLevelTable_0;
                        } else if ((state & 0xE) != 0) {
                            state &= 0xFE;
                            _egCount_0 = _EG_MAX_CNT - 1;
                        } else {
                            killProcess();
                            return;
                        }
                    }

                    int idx = _egCount_0 >> _EG_CNT_FP;
                    int _vAtt = _vEgTble_0[idx] + _egTLv_0 + _lfoOutAM_0;

                    int tPhase = _pgPhase_0 >> _PG_PHASE_FP;
                    int tV = _vLog2VI[_vWaveTbl_0[tPhase] + _fdbk];
                    // Operator 0's output adds to operator 2's code.
                    _vOutA += _vLog2VI[_vWaveTbl_0[(tPhase + tV) & _WAVE_TABLE_MASK] + _vAtt];

                    _egCount_0   += _egCountStep_0;
                    _pgPhase_0   += _pgPhaseStep_0;
                    _pgPhase_0   &= _PG_PHASE_MASK;
                }

                if ((state & 0x8) != 0) {
                    if (_egCount_3 >= _egGate_3) {
                        if (_shiftEGState_3() == 0) {
                            killProcess();
                            return;
                        }
                        _vEgTble_3 = _egLevelTable_3;
                    }

                    int idx = _egCount_3 >> _EG_CNT_FP;
                    int _vAtt = _vEgTble_3[idx] + _egTLv_3 + _lfoOutAM_3;

                    int tPhase = _pgPhase_3 >> _PG_PHASE_FP;
                    int tV     = _vOutA + tPhase;
                    fOut  = _vLog2V[_vWaveTbl_3[tV & _WAVE_TABLE_MASK] + _vAtt];

                    _egCount_3   += _egCountStep_3;
                    _pgPhase_3   += _pgPhaseStep_3;
                    _pgPhase_3  &= _PG_PHASE_MASK;
                }

                oL[i] += fOut * _vOutL;
                oR[i] += fOut * _vOutR;

                _lfoTimer -= _lfoTimerStep;
            }


            startFrame = i;
        }

        // (op0 with self feedback + op1) -> op2 -> op3
        private void _procE(float [] oL, float [] oR, int tSamples)
        {
            // Level-LFO form of the strc 6 wiring.
            int [] _vEgTble_0       = _egLevelTable_0;
            int [] _vEgTble_1       = _egLevelTable_1;
            int [] _vEgTble_2       = _egLevelTable_2;
            int[]  _vEgTble_3       = _egLevelTable_3;
            float[] _vLog2V         = _LOG2V_TABLE;
            int  []_vLog2VI         = _LOG2V_TABLE_I;
            int []_vWaveTbl_0       = _waveTable_0;
            int []_vWaveTbl_1       = _waveTable_1;
            int []_vWaveTbl_2       = _waveTable_2;
            int [] _vWaveTbl_3      = _waveTable_3;
            // keeps the last carrier output between frames
            float  fOut             = 0;

            int i;
            for (i= startFrame; i < tSamples; i++) {
                if (_lfoTimer <= 0) {
                    int _lfoWave = _lfoWaveTable[_lfoPhase];
                    _lfoOutAM_0 = (_lfoWave * _lfoMod_0) >> 11 & 0x7FFFFFFE;
                    _lfoOutAM_1 = (_lfoWave * _lfoMod_1) >> 11 & 0x7FFFFFFE;
                    _lfoOutAM_2 = (_lfoWave * _lfoMod_2) >> 11 & 0x7FFFFFFE;
                    _lfoOutAM_3 = (_lfoWave * _lfoMod_3) >> 11 & 0x7FFFFFFE;

                    _lfoPhase = (_lfoPhase +  2) & _LFO_WAVE_TABLE_MASK;
                    _lfoTimer += _LFO_TIMER_INIT_VALUE;
                }

                int _vOutA;
                if ((state & 0x1) != 0) {
                    if (_egCount_0 >= _egGate_0) {
                        if (_shiftEGState_0() != 0) {
                            _vEgTble_0 = _egLevelTable_0;
                        } else if ((state & 0xE) != 0) {
                            state &= 0xFE;
                            _egCount_0 = _EG_MAX_CNT - 1;
                        } else {
                            killProcess();
                            return;
                        }
                    }

                    int idx = _egCount_0 >> _EG_CNT_FP;
                    int _vAtt = _vEgTble_0[idx] + _egTLv_0 + _lfoOutAM_0;

                    int tPhase = _pgPhase_0 >> _PG_PHASE_FP;
                    int tV = _vLog2VI[_vWaveTbl_0[tPhase] + _fdbk];
                    _vOutA = _vLog2VI[_vWaveTbl_0[(tPhase + tV) & _WAVE_TABLE_MASK] + _vAtt];

                    _egCount_0   += _egCountStep_0;
                    _pgPhase_0   += _pgPhaseStep_0;
                    _pgPhase_0   &= _PG_PHASE_MASK;
                } else {
                    _vOutA = 0;
                }

                if ((state & 0x2) != 0) {
                    if (_egCount_1 >= _egGate_1) {
                        if (_shiftEGState_1() != 0) {
                            _vEgTble_1 = _egLevelTable_1;
                        } else if ((state & 0xD) != 0) {
                            state &= 0xFD;
                            _egCount_1 = _EG_MAX_CNT - 1;
                        } else {
                            killProcess();
                            return;
                        }
                    }

                    int idx = _egCount_1 >> _EG_CNT_FP;
                    int _vAtt = _vEgTble_1[idx] + _egTLv_1 + _lfoOutAM_1;

                    int tPhase = _pgPhase_1 >> _PG_PHASE_FP;
                    // Operator 1's code adds to operator 0's before the sum modulates operator 2.
                    _vOutA += _vLog2VI[_vWaveTbl_1[tPhase] + _vAtt];

                    _egCount_1   += _egCountStep_1;
                    _pgPhase_1   += _pgPhaseStep_1;
                    _pgPhase_1  &= _PG_PHASE_MASK;
                }

                int _vOutB;
                if ((state & 0x4) != 0) {
                    if (_egCount_2 >= _egGate_2) {
                        if (_shiftEGState_2() != 0) {
                            _vEgTble_2 = _egLevelTable_2;
                        } else if ((state & 0xB) != 0) {
                            state &= 0xFB;
                            _egCount_2 = _EG_MAX_CNT - 1;
                        } else {
                            killProcess();
                            return;
                        }
                    }

                    int idx = _egCount_2 >> _EG_CNT_FP;
                    int _vAtt = _vEgTble_2[idx] + _egTLv_2 + _lfoOutAM_2;

                    int tPhase = _pgPhase_2 >> _PG_PHASE_FP;
                    int tV     = _vOutA + tPhase;
                    _vOutB = _vLog2VI[_vWaveTbl_2[tV & _WAVE_TABLE_MASK] + _vAtt];

                    _egCount_2   += _egCountStep_2;
                    _pgPhase_2   += _pgPhaseStep_2;
                    _pgPhase_2  &= _PG_PHASE_MASK;
                } else {
                    _vOutB = 0;
                }

                if ((state & 0x8) != 0) {
                    if (_egCount_3 >= _egGate_3) {
                        if (_shiftEGState_3() == 0) {
                            killProcess();
                            return;
                        }
                        _vEgTble_3 = _egLevelTable_3;
                    }

                    int idx = _egCount_3 >> _EG_CNT_FP;
                    int _vAtt = _vEgTble_3[idx] + _egTLv_3 + _lfoOutAM_3;

                    int tPhase = _pgPhase_3 >> _PG_PHASE_FP;
                    int tV     = _vOutB + tPhase;
                    fOut  = _vLog2V[_vWaveTbl_3[tV & _WAVE_TABLE_MASK] + _vAtt];

                    _egCount_3   += _egCountStep_3;
                    _pgPhase_3   += _pgPhaseStep_3;
                    _pgPhase_3  &= _PG_PHASE_MASK;
                }

                oL[i] += fOut * _vOutL;
                oR[i] += fOut * _vOutR;

                _lfoTimer -= _lfoTimerStep;
            }


            startFrame = i;
        }

		//============================================================================ private method

		private void _procF(float[] outL, float[] outR, int end) {
			// Routine for strc F: level-LFO form of the strc 7 chain 0 → 1 → 2 → 3.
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
					if (_lfoTimer <= 0) {
						int lfw = _lfoWaveTable[_lfoPhase];
						_lfoOutAM_0 = (lfw * _lfoMod_0) >> 11 & 0x7FFFFFFE;
						_lfoOutAM_1 = (lfw * _lfoMod_1) >> 11 & 0x7FFFFFFE;
						_lfoOutAM_2 = (lfw * _lfoMod_2) >> 11 & 0x7FFFFFFE;
						_lfoOutAM_3 = (lfw * _lfoMod_3) >> 11 & 0x7FFFFFFE;
						_lfoPhase = (_lfoPhase + 2) & _LFO_WAVE_TABLE_MASK;
						_lfoTimer += _LFO_TIMER_INIT_VALUE;
					}
					int c0 = 0;
					if ((state & 1) != 0) {
						if (_egCount_0 >= _egGate_0) {
							if (_shiftEGState_0() == 0) {
								// Ends the voice if no other operator is on; otherwise bit 0 is
								// cleared and the line after parks the counter.
								if ((state & 0xE) == 0) {
									// Voice Complete !!
									killProcess();
									return;
								}
								else state &= 0xFE;
								_egCount_0 = _EG_MAX_CNT - 1;
							}
							else egT = _egLevelTable_0;
						}
						int tmp0 = egT[_egCount_0 >> _EG_CNT_FP] + _egTLv_0 + _lfoOutAM_0;
						c0 = log2vti[
							wT0[(_pgPhase_0 >> _PG_PHASE_FP) +
								log2vti[
									wT0[_pgPhase_0 >> _PG_PHASE_FP] + _fdbk
								] & _WAVE_TABLE_MASK
							] + tmp0
						];
						_egCount_0 += _egCountStep_0;
						_pgPhase_0 = (_pgPhase_0 + _pgPhaseStep_0) & _PG_PHASE_MASK;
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
								_egCount_1 = _EG_MAX_CNT - 1;
							}
							else egT1 = _egLevelTable_1;
						}
						int tmp1 = egT1[_egCount_1 >> _EG_CNT_FP] + _egTLv_1 + _lfoOutAM_1;
						// Operator 0's code offsets operator 1's phase before masking.
						c1 = log2vti[
							wT1[c0 + (_pgPhase_1 >> _PG_PHASE_FP) & _WAVE_TABLE_MASK] +
							tmp1
						];
						_egCount_1 += _egCountStep_1;
						_pgPhase_1 = (_pgPhase_1 + _pgPhaseStep_1) & _PG_PHASE_MASK;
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
								_egCount_2 = _EG_MAX_CNT - 1;
							}
							else egT2 = _egLevelTable_2;
						}
						int tmp2 = egT2[_egCount_2 >> _EG_CNT_FP] + _egTLv_2 + _lfoOutAM_2;
						c2 = log2vti[
							wT2[c1 + (_pgPhase_2 >> _PG_PHASE_FP) & _WAVE_TABLE_MASK] +
							tmp2
						];
						_egCount_2 += _egCountStep_2;
						_pgPhase_2 = (_pgPhase_2 + _pgPhaseStep_2) & _PG_PHASE_MASK;
					}
					if ((state & 8) != 0) {
						if (_egCount_3 >= _egGate_3) {
							if (_shiftEGState_3() == 0) {
								killProcess();
								return;
							}
							else egT3 = _egLevelTable_3;
						}
						// Operator 3 is the only carrier; its float amplitude goes to the buffers.
						int tmp3 = egT3[_egCount_3 >> _EG_CNT_FP] + _egTLv_3 + _lfoOutAM_3;
						c = log2vt[
							wT3[c2 + (_pgPhase_3 >> _PG_PHASE_FP) & _WAVE_TABLE_MASK] +
							tmp3
						];
						_egCount_3 += _egCountStep_3;
						_pgPhase_3 = (_pgPhase_3 + _pgPhaseStep_3) & _PG_PHASE_MASK;
					}
					outL[i] += c * _vOutL;
					outR[i] += c * _vOutR;
					_lfoTimer -= _lfoTimerStep;
				}
			}
			startFrame = i;
		}

		private void _procSmpl1ch(float[] outL, float[] outR, int end) {
			// Plays a mono sample on operator 0: the phase is a whole frame index into the
			// sample's codes and _pgPhaseAFP carries the 16-bit fraction.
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
					tmp = egT[_egCount_0 >> _EG_CNT_FP] + _egTLv_0;
					// At or past _loopE the phase steps back by whole loop lengths until it is
					// below _loopE, e.g. _loopE 1000, _loopF 200, phase 1005 becomes 805; a loop
					// length of 0 or less stops the voice instead.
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
					// The sample code plus attenuation goes through the same float table as the FM
					// operators.
					float c = log2vt[wT[_pgPhase_0] + tmp];
					outL[i] += c * _vOutL;
					outR[i] += c * _vOutR;
					_egCount_0 += _egCountStep_0;
					// Fixed-point advance: a step of 0x18000 (1.5 frames) moves the phase by 1,
					// then 2, then 1, as the fraction carries.
					_pgPhaseAFP += _pgPhaseStep_0;
					_pgPhase_0 += _pgPhaseAFP >> _PG_PHASE_FP;
					_pgPhaseAFP &= _PG_PHASE_FP_MASK;
				}
			}
			startFrame = i;
		}

		private void _procSmpl2ch(float[] outL, float[] outR, int end) {
			// Same as the mono routine, but each frame holds a left and a right code.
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
					tmp = egT[_egCount_0 >> _EG_CNT_FP] + _egTLv_0;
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
					// Left reads the even code and right the odd one, each scaled by its own pan
					// gain.
					outL[i] += log2vt[wT[wi    ] + tmp] * _vOutL;
					outR[i] += log2vt[wT[wi + 1] + tmp] * _vOutR;
					_egCount_0 += _egCountStep_0;
					_pgPhaseAFP += _pgPhaseStep_0;
					_pgPhase_0 += _pgPhaseAFP >> _PG_PHASE_FP;
					_pgPhaseAFP &= _PG_PHASE_FP_MASK;
				}
			}
			startFrame = i;
		}

	} // ----< END of VoiceUnitFM4 >----

//================================================================================ end of class VoiceUnitFM4

	//============================================================================ protected method override

	@Override
	protected void _recreateVU(int maxPoly) {
		// Creates maxPoly voice units, stored both as the base type in _voiceUnits and as
		// VoiceUnitFM4 in _voiceUnitExt, each sharing this synthesizer's arrays.
		_voiceUnits = new VoiceUnitBase[maxPoly];
		_voiceUnitExt = new VoiceUnitFM4[maxPoly];
		for (int i = 0; i < maxPoly; i++) {
			_voiceUnitExt[i] = new VoiceUnitFM4();
			VoiceUnitFM4 vu = _voiceUnitExt[i];
			_voiceUnits[i] = vu;
			vu.setup(_synthData);
			vu.killProcess();
			// The arrays are shared, not copied, so in-place edits of presets, waves or samples
			// reach every voice.
			vu.VOICE_PARTS = voiceParts;
			vu.WAVE_TABLES = waveTables;
			vu.SAMPLE_DATAS = sampleDatas;
			vu.TONE_PRESETS = tonePresets;
			vu.SAMPLER_PRESETS = samplerPresets;
			vu.setMasterVolume(_masterVolume);
		}
		_maxPolyphony = maxPoly;
	}

	/**
	 * Rebuilds the sample-rate dependent constants and writes them into every voice, stopping each
	 * voice first.
	 */
	@Override
	protected void _resetKeyParams() {
		//トーン系テーブル系定数
		double divisor = _sampleRate / 32.0 / 128.0;
		// The divisor is sampleRate / 4096, floored at 1; at 44100 Hz it is about 10.77 and
		// lfoCoef rounds to 6087.
		if (divisor < 1.0) divisor = 1.0;
		int lfoCoef = (int)(65540.00024415553 / divisor + 0.5);
		int egPow2tIdx = SynthData.toPow2tIndexValue(1073741824.0 / (256.0 * _sampleRate));
		// Equals 2^39 / sampleRate + 0.5, so the counter crosses 2^30 in sampleRate / 512 frames;
		// at 44100 Hz the step is 12466118 and the crossing takes about 86 frames.
		int egPhaseStep = (int)(1073741824.0 / (0.001953125 * _sampleRate) + 0.5);
		int pgSamplePow2tIdx = SynthData.toPow2tIndexValue( 65536.0 ) - SynthData.toPow2tIndexValue(_sampleRate);
		// Reference pitch and sample rate both enter the FM key offset, so changing either moves
		// every operator's pitch index.
		int pgKeyPow2tIdx    =  SynthData.toPow2tIndexValue( 134217728.0 ) - SynthData.toPow2tIndexValue(_sampleRate) + SynthData.toPow2tIndexValue(_referencePitch * Math.pow(2, -5.75));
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

	/**
	 * 128 sample slots, made by factoryDataReset and changed in place by the loaders below.
	 */
	private SampleData[] sampleDatas = null;

	/**
	 * Table source, either a private instance or the shared one, chosen in the constructor.
	 */
	private SynthData _synthData = null;

	//============================================================================ public method

	public void getWaveForm(int n, float[] waveForm) {
		// Decodes table n into floats through the float table; a buffer shorter than 2048 is left
		// untouched.
		if (waveForm.length < WAVE_TABLE_SIZE) return;
		int[] waveT = waveTables[n];
		float[] log2vt = _synthData.getLOG2V_TABLE();
		for (int i = 0; i < WAVE_TABLE_SIZE; i++) waveForm[i] = log2vt[waveT[i]];
	}

	public void setWaveForm(int n, float[] waveForm) {
		// Encodes floats into table n in place, seen at once by every voice using it. A value
		// becomes (int)(-369.33 * ln|w| + 0.5) shifted left once, with bit 0 set for negatives:
		// 1.0 gives 0, 0.5 gives 512 and -0.5 gives 513; values within the threshold of zero get
		// 0x2000.
		if (waveForm.length < WAVE_TABLE_SIZE) return;
		int[] waveT = waveTables[n];
		for (int i = 0; i < WAVE_TABLE_SIZE; i++)
		{
			float w = waveForm[i];
			if (w > 1.5258789E-5f) waveT[i] = ((int) (Math.log(w) * -369.3299304675746 + 0.5)) << 1;
			else if (w < -1.5258789E-5f) waveT[i] = ((((int) (Math.log(-w) * -369.3299304675746 + 0.5)) << 1) ) + 1;
			else waveT[i] = 0x2000;
		}
	}

	public SampleData getSampleData(int n) {
		// Returns the live slot object, not a copy.
		return sampleDatas[n];
	}

	public void setSampleData(int n, SampleData sd, boolean fullClone) {
		// All voices are stopped first so none keeps reading data that copy is about to change.
		allSoundStop();
		sampleDatas[n].copy(sd, fullClone);
	}

	public void loadPCMSamples(int n, float[] samples, int ch) {

		// Same stop-first rule before new PCM frames replace the slot's data.
		allSoundStop();

		sampleDatas[n].loadPCMSamples(samples, ch);
	}

	public void loadPCMData(int n, byte[] pcm, int startPos, int sampleFrames, int ch, int bit, boolean sign, boolean bigEndian) {

		allSoundStop();

		// Decodes raw PCM bytes of the given channel count, bit depth, signedness and byte order
		// into slot n.
		sampleDatas[n].loadPCMData(pcm, startPos, sampleFrames, ch, bit, sign, bigEndian);
	}

	public void clearSampleData(int n) {
		// Stopping first keeps voices from reading a slot while it is cleared.
		allSoundStop();
		sampleDatas[n].clear();
	}

	@Override
	public void factoryDataReset() {
		// Builds eight 2048-entry wave tables, then resets 256 FM presets and 128 sample slots and
		// sampler presets, reusing existing arrays and objects so references handed to voice units
		// stay valid.
		final int
			SIZE_L = WAVE_TABLE_SIZE,
			SIZE_LB = SIZE_L>>1;
		// Skipped while the constructor runs, because voice units are created after this call.
		if (_voiceUnitExt != null) allSoundStop();
		double data, r, sqsum;
		double[]weight = new double[16];
		double[]freq = new double[16];
		int l, ln;
		if (waveTables == null) waveTables = new int[8][];
		for (int j = 0; j < 8; j++) {
			if (waveTables[j] == null) waveTables[j] = new int[SIZE_L];
		}
		// Encodes the first half cycle of a sine once per l and builds tables 0-4 from it; the +1
		// sets bit 0 for the negative half.
		for (l = 0, ln = 0; l < SIZE_LB; l++, ln+=2) {
			r = Math.sin(l / (double)SIZE_L * Math.PI * 2);
			if (r > 1.52587890625E-5) data = ((int) (Math.log(r) * -369.3299304675746 + 0.5)) << 1;
			else if (r < -1.52587890625E-5) data = ((((int) (Math.log(-r) * -369.3299304675746 + 0.5)) << 1)) + 1;
			else data = 0x2000;
			// Table 0: a full sine, its second half the negated first half.
			waveTables[0][l] = (int) data;
			waveTables[0][l + SIZE_LB] = (int) (data + 1);
			// Table 1: positive half only, with the near-zero code 0x2000 in the second half.
			waveTables[1][l] = (int) data;
			waveTables[1][l + SIZE_LB] = 0x2000;
			// Table 2: both halves positive, a rectified sine.
			waveTables[2][l] = (int) data;
			waveTables[2][l + SIZE_LB] = (int) data;
			// Tables 3 and 4 take every second sample to fit a whole cycle (table 3) or a
			// rectified cycle (table 4) into entries 0-1023; entries 1024-2047 hold 0x2000.
			if ((l & 1) == 0) {
				waveTables[3][l >> 1] = (int) data;
				waveTables[3][(l >> 1) + 512] = (int) (data + 1);
				waveTables[4][l >> 1] = (int) data;
				waveTables[4][(l >> 1) + 512] = (int) data;
			}
			waveTables[3][l + SIZE_LB] = 0x2000;
			waveTables[4][l + SIZE_LB] = 0x2000;
		}
		// Periods in entries for odd harmonics 1, 3, ..., 31: 2048, 682.67, 409.6 and so on.
		for (l = 0; l < 16; ++l) {
			freq[l] = SIZE_L / (double) ((l << 1) + 1);
		}
		for (l = 0; l < 16; ++l) {
			// Alternating 1/n² weights on odd harmonics give the triangle series.
			weight[l] = (l & 1) != 0 ? -1 / ((double) ((l << 1) + 1) * ((l << 1) + 1)) : 1 / ((double) ((l << 1) + 1) * ((l << 1) + 1));
		}
		// Normalizes by the series value at entry 512, a quarter cycle, where the triangle peaks,
		// so table 5 spans -1 to 1.
		for (sqsum = 0, l = 0; l < 16; ++l) {
			sqsum += Math.sin(512 / freq[l] * 2.0 * Math.PI) * weight[l];
		}
		sqsum = 1.0 / sqsum;
		for (l = 0; l < SIZE_L; ++l) {
			for (data = 0, ln = 0; ln < 16; ++ln) {
				data += Math.sin(l / freq[ln] * 2.0 * Math.PI) * weight[ln];
			}
			data *= sqsum;
			if ((data) > 1.52587890625E-5) { waveTables[5][l] = ((int) (Math.log(data) * -369.3299304675746 + 0.5)) << 1; }
			else if ((data) < -1.52587890625E-5) { waveTables[5][l] = ((((int) (Math.log(-data) * -369.3299304675746 + 0.5)) << 1) ) + 1; }
			else {waveTables[5][l] = 0x2000;}
		}
		// Weights 1/n on odd harmonics give the square series, normalized by its value at entry
		// 32.
		for (l = 0; l < 16; ++l) {
			weight[l] = 1 / (double) ((l << 1) + 1);
		}
		for (sqsum = 0, l = 0; l < 16; ++l) {
			sqsum += Math.sin(32 / freq[l] * 2.0 * Math.PI) * weight[l];
		}
		sqsum = 1.0 / sqsum;
		for (l = 0; l < SIZE_L; ++l) {
			for (data = 0, ln = 0; ln < 16; ++ln) {
				data += Math.sin(l / freq[ln] * 2.0 * Math.PI) * weight[ln];
			}
			data *= sqsum;
			if ((data) > 1.52587890625E-5) { waveTables[6][l] = ((int) (Math.log(data) * -369.3299304675746 + 0.5)) << 1; }
			else if ((data) < -1.52587890625E-5) { waveTables[6][l] = ((((int) (Math.log(-data) * -369.3299304675746 + 0.5)) << 1) ) + 1; }
			else {waveTables[6][l] = 0x2000;}
		}
		// Table 7 uses all harmonics 1-16 with 1/n weights, the sawtooth series.
		for (l = 0; l < 16; ++l) {
			freq[l] = SIZE_L / (double) (l + 1);
		}
		for (l = 0; l < 16; ++l) {
			weight[l] = 1 / (double) (l + 1);
		}
		// Estimates where the sawtooth peaks: 1024 divided by the product of (1 + 1/n) for n
		// 1..16, which telescopes to 17, gives 60.24; adding 0.5 and rounding gives entry 61.
		for (sqsum = SIZE_LB, l = 0; l < 16; ++l) {
			sqsum /= (1.0 + (1 / (double) (l + 1)));
		}
		// position used to normalize the peak
		double peakPos = Math.round((sqsum + 0.5));
		for (sqsum = 0, l = 0; l < 16; ++l) {
			sqsum += Math.sin(peakPos / freq[l] * 2.0 * Math.PI) * weight[l];
		}
		sqsum = 1.0 / sqsum;
		for (l = 0; l < SIZE_L; ++l) {
			for (data = 0, ln = 0; ln < 16; ++ln) {
				data += Math.sin(l / freq[ln] * 2.0 * Math.PI) * weight[ln];
			}
			data *= sqsum;
			if ((data) > 1.52587890625E-5) { waveTables[7][l] = ((int) (Math.log(data) * -369.3299304675746 + 0.5)) << 1; }
			else if ((data) < -1.52587890625E-5) { waveTables[7][l] = ((((int) (Math.log(-data) * -369.3299304675746 + 0.5)) << 1) ) + 1; }
			else {waveTables[7][l] = 0x2000;}
		}
		// Presets are reset in place because voice units hold this array reference.
		if (tonePresets == null) tonePresets = new TonePresetFM4[256];
		for (int i = 0; i < 0x100; i++) {
			if (tonePresets[i] == null) tonePresets[i] = new TonePresetFM4();
			tonePresets[i].reset();
		}
		if (sampleDatas == null) sampleDatas = new SampleData[128];
		if (samplerPresets == null) samplerPresets = new SamplerPreset[128];
		// Counts down from 127 to 0; existing slots are cleared and existing sampler presets
		// reset.
		for (int i = 128; i-- != 0;) {
			if ( sampleDatas[i] == null) sampleDatas[i] = new SampleData();
			 else sampleDatas[i].clear();
			if (samplerPresets[i] == null) samplerPresets[i] = new SamplerPreset();
			else samplerPresets[i].reset();
		}
	}

	//============================================================================ constructor

	public SynthesizerFM4() {
		// 32 voices, reference pitch 440, master volume 1, private tables.
		this(32, 440, 1, true);
	}

	public SynthesizerFM4(int maxPolyphony, float referencePitch, float masterVol, boolean privateTableData) {
		super(maxPolyphony, referencePitch, masterVol);

		// _readSysExData compares this model ID with the message's third byte.
		_modelID = 34;
		_maxPMN = 3;
		// Tables come first since _recreateVU hands them to each unit; factoryDataReset must
		// create the arrays before _recreateVU shares them, and _resetKeyParams comes last because
		// it writes into the units _recreateVU made.
		_synthData = privateTableData ? new SynthData() : SynthData.getInstance();
		factoryDataReset();
		_recreateVU(_maxPolyphony);
		_resetKeyParams();
	}

	/** プリセット音色設定。
	 */
	public TonePresetFM4[] tonePresets = null;

	/** サンプラー音色設定。
	 */
	public SamplerPreset[] samplerPresets = null;

	/**
	 * Voice units by concrete type, sized by _recreateVU; _noteOn and _resetKeyParams index it.
	 */
	private VoiceUnitFM4[]	_voiceUnitExt = null;

	/** 空きボイスを優先し、次に状態 0x60、0x10 のボイスの順に探して発音します。
	 */
	@Override
	protected void _noteOn(MidiEvent mevp)
	{
        // The part's mode decides the voice type: mode 3 plays a sampler voice and every other
        // mode an FM one. If no unit passes any of the tests below, the note is dropped and _nton
        // ends where it started.
        VoicePart vop = voiceParts[mevp.channel];
		final int	k0 = _nton;
		// Each pass walks the voices as a ring, starting after the last assigned index and
		// wrapping with the mask _ntonM. So _voiceUnitExt.length must be _ntonM + 1, with _ntonM
		// one less than a power of two. A pass tests every voice once, k0 last.
		do {
			_nton = (_nton + 1) & _ntonM;
			final VoiceUnitFM4 vp = _voiceUnitExt[_nton];
			if(vp.state == 0) {
			    // The new note starts rendering at the event's frame within the current block.
			    vp.startFrame = mevp.offsetFrames;
			    if(vop.mode == 3) {
    				vp.keyOnSampler(mevp.channel, mevp.value0, mevp.value1);
			    }
			    else {
    				vp.keyOn(mevp.channel, mevp.value0, mevp.value1);
			    }
				return;
			}
		} while(_nton != k0);
		// Second choice: reuse a released or sounded-off voice, cutting its tail short.
		do {
			_nton = (_nton + 1) & _ntonM;
			final VoiceUnitFM4 vp = _voiceUnitExt[_nton];
			if((vp.state & 0x60) != 0) {
			    vp.startFrame = mevp.offsetFrames;
			    if(vop.mode == 3) {
    				vp.keyOnSampler(mevp.channel, mevp.value0, mevp.value1);
			    }
			    else {
    				vp.keyOn(mevp.channel, mevp.value0, mevp.value1);
			    }
			    return;
			}
		} while(_nton != k0);
		// Last resort: take over a voice whose key is still held.
		do {
			_nton = (_nton + 1) & _ntonM;
			final VoiceUnitFM4 vp = _voiceUnitExt[_nton];
			if((vp.state & 0x10) != 0) {
			    vp.startFrame = mevp.offsetFrames;
			    if(vop.mode == 3) {
    				vp.keyOnSampler(mevp.channel, mevp.value0, mevp.value1);
			    }
			    else {
    				vp.keyOn(mevp.channel, mevp.value0, mevp.value1);
			    }
				return;
			}
		} while(_nton != k0);
	}

	/** SysEx データを元にボリューム、基準ピッチその他のプログラム内設定や、
	 * 音色の再設定などをその場で行ないます。
	 * @param mevp SysEx MIDI メッセージ。
	 */
	@Override
	protected void _readSysExData(MidiEvent mevp) {
		final byte[]	ex = mevp.data;
		final int ix_end = mevp.dataSize - 1;
		// ix_end indexes the last byte, which is never consumed as a parameter; messages of 8
		// bytes or fewer are ignored.
		if(ix_end < 8) {
			return;
		}
		int ix = 0;
		int pp_id_offs = 0;
		{
			// Manufacturer, device and model bytes must all match before the command byte is read.
			int	val = ex[ix++] & 0xff;
			if(val != _manufacID) {
				return;
			}
			val = ex[ix++] & 0xff;
			if(val != _deiceID) {
				return;
			}
			val = ex[ix++] & 0xff;
			if(val != _modelID) {
				return;
			}
			val = ex[ix++] & 0xff;
			int	val1;
			switch(val) {
			default:
				return;
			case 0x00:
				// Two-byte address, high byte first; address 0 sets master volume and, if a byte
				// remains before ix_end, falls through to the reference pitch.
				val1 = ((ex[ix++] & 0xff) << 8) | (ex[ix++] & 0xff);
				switch(val1) {
				default:
					return;
				case 0x00:
					setMasterVolume(_masterVolumeTable[ex[ix++] & 0x7f]);
					if(ix >= ix_end) break;
				case 0x01:
					// Reference pitch = 440 + (v - 64) / 2 Hz, so v 0 gives 408 and v 127 gives
					// 471.5.
					setReferencePitch(440.0f + ((ex[ix++] & 0x7f) - 0x40) * 0.5f);
					break;
				}
				break;
			case 0x02:
				// Part number is the low 4 bits, so 16 parts.
				final int pnum = ex[ix++] & 0xf;
				val1 = ex[ix++] & 0x7f;
				switch(val1) {
				default:
					return;
				case 0x00:
					setDefaultPartMode(pnum, ex[ix++]);
					if(ix >= ix_end) break;
				case 0x01:
					setPartMode(pnum, ex[ix++]);
					break;
				}
				break;
			case 0x05:
				// Command 5 falls into command 4 with offset 128, so 4 edits presets 0-127 and 5
				// edits presets 128-255, the ones mode-2 parts play by note.
				pp_id_offs = 128;
			case 0x04:
				final TonePresetFM4	pp = tonePresets[pp_id_offs | (ex[ix++] & 0x7f)];
				val1 = ex[ix++] & 0xff;
				// Block write from a start address: each case stores one byte and falls through to
				// the next address until ix reaches ix_end; e.g. with ix_end 11, address 0x29 and
				// data at bytes 6 to 10 set tl_0, ar_0, dr_0, sl_0 and rr_0.
				switch(val1) {
				default:
					return;
				case 0x00:
					pp.toneName[0] = (char)ex[ix++];
					if(ix >= ix_end) break;
				case 0x01:
					pp.toneName[1] = (char)ex[ix++];
					if(ix >= ix_end) break;
				case 0x02:
					pp.toneName[2] = (char)ex[ix++];
					if(ix >= ix_end) break;
				case 0x03:
					pp.toneName[3] = (char)ex[ix++];
					if(ix >= ix_end) break;
				case 0x04:
					pp.toneName[4] = (char)ex[ix++];
					if(ix >= ix_end) break;
				case 0x05:
					pp.toneName[5] = (char)ex[ix++];
					if(ix >= ix_end) break;
				case 0x06:
					pp.toneName[6] = (char)ex[ix++];
					if(ix >= ix_end) break;
				case 0x07:
					pp.toneName[7] = (char)ex[ix++];
					if(ix >= ix_end) break;
				case 0x08:
					pp.toneName[8] = (char)ex[ix++];
					if(ix >= ix_end) break;
				case 0x09:
					pp.toneName[9] = (char)ex[ix++];
					if(ix >= ix_end) break;
				case 0x0a:
					pp.toneName[10] = (char)ex[ix++];
					if(ix >= ix_end) break;
				case 0x0b:
					pp.toneName[11] = (char)ex[ix++];
					if(ix >= ix_end) break;
				case 0x0c:
					pp.toneName[12] = (char)ex[ix++];
					if(ix >= ix_end) break;
				case 0x0d:
					pp.toneName[13] = (char)ex[ix++];
					if(ix >= ix_end) break;
				case 0x0e:
					pp.toneName[14] = (char)ex[ix++];
					if(ix >= ix_end) break;
				case 0x0f:
					pp.toneName[15] = (char)ex[ix++];
					if(ix >= ix_end) break;
				// Addresses 0x10-0x18 and the other bare ix++ cases consume a byte without storing
				// it, so later addresses stay aligned.
				case 0x10: ix++;
					if(ix >= ix_end) break;
				case 0x11: ix++;
					if(ix >= ix_end) break;
				case 0x12: ix++;
					if(ix >= ix_end) break;
				case 0x13: ix++;
					if(ix >= ix_end) break;
				case 0x14: ix++;
					if(ix >= ix_end) break;
				case 0x15: ix++;
					if(ix >= ix_end) break;
				case 0x16: ix++;
					if(ix >= ix_end) break;
				case 0x17: ix++;
					if(ix >= ix_end) break;
				case 0x18: ix++;
					if(ix >= ix_end) break;
				case 0x19:
					pp.key = ex[ix++] & 0x7f;
					if(ix >= ix_end) break;
				case 0x1a:
					pp.pan = ex[ix++] & 0x7f;
					if(ix >= ix_end) break;
				case 0x1b:
					pp.lfoWave = ex[ix++] & 0x3;
					if(ix >= ix_end) break;
				case 0x1c:
					// << binds tighter than &, so this keeps bits 7-13 and replaces the low 7
					// bits; address 0x1d then sets the high 7 bits, e.g. low 0x00 and high 0x40
					// give 8192.
					pp.lfoFreq = (pp.lfoFreq & 0x7f << 7) | (ex[ix++] & 0x7f);
					if(ix >= ix_end) break;
				case 0x1d:
					pp.lfoFreq = (pp.lfoFreq & 0x7f) | ((ex[ix++] & 0x7f) << 7);
					if(ix >= ix_end) break;
				case 0x1e:
					pp.fl = ex[ix++] & 0x7f;
					if(ix >= ix_end) break;
				case 0x1f:
					// strc is masked to 0-15, one value per render routine.
					pp.strc = ex[ix++] & 0xf;
					if(ix >= ix_end) break;
				case 0x20: ix++;
					if(ix >= ix_end) break;
				case 0x21: ix++;
					if(ix >= ix_end) break;
				case 0x22: ix++;
					if(ix >= ix_end) break;
				case 0x23:
					pp.tlVelCtrl_0 = ex[ix++] & 0x7;
					if(ix >= ix_end) break;
				case 0x24:
					pp.mul_0 = ex[ix++] & 0xf;
					if(ix >= ix_end) break;
				case 0x25:
					// Tune is 14 bits written in two halves like lfoFreq; keyOn subtracts 8192, so
					// low 0x00 with high 0x40 is neutral.
					pp.tune_0 = (pp.tune_0 & 0x7f << 7) | (ex[ix++] & 0x7f);
					if(ix >= ix_end) break;
				case 0x26:
					pp.tune_0 = (pp.tune_0 & 0x7f) | ((ex[ix++] & 0x7f) << 7);
					if(ix >= ix_end) break;
				case 0x27:
					pp.lms_0 = ex[ix++] & 0xf;
					if(ix >= ix_end) break;
				case 0x28:
					// Wave number 0-7 picks one of the eight tables built by factoryDataReset.
					pp.wave_0 = ex[ix++] & 0x7;
					if(ix >= ix_end) break;
				case 0x29:
					pp.tl_0 = ex[ix++] & 0x7f;
					if(ix >= ix_end) break;
				case 0x2a:
					pp.ar_0 = ex[ix++] & 0x7f;
					if(ix >= ix_end) break;
				case 0x2b:
					pp.dr_0 = ex[ix++] & 0x7f;
					if(ix >= ix_end) break;
				case 0x2c:
					pp.sl_0 = ex[ix++] & 0x7f;
					if(ix >= ix_end) break;
				case 0x2d:
					pp.rr_0 = ex[ix++] & 0x7f;
					if(ix >= ix_end) break;
				case 0x2e:
					// kf 0-3 is the left shift keyOn applies to the key-follow table entry.
					pp.kf_0 = ex[ix++] & 0x3;
					if(ix >= ix_end) break;
				case 0x2f:
					// kfStart is the note at which the key-follow index is 127.
					pp.kfStart_0 = ex[ix++] & 0x7f;
					if(ix >= ix_end) break;
				case 0x30: ix++;
					if(ix >= ix_end) break;
				case 0x31: ix++;
					if(ix >= ix_end) break;
				case 0x32: ix++;
					if(ix >= ix_end) break;
				case 0x33:
					// Operators 1, 2 and 3 use the same parameter layout at 0x30, 0x40 and 0x50.
					pp.tlVelCtrl_1 = ex[ix++] & 0x7;
					if(ix >= ix_end) break;
				case 0x34:
					pp.mul_1 = ex[ix++] & 0xf;
					if(ix >= ix_end) break;
				case 0x35:
					pp.tune_1 = (pp.tune_1 & 0x7f << 7) | (ex[ix++] & 0x7f);
					if(ix >= ix_end) break;
				case 0x36:
					pp.tune_1 = (pp.tune_1 & 0x7f) | ((ex[ix++] & 0x7f) << 7);
					if(ix >= ix_end) break;
				case 0x37:
					pp.lms_1 = ex[ix++] & 0xf;
					if(ix >= ix_end) break;
				case 0x38:
					pp.wave_1 = ex[ix++] & 0x7;
					if(ix >= ix_end) break;
				case 0x39:
					pp.tl_1 = ex[ix++] & 0x7f;
					if(ix >= ix_end) break;
				case 0x3a:
					pp.ar_1 = ex[ix++] & 0x7f;
					if(ix >= ix_end) break;
				case 0x3b:
					pp.dr_1 = ex[ix++] & 0x7f;
					if(ix >= ix_end) break;
				case 0x3c:
					pp.sl_1 = ex[ix++] & 0x7f;
					if(ix >= ix_end) break;
				case 0x3d:
					pp.rr_1 = ex[ix++] & 0x7f;
					if(ix >= ix_end) break;
				case 0x3e:
					pp.kf_1 = ex[ix++] & 0x3;
					if(ix >= ix_end) break;
				case 0x3f:
					pp.kfStart_1 = ex[ix++] & 0x7f;
					if(ix >= ix_end) break;
				case 0x40: ix++;
					if(ix >= ix_end) break;
				case 0x41: ix++;
					if(ix >= ix_end) break;
				case 0x42: ix++;
					if(ix >= ix_end) break;
				case 0x43:
					pp.tlVelCtrl_2 = ex[ix++] & 0x7;
					if(ix >= ix_end) break;
				case 0x44:
					pp.mul_2 = ex[ix++] & 0xf;
					if(ix >= ix_end) break;
				case 0x45:
					pp.tune_2 = (pp.tune_2 & 0x7f << 7) | (ex[ix++] & 0x7f);
					if(ix >= ix_end) break;
				case 0x46:
					pp.tune_2 = (pp.tune_2 & 0x7f) | ((ex[ix++] & 0x7f) << 7);
					if(ix >= ix_end) break;
				case 0x47:
					pp.lms_2 = ex[ix++] & 0xf;
					if(ix >= ix_end) break;
				case 0x48:
					pp.wave_2 = ex[ix++] & 0x7;
					if(ix >= ix_end) break;
				case 0x49:
					pp.tl_2 = ex[ix++] & 0x7f;
					if(ix >= ix_end) break;
				case 0x4a:
					pp.ar_2 = ex[ix++] & 0x7f;
					if(ix >= ix_end) break;
				case 0x4b:
					pp.dr_2 = ex[ix++] & 0x7f;
					if(ix >= ix_end) break;
				case 0x4c:
					pp.sl_2 = ex[ix++] & 0x7f;
					if(ix >= ix_end) break;
				case 0x4d:
					pp.rr_2 = ex[ix++] & 0x7f;
					if(ix >= ix_end) break;
				case 0x4e:
					pp.kf_2 = ex[ix++] & 0x3;
					if(ix >= ix_end) break;
				case 0x4f:
					pp.kfStart_2 = ex[ix++] & 0x7f;
					if(ix >= ix_end) break;
				case 0x50: ix++;
					if(ix >= ix_end) break;
				case 0x51: ix++;
					if(ix >= ix_end) break;
				case 0x52: ix++;
					if(ix >= ix_end) break;
				case 0x53:
					pp.tlVelCtrl_3 = ex[ix++] & 0x7;
					if(ix >= ix_end) break;
				case 0x54:
					pp.mul_3 = ex[ix++] & 0xf;
					if(ix >= ix_end) break;
				case 0x55:
					pp.tune_3 = (pp.tune_3 & 0x7f << 7) | (ex[ix++] & 0x7f);
					if(ix >= ix_end) break;
				case 0x56:
					pp.tune_3 = (pp.tune_3 & 0x7f) | ((ex[ix++] & 0x7f) << 7);
					if(ix >= ix_end) break;
				case 0x57:
					pp.lms_3 = ex[ix++] & 0xf;
					if(ix >= ix_end) break;
				case 0x58:
					pp.wave_3 = ex[ix++] & 0x7;
					if(ix >= ix_end) break;
				case 0x59:
					pp.tl_3 = ex[ix++] & 0x7f;
					if(ix >= ix_end) break;
				case 0x5a:
					pp.ar_3 = ex[ix++] & 0x7f;
					if(ix >= ix_end) break;
				case 0x5b:
					pp.dr_3 = ex[ix++] & 0x7f;
					if(ix >= ix_end) break;
				case 0x5c:
					pp.sl_3 = ex[ix++] & 0x7f;
					if(ix >= ix_end) break;
				case 0x5d:
					pp.rr_3 = ex[ix++] & 0x7f;
					if(ix >= ix_end) break;
				case 0x5e:
					pp.kf_3 = ex[ix++] & 0x3;
					if(ix >= ix_end) break;
				case 0x5f:
					pp.kfStart_3 = ex[ix++] & 0x7f;
					break;
				}
				break;
			case 0x06:
				// The sampler preset number is the note that plays it in keyOnSampler.
				final SamplerPreset	spp = samplerPresets[ex[ix++] & 0x7f];
				val1 = ex[ix++] & 0xff;
				switch(val1) {
				default:
					return;
				case 0x00:
					spp.toneName[0] = (char)ex[ix++];
					if(ix >= ix_end) break;
				case 0x01:
					spp.toneName[1] = (char)ex[ix++];
					if(ix >= ix_end) break;
				case 0x02:
					spp.toneName[2] = (char)ex[ix++];
					if(ix >= ix_end) break;
				case 0x03:
					spp.toneName[3] = (char)ex[ix++];
					if(ix >= ix_end) break;
				case 0x04:
					spp.toneName[4] = (char)ex[ix++];
					if(ix >= ix_end) break;
				case 0x05:
					spp.toneName[5] = (char)ex[ix++];
					if(ix >= ix_end) break;
				case 0x06:
					spp.toneName[6] = (char)ex[ix++];
					if(ix >= ix_end) break;
				case 0x07:
					spp.toneName[7] = (char)ex[ix++];
					if(ix >= ix_end) break;
				case 0x08:
					spp.toneName[8] = (char)ex[ix++];
					if(ix >= ix_end) break;
				case 0x09:
					spp.toneName[9] = (char)ex[ix++];
					if(ix >= ix_end) break;
				case 0x0a:
					spp.toneName[10] = (char)ex[ix++];
					if(ix >= ix_end) break;
				case 0x0b:
					spp.toneName[11] = (char)ex[ix++];
					if(ix >= ix_end) break;
				case 0x0c:
					spp.toneName[12] = (char)ex[ix++];
					if(ix >= ix_end) break;
				case 0x0d:
					spp.toneName[13] = (char)ex[ix++];
					if(ix >= ix_end) break;
				case 0x0e:
					spp.toneName[14] = (char)ex[ix++];
					if(ix >= ix_end) break;
				case 0x0f:
					spp.toneName[15] = (char)ex[ix++];
					if(ix >= ix_end) break;
				case 0x10:
					// smplNum picks one of the 128 sample slots.
					spp.smplNum = ex[ix++] & 0x7f;
					if(ix >= ix_end) break;
				case 0x11:
					spp.pan = ex[ix++] & 0x7f;
					if(ix >= ix_end) break;
				case 0x12:
					// octv 0-15; keyOnSampler treats 8 as unshifted.
					spp.octv = ex[ix++] & 0xf;
					if(ix >= ix_end) break;
				case 0x13:
					// Same two-half 14-bit update as the FM tune values.
					spp.tune = (spp.tune & 0x7f << 7) | (ex[ix++] & 0x7f);
					if(ix >= ix_end) break;
				case 0x14:
					spp.tune = (spp.tune & 0x7f) | ((ex[ix++] & 0x7f) << 7);
					if(ix >= ix_end) break;
				case 0x15:
					spp.tl = ex[ix++] & 0x7f;
					if(ix >= ix_end) break;
				case 0x16:
					spp.ar = ex[ix++] & 0x7f;
					if(ix >= ix_end) break;
				case 0x17:
					spp.dr = ex[ix++] & 0x7f;
					if(ix >= ix_end) break;
				case 0x18:
					spp.sl = ex[ix++] & 0x7f;
					if(ix >= ix_end) break;
				case 0x19:
					spp.rr = ex[ix++] & 0x7f;
					break;
				}
				break;
			}
		}
	}

//============================================================================================ end of class SynthesizerFM4
}
