package sora.graybox.synth;

public final class SynthesizerFM4 extends MultiTimberSynthBase {

	/**
	 * Four-operator voice. Each operator n has its own wave table, phase, envelope counter and LFO
	 * depth in the *_n fields. Each _procN method wires the operators in a different fixed
	 * pattern.
	 */
	private class VoiceUnitFM4 extends VoiceUnitBase {
		
		private float[]	_LOG2V_TABLE	= null;
		private int[]	_LOG2V_TABLE_I	= null;

		private int[]	_POW2_TABLE		= null;
		private int[]	_POW2T_RS_TABLE	= null;

		private int	_lfoPhase		= 0;
		private int	_lfoTimer		= 0;
		private int	_lfoTimerStep	= 0;
		private int[]	_lfoWaveTable	= null;

		private int	_pgBend	= 0;
		private int	_fdbk	= 0;

		private int[]	_waveTable_0	= null;
		private int	_lfoMod_0		= 0;
		private int	_lfoOutPM_0		= 0;
		private int	_lfoOutAM_0		= 0;
		private int	_pgKey_0		= 0;
		private int	_pgPhase_0		= 0;
		private int	_pgPhaseStep_0	= 0;
		private int[]	_egLevelTable_0	= null;
		private int	_egCount_0		= 0;
		private int	_egCountStep_0	= 0;
		private int	_egGate_0		= 0;
		private int	_egTLv_0		= 0;

		private int[]	_waveTable_1	= null;
		private int	_lfoMod_1		= 0;
		private int	_lfoOutPM_1		= 0;
		private int	_lfoOutAM_1		= 0;
		private int	_pgKey_1		= 0;
		private int	_pgPhase_1		= 0;
		private int	_pgPhaseStep_1	= 0;
		private int[]	_egLevelTable_1	= null;
		private int	_egCount_1		= 0;
		private int	_egCountStep_1	= 0;
		private int	_egGate_1		= 0;
		private int	_egTLv_1		= 0;

		private int[]	_waveTable_2	= null;
		private int	_lfoMod_2		= 0;
		private int	_lfoOutPM_2		= 0;
		private int	_lfoOutAM_2		= 0;
		private int	_pgKey_2		= 0;
		private int	_pgPhase_2		= 0;
		private int	_pgPhaseStep_2	= 0;
		private int[]	_egLevelTable_2	= null;
		private int	_egCount_2		= 0;
		private int	_egCountStep_2	= 0;
		private int	_egGate_2		= 0;
		private int	_egTLv_2		= 0;

		private int[]	_waveTable_3	= null;
		private int	_lfoMod_3		= 0;
		private int	_lfoOutPM_3		= 0;
		private int	_lfoOutAM_3		= 0;
		private int	_pgKey_3		= 0;
		private int	_pgPhase_3		= 0;
		private int	_pgPhaseStep_3	= 0;
		private int[]	_egLevelTable_3	= null;
		private int	_egCount_3		= 0;
		private int	_egCountStep_3	= 0;
		private int	_egGate_3		= 0;
		private int	_egTLv_3		= 0;

/*
 *******************************************************************************
 * PROC
 *******************************************************************************
 */
		private void _proc7(final float[] outL, final float[] outR, final int loopToFrame){
			// Serial chain: operator 0, modulating itself, drives operator 1, 1 drives 2, and 2
			// drives 3; only operator 3 is heard. The LFO shifts pitch through the keys. Operators
			// 0 to 2 read the integer log table to get a phase offset, and operator 3 reads the
			// float table for the sample.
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
			// Resumes at startFrame. outL and outR must hold at least loopToFrame entries.
			for(f = startFrame; f < loopToFrame; ++f){
				if(_lfoTimer <= 0){
				//LFO process
					final int lfo = _lfoWaveTable[_lfoPhase];
				//Operator0 frequency modulate
					_lfoOutPM_0 = (lfo * _lfoMod_0) >> 11;
					final int key0 = _pgKey_0 + _pgBend + _lfoOutPM_0;
					// The low 13 bits pick an entry of _POW2_TABLE (8192 entries) and the rest
					// picks a right shift. For example, key 3*8192+100 gives _POW2_TABLE[100] >>
					// _POW2T_RS_TABLE[3]. A negative key indexes the shift table below zero and
					// throws.
					_pgPhaseStep_0 = _POW2_TABLE[key0 & 0x1fff] >> _POW2T_RS_TABLE[key0 >> 13];
				//Operator1 frequency modulate
					_lfoOutPM_1 = (lfo * _lfoMod_1) >> 11;
					final int key1 = _pgKey_1 + _pgBend + _lfoOutPM_1;
					_pgPhaseStep_1 = _POW2_TABLE[key1 & 0x1fff] >> _POW2T_RS_TABLE[key1 >> 13];
				//Operator2 frequency modulate
					_lfoOutPM_2 = (lfo * _lfoMod_2) >> 11;
					final int key2 = _pgKey_2 + _pgBend + _lfoOutPM_2;
					_pgPhaseStep_2 = _POW2_TABLE[key2 & 0x1fff] >> _POW2T_RS_TABLE[key2 >> 13];
				//Operator3 frequency modulate
					_lfoOutPM_3 = (lfo * _lfoMod_3) >> 11;
					final int key3 = _pgKey_3 + _pgBend + _lfoOutPM_3;
					_pgPhaseStep_3 = _POW2_TABLE[key3 & 0x1fff] >> _POW2T_RS_TABLE[key3 >> 13];
				//LFO Counters
					_lfoPhase += 2;
					_lfoPhase &= 0xFF;
					// Adding 2^30 instead of resetting keeps the leftover. With _lfoTimerStep at
					// 2^24 the LFO updates every 64 frames.
					_lfoTimer += 1073741824;
				}

			//OPERATOR_0 process
				int iS0;
				// Bit n of state enables operator n.
				if((state & 0x01) != 0){
				//Key-On !
					if(_egCount_0 >= _egGate_0){
					//Counter overflow -> Next EG
						if(_shiftEGState_0() != 0){
							// The egLT locals cache the level tables, so when _shiftEGState_0
							// switches the table the local must be reloaded, or the old table
							// keeps being read.
							egLT0 = _egLevelTable_0;
						}
					//All process off -> Exit
						else if((state & 0x0e) != 0){
							state &= 0xfe;
							// Parks the counter at 2^30-1, which gives level index 4095 after
							// >>18.
							_egCount_0 = 1073741823;
						}else{
							killProcess();
							// Returns without writing frame f and without updating startFrame.
							return;
						}
					}
					// Java binds + tighter than &, so the mask wraps the whole sum, phase index
					// plus modulation, into 0..2047. The inner lookup adds _fdbk to operator 0's
					// own wave value and feeds the result back as its phase offset.
					iS0 = lgi[wT0[(_pgPhase_0 >> 16) + lgi[wT0[(_pgPhase_0 >> 16)] + _fdbk] & 0x7ff] + egLT0[_egCount_0 >> 18] + _egTLv_0];
				//Counters
					_egCount_0 += _egCountStep_0;
					_pgPhase_0 += _pgPhaseStep_0;
					// The phase keeps 27 bits, so >>16 leaves 11 bits, a wave index of 0..2047;
					// for example 0x7FFFFFF >> 16 = 0x7FF.
					_pgPhase_0 &= 0x7FFFFFF;
				}else iS0 = 0;

			//OPERATOR_1 process
				int iS1;
				if((state & 0x02) != 0){
					if(_egCount_1 >= _egGate_1){
						if(_shiftEGState_1() != 0){
							egLT1 = _egLevelTable_1;
						}else if((state & 0x0d) != 0){
							state &= 0xfd;
							_egCount_1 = 1073741823;
						}else{
							killProcess();
							return;
						}
					}
					iS1 = lgi[wT1[((_pgPhase_1 >> 16) + iS0) & 0x7ff] + egLT1[_egCount_1 >> 18] + _egTLv_1];
					_egCount_1 += _egCountStep_1;
					_pgPhase_1 += _pgPhaseStep_1;
					_pgPhase_1 &= 0x7FFFFFF;
				}else iS1 = 0;

			//OPERATOR_2 process
				int iS2;
				if((state & 0x04) != 0){
					if(_egCount_2 >= _egGate_2){
						if(_shiftEGState_2() != 0){
							egLT2 = _egLevelTable_2;
						}else if((state & 0x0b) != 0){
							state &= 0xfb;
							_egCount_2 = 1073741823;
						}else{
							killProcess();
							return;
						}
					}
					iS2 = lgi[wT2[((_pgPhase_2 >> 16) + iS1) & 0x7ff] + egLT2[_egCount_2 >> 18] + _egTLv_2];
					_egCount_2 += _egCountStep_2;
					_pgPhase_2 += _pgPhaseStep_2;
					_pgPhase_2 &= 0x7FFFFFF;
				}else iS2 = 0;

			//OPERATOR_3 process
				if((state & 0x08) != 0){
					if(_egCount_3 >= _egGate_3){
						if(_shiftEGState_3() != 0){
							egLT3 = _egLevelTable_3;
						}else{
							killProcess();
							return;
						}
					}
					// If bit 0x08 is clear, s keeps its previous value, which is 0 at method
					// start.
					s = lg[wT3[((_pgPhase_3 >> 16) + iS2) & 0x7ff] + egLT3[_egCount_3 >> 18] + _egTLv_3];
					_egCount_3 += _egCountStep_3;
					_pgPhase_3 += _pgPhaseStep_3;
					_pgPhase_3 &= 0x7FFFFFF;
				}

			//Write
				outL[f] += s * _vOutL;
				outR[f] += s * _vOutR;

			//LFO Counter
				_lfoTimer -= _lfoTimerStep;
			}
			// The next call continues from loopToFrame.
			startFrame = f;
		}
/*
 *******************************************************************************
 * PROC
 *******************************************************************************
 */
		private void _proc8(final float[] outL, final float[] outR, final int loopToFrame){
			// All four operators are summed in parallel, and only operator 0 modulates itself. The
			// LFO changes level through the log-table index, not pitch.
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
					// Clearing bit 0 makes the offset even, so bit 0 of the log-table index stays
					// equal to bit 0 of the wave-table entry. Bit 31 is cleared as well.
					_lfoOutAM_0 = ((lfo * _lfoMod_0) >> 11) & 0x7FFFFFFE;
					_lfoOutAM_1 = ((lfo * _lfoMod_1) >> 11) & 0x7FFFFFFE;
					_lfoOutAM_2 = ((lfo * _lfoMod_2) >> 11) & 0x7FFFFFFE;
					_lfoOutAM_3 = ((lfo * _lfoMod_3) >> 11) & 0x7FFFFFFE;
					_lfoPhase += 2;
					_lfoPhase &= 0xFF;
					_lfoTimer += 1073741824;
				}

			//OPERATOR_0 process
				if((state & 0x01) != 0){
					if(_egCount_0 >= _egGate_0){
						if(_shiftEGState_0() != 0){
							egLT0 = _egLevelTable_0;
						}else if((state & 0x0e) != 0){
							state &= 0xfe;
							_egCount_0 = 1073741823;
						}else{
							killProcess();
							return;
						}
					}
					// Operator 0 sets s, and the later operators add to it.
					s = lg[wT0[(_pgPhase_0 >> 16) + lgi[wT0[(_pgPhase_0 >> 16)] + _fdbk] & 0x7ff] + egLT0[_egCount_0 >> 18] + _egTLv_0 + _lfoOutAM_0];
					_egCount_0 += _egCountStep_0;
					_pgPhase_0 += _pgPhaseStep_0;
					_pgPhase_0 &= 0x7FFFFFF;
				}else s = 0f;

			//OPERATOR_1 process
				if((state & 0x02) != 0){
					if(_egCount_1 >= _egGate_1){
						if(_shiftEGState_1() != 0){
							egLT1 = _egLevelTable_1;
						}else if((state & 0x0d) != 0){
							state &= 0xfd;
							_egCount_1 = 1073741823;
						}else{
							killProcess();
							return;
						}
					}
					s += lg[wT1[_pgPhase_1 >> 16] + egLT1[_egCount_1 >> 18] + _egTLv_1 + _lfoOutAM_1];
					_egCount_1 += _egCountStep_1;
					_pgPhase_1 += _pgPhaseStep_1;
					_pgPhase_1 &= 0x7FFFFFF;
				}

			//OPERATOR_2 process
				if((state & 0x04) != 0){
					if(_egCount_2 >= _egGate_2){
						if(_shiftEGState_2() != 0){
							egLT2 = _egLevelTable_2;
						}else if((state & 0x0b) != 0){
							state &= 0xfb;
							_egCount_2 = 1073741823;
						}else{
							killProcess();
							return;
						}
					}
					s += lg[wT2[_pgPhase_2 >> 16] + egLT2[_egCount_2 >> 18] + _egTLv_2 + _lfoOutAM_2];
					_egCount_2 += _egCountStep_2;
					_pgPhase_2 += _pgPhaseStep_2;
					_pgPhase_2 &= 0x7FFFFFF;
				}

			//OPERATOR_3 process
				if((state & 0x08) != 0){
					if(_egCount_3 >= _egGate_3){
						if(_shiftEGState_3() != 0){
							egLT3 = _egLevelTable_3;
						}else if((state & 0x07) != 0){
							state &= 0xf7;
							_egCount_3 = 1073741823;
						}else{
							killProcess();
							return;
						}
					}
					s += lg[wT3[_pgPhase_3 >> 16] + egLT3[_egCount_3 >> 18] + _egTLv_3 + _lfoOutAM_3];
					_egCount_3 += _egCountStep_3;
					_pgPhase_3 += _pgPhaseStep_3;
					_pgPhase_3 &= 0x7FFFFFF;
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
			// Operator 0 modulates operator 1, and operators 1, 2 and 3 are summed. Operator 0
			// itself is not heard.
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
					_lfoPhase &= 0xFF;
					_lfoTimer += 1073741824;
				}

			//OPERATOR_0 process
				int iS0;
				if((state & 0x01) != 0){
					if(_egCount_0 >= _egGate_0){
						if(_shiftEGState_0() != 0){
							egLT0 = _egLevelTable_0;
						}else if((state & 0x0e) != 0){
							state &= 0xfe;
							_egCount_0 = 1073741823;
						}else{
							killProcess();
							return;
						}
					}
					iS0 = lgi[wT0[(_pgPhase_0 >> 16) + lgi[wT0[(_pgPhase_0 >> 16)] + _fdbk] & 0x7ff] + egLT0[_egCount_0 >> 18] + _egTLv_0 + _lfoOutAM_0];
					_egCount_0 += _egCountStep_0;
					_pgPhase_0 += _pgPhaseStep_0;
					_pgPhase_0 &= 0x7FFFFFF;
				}else iS0 = 0;

			//OPERATOR_1 process
				if((state & 0x02) != 0){
					if(_egCount_1 >= _egGate_1){
						if(_shiftEGState_1() != 0){
							egLT1 = _egLevelTable_1;
						}else if((state & 0x0d) != 0){
							state &= 0xfd;
							_egCount_1 = 1073741823;
						}else{
							killProcess();
							return;
						}
					}
					s = lg[wT1[((_pgPhase_1 >> 16) + iS0) & 0x7ff] + egLT1[_egCount_1 >> 18] + _egTLv_1 + _lfoOutAM_1];
					_egCount_1 += _egCountStep_1;
					_pgPhase_1 += _pgPhaseStep_1;
					_pgPhase_1 &= 0x7FFFFFF;
				}else s = 0f;

			//OPERATOR_2 process
				if((state & 0x04) != 0){
					if(_egCount_2 >= _egGate_2){
						if(_shiftEGState_2() != 0){
							egLT2 = _egLevelTable_2;
						}else if((state & 0x0b) != 0){
							state &= 0xfb;
							_egCount_2 = 1073741823;
						}else{
							killProcess();
							return;
						}
					}
					s += lg[wT2[_pgPhase_2 >> 16] + egLT2[_egCount_2 >> 18] + _egTLv_2 + _lfoOutAM_2];
					_egCount_2 += _egCountStep_2;
					_pgPhase_2 += _pgPhaseStep_2;
					_pgPhase_2 &= 0x7FFFFFF;
				}

			//OPERATOR_3 process
				if((state & 0x08) != 0){
					if(_egCount_3 >= _egGate_3){
						if(_shiftEGState_3() != 0){
							egLT3 = _egLevelTable_3;
						}else if((state & 0x07) != 0){
							state &= 0xf7;
							_egCount_3 = 1073741823;
						}else{
							killProcess();
							return;
						}
					}
					s += lg[wT3[_pgPhase_3 >> 16] + egLT3[_egCount_3 >> 18] + _egTLv_3 + _lfoOutAM_3];
					_egCount_3 += _egCountStep_3;
					_pgPhase_3 += _pgPhaseStep_3;
					_pgPhase_3 &= 0x7FFFFFF;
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
			// Operator 0 modulates operators 1, 2 and 3 alike, and those three are summed.
			// Operator 0 itself is not heard.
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
					_lfoPhase &= 0xFF;
					_lfoTimer += 1073741824;
				}

			//OPERATOR_0 process
				if((state & 0x01) != 0){
					if(_egCount_0 >= _egGate_0){
						if(_shiftEGState_0() != 0){
							egLT0 = _egLevelTable_0;
						}else if((state & 0x0e) != 0){
							state &= 0xfe;
							_egCount_0 = 1073741823;
						}else{
							killProcess();
							return;
						}
					}
					iS0 = lgi[wT0[(_pgPhase_0 >> 16) + lgi[wT0[(_pgPhase_0 >> 16)] + _fdbk] & 0x7ff] + egLT0[_egCount_0 >> 18] + _egTLv_0 + _lfoOutAM_0];
					_egCount_0 += _egCountStep_0;
					_pgPhase_0 += _pgPhaseStep_0;
					_pgPhase_0 &= 0x7FFFFFF;
				}else iS0 = 0;

			//OPERATOR_1 process
				if((state & 0x02) != 0){
					if(_egCount_1 >= _egGate_1){
						if(_shiftEGState_1() != 0){
							egLT1 = _egLevelTable_1;
						}else if((state & 0x0d) != 0){
							state &= 0xfd;
							_egCount_1 = 1073741823;
						}else{
							killProcess();
							return;
						}
					}
					// As with operator 0, the mask applies to the sum: ((_pgPhase_1 >> 16) + iS0)
					// & 0x7ff.
					s = lg[wT1[(_pgPhase_1 >> 16) + iS0 & 0x7ff] + egLT1[_egCount_1 >> 18] + _egTLv_1 + _lfoOutAM_1];
					_egCount_1 += _egCountStep_1;
					_pgPhase_1 += _pgPhaseStep_1;
					_pgPhase_1 &= 0x7FFFFFF;
				}else s = 0f;

			//OPERATOR_2 process
				if((state & 0x04) != 0){
					if(_egCount_2 >= _egGate_2){
						if(_shiftEGState_2() != 0){
							egLT2 = _egLevelTable_2;
						}else if((state & 0x0b) != 0){
							state &= 0xfb;
							_egCount_2 = 1073741823;
						}else{
							killProcess();
							return;
						}
					}
					s += lg[wT2[(_pgPhase_2 >> 16) + iS0 & 0x7ff] + egLT2[_egCount_2 >> 18] + _egTLv_2 + _lfoOutAM_2];
					_egCount_2 += _egCountStep_2;
					_pgPhase_2 += _pgPhaseStep_2;
					_pgPhase_2 &= 0x7FFFFFF;
				}

			//OPERATOR_3 process
				if((state & 0x08) != 0){
					if(_egCount_3 >= _egGate_3){
						if(_shiftEGState_3() != 0){
							egLT3 = _egLevelTable_3;
						}else if((state & 0x07) != 0){
							state &= 0xf7;
							_egCount_3 = 1073741823;
						}else{
							killProcess();
							return;
						}
					}
					s += lg[wT3[(_pgPhase_3 >> 16) + iS0 & 0x7ff] + egLT3[_egCount_3 >> 18] + _egTLv_3 + _lfoOutAM_3];
					_egCount_3 += _egCountStep_3;
					_pgPhase_3 += _pgPhaseStep_3;
					_pgPhase_3 &= 0x7FFFFFF;
				}

			//Write
				outL[f] += s * _vOutL;
				outR[f] += s * _vOutR;

			//LFO Counter
				_lfoTimer -= _lfoTimerStep;
			}
			startFrame = f;
		}
	}

}
