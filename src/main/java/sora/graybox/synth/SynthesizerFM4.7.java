package sora.graybox.synth;

/**
 * Each _proc method of the voice renders one fixed routing of four operators, named in the comment
 * above that method.
 */
public final class SynthesizerFM4 extends MultiTimberSynthBase
{
    /**
     * Per-voice state. The fields suffixed _0 to _3 belong to the operator with that index, while
     * the LFO fields, _fdbk and the log tables are shared by all four operators.
     */
    private class VoiceUnitFM4 extends VoiceUnitBase
    {
        private float [] _LOG2V_TABLE   = null;
        private int   [] _LOG2V_TABLE_I = null;
        private int _lfoPhase     = 0;
        private int _lfoTimer     = 0;
        private int _lfoTimerStep = 0;
        private int []_lfoWaveTable = null;
        private int _fdbk         =   0;
        private int []_waveTable_0  = null;
        private int _lfoMod_0     = 0;
        private int _lfoOutAM_0   = 0;
        private int _pgPhase_0    = 0;
        private int _pgPhaseStep_0= 0;
        private int []_egLevelTable_0= null;
        private int _egCount_0    = 0;
        private int _egCountStep_0= 0;
        private int _egGate_0     = 0;
        private int _egTLv_0      = 0;
        private int []_waveTable_1  = null;
        private int _lfoMod_1     = 0;
        private int _lfoOutAM_1   = 0;
        private int _pgPhase_1    = 0;
        private int _pgPhaseStep_1= 0;
        private int []_egLevelTable_1= null;
        private int _egCount_1    = 0;
        private int _egCountStep_1= 0;
        private int _egGate_1     = 0;
        private int _egTLv_1      = 0;
        private int []_waveTable_2  = null;
        private int _lfoMod_2     = 0;
        private int _lfoOutAM_2   = 0;
        private int _pgPhase_2    = 0;
        private int _pgPhaseStep_2= 0;
        private int []_egLevelTable_2= null;
        private int _egCount_2    = 0;
        private int _egCountStep_2= 0;
        private int _egGate_2     = 0;
        private int _egTLv_2      = 0;
        private int []_waveTable_3  = null;
        private int _lfoMod_3     = 0;
        private int _lfoOutAM_3   = 0;
        private int _pgPhase_3    = 0;
        private int _pgPhaseStep_3= 0;
        private int []_egLevelTable_3= null;
        private int _egCount_3    = 0;
        private int _egCountStep_3= 0;
        private int _egGate_3     = 0;
        private int _egTLv_3      = 0;

        // op0 (self feedback) -> op1, op2 -> op3; op1 and op3 are summed
        private void _procB(float [] oL, float [] oR, int tSamples)
        {
            // The tables are copied to locals for the loop, and only the envelope tables are
            // reloaded inside it. A change to a wave or log table field therefore takes effect
            // from the next call.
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
            // This renders frames startFrame up to tSamples - 1; nothing is written when
            // startFrame is already at or past tSamples.
            for (i= startFrame; i < tSamples; i++) {
                // The LFO runs on its own countdown. Each sample subtracts _lfoTimerStep and each
                // refill adds 0x40000000, so the LFO advances every 0x40000000 / _lfoTimerStep
                // samples; a step of 0x01000000 gives one update per 64 samples. With a step of
                // zero it updates at most once and then holds.
                if (_lfoTimer <= 0) {
                    int _lfoWave = _lfoWaveTable[_lfoPhase];
                    // The mask makes the LFO term always even and never negative, so it never
                    // changes the low bit of the sum it is added to.
                    _lfoOutAM_0 = (_lfoWave * _lfoMod_0) >> 11 & 0x7FFFFFFE;
                    _lfoOutAM_1 = (_lfoWave * _lfoMod_1) >> 11 & 0x7FFFFFFE;
                    _lfoOutAM_2 = (_lfoWave * _lfoMod_2) >> 11 & 0x7FFFFFFE;
                    _lfoOutAM_3 = (_lfoWave * _lfoMod_3) >> 11 & 0x7FFFFFFE;

                    // The phase moves by 2 within 0..255, so one LFO cycle takes 128 updates.
                    _lfoPhase = (_lfoPhase +  2) & 0xFF;
                    _lfoTimer += 0x40000000;
                }

                int _vOutA;
                // State bits 0x1, 0x2, 0x4 and 0x8 mark operators 0 to 3 as running. A cleared bit
                // skips that operator, and its contribution is zero.
                if ((state & 0x1) != 0) {
                    // When the counter reaches the gate, the envelope moves to its next segment. A
                    // zero result means no segment is left. If any other operator bit (0xE) is
                    // still set, only this operator is switched off; otherwise the whole voice is
                    // killed and the method returns at once.
                    if (_egCount_0 >= _egGate_0) {
                        if (_shiftEGState_0() != 0) {
                            // The local table is reloaded after the shift because the shift can
                            // point _egLevelTable_0 at another table; without this the loop would
                            // keep reading the previous segment's levels.
                            _vEgTble_0 = _egLevelTable_0;
                        } else if ((state & 0xE) != 0) {
                            // operator finished; park its envelope counter
                            state &= 0xFE;
                            _egCount_0 = 0x3FFFFFFF;
                        } else {
                            killProcess();
                            return;
                        }
                    }

                    // The top bits of the envelope counter pick the level entry; for example, a
                    // counter of 0x40000 gives index 1.
                    int idx = _egCount_0 >> 18;
                    int _vAtt = _vEgTble_0[idx] + _egTLv_0 + _lfoOutAM_0;

                    // The phase keeps 16 fraction bits, so >> 16 yields an index of 0..2047. A
                    // step of 0x10000 moves one entry per sample and completes a cycle every 2048
                    // samples.
                    int tPhase = _pgPhase_0 >> 16;
                    // Self feedback uses the operator's own wave value at the current phase,
                    // attenuated by _fdbk, as a phase offset in table entries. It does not use the
                    // previous output sample.
                    int tV = _vLog2VI[_vWaveTbl_0[tPhase] + _fdbk];
                    // The & 0x7FF wraps the modulated index into the 2048-entry wave table, and a
                    // negative offset also wraps: tPhase 3 with tV -5 gives -2, which becomes
                    // 2046.
                    _vOutA = _vLog2VI[_vWaveTbl_0[(tPhase + tV) & 0x7FF] + _vAtt];

                    _egCount_0   += _egCountStep_0;
                    _pgPhase_0   += _pgPhaseStep_0;
                    // The mask keeps the phase within 27 bits, so the index from >> 16 never
                    // exceeds 0x7FF.
                    _pgPhase_0   &= 0x7FFFFFF;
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
                            _egCount_1 = 0x3FFFFFFF;
                        } else {
                            killProcess();
                            return;
                        }
                    }

                    int idx = _egCount_1 >> 18;
                    int _vAtt = _vEgTble_1[idx] + _egTLv_1 + _lfoOutAM_1;

                    int tPhase = _pgPhase_1 >> 16;
                    // The modulator output is an integer from the int log table and is added
                    // straight to the phase index, so it acts as a phase offset measured in table
                    // entries.
                    int tV     = _vOutA + tPhase;
                    // Carriers read the float table because their value goes to the output;
                    // modulators read the int table because their value becomes an index.
                    _vOutB = _vLog2V[_vWaveTbl_1[tV & 0x7FF] + _vAtt];

                    _egCount_1   += _egCountStep_1;
                    _pgPhase_1   += _pgPhaseStep_1;
                    _pgPhase_1  &= 0x7FFFFFF;
                } else {
                    _vOutB = 0;
                }

                if ((state & 0x4) != 0) {
                    if (_egCount_2 >= _egGate_2) {
                        if (_shiftEGState_2() != 0) {
                            _vEgTble_2 = _egLevelTable_2;
                        } else if ((state & 0xB) != 0) {
                            state &= 0xFB;
                            _egCount_2 = 0x3FFFFFFF;
                        } else {
                            killProcess();
                            return;
                        }
                    }

                    int idx = _egCount_2 >> 18;
                    int _vAtt = _vEgTble_2[idx] + _egTLv_2 + _lfoOutAM_2;

                    int tPhase = _pgPhase_2 >> 16;
                    // _vOutA is reused for op2 once op1 has consumed op0's value; op2 has no
                    // modulator in this routing.
                    _vOutA = _vLog2VI[_vWaveTbl_2[tPhase] + _vAtt];

                    _egCount_2   += _egCountStep_2;
                    _pgPhase_2   += _pgPhaseStep_2;
                    _pgPhase_2  &= 0x7FFFFFF;
                } else {
                    _vOutA = 0;
                }

                if ((state & 0x8) != 0) {
                    if (_egCount_3 >= _egGate_3) {
                        if (_shiftEGState_3() != 0) {
                            _vEgTble_3 = _egLevelTable_3;
                        } else if ((state & 0x7) != 0) {
                            state &= 0xF7;
                            _egCount_3 = 0x3FFFFFFF;
                        } else {
                            killProcess();
                            return;
                        }
                    }

                    int idx = _egCount_3 >> 18;
                    int _vAtt = _vEgTble_3[idx] + _egTLv_3 + _lfoOutAM_3;

                    int tPhase = _pgPhase_3 >> 16;
                    int tV     = _vOutA + tPhase;
                    // With op1 stopped, _vOutB starts at 0 and only op3 is heard; with op3
                    // stopped, only op1 reaches the mix.
                    _vOutB  += _vLog2V[_vWaveTbl_3[tV & 0x7FF] + _vAtt];

                    _egCount_3   += _egCountStep_3;
                    _pgPhase_3   += _pgPhaseStep_3;
                    _pgPhase_3  &= 0x7FFFFFF;
                }

                // The output is added into oL and oR rather than stored, so the caller must clear
                // them first, and both must hold at least tSamples frames.
                oL[i] += _vOutB * _vOutL;
                oR[i] += _vOutB * _vOutR;

                _lfoTimer -= _lfoTimerStep;
            }


            // The next call resumes rendering from here.
            startFrame = i;
        }

        // op0 (self feedback) -> op1, (op1 + op2) -> op3
        private void _procC(float [] oL, float [] oR, int tSamples)
        {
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

                    _lfoPhase = (_lfoPhase +  2) & 0xFF;
                    _lfoTimer += 0x40000000;
                }

                int _vOutA;
                if ((state & 0x1) != 0) {
                    if (_egCount_0 >= _egGate_0) {
                        if (_shiftEGState_0() != 0) {
                            _vEgTble_0 = _egLevelTable_0;
                        } else if ((state & 0xE) != 0) {
                            state &= 0xFE;
                            _egCount_0 = 0x3FFFFFFF;
                        } else {
                            killProcess();
                            return;
                        }
                    }

                    int idx = _egCount_0 >> 18;
                    int _vAtt = _vEgTble_0[idx] + _egTLv_0 + _lfoOutAM_0;

                    int tPhase = _pgPhase_0 >> 16;
                    int tV = _vLog2VI[_vWaveTbl_0[tPhase] + _fdbk];
                    _vOutA = _vLog2VI[_vWaveTbl_0[(tPhase + tV) & 0x7FF] + _vAtt];

                    _egCount_0   += _egCountStep_0;
                    _pgPhase_0   += _pgPhaseStep_0;
                    _pgPhase_0   &= 0x7FFFFFF;
                } else {
                    _vOutA = 0;
                }

                int _vOutB;
                if ((state & 0x2) != 0) {
                    if (_egCount_1 >= _egGate_1) {
                        if (_shiftEGState_1() != 0) {
                            _vEgTble_1 = _egLevelTable_1;
                        } else if ((state & 0xD) != 0) {
                            state &= 0xFD;
                            _egCount_1 = 0x3FFFFFFF;
                        } else {
                            killProcess();
                            return;
                        }
                    }

                    int idx = _egCount_1 >> 18;
                    int _vAtt = _vEgTble_1[idx] + _egTLv_1 + _lfoOutAM_1;

                    int tPhase = _pgPhase_1 >> 16;
                    int tV     = _vOutA + tPhase;
                    _vOutB = _vLog2VI[_vWaveTbl_1[tV & 0x7FF] + _vAtt];

                    _egCount_1   += _egCountStep_1;
                    _pgPhase_1   += _pgPhaseStep_1;
                    _pgPhase_1  &= 0x7FFFFFF;
                } else {
                    _vOutB = 0;
                }

                if ((state & 0x4) != 0) {
                    if (_egCount_2 >= _egGate_2) {
                        if (_shiftEGState_2() != 0) {
                            _vEgTble_2 = _egLevelTable_2;
                        } else if ((state & 0xB) != 0) {
                            state &= 0xFB;
                            _egCount_2 = 0x3FFFFFFF;
                        } else {
                            killProcess();
                            return;
                        }
                    }

                    int idx = _egCount_2 >> 18;
                    int _vAtt = _vEgTble_2[idx] + _egTLv_2 + _lfoOutAM_2;

                    int tPhase = _pgPhase_2 >> 16;
                    // op2 is unmodulated, and its int output is added to op1's, so op3 sees the
                    // sum as a single phase offset.
                    _vOutB += _vLog2VI[_vWaveTbl_2[tPhase] + _vAtt];

                    _egCount_2   += _egCountStep_2;
                    _pgPhase_2   += _pgPhaseStep_2;
                    _pgPhase_2  &= 0x7FFFFFF;
                }

                if ((state & 0x8) != 0) {
                    if (_egCount_3 >= _egGate_3) {
                        // op3 is the only carrier in this routing, so the end of its envelope
                        // kills the voice even while other operators are still running.
                        if (_shiftEGState_3() == 0) {
                            killProcess();
                            return;
                        }
                        _vEgTble_3 = _egLevelTable_3;
                    }

                    int idx = _egCount_3 >> 18;
                    int _vAtt = _vEgTble_3[idx] + _egTLv_3 + _lfoOutAM_3;

                    int tPhase = _pgPhase_3 >> 16;
                    int tV     = _vOutB + tPhase;
                    fOut  = _vLog2V[_vWaveTbl_3[tV & 0x7FF] + _vAtt];

                    _egCount_3   += _egCountStep_3;
                    _pgPhase_3   += _pgPhaseStep_3;
                    _pgPhase_3  &= 0x7FFFFFF;
                }

                // If op3's bit is clear, fOut stays 0 for the whole call.
                oL[i] += fOut * _vOutL;
                oR[i] += fOut * _vOutR;

                _lfoTimer -= _lfoTimerStep;
            }


            startFrame = i;
        }

        // op1 -> op2, (op2 + op0 with self feedback) -> op3
        private void _procD(float [] oL, float [] oR, int tSamples)
        {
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

                    _lfoPhase = (_lfoPhase +  2) & 0xFF;
                    _lfoTimer += 0x40000000;
                }

                // op1 runs first because op2 reads its output in the same frame.
                int _vOutB;
                if ((state & 0x2) != 0) {
                    if (_egCount_1 >= _egGate_1) {
                        if (_shiftEGState_1() != 0) {
                            _vEgTble_1 = _egLevelTable_1;
                        } else if ((state & 0xD) != 0) {
                            state &= 0xFD;
                            _egCount_1 = 0x3FFFFFFF;
                        } else {
                            killProcess();
                            return;
                        }
                    }

                    int idx = _egCount_1 >> 18;
                    int _vAtt = _vEgTble_1[idx] + _egTLv_1 + _lfoOutAM_1;

                    int tPhase = _pgPhase_1 >> 16;
                    _vOutB = _vLog2VI[_vWaveTbl_1[tPhase] + _vAtt];

                    _egCount_1   += _egCountStep_1;
                    _pgPhase_1   += _pgPhaseStep_1;
                    _pgPhase_1  &= 0x7FFFFFF;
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
                            _egCount_2 = 0x3FFFFFFF;
                        } else {
                            killProcess();
                            return;
                        }
                    }

                    int idx = _egCount_2 >> 18;
                    int _vAtt = _vEgTble_2[idx] + _egTLv_2 + _lfoOutAM_2;

                    int tPhase = _pgPhase_2 >> 16;
                    int tV     = _vOutB + tPhase;
                    _vOutA = _vLog2VI[_vWaveTbl_2[tV & 0x7FF] + _vAtt];

                    _egCount_2   += _egCountStep_2;
                    _pgPhase_2   += _pgPhaseStep_2;
                    _pgPhase_2  &= 0x7FFFFFF;
                } else {
                    _vOutA = 0;
                }

                if ((state & 0x1) != 0) {
                    if (_egCount_0 >= _egGate_0) {
                        if (_shiftEGState_0() != 0) {
                            _vEgTble_0 = _egLevelTable_0;
                        } else if ((state & 0xE) != 0) {
                            state &= 0xFE;
                            _egCount_0 = 0x3FFFFFFF;
                        } else {
                            killProcess();
                            return;
                        }
                    }

                    int idx = _egCount_0 >> 18;
                    int _vAtt = _vEgTble_0[idx] + _egTLv_0 + _lfoOutAM_0;

                    int tPhase = _pgPhase_0 >> 16;
                    int tV = _vLog2VI[_vWaveTbl_0[tPhase] + _fdbk];
                    // op0 is added after op2 has been computed, so op0 reaches only op3 and never
                    // modulates op2.
                    _vOutA += _vLog2VI[_vWaveTbl_0[(tPhase + tV) & 0x7FF] + _vAtt];

                    _egCount_0   += _egCountStep_0;
                    _pgPhase_0   += _pgPhaseStep_0;
                    _pgPhase_0   &= 0x7FFFFFF;
                }

                if ((state & 0x8) != 0) {
                    if (_egCount_3 >= _egGate_3) {
                        // As in the other single-carrier routings, the end of op3's envelope ends
                        // the voice regardless of the other bits.
                        if (_shiftEGState_3() == 0) {
                            killProcess();
                            return;
                        }
                        _vEgTble_3 = _egLevelTable_3;
                    }

                    int idx = _egCount_3 >> 18;
                    int _vAtt = _vEgTble_3[idx] + _egTLv_3 + _lfoOutAM_3;

                    int tPhase = _pgPhase_3 >> 16;
                    int tV     = _vOutA + tPhase;
                    fOut  = _vLog2V[_vWaveTbl_3[tV & 0x7FF] + _vAtt];

                    _egCount_3   += _egCountStep_3;
                    _pgPhase_3   += _pgPhaseStep_3;
                    _pgPhase_3  &= 0x7FFFFFF;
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

                    _lfoPhase = (_lfoPhase +  2) & 0xFF;
                    _lfoTimer += 0x40000000;
                }

                int _vOutA;
                if ((state & 0x1) != 0) {
                    if (_egCount_0 >= _egGate_0) {
                        if (_shiftEGState_0() != 0) {
                            _vEgTble_0 = _egLevelTable_0;
                        } else if ((state & 0xE) != 0) {
                            state &= 0xFE;
                            _egCount_0 = 0x3FFFFFFF;
                        } else {
                            killProcess();
                            return;
                        }
                    }

                    int idx = _egCount_0 >> 18;
                    int _vAtt = _vEgTble_0[idx] + _egTLv_0 + _lfoOutAM_0;

                    int tPhase = _pgPhase_0 >> 16;
                    int tV = _vLog2VI[_vWaveTbl_0[tPhase] + _fdbk];
                    _vOutA = _vLog2VI[_vWaveTbl_0[(tPhase + tV) & 0x7FF] + _vAtt];

                    _egCount_0   += _egCountStep_0;
                    _pgPhase_0   += _pgPhaseStep_0;
                    _pgPhase_0   &= 0x7FFFFFF;
                } else {
                    _vOutA = 0;
                }

                if ((state & 0x2) != 0) {
                    if (_egCount_1 >= _egGate_1) {
                        if (_shiftEGState_1() != 0) {
                            _vEgTble_1 = _egLevelTable_1;
                        } else if ((state & 0xD) != 0) {
                            state &= 0xFD;
                            _egCount_1 = 0x3FFFFFFF;
                        } else {
                            killProcess();
                            return;
                        }
                    }

                    int idx = _egCount_1 >> 18;
                    int _vAtt = _vEgTble_1[idx] + _egTLv_1 + _lfoOutAM_1;

                    int tPhase = _pgPhase_1 >> 16;
                    // op1 is unmodulated and is added to op0's output, so op2 is modulated by
                    // their sum.
                    _vOutA += _vLog2VI[_vWaveTbl_1[tPhase] + _vAtt];

                    _egCount_1   += _egCountStep_1;
                    _pgPhase_1   += _pgPhaseStep_1;
                    _pgPhase_1  &= 0x7FFFFFF;
                }

                int _vOutB;
                if ((state & 0x4) != 0) {
                    if (_egCount_2 >= _egGate_2) {
                        if (_shiftEGState_2() != 0) {
                            _vEgTble_2 = _egLevelTable_2;
                        } else if ((state & 0xB) != 0) {
                            state &= 0xFB;
                            _egCount_2 = 0x3FFFFFFF;
                        } else {
                            killProcess();
                            return;
                        }
                    }

                    int idx = _egCount_2 >> 18;
                    int _vAtt = _vEgTble_2[idx] + _egTLv_2 + _lfoOutAM_2;

                    int tPhase = _pgPhase_2 >> 16;
                    int tV     = _vOutA + tPhase;
                    _vOutB = _vLog2VI[_vWaveTbl_2[tV & 0x7FF] + _vAtt];

                    _egCount_2   += _egCountStep_2;
                    _pgPhase_2   += _pgPhaseStep_2;
                    _pgPhase_2  &= 0x7FFFFFF;
                } else {
                    _vOutB = 0;
                }

                if ((state & 0x8) != 0) {
                    if (_egCount_3 >= _egGate_3) {
                        // The end of op3's envelope ends the voice, because op3 is the only
                        // operator that reaches the output here.
                        if (_shiftEGState_3() == 0) {
                            killProcess();
                            return;
                        }
                        _vEgTble_3 = _egLevelTable_3;
                    }

                    int idx = _egCount_3 >> 18;
                    int _vAtt = _vEgTble_3[idx] + _egTLv_3 + _lfoOutAM_3;

                    int tPhase = _pgPhase_3 >> 16;
                    int tV     = _vOutB + tPhase;
                    fOut  = _vLog2V[_vWaveTbl_3[tV & 0x7FF] + _vAtt];

                    _egCount_3   += _egCountStep_3;
                    _pgPhase_3   += _pgPhaseStep_3;
                    _pgPhase_3  &= 0x7FFFFFF;
                }

                oL[i] += fOut * _vOutL;
                oR[i] += fOut * _vOutR;

                _lfoTimer -= _lfoTimerStep;
            }


            startFrame = i;
        }

    }
}
