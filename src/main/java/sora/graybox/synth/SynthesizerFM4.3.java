package sora.graybox.synth;

/**
    4-operator FM synthesis.
 */
public final class SynthesizerFM4
    extends MultiTimberSynthBase
{
    private class VoiceUnitFM4
        extends VoiceUnitBase
    {
        private float[] _LOG2V_TABLE = null;
        private int[] _LOG2V_TABLE_I = null;
        private int[] _POW2_TABLE = null;
        private int[] _POW2T_RS_TABLE = null;
        private int[] _POW2T_KEY_TABLE = null;
        private int[] _EG_TOTAL_LEVEL_TABLE = null;
        private int[] _EG_LEVEL_TABLE_UP = null;
        private int[] _EG_LEVEL_TABLE_DW = null;
        private int[] _EG_KEY_TABLE = null;
        private int[] _EG_POW2T_RS_TABLE = null;
        private int[] _EG_CNT_GATE_TABLE = null;
        private int[] _MUL_TABLE = null;
        private int[][] _LFO_WAVE_TABLES = null;

        int pgSamplePow2tIdx = 0;
        int egPow2tIdx = 0;
        int lfoTimerCoef = 0;

        /**
         * All three volume stages use the 0 dB table, and pan uses the sine table.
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

        VoicePart[] VOICE_PARTS = null;
        SampleData[] SAMPLE_DATAS = null;
        SamplerPreset[] SAMPLER_PRESETS = null;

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
         * This field initializer runs after super() and before the constructor body, so the array
         * exists when the constructor fills it, even though it is declared below.
         */
        private final MultiTimberSynthBase.Function_PRC[] _PROC_PTRS = new MultiTimberSynthBase.Function_PRC[16];

        private void _proc0(float[] audioBufferL, float[] audioBufferR, int count) {
            int[] egLevelTable_0 = _egLevelTable_0, egLevelTable_1 = _egLevelTable_1,
                egLevelTable_2 = _egLevelTable_2, egLevelTable_3 = _egLevelTable_3;
            float[] outLog2V = _LOG2V_TABLE;
            int[] outLog2I = _LOG2V_TABLE_I;
            int[] waveTable_0 = _waveTable_0, waveTable_1 = _waveTable_1, waveTable_2 = _waveTable_2, waveTable_3 = _waveTable_3;
            float out = 0;
            int index;
            // count is the end index, not a length; each call resumes at startFrame.
            for (index = startFrame; index < count; ++index) {
                if (_lfoTimer <= 0) {
                    int pmIdx = _lfoWaveTable[_lfoPhase];
                        // >> 11 scales wave × (modulation × sensitivity) back down; the sum with
                        // key and bend feeds the same step formula as key-on.
                        _lfoOutPM_0 = (pmIdx * _lfoMod_0) >> 11;
                        pmIdx = _pgKey_0 + _pgBend + _lfoOutPM_0;
                        // The low 13 bits of pmIdx pick a _POW2_TABLE entry and the upper bits
                        // pick a right shift, so every 8192 added to pmIdx moves one step in
                        // _POW2T_RS_TABLE. pmIdx must stay non-negative and inside that table, or
                        // the lookup throws.
                        _pgPhaseStep_0 = _POW2_TABLE[pmIdx & 0x1fff] >> _POW2T_RS_TABLE[pmIdx >> 13];
                        pmIdx = _lfoWaveTable[_lfoPhase];
                        _lfoOutPM_1 = (pmIdx * _lfoMod_1) >> 11;
                        pmIdx = _pgKey_1 + _pgBend + _lfoOutPM_1;
                        _pgPhaseStep_1 = _POW2_TABLE[pmIdx & 0x1fff] >> _POW2T_RS_TABLE[pmIdx >> 13];
                        pmIdx = _lfoWaveTable[_lfoPhase];
                        _lfoOutPM_2 = (pmIdx * _lfoMod_2) >> 11;
                        pmIdx = _pgKey_2 + _pgBend + _lfoOutPM_2;
                        _pgPhaseStep_2 = _POW2_TABLE[pmIdx & 0x1fff] >> _POW2T_RS_TABLE[pmIdx >> 13];
                        pmIdx = _lfoWaveTable[_lfoPhase];
                        _lfoOutPM_3 = (pmIdx * _lfoMod_3) >> 11;
                        pmIdx = _pgKey_3 + _pgBend + _lfoOutPM_3;
                        _pgPhaseStep_3 = _POW2_TABLE[pmIdx & 0x1fff] >> _POW2T_RS_TABLE[pmIdx >> 13];
                    // Steps of 2 masked to 0xff give 128 LFO updates per cycle over a 256-entry
                    // wave table.
                    _lfoPhase = (_lfoPhase + 2) & 0xff;
                    // Adding keeps the remainder, so updates come every 0x40000000 / _lfoTimerStep
                    // frames on average; a step of 0x01000000 updates every 64 frames. With
                    // _lfoTimer starting at 0, the first frame always updates.
                    _lfoTimer += 0x40000000;
                }
                    float sample = 0;
                    if ((state & 1) != 0) {
                        if (_egCount_0 >= _egGate_0) {
                            if (_shiftEGState_0() != 0) {
                                egLevelTable_0 = _egLevelTable_0;
                            }
                            else {
                                // Other operators still sound, so only this one is switched off
                                // and its counter parked just below the attack gate. Otherwise the
                                // voice ends, returning before startFrame is stored.
                                if ((state & 0xe) != 0) {
                                    state &= 0xfe;
                                    _egCount_0 = 0x3fffffff;
                                }
                                else {
                                    killProcess();
                                    return;
                                }
                            }
                        }
                        // _egCount >> 18 maps the counter onto the level table: counts below the
                        // 0x40000000 attack gate give indices up to 4095, and the parked value
                        // 0x3fffffff gives 4095.
                        int pmIdx = egLevelTable_0[_egCount_0 >> 18] + _egTLv_0;
                        //  Operator 0 modulates itself through the feedback amount.
                        int xyIdx = _fdbk;
                        xyIdx += waveTable_0[_pgPhase_0 >> 16];
                        // The _LOG2V_TABLE_I value shifts the read position in wave-table steps;
                        // the 0x7ff mask wraps it into the same 2048-entry range that _pgPhase_0
                        // >> 16 spans.
                        xyIdx = waveTable_0[((_pgPhase_0 >> 16) + outLog2I[xyIdx]) & 0x7ff];
                        // The wave table yields an index into _LOG2V_TABLE; envelope and total
                        // level are added to that index, so level changes act on the lookup, not
                        // on the float sample.
                        sample = outLog2V[xyIdx + pmIdx];
                        _egCount_0 += _egCountStep_0;
                        _pgPhase_0 += _pgPhaseStep_0;
                        // A 27-bit phase gives 0..2047 after >> 16, one wave-table cycle.
                        _pgPhase_0 &= 0x7ffffff;
                    }
                    
                    if ((state & 2) != 0) {
                        if (_egCount_1 >= _egGate_1) {
                            if (_shiftEGState_1() != 0) {
                                egLevelTable_1 = _egLevelTable_1;
                            }
                            else {
                                if ((state & 0xd) != 0) {
                                    state &= 0xfd;
                                    _egCount_1 = 0x3fffffff;
                                }
                                else {
                                    killProcess();
                                    return;
                                }
                            }
                        }
                        int pmIdx = egLevelTable_1[_egCount_1 >> 18] + _egTLv_1;
                        int xyIdx = _pgPhase_1 >> 16;
                        xyIdx = waveTable_1[xyIdx];
                        sample += outLog2V[xyIdx + pmIdx];
                        _egCount_1 += _egCountStep_1;
                        _pgPhase_1 += _pgPhaseStep_1;
                        _pgPhase_1 &= 0x7ffffff;
                    }
                    
                    if ((state & 4) != 0) {
                        if (_egCount_2 >= _egGate_2) {
                            if (_shiftEGState_2() != 0) {
                                egLevelTable_2 = _egLevelTable_2;
                            }
                            else {
                                if ((state & 0xb) != 0) {
                                    state &= 0xfb;
                                    _egCount_2 = 0x3fffffff;
                                }
                                else {
                                    killProcess();
                                    return;
                                }
                            }
                        }
                        int pmIdx = egLevelTable_2[_egCount_2 >> 18] + _egTLv_2;
                        int xyIdx = _pgPhase_2 >> 16;
                        xyIdx = waveTable_2[xyIdx];
                        sample += outLog2V[xyIdx + pmIdx];
                        _egCount_2 += _egCountStep_2;
                        _pgPhase_2 += _pgPhaseStep_2;
                        _pgPhase_2 &= 0x7ffffff;
                    }
                    
                    if ((state & 8) != 0) {
                        if (_egCount_3 >= _egGate_3) {
                            if (_shiftEGState_3() != 0) {
                                egLevelTable_3 = _egLevelTable_3;
                            }
                            else {
                                if ((state & 0x7) != 0) {
                                    state &= 0xf7;
                                    _egCount_3 = 0x3fffffff;
                                }
                                else {
                                    killProcess();
                                    return;
                                }
                            }
                        }
                        int pmIdx = egLevelTable_3[_egCount_3 >> 18] + _egTLv_3;
                        int xyIdx = _pgPhase_3 >> 16;
                        xyIdx = waveTable_3[xyIdx];
                        sample += outLog2V[xyIdx + pmIdx];
                        _egCount_3 += _egCountStep_3;
                        _pgPhase_3 += _pgPhaseStep_3;
                        _pgPhase_3 &= 0x7ffffff;
                    }
                
                // Adds into the buffers, so the caller must clear them, and several voices can mix
                // into one buffer.
                audioBufferL[index] += sample * _vOutL;
                audioBufferR[index] += sample * _vOutR;

                _lfoTimer -= _lfoTimerStep;
            }
            startFrame = index;
        }

        private int _ptBend = 0;
        private int _ptBendSens = 0;
            private int _lfoPhase = 0;
            private int _lfoTimer = 0;
            private int _lfoTimerStep = 0;
            private int[] _lfoWaveTable = null;
            private int _pgBend = 0;
            private int _fdbk = 0;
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
                
                private int[] _waveTable_1 = null;
                private int _lfoMod_1 = 0;
                private int _lfoModSens_1 = 0;
                private int _lfoOutPM_1 = 0;
                private int _pgKey_1 = 0;
                private int _pgPhase_1 = 0;
                private int _pgPhaseStep_1 = 0;
                    private int[] _egLevelTable_1 = null;
                    private int _egCount_1 = 0;
                    private int _egCountStep_1 = 0;
                    private int _egGate_1 = 0;
                        private int _egTLv_1 = 0;
                
                private int[] _waveTable_2 = null;
                private int _lfoMod_2 = 0;
                private int _lfoModSens_2 = 0;
                private int _lfoOutPM_2 = 0;
                private int _pgKey_2 = 0;
                private int _pgPhase_2 = 0;
                private int _pgPhaseStep_2 = 0;
                    private int[] _egLevelTable_2 = null;
                    private int _egCount_2 = 0;
                    private int _egCountStep_2 = 0;
                    private int _egGate_2 = 0;
                        private int _egTLv_2 = 0;
                
                private int[] _waveTable_3 = null;
                private int _lfoMod_3 = 0;
                private int _lfoModSens_3 = 0;
                private int _lfoOutPM_3 = 0;
                private int _pgKey_3 = 0;
                private int _pgPhase_3 = 0;
                private int _pgPhaseStep_3 = 0;
                    private int[] _egLevelTable_3 = null;
                    private int _egCount_3 = 0;
                    private int _egCountStep_3 = 0;
                    private int _egGate_3 = 0;
                        private int _egTLv_3 = 0;
        private int _pgPhaseAFP = 0;
        private int _plbkE = 0;
        private int _loopE = 0;
        private int _loopF = 0;
        private int _loopFk = 0;

        void keyOnSampler(final int ch, final int key, final int velo) {
            // Bit 0 marks operator 0 as active; the processes and the pitch updates test it.
            state = 0x11;
            partNumber = ch;
            noteNumber = key;
            final VoicePart part = VOICE_PARTS[partNumber];
            SamplerPreset prst = SAMPLER_PRESETS[noteNumber];
            final SampleData sdat = SAMPLE_DATAS[prst.smplNum];
            // A preset whose sample has no data kills the voice at once, and process is left
            // unchanged.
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
                _vPtVol = _mainVolTable[part.ccValues[7]];
                _vPtExp = _exprVolTable[part.ccValues[11]];
                _vVel = _veloVolTable[velo];
                _vVol = _vVel * _masterVolume;
                // Output gain is the product of part volume, expression, velocity and master
                // volume.
                _vOut = _vPtVol * _vPtExp * _vVol;
                _prPan = prst.pan;
                // Left and right indices always sum to 256; pan 64 with CC10 at 64 reads entry 128
                // for both. pan + CC10 must stay within 0..256.
                _vPanL = _panTable[_prPan + part.ccValues[10]];
                _vPanR = _panTable[256 - _prPan - part.ccValues[10]];
                _vOutL = _vOut * _vPanL;
                _vOutR = _vOut * _vPanR;
                    _ptBendSens = _POW2T_KEY_TABLE[part.bendSens];
                    // Pitch bend is centred at 8192; 12288 gives +4096, and >> 13 then yields half
                    // of _ptBendSens.
                    _ptBend = part.pitchBend - 8192;
                _pgBend = ((_ptBend * _ptBendSens) >> 13);
                // octv 8 and tune 8192 are the zero points; octv 9 adds 8192, one step of the
                // shift table.
                _pgKey_0 = ((prst.octv - 8) << 13) + (prst.tune - 8192) + sdat.pgSample + pgSamplePow2tIdx;
                    int pmIdx = _pgKey_0 + _pgBend;
                    _pgPhaseStep_0 = _POW2_TABLE[pmIdx & 0x1fff] >> _POW2T_RS_TABLE[pmIdx >> 13];
                    _pgPhase_0 = sdat.plbkS;
                    _pgPhaseAFP = 0;
                _egTLv_0 = _EG_TOTAL_LEVEL_TABLE[prst.tl];
                _egCntEnvBtm_0 = _EG_CNT_GATE_TABLE[128 - prst.tl];
                _egSL_0 = prst.sl;
                _egCntEnvSus_0 = _EG_CNT_GATE_TABLE[_egSL_0];
                // Clamping keeps the sustain gate at or below the bottom gate, so decay stops no
                // later than the bottom count.
                if (_egCntEnvSus_0 > _egCntEnvBtm_0) {
                    _egCntEnvSus_0 = _egCntEnvBtm_0;
                }
                // Each rate unit adds 1024, so 8 units equal one shift step of _EG_POW2T_RS_TABLE.
                pmIdx = (prst.dr << 10) + egPow2tIdx;
                _egCountStepDR_0 = _POW2_TABLE[pmIdx & 0x1fff] >> _EG_POW2T_RS_TABLE[pmIdx >> 13];
                pmIdx = (prst.rr << 10) + egPow2tIdx;
                _egCountStepRR_0 = _POW2_TABLE[pmIdx & 0x1fff] >> _EG_POW2T_RS_TABLE[pmIdx >> 13];
                // Rates below 127 start with an attack from count 0 up to 0x40000000; 127 skips
                // the attack.
                if (prst.ar < 127) {
                    _egCount_0 = 0;
                    _egLevelTable_0 = _EG_LEVEL_TABLE_UP;
                    _egGate_0 = 0x40000000;
                    pmIdx = (prst.ar << 10) + egPow2tIdx;
                    _egCountStep_0 = _POW2_TABLE[pmIdx & 0x1fff] >> _EG_POW2T_RS_TABLE[pmIdx >> 13];
                    _egState_0 = 1;
                }
                else {
                    _egLevelTable_0 = _EG_LEVEL_TABLE_DW;
                    _egCount_0 = 0;
                    // SL 0 means no decay: with step 0 the count never reaches 0x7fffffff, so
                    // state 4 holds until the step changes.
                    if (_egSL_0 > 0) {
                        _egGate_0 = _egCntEnvSus_0;
                        _egCountStep_0 = _egCountStepDR_0;
                        _egState_0 = 2;
                    }
                    else {
                        _egGate_0 = 0x7fffffff;
                        _egCountStep_0 = 0;
                        _egState_0 = 4;
                    }
                }
                // Two-channel samples use the stereo process; any other channel count is played as
                // mono.
                process = sdat.channelCount == 2 ? this::_procSmpl2ch : this::_procSmpl1ch;
            }
        }

        void updateLfoFrequency(final int k) {
            // A larger k drains the LFO timer faster, so the LFO updates more often.
            _lfoTimerStep = lfoTimerCoef * k;
        }
        /**
         * Recomputes the phase step of each active operator at once, keeping its current LFO
         * offset; the next LFO update in _proc0 recomputes all four anyway.
         */
        @Override
        void updPartBendSens(final int bend) {
            _ptBendSens = _POW2T_KEY_TABLE[bend];
            _pgBend = ((_ptBend * _ptBendSens) >> 13);
            if ((state & 1) != 0) {
                int pmIdx = _pgKey_0 + _pgBend + _lfoOutPM_0;
                _pgPhaseStep_0 = _POW2_TABLE[pmIdx & 0x1fff] >> _POW2T_RS_TABLE[pmIdx >> 13];
            }
            if ((state & 2) != 0) {
                int pmIdx = _pgKey_1 + _pgBend + _lfoOutPM_1;
                _pgPhaseStep_1 = _POW2_TABLE[pmIdx & 0x1fff] >> _POW2T_RS_TABLE[pmIdx >> 13];
            }
            if ((state & 4) != 0) {
                int pmIdx = _pgKey_2 + _pgBend + _lfoOutPM_2;
                _pgPhaseStep_2 = _POW2_TABLE[pmIdx & 0x1fff] >> _POW2T_RS_TABLE[pmIdx >> 13];
            }
            if ((state & 8) != 0) {
                int pmIdx = _pgKey_3 + _pgBend + _lfoOutPM_3;
                _pgPhaseStep_3 = _POW2_TABLE[pmIdx & 0x1fff] >> _POW2T_RS_TABLE[pmIdx >> 13];
            }
        }
        /**
         * The new bend applies at once to each active operator, keeping its current LFO offset.
         */
        @Override
        void updPartPitchBend(final int bend) {
            _ptBend = bend - 8192;
            _pgBend = ((_ptBend * _ptBendSens) >> 13);
            if ((state & 1) != 0) {
                int pmIdx = _pgKey_0 + _pgBend + _lfoOutPM_0;
                _pgPhaseStep_0 = _POW2_TABLE[pmIdx & 0x1fff] >> _POW2T_RS_TABLE[pmIdx >> 13];
            }
            if ((state & 2) != 0) {
                int pmIdx = _pgKey_1 + _pgBend + _lfoOutPM_1;
                _pgPhaseStep_1 = _POW2_TABLE[pmIdx & 0x1fff] >> _POW2T_RS_TABLE[pmIdx >> 13];
            }
            if ((state & 4) != 0) {
                int pmIdx = _pgKey_2 + _pgBend + _lfoOutPM_2;
                _pgPhaseStep_2 = _POW2_TABLE[pmIdx & 0x1fff] >> _POW2T_RS_TABLE[pmIdx >> 13];
            }
            if ((state & 8) != 0) {
                int pmIdx = _pgKey_3 + _pgBend + _lfoOutPM_3;
                _pgPhaseStep_3 = _POW2_TABLE[pmIdx & 0x1fff] >> _POW2T_RS_TABLE[pmIdx >> 13];
            }
        }

        /**
         * Only the depth changes here; phase steps take it at the next LFO update.
         */
        @Override
        void updPartModulation(final int mod) {
            _lfoMod_0 = mod * _lfoModSens_0;
            _lfoMod_1 = mod * _lfoModSens_1;
            _lfoMod_2 = mod * _lfoModSens_2;
            _lfoMod_3 = mod * _lfoModSens_3;
        }
    }
}
