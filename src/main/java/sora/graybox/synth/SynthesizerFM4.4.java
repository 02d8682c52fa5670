package sora.graybox.synth;

/** 4オペレータ FM音源 */
public final class SynthesizerFM4 extends MultiTimberSynthBase {
    
    /**
     * One voice of the 4-operator FM synth. Bits 0x01, 0x02, 0x04 and 0x08 of state mark operators
     * 0 to 3 as running. The voice is killed only when the last running operator's envelope ends.
     */
    private class VoiceUnitFM4 extends VoiceUnitBase {

        private float[] _LOG2V_TABLE=null;
        /**
         * Integer results here serve as phase offsets in wave-table index units, for the
         * modulators and the feedback.
         */
        private int[] _LOG2V_TABLE_I = null;
        /**
         * Indexed by k1 & 0x1fff, so it needs 8192 entries.
         */
        private int[] _POW2_TABLE = null;
        /**
         * Indexed by k1 >> 13, one shift amount per 8192 steps of k1.
         */
        private int[] _POW2T_RS_TABLE = null;

        //O0(自己フィードバック)→O1, O2・O3は無変調で加算
        private void _proc1(float[] outL, float[] outR, int s2) {
            // Renders frames [startFrame, s2) and adds into outL and outR. s2 must not exceed
            // either buffer's length. O0 must be computed before O1 because its output oF is O1's
            // phase offset.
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
            float sL = 0;
            int s = startFrame;
            for (; s < s2; s++) {
                //LFO処理
                if (_lfoTimer <= 0) {
                    // Phase steps are recomputed only on an LFO tick, so changes to _pgKey or
                    // _pgBend made between ticks take effect at the next tick. The update runs
                    // before the operators, so the new step already moves this sample's phase.
                    int x = _lfoWaveTable[_lfoPhase];
                    {
                        // The product is scaled down by 2^11. For example, x = 1024 and _lfoMod_0
                        // = 4096 give an offset of 2048 on k1.
                        _lfoOutPM_0 = (x * _lfoMod_0) >> 11;
                        int k1 = _pgKey_0 + _pgBend + _lfoOutPM_0;
                        // k1 is a log-scale pitch with 13 fractional bits. The low 13 bits pick a
                        // value from _POW2_TABLE, and k1 >> 13 picks a right shift from
                        // _POW2T_RS_TABLE. k1 must stay non-negative and within that table's
                        // length. For example, k1 = 0x4123 uses _POW2_TABLE[0x0123] shifted by
                        // _POW2T_RS_TABLE[2].
                        _pgPhaseStep_0 = _POW2_TABLE[k1 & 0x1fff] >> _POW2T_RS_TABLE[k1 >> 13];
                    }
                    {
                        _lfoOutPM_1 = (x * _lfoMod_1) >> 11;
                        int k1 = _pgKey_1 + _pgBend + _lfoOutPM_1;
                        _pgPhaseStep_1 = _POW2_TABLE[k1 & 0x1fff] >> _POW2T_RS_TABLE[k1 >> 13];
                    }
                    {
                        _lfoOutPM_2 = (x * _lfoMod_2) >> 11;
                        int k1 = _pgKey_2 + _pgBend + _lfoOutPM_2;
                        _pgPhaseStep_2 = _POW2_TABLE[k1 & 0x1fff] >> _POW2T_RS_TABLE[k1 >> 13];
                    }
                    {
                        _lfoOutPM_3 = (x * _lfoMod_3) >> 11;
                        int k1 = _pgKey_3 + _pgBend + _lfoOutPM_3;
                        _pgPhaseStep_3 = _POW2_TABLE[k1 & 0x1fff] >> _POW2T_RS_TABLE[k1 >> 13];
                    }
                    // The phase steps by 2 through 256 entries, giving 128 ticks per LFO cycle.
                    _lfoPhase = (_lfoPhase + 2) & 255;
                    // _lfoTimer is a countdown in units of 1<<30 per tick. With _lfoTimerStep =
                    // 1<<24, a tick happens every 64 samples, so one LFO cycle spans 128 × 64 =
                    // 8192 samples.
                    _lfoTimer += (1 << 30);
                }
                //O0
                int oF = 0;
                if ((state & 0x01) != 0) {
                    if (_egCount_0 >= _egGate_0) {
                        // A result of 0 means this operator's envelope has no further stage.
                        if (_shiftEGState_0() == 0) {
                            // 0x0e is the other three operators' bits. If none of them is still
                            // running, the whole voice ends here.
                            if ((state & 0x0e) == 0) {
                                killProcess();
                                return;
                            } else {
                                state &= 0xfe;
                                _egCount_0 = (1 << 30) - 1;//このオペレータを停止し、EGカウンタを終端値に固定
                            }
                        } else {
                            // The envelope stage may have changed tables, so the cached reference
                            // is refreshed before the lookup below.
                            T0 = _egLevelTable_0;
                        }
                    }
                    // _egCount >> 18 maps the 30-bit counter to indices 0..4095. The (1<<30)-1 end
                    // value lands on index 4095, so each level table needs 4096 entries.
                    int G = T0[_egCount_0 >> 18] + _egTLv_0;
                    int kG = _pgPhase_0 >> 16;
                    // Precedence matters here: + binds tighter than &, so this reads (kG +
                    // feedback) & 2047 and wraps the shifted index into the 2048-entry wave table.
                    // The inner lookup is O0's own output at the current phase, offset by _fdbk
                    // and not by the envelope, and it is used as a phase offset for O0 itself.
                    oF = (LOGV_I[W0[kG + LOGV_I[W0[kG] + _fdbk] & 2047] + G]);
                    //EG,PGステップ
                    _egCount_0 += _egCountStep_0;
                    // The phase keeps 27 bits, and >> 16 yields table index 0..2047. A step of
                    // 1<<16 advances one entry per sample, so 2048 samples make one cycle.
                    _pgPhase_0 = (_pgPhase_0 + _pgPhaseStep_0) & 0x07ff_ffff;
                }

                //O1
                int oF_1 = oF;
                float sigF = 0;
                if ((state & 0x02) != 0) {
                    if (_egCount_1 >= _egGate_1) {
                        if (_shiftEGState_1() == 0) {
                            if ((state & 0x0d) == 0) {
                                killProcess();
                                return;
                            } else {
                                state &= 0xfd;
                                _egCount_1 = (1 << 30) - 1;//このオペレータを停止し、EGカウンタを終端値に固定
                            }
                        } else {
                            T1 = _egLevelTable_1;
                        }
                    }
                    int G = T1[_egCount_1 >> 18] + _egTLv_1;
                    int kG = _pgPhase_1 >> 16;
                    // The gain G is added to the wave value before the single LOGV lookup. LOGV's
                    // length must cover the largest wave value plus the largest G.
                    sigF = LOGV[W1[oF_1 + kG & 2047] + G];
                    //EG,PGステップ
                    _egCount_1 += _egCountStep_1;
                    _pgPhase_1 = (_pgPhase_1 + _pgPhaseStep_1) & 0x07ff_ffff;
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
                                _egCount_2 = (1 << 30) - 1;//このオペレータを停止し、EGカウンタを終端値に固定
                            }
                        } else {
                            T2 = _egLevelTable_2;
                        }
                    }
                    int G = T2[_egCount_2 >> 18] + _egTLv_2;
                    sigF += LOGV[W2[_pgPhase_2 >> 16] + G];
                    //EG,PGステップ
                    _egCount_2 += _egCountStep_2;
                    _pgPhase_2 = (_pgPhase_2 + _pgPhaseStep_2) & 0x07ff_ffff;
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
                                _egCount_3 = (1 << 30) - 1;//このオペレータを停止し、EGカウンタを終端値に固定
                            }
                        } else {
                            T3 = _egLevelTable_3;
                        }
                    }
                    int G = T3[_egCount_3 >> 18] + _egTLv_3;
                    sigF += LOGV[W3[_pgPhase_3 >> 16] + G];
                    //EG,PGステップ
                    _egCount_3 += _egCountStep_3;
                    _pgPhase_3 = (_pgPhase_3 + _pgPhaseStep_3) & 0x07ff_ffff;
                }
                // Output is added, not stored. Callers must clear the buffers before the first
                // voice renders.
                outL[s] += sigF * _vOutL;
                outR[s] += sigF * _vOutR;
                // The timer decrements after the sample, so a tick that comes due is handled at
                // the start of the next sample.
                _lfoTimer -= _lfoTimerStep;
            }
            // The next call resumes from here, so a block may be rendered in several calls with
            // rising s2.
            startFrame = s;
        }

        //O0(自己フィードバック)→O1, O2, O3 の並列キャリア
        private void _proc2(float[] outL, float[] outR, int s2) {
            // Same per-sample steps as _proc1, but O1, O2 and O3 all take oF as their phase offset
            // and are summed as carriers.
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
            float sL = 0;
            int s = startFrame;
            for (; s < s2; s++) {
                //LFO処理
                if (_lfoTimer <= 0) {
                    int x = _lfoWaveTable[_lfoPhase];
                    {
                        _lfoOutPM_0 = (x * _lfoMod_0) >> 11;
                        int k1 = _pgKey_0 + _pgBend + _lfoOutPM_0;
                        _pgPhaseStep_0 = _POW2_TABLE[k1 & 0x1fff] >> _POW2T_RS_TABLE[k1 >> 13];
                    }
                    {
                        _lfoOutPM_1 = (x * _lfoMod_1) >> 11;
                        int k1 = _pgKey_1 + _pgBend + _lfoOutPM_1;
                        _pgPhaseStep_1 = _POW2_TABLE[k1 & 0x1fff] >> _POW2T_RS_TABLE[k1 >> 13];
                    }
                    {
                        _lfoOutPM_2 = (x * _lfoMod_2) >> 11;
                        int k1 = _pgKey_2 + _pgBend + _lfoOutPM_2;
                        _pgPhaseStep_2 = _POW2_TABLE[k1 & 0x1fff] >> _POW2T_RS_TABLE[k1 >> 13];
                    }
                    {
                        _lfoOutPM_3 = (x * _lfoMod_3) >> 11;
                        int k1 = _pgKey_3 + _pgBend + _lfoOutPM_3;
                        _pgPhaseStep_3 = _POW2_TABLE[k1 & 0x1fff] >> _POW2T_RS_TABLE[k1 >> 13];
                    }
                    _lfoPhase = (_lfoPhase + 2) & 255;
                    _lfoTimer += (1 << 30);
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
                                _egCount_0 = (1 << 30) - 1;//このオペレータを停止し、EGカウンタを終端値に固定
                            }
                        } else {
                            T0 = _egLevelTable_0;
                        }
                    }
                    int G = T0[_egCount_0 >> 18] + _egTLv_0;
                    int kG = _pgPhase_0 >> 16;
                    oF = (LOGV_I[W0[kG + LOGV_I[W0[kG] + _fdbk] & 2047] + G]);
                    //EG,PGステップ
                    _egCount_0 += _egCountStep_0;
                    _pgPhase_0 = (_pgPhase_0 + _pgPhaseStep_0) & 0x07ff_ffff;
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
                                _egCount_1 = (1 << 30) - 1;//このオペレータを停止し、EGカウンタを終端値に固定
                            }
                        } else {
                            T1 = _egLevelTable_1;
                        }
                    }
                    int G = T1[_egCount_1 >> 18] + _egTLv_1;
                    // When O0 is stopped, oF stays 0 and every carrier runs unmodulated.
                    sigF = LOGV[W1[oF + (_pgPhase_1 >> 16) & 2047] + G];
                    //EG,PGステップ
                    _egCount_1 += _egCountStep_1;
                    _pgPhase_1 = (_pgPhase_1 + _pgPhaseStep_1) & 0x07ff_ffff;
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
                                _egCount_2 = (1 << 30) - 1;//このオペレータを停止し、EGカウンタを終端値に固定
                            }
                        } else {
                            T2 = _egLevelTable_2;
                        }
                    }
                    int G = T2[_egCount_2 >> 18] + _egTLv_2;
                    sigF += LOGV[W2[oF + (_pgPhase_2 >> 16) & 2047] + G];
                    //EG,PGステップ
                    _egCount_2 += _egCountStep_2;
                    _pgPhase_2 = (_pgPhase_2 + _pgPhaseStep_2) & 0x07ff_ffff;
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
                                _egCount_3 = (1 << 30) - 1;//このオペレータを停止し、EGカウンタを終端値に固定
                            }
                        } else {
                            T3 = _egLevelTable_3;
                        }
                    }
                    int G = T3[_egCount_3 >> 18] + _egTLv_3;
                    sigF += LOGV[W3[oF + (_pgPhase_3 >> 16) & 2047] + G];
                    //EG,PGステップ
                    _egCount_3 += _egCountStep_3;
                    _pgPhase_3 = (_pgPhase_3 + _pgPhaseStep_3) & 0x07ff_ffff;
                }
                outL[s] += sigF * _vOutL;
                outR[s] += sigF * _vOutR;
                _lfoTimer -= _lfoTimerStep;
            }
            startFrame = s;
        }

        //O0(自己フィードバック)→O1, O2→O3 の2系統
        private void _proc3(float[] outL, float[] outR, int s2) {
            // Same per-sample steps as _proc1, but with two pairs: O0 modulates O1, and O2
            // modulates O3. O2 must run before O3.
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
            float sL = 0;
            int s = startFrame;
            for (; s < s2; s++) {
                //LFO処理
                if (_lfoTimer <= 0) {
                    int x = _lfoWaveTable[_lfoPhase];
                    {
                        _lfoOutPM_0 = (x * _lfoMod_0) >> 11;
                        int k1 = _pgKey_0 + _pgBend + _lfoOutPM_0;
                        _pgPhaseStep_0 = _POW2_TABLE[k1 & 0x1fff] >> _POW2T_RS_TABLE[k1 >> 13];
                    }
                    {
                        _lfoOutPM_1 = (x * _lfoMod_1) >> 11;
                        int k1 = _pgKey_1 + _pgBend + _lfoOutPM_1;
                        _pgPhaseStep_1 = _POW2_TABLE[k1 & 0x1fff] >> _POW2T_RS_TABLE[k1 >> 13];
                    }
                    {
                        _lfoOutPM_2 = (x * _lfoMod_2) >> 11;
                        int k1 = _pgKey_2 + _pgBend + _lfoOutPM_2;
                        _pgPhaseStep_2 = _POW2_TABLE[k1 & 0x1fff] >> _POW2T_RS_TABLE[k1 >> 13];
                    }
                    {
                        _lfoOutPM_3 = (x * _lfoMod_3) >> 11;
                        int k1 = _pgKey_3 + _pgBend + _lfoOutPM_3;
                        _pgPhaseStep_3 = _POW2_TABLE[k1 & 0x1fff] >> _POW2T_RS_TABLE[k1 >> 13];
                    }
                    _lfoPhase = (_lfoPhase + 2) & 255;
                    _lfoTimer += (1 << 30);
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
                                _egCount_0 = (1 << 30) - 1;//このオペレータを停止し、EGカウンタを終端値に固定
                            }
                        } else {
                            T0 = _egLevelTable_0;
                        }
                    }
                    int G = T0[_egCount_0 >> 18] + _egTLv_0;
                    int kG = _pgPhase_0 >> 16;
                    oF = (LOGV_I[W0[kG + LOGV_I[W0[kG] + _fdbk] & 2047] + G]);
                    //EG,PGステップ
                    _egCount_0 += _egCountStep_0;
                    _pgPhase_0 = (_pgPhase_0 + _pgPhaseStep_0) & 0x07ff_ffff;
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
                                _egCount_1 = (1 << 30) - 1;//このオペレータを停止し、EGカウンタを終端値に固定
                            }
                        } else {
                            T1 = _egLevelTable_1;
                        }
                    }
                    int G = T1[_egCount_1 >> 18] + _egTLv_1;
                    sigF = LOGV[W1[oF + (_pgPhase_1 >> 16) & 2047] + G];
                    //EG,PGステップ
                    _egCount_1 += _egCountStep_1;
                    _pgPhase_1 = (_pgPhase_1 + _pgPhaseStep_1) & 0x07ff_ffff;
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
                                _egCount_2 = (1 << 30) - 1;//このオペレータを停止し、EGカウンタを終端値に固定
                            }
                        } else {
                            T2 = _egLevelTable_2;
                        }
                    }
                    int G = T2[_egCount_2 >> 18] + _egTLv_2;
                    // O2's integer output becomes O3's phase offset. It stays 0 when O2 is
                    // stopped.
                    O2 = LOGV_I[W2[_pgPhase_2 >> 16] + G];
                    //EG,PGステップ
                    _egCount_2 += _egCountStep_2;
                    _pgPhase_2 = (_pgPhase_2 + _pgPhaseStep_2) & 0x07ff_ffff;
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
                                _egCount_3 = (1 << 30) - 1;//このオペレータを停止し、EGカウンタを終端値に固定
                            }
                        } else {
                            T3 = _egLevelTable_3;
                        }
                    }
                    int G = T3[_egCount_3 >> 18] + _egTLv_3;
                    sigF += LOGV[W3[O2 + (_pgPhase_3 >> 16) & 2047] + G];
                    //EG,PGステップ
                    _egCount_3 += _egCountStep_3;
                    _pgPhase_3 = (_pgPhase_3 + _pgPhaseStep_3) & 0x07ff_ffff;
                }
                outL[s] += sigF * _vOutL;
                outR[s] += sigF * _vOutR;
                _lfoTimer -= _lfoTimerStep;
            }
            startFrame = s;
        }

        //LFO
        private int _lfoPhase = 0;
        /**
         * Counts down by _lfoTimerStep per sample, and 1<<30 is added back on each tick.
         */
        private int _lfoTimer = 0;
        private int _lfoTimerStep = 0;
        /**
         * Read at even indices 0..254 when _lfoPhase starts even.
         */
        private int[] _lfoWaveTable =null ;
        private int _pgBend = 0;
        /**
         * Added to O0's wave value in the inner feedback lookup, so LOGV_I must cover that sum.
         */
        private int _fdbk =0;//:OP0 フィードバック
        //OP0
        private int[] _waveTable_0 =null;
        private int _lfoMod_0 = 0;
        private int _lfoOutPM_0 = 0;
        /**
         * Log-scale pitch in 1/8192 steps of the shift table, combined with _pgBend and the LFO
         * offset.
         */
        private int _pgKey_0 = 0;

        private int _pgPhase_0 = 0;//: int 27Bit [0x0000_0000, 0x07ff_ffff]
        private int _pgPhaseStep_0 = 0;
        //ENV
        private int[] _egLevelTable_0 = null;
        /**
         * When running, this is kept below 1<<30 so that >> 18 stays within the level table.
         */
        private int _egCount_0 =0;
        private int _egCountStep_0 = 0;
        /**
         * Once _egCount_0 reaches this value, the envelope moves to its next stage.
         */
        private int _egGate_0 = 0;
        /**
         * A fixed offset added to every envelope level of this operator.
         */
        private int _egTLv_0 = 0;
        //OP1
        private int[] _waveTable_1 =null;
        private int _lfoMod_1 = 0;
        private int _lfoOutPM_1 = 0;
        private int _pgKey_1 = 0;

        private int _pgPhase_1 = 0;//: int 27Bit [0x0000_0000, 0x07ff_ffff]
        private int _pgPhaseStep_1 = 0;
        //ENV
        private int[] _egLevelTable_1 = null;
        private int _egCount_1 = 0;
        private int _egCountStep_1 = 0;
        private int _egGate_1 = 0;
        private int _egTLv_1 = 0;
        //OP2
        private int[] _waveTable_2 = null;
        private int _lfoMod_2 = 0;
        private int _lfoOutPM_2 = 0;
        private int _pgKey_2 = 0;

        private int _pgPhase_2 = 0;//: int 27Bit [0x0000_0000, 0x07ff_ffff]
        private int _pgPhaseStep_2 = 0;
        //ENV
        private int[] _egLevelTable_2 = null;
        private int _egCount_2 = 0;
        private int _egCountStep_2 = 0;
        private int _egGate_2 = 0;
        private int _egTLv_2 = 0;
        //OP3
        private int[] _waveTable_3 =null;
        private int _lfoMod_3 = 0;
        private int _lfoOutPM_3 = 0;
        private int _pgKey_3 = 0;

        private int _pgPhase_3 = 0;//: int 27Bit [0x0000_0000, 0x07ff_ffff]
        private int _pgPhaseStep_3 = 0;
        //ENV
        private int[] _egLevelTable_3 = null;
        private int _egCount_3 = 0;
        private int _egCountStep_3 = 0;
        private int _egGate_3 = 0;
        private int _egTLv_3 = 0;
    }
}
