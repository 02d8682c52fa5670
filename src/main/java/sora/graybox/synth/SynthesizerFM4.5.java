package sora.graybox.synth;

/**
 * Four-operator FM synthesizer. Per-voice rendering is done by VoiceUnitFM4 through several fixed
 * operator routings.
 */
public final class SynthesizerFM4 extends MultiTimberSynthBase {

    /**
     * Each operator's state is the set of fields suffixed _0 to _3. Bits 0x1, 0x2, 0x4 and 0x8 of
     * state mark operators 0 to 3 as active, and operator 3 produces the output in every routing
     * shown.
     */
    private class VoiceUnitFM4 extends VoiceUnitBase {
        private float[] _LOG2V_TABLE = null;
        private int[] _LOG2V_TABLE_I = null;
        private int[] _POW2_TABLE = null;
        /***
         * Right Shift Table for _POW2_TABLE
         */
        private int[] _POW2T_RS_TABLE = null;

        /**
         * _lfoTimer counts down by _lfoTimerStep each frame; when it reaches 0 or below, all four
         * phase steps are recomputed from the next LFO value.
         */
        private int _lfoPhase = 0;
        private int _lfoTimer = 0;
        private int _lfoTimerStep = 0;
        private int[] _lfoWaveTable = null;

        /**
         * _pgBend is added to every operator's pitch index alongside its own _pgKey.
         */
        private int _pgBend = 0;
        private int _fdbk = 0;

        private int[] _waveTable_0 = null;
        private int _lfoMod_0 = 0;
        private int   _lfoOutPM_0 = 0;
        private int   _pgKey_0 = 0;
        private int   _pgPhase_0 = 0;
        private int   _pgPhaseStep_0 = 0;
        private int[] _egLevelTable_0 = null;
        private int   _egCount_0 = 0;
        private int   _egCountStep_0 = 0;
        private int   _egGate_0 = 0;
        private int   _egTLv_0 = 0;

        private int[] _waveTable_1 = null;
        private int _lfoMod_1 = 0;
        private int   _lfoOutPM_1 = 0;
        private int   _pgKey_1 = 0;
        private int   _pgPhase_1 = 0;
        private int   _pgPhaseStep_1 = 0;
        private int[] _egLevelTable_1 = null;
        private int   _egCount_1 = 0;
        private int   _egCountStep_1 = 0;
        private int   _egGate_1 = 0;
        private int   _egTLv_1 = 0;

        private int[] _waveTable_2 = null;
        private int _lfoMod_2 = 0;
        private int   _lfoOutPM_2 = 0;
        private int   _pgKey_2 = 0;
        private int   _pgPhase_2 = 0;
        private int   _pgPhaseStep_2 = 0;
        private int[] _egLevelTable_2 = null;
        private int   _egCount_2 = 0;
        private int   _egCountStep_2 = 0;
        private int   _egGate_2 = 0;
        private int   _egTLv_2 = 0;

        private int[] _waveTable_3 = null;
        private int _lfoMod_3 = 0;
        private int   _lfoOutPM_3 = 0;
        private int   _pgKey_3 = 0;
        private int   _pgPhase_3 = 0;
        private int   _pgPhaseStep_3 = 0;
        private int[] _egLevelTable_3 = null;
        private int   _egCount_3 = 0;
        private int   _egCountStep_3 = 0;
        private int   _egGate_3 = 0;
        private int   _egTLv_3 = 0;

        /**
         * Routing: op0, with self-feedback, modulates op1; op1 and op2 are summed and modulate
         * op3, whose output is the only sound. The order matters because op1 reads op_val from
         * op0, and op2 adds to the mix_val that op1 assigns.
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

            // Renders from this.startFrame up to limit, exclusive, and stores the position back,
            // so one block can be rendered over several calls. limit must not exceed either
            // buffer's length.
            int startFrame = this.startFrame;
            while (startFrame < limit) {
                if (this._lfoTimer <= 0) {
                    int m;
                    final int lfoOutPM = this._lfoWaveTable[this._lfoPhase];
                    int     op_ps;

                    // Scales the shared LFO value by _lfoMod_0 / 2048. For example, lfoOutPM 200
                    // with _lfoMod_0 1024 adds 100 to the pitch index, and a negative LFO value
                    // can pull op_ps down toward 0.
                    m = (lfoOutPM * this._lfoMod_0) >> 11;
                    this._lfoOutPM_0 = m;
                    op_ps = this._pgKey_0 + this._pgBend + m;
                    // op_ps is split in two. Its low 13 bits pick one of 8192 entries of
                    // _POW2_TABLE, and op_ps >> 13 picks the shift. So op_ps must stay
                    // non-negative and op_ps >> 13 must stay inside _POW2T_RS_TABLE. For example,
                    // op_ps 20000 reads entry 3616 shifted by _POW2T_RS_TABLE[2].
                    this._pgPhaseStep_0 = this._POW2_TABLE[op_ps & 0x1fff] >> this._POW2T_RS_TABLE[op_ps >> 13];

                    m = (lfoOutPM * this._lfoMod_1) >> 11;
                    this._lfoOutPM_1 = m;
                    op_ps = this._pgKey_1 + this._pgBend + m;
                    this._pgPhaseStep_1 = this._POW2_TABLE[op_ps & 0x1fff] >> this._POW2T_RS_TABLE[op_ps >> 13];

                    m = (lfoOutPM * this._lfoMod_2) >> 11;
                    this._lfoOutPM_2 = m;
                    op_ps = this._pgKey_2 + this._pgBend + m;
                    this._pgPhaseStep_2 = this._POW2_TABLE[op_ps & 0x1fff] >> this._POW2T_RS_TABLE[op_ps >> 13];

                    m = (lfoOutPM * this._lfoMod_3) >> 11;
                    this._lfoOutPM_3 = m;
                    op_ps = this._pgKey_3 + this._pgBend + m;
                    this._pgPhaseStep_3 = this._POW2_TABLE[op_ps & 0x1fff] >> this._POW2T_RS_TABLE[op_ps >> 13];

                    // Steps by 2 through a 256-entry table, so from a start of 0 only even entries
                    // are read and one LFO cycle takes 128 updates.
                    this._lfoPhase = (this._lfoPhase + 2) & 0xff;
                    // Phase steps are recomputed once every 2^30 / _lfoTimerStep frames. For
                    // example, a step of 2^24 refreshes them every 64 frames. Adding to the
                    // remainder instead of resetting keeps the average period when the step does
                    // not divide 2^30. The timer's initial 0 makes the first frame compute the
                    // steps.
                    this._lfoTimer += 1 << 30;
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
                            // _shiftEGState_0 may replace the level table field, so the cached
                            // local has to be reloaded before the level read below.
                            egLevelTable_0 = _egLevelTable_0;
                        } else {
                            // 0xe tests the other three operators. While any of them is active,
                            // this operator only drops out and adds nothing from the next frame
                            // on; otherwise the whole voice ends.
                            if ((this.state & 0xe) != 0) {
                                this.state = this.state & 0xfe;
                                // Only reached after the bit is cleared, yet the level read below
                                // still runs once for this frame with the local table from before
                                // the shift. (2^30 - 1) >> 18 = 4095, so that read uses entry
                                // 4095, and every level table needs at least 4096 entries.
                                this._egCount_0 = (1<<30)-1;
                            } else {
                                // Returns at once; the frames left before limit are not rendered
                                // and startFrame is not written back.
                                killProcess();
                                return;
                            }
                        }
                    }
                    tlv     = egLevelTable_0[this._egCount_0 >> 18] + this._egTLv_0;
                    // self-feedback: op0's own wave, attenuated by _fdbk, modulates its phase
                    whAddr  = this._pgPhase_0 >> 16;
                    // Feedback reads the wave at the current phase with no envelope or _egTLv
                    // applied, so its depth depends on _fdbk alone.
                    whVal   = LOG2V_TABLE_I[_waveTable_0[whAddr] + this._fdbk];
                    whVal   = _waveTable_0[(whAddr + whVal) & 0x7ff];
                    // Wave value and level are added before the lookup, so the LOG2V tables must
                    // be long enough for the largest wave value plus the largest envelope level
                    // plus _egTLv.
                    tabVal  = whVal + tlv;
                    op_val  = LOG2V_TABLE_I[tabVal];

                    this._egCount_0 += this._egCountStep_0;
                    // The 27-bit phase shifted by 16 is always 0..2047 (0x7ffffff >> 16 = 0x7ff).
                    // Unmasked reads of the raw phase therefore need 2048-entry wave tables, while
                    // reads that add a modulator mask with 0x7ff to wrap.
                    this._pgPhase_0 = (this._pgPhase_0 + this._pgPhaseStep_0) & 0x7ffffff;
                }
                if ((this.state & 0x2) != 0) {
                    if (this._egCount_1 >= this._egGate_1) {
                        final int st = _shiftEGState_1();
                        if (st != 0) {
                            egLevelTable_1 = _egLevelTable_1;
                        } else {
                            if ((this.state & 0xd) != 0) {
                                this.state = this.state & 0xfd;
                                this._egCount_1 = (1<<30)-1;
                            } else {
                                killProcess();
                                return;
                            }
                        }
                    }
                    tlv     = egLevelTable_1[this._egCount_1 >> 18] + this._egTLv_1;
                    // If op0's bit is clear, op_val stays 0 and op1 runs unmodulated.
                    whAddr  = op_val + (this._pgPhase_1 >> 16);
                    whVal   = _waveTable_1[whAddr & 0x7ff];
                    tabVal  = whVal + tlv;
                    mix_val = LOG2V_TABLE_I[tabVal];

                    this._egCount_1 += this._egCountStep_1;
                    this._pgPhase_1 = (this._pgPhase_1 + this._pgPhaseStep_1) & 0x7ffffff;
                }
                if ((this.state & 0x4) != 0) {
                    if (this._egCount_2 >= this._egGate_2) {
                        final int st = _shiftEGState_2();
                        if (st != 0) {
                            egLevelTable_2 = _egLevelTable_2;
                        } else {
                            if ((this.state & 0xb) != 0) {
                                this.state = this.state & 0xfb;
                                this._egCount_2 = (1<<30)-1;
                            } else {
                                killProcess();
                                return;
                            }
                        }
                    }
                    tlv     = egLevelTable_2[this._egCount_2 >> 18] + this._egTLv_2;
                    whAddr  = this._pgPhase_2 >> 16;
                    whVal   = _waveTable_2[whAddr];
                    tabVal  = whVal + tlv;
                    mix_val += LOG2V_TABLE_I[tabVal];

                    this._egCount_2 += this._egCountStep_2;
                    this._pgPhase_2 = (this._pgPhase_2 + this._pgPhaseStep_2) & 0x7ffffff;
                }
                if ((this.state & 0x8) != 0) {
                    if (this._egCount_3 >= this._egGate_3) {
                        final int st = _shiftEGState_3();
                        // The last operator's envelope ending ends the voice outright, whatever
                        // bits the other operators still hold.
                        if (st == 0) {
                            killProcess();
                            return;
                        }
                        egLevelTable_3 = _egLevelTable_3;
                    }
                    tlv     = egLevelTable_3[this._egCount_3 >> 18] + this._egTLv_3;
                    whAddr  = mix_val + (this._pgPhase_3 >> 16);
                    whVal   = _waveTable_3[whAddr & 0x7ff];
                    tabVal  = whVal + tlv;
                    out     = LOG2V_TABLE[tabVal];

                    this._egCount_3 += this._egCountStep_3;
                    this._pgPhase_3 = (this._pgPhase_3 + this._pgPhaseStep_3) & 0x7ffffff;
                }

                // Output is added to what the buffers already hold, so several voices can mix into
                // one pair of buffers and clearing them is up to the caller.
                outL[startFrame] += out * this._vOutL;
                outR[startFrame] += out * this._vOutR;
                this._lfoTimer -= this._lfoTimerStep;
                startFrame++;
            }
            this.startFrame = startFrame;
        }

        /**
         * Routing: op1 modulates op2; op2 and op0, with self-feedback, are summed and modulate
         * op3. op0 must run after op2 here, because op2 assigns mix_val and would discard an
         * earlier contribution.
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
                    final int lfoOutPM = this._lfoWaveTable[this._lfoPhase];
                    int     op_ps;

                    m = (lfoOutPM * this._lfoMod_0) >> 11;
                    this._lfoOutPM_0 = m;
                    op_ps = this._pgKey_0 + this._pgBend + m;
                    this._pgPhaseStep_0 = this._POW2_TABLE[op_ps & 0x1fff] >> this._POW2T_RS_TABLE[op_ps >> 13];

                    m = (lfoOutPM * this._lfoMod_1) >> 11;
                    this._lfoOutPM_1 = m;
                    op_ps = this._pgKey_1 + this._pgBend + m;
                    this._pgPhaseStep_1 = this._POW2_TABLE[op_ps & 0x1fff] >> this._POW2T_RS_TABLE[op_ps >> 13];

                    m = (lfoOutPM * this._lfoMod_2) >> 11;
                    this._lfoOutPM_2 = m;
                    op_ps = this._pgKey_2 + this._pgBend + m;
                    this._pgPhaseStep_2 = this._POW2_TABLE[op_ps & 0x1fff] >> this._POW2T_RS_TABLE[op_ps >> 13];

                    m = (lfoOutPM * this._lfoMod_3) >> 11;
                    this._lfoOutPM_3 = m;
                    op_ps = this._pgKey_3 + this._pgBend + m;
                    this._pgPhaseStep_3 = this._POW2_TABLE[op_ps & 0x1fff] >> this._POW2T_RS_TABLE[op_ps >> 13];

                    this._lfoPhase = (this._lfoPhase + 2) & 0xff;
                    this._lfoTimer += 1 << 30;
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
                                this._egCount_1 = (1<<30)-1;
                            } else {
                                killProcess();
                                return;
                            }
                        }
                    }
                    tlv     = egLevelTable_1[this._egCount_1 >> 18] + this._egTLv_1;
                    whAddr  = this._pgPhase_1 >> 16;
                    whVal   = _waveTable_1[whAddr];
                    tabVal  = whVal + tlv;
                    op_val  = LOG2V_TABLE_I[tabVal];

                    this._egCount_1 += this._egCountStep_1;
                    this._pgPhase_1 = (this._pgPhase_1 + this._pgPhaseStep_1) & 0x7ffffff;
                }
                if ((this.state & 0x4) != 0) {
                    if (this._egCount_2 >= this._egGate_2) {
                        final int st = _shiftEGState_2();
                        if (st != 0) {
                            egLevelTable_2 = _egLevelTable_2;
                        } else {
                            if ((this.state & 0xb) != 0) {
                                this.state = this.state & 0xfb;
                                this._egCount_2 = (1<<30)-1;
                            } else {
                                killProcess();
                                return;
                            }
                        }
                    }
                    tlv     = egLevelTable_2[this._egCount_2 >> 18] + this._egTLv_2;
                    // If op1's bit is clear, op_val stays 0 and op2 runs unmodulated.
                    whAddr  = op_val + (this._pgPhase_2 >> 16);
                    whVal   = _waveTable_2[whAddr & 0x7ff];
                    tabVal  = whVal + tlv;
                    mix_val = LOG2V_TABLE_I[tabVal];

                    this._egCount_2 += this._egCountStep_2;
                    this._pgPhase_2 = (this._pgPhase_2 + this._pgPhaseStep_2) & 0x7ffffff;
                }
                if ((this.state & 0x1) != 0) {
                    if (this._egCount_0 >= this._egGate_0) {
                        final int st = _shiftEGState_0();
                        if (st != 0) {
                            egLevelTable_0 = _egLevelTable_0;
                        } else {
                            if ((this.state & 0xe) != 0) {
                                this.state = this.state & 0xfe;
                                this._egCount_0 = (1<<30)-1;
                            } else {
                                killProcess();
                                return;
                            }
                        }
                    }
                    tlv     = egLevelTable_0[this._egCount_0 >> 18] + this._egTLv_0;
                    // self-feedback: op0's own wave, attenuated by _fdbk, modulates its phase
                    whAddr  = this._pgPhase_0 >> 16;
                    whVal   = LOG2V_TABLE_I[_waveTable_0[whAddr] + this._fdbk];
                    whVal   = _waveTable_0[(whAddr + whVal) & 0x7ff];
                    tabVal  = whVal + tlv;
                    mix_val += LOG2V_TABLE_I[tabVal];

                    this._egCount_0 += this._egCountStep_0;
                    this._pgPhase_0 = (this._pgPhase_0 + this._pgPhaseStep_0) & 0x7ffffff;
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
                    tlv     = egLevelTable_3[this._egCount_3 >> 18] + this._egTLv_3;
                    whAddr  = mix_val + (this._pgPhase_3 >> 16);
                    whVal   = _waveTable_3[whAddr & 0x7ff];
                    tabVal  = whVal + tlv;
                    out     = LOG2V_TABLE[tabVal];

                    this._egCount_3 += this._egCountStep_3;
                    this._pgPhase_3 = (this._pgPhase_3 + this._pgPhaseStep_3) & 0x7ffffff;
                }

                outL[startFrame] += out * this._vOutL;
                outR[startFrame] += out * this._vOutR;
                this._lfoTimer -= this._lfoTimerStep;
                startFrame++;
            }
            this.startFrame = startFrame;
        }

        /**
         * Routing: op0, with self-feedback, and op1 are summed into op_val, which modulates op2;
         * op2 alone modulates op3. op0 must run first because it assigns op_val and op1 adds to
         * it.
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
                    final int lfoOutPM = this._lfoWaveTable[this._lfoPhase];
                    int     op_ps;

                    m = (lfoOutPM * this._lfoMod_0) >> 11;
                    this._lfoOutPM_0 = m;
                    op_ps = this._pgKey_0 + this._pgBend + m;
                    this._pgPhaseStep_0 = this._POW2_TABLE[op_ps & 0x1fff] >> this._POW2T_RS_TABLE[op_ps >> 13];

                    m = (lfoOutPM * this._lfoMod_1) >> 11;
                    this._lfoOutPM_1 = m;
                    op_ps = this._pgKey_1 + this._pgBend + m;
                    this._pgPhaseStep_1 = this._POW2_TABLE[op_ps & 0x1fff] >> this._POW2T_RS_TABLE[op_ps >> 13];

                    m = (lfoOutPM * this._lfoMod_2) >> 11;
                    this._lfoOutPM_2 = m;
                    op_ps = this._pgKey_2 + this._pgBend + m;
                    this._pgPhaseStep_2 = this._POW2_TABLE[op_ps & 0x1fff] >> this._POW2T_RS_TABLE[op_ps >> 13];

                    m = (lfoOutPM * this._lfoMod_3) >> 11;
                    this._lfoOutPM_3 = m;
                    op_ps = this._pgKey_3 + this._pgBend + m;
                    this._pgPhaseStep_3 = this._POW2_TABLE[op_ps & 0x1fff] >> this._POW2T_RS_TABLE[op_ps >> 13];

                    this._lfoPhase = (this._lfoPhase + 2) & 0xff;
                    this._lfoTimer += 1 << 30;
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
                                this._egCount_0 = (1<<30)-1;
                            } else {
                                killProcess();
                                return;
                            }
                        }
                    }
                    tlv     = egLevelTable_0[this._egCount_0 >> 18] + this._egTLv_0;
                    // self-feedback: op0's own wave, attenuated by _fdbk, modulates its phase
                    whAddr  = this._pgPhase_0 >> 16;
                    whVal   = LOG2V_TABLE_I[_waveTable_0[whAddr] + this._fdbk];
                    whVal   = _waveTable_0[(whAddr + whVal) & 0x7ff];
                    tabVal  = whVal + tlv;
                    op_val  = LOG2V_TABLE_I[tabVal];

                    this._egCount_0 += this._egCountStep_0;
                    this._pgPhase_0 = (this._pgPhase_0 + this._pgPhaseStep_0) & 0x7ffffff;
                }
                if ((this.state & 0x2) != 0) {
                    if (this._egCount_1 >= this._egGate_1) {
                        final int st = _shiftEGState_1();
                        if (st != 0) {
                            egLevelTable_1 = _egLevelTable_1;
                        } else {
                            if ((this.state & 0xd) != 0) {
                                this.state = this.state & 0xfd;
                                this._egCount_1 = (1<<30)-1;
                            } else {
                                killProcess();
                                return;
                            }
                        }
                    }
                    tlv     = egLevelTable_1[this._egCount_1 >> 18] + this._egTLv_1;
                    whAddr  = this._pgPhase_1 >> 16;
                    whVal   = _waveTable_1[whAddr];
                    tabVal  = whVal + tlv;
                    op_val  += LOG2V_TABLE_I[tabVal];

                    this._egCount_1 += this._egCountStep_1;
                    this._pgPhase_1 = (this._pgPhase_1 + this._pgPhaseStep_1) & 0x7ffffff;
                }
                if ((this.state & 0x4) != 0) {
                    if (this._egCount_2 >= this._egGate_2) {
                        final int st = _shiftEGState_2();
                        if (st != 0) {
                            egLevelTable_2 = _egLevelTable_2;
                        } else {
                            if ((this.state & 0xb) != 0) {
                                this.state = this.state & 0xfb;
                                this._egCount_2 = (1<<30)-1;
                            } else {
                                killProcess();
                                return;
                            }
                        }
                    }
                    tlv     = egLevelTable_2[this._egCount_2 >> 18] + this._egTLv_2;
                    whAddr  = op_val + (this._pgPhase_2 >> 16);
                    whVal   = _waveTable_2[whAddr & 0x7ff];
                    tabVal  = whVal + tlv;
                    mix_val = LOG2V_TABLE_I[tabVal];

                    this._egCount_2 += this._egCountStep_2;
                    this._pgPhase_2 = (this._pgPhase_2 + this._pgPhaseStep_2) & 0x7ffffff;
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
                    tlv     = egLevelTable_3[this._egCount_3 >> 18] + this._egTLv_3;
                    whAddr  = mix_val + (this._pgPhase_3 >> 16);
                    whVal   = _waveTable_3[whAddr & 0x7ff];
                    tabVal  = whVal + tlv;
                    out     = LOG2V_TABLE[tabVal];

                    this._egCount_3 += this._egCountStep_3;
                    this._pgPhase_3 = (this._pgPhase_3 + this._pgPhaseStep_3) & 0x7ffffff;
                }

                outL[startFrame] += out * this._vOutL;
                outR[startFrame] += out * this._vOutR;
                this._lfoTimer -= this._lfoTimerStep;
                startFrame++;
            }
            this.startFrame = startFrame;
        }
    }

}
