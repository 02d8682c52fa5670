package sora.graybox.synth;

@SuppressWarnings("FieldCanBeLocal")
public final class SynthesizerFM4 extends MultiTimberSynthBase {

  /**
   * Voice unit playing one note with four FM operators.
   */
  private class VoiceUnitFM4 extends VoiceUnitBase {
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
    VoicePart[] VOICE_PARTS = null;
    int[][] WAVE_TABLES = null;
    TonePresetFM4[] TONE_PRESETS = null;

    //Premultiplied data for each part
    int pgKeyPow2tIdx = 0; //lookup_POW2_T_TABLE(pgKeyPow2tIdx)
    int egPow2tIdx = 0;
    int lfoTimerCoef = 0; //LFO step per frequency unit

    private int _ptBend = 0;
    private int _ptBendSens = 0;
    private int _lfoPhase = 0;
    private int _lfoTimer = 0; //LFO timer
    private int _lfoTimerStep = 0;
    private int[] _lfoWaveTable = null;
    private int _pgBend = 0;
    private int _fdbk = 0;

    //Operator #1
    private int[] _waveTable_0 = null;
    private int _lfoMod_0 = 0; //LFO amount for this operator with CONTROLVC
    private int _lfoModSens_0 = 0; //LFO Mod sensitivity
    private int _lfoOutPM_0 = 0; //Modifier out for PM
    private int _lfoOutAM_0 = 0; //Modifier out for AM

    private int _pgKey_0 = 0;
    private int _pgPhase_0 = 0;
    private int _pgPhaseStep_0 = 0;//Phase step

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

    //Operator #2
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

    //Operator #3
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

    //Operator #4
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

    /**
     * One entry per algorithm, chosen by fm.strc, which must be 0..15.
     */
    private final Function_PRC[] _PROC_PTRS = new Function_PRC[16];

    /**
     * Key on.
     *
     * @param ch the part number
     * @param note the note number
     * @param velo the velocity
     */
    @Override
    void keyOn(int ch, int note, int velo) {
      state = 31; //key on
      partNumber = ch; //Part number (Channel 0 to 15)
      noteNumber = note; //Note number to process
      VoicePart part = VOICE_PARTS[partNumber];
      //Envelope rate index per operator, adjusted by key follow
      int _EGPH_1 = egPow2tIdx;
      int _EGPH_2 = egPow2tIdx;
      int _EGPH_3 = egPow2tIdx;
      int _EGPH_4 = egPow2tIdx;
      TonePresetFM4 fm; //FM parameters
      if (part.mode == 2) {
        //Set 128 before ToneNumber
        fm = TONE_PRESETS[noteNumber | 0x80];
        // Tunes are centered on 8192, which means no detune.
        _pgKey_0 = _POW2T_KEY_TABLE[fm.key] + _MUL_TABLE[fm.mul_0] + (fm.tune_0 - 8192) + pgKeyPow2tIdx;
        _pgKey_1 = _POW2T_KEY_TABLE[fm.key] + _MUL_TABLE[fm.mul_1] + (fm.tune_1 - 8192) + pgKeyPow2tIdx;
        _pgKey_2 = _POW2T_KEY_TABLE[fm.key] + _MUL_TABLE[fm.mul_2] + (fm.tune_2 - 8192) + pgKeyPow2tIdx;
        _pgKey_3 = _POW2T_KEY_TABLE[fm.key] + _MUL_TABLE[fm.mul_3] + (fm.tune_3 - 8192) + pgKeyPow2tIdx;
        _prPan = fm.pan;

      } else {
        fm = TONE_PRESETS[part.programChange];
        _pgKey_0 = _POW2T_KEY_TABLE[noteNumber] + _MUL_TABLE[fm.mul_0] + (fm.tune_0 - 8192) + pgKeyPow2tIdx;
        // For note and kfStart in 0..127 the index stays in 0..254. kf shifts the key follow
        // amount left.
        _EGPH_1 += _EG_KEY_TABLE[127 + noteNumber - fm.kfStart_0] << fm.kf_0;
        _pgKey_1 = _POW2T_KEY_TABLE[noteNumber] + _MUL_TABLE[fm.mul_1] + (fm.tune_1 - 8192) + pgKeyPow2tIdx;
        _EGPH_2 += _EG_KEY_TABLE[127 + noteNumber - fm.kfStart_1] << fm.kf_1;
        _pgKey_2 = _POW2T_KEY_TABLE[noteNumber] + _MUL_TABLE[fm.mul_2] + (fm.tune_2 - 8192) + pgKeyPow2tIdx;
        _EGPH_3 += _EG_KEY_TABLE[127 + noteNumber - fm.kfStart_2] << fm.kf_2;
        _pgKey_3 = _POW2T_KEY_TABLE[noteNumber] + _MUL_TABLE[fm.mul_3] + (fm.tune_3 - 8192) + pgKeyPow2tIdx;
        _EGPH_4 += _EG_KEY_TABLE[127 + noteNumber - fm.kfStart_3] << fm.kf_3;
        // Fixed center pan, so only CC10 moves the stereo position in this branch.
        _prPan = 64;
      }
      //LFO setup
      _lfoWaveTable = _LFO_WAVE_TABLES[fm.lfoWave];
      _lfoTimerStep = fm.lfoFreq * lfoTimerCoef; //LFO Frequency
      // The timer restarts on every key on, so the LFO does not carry timing over from the
      // previous note.
      _lfoTimer = 1 << 30; //Initial LFO timer
      // fm.strc also indexes the 16-entry _PROC_PTRS, so it is 0..15. The initial LFO phase is
      // therefore 0 for 0..7 and 1 for 8..15.
      _lfoPhase = fm.strc >> 3;
      //Velocity Capacity(volume)
      _vPtVol = _mainVolTable[part.ccValues[7]];
      _vPtExp = _exprVolTable[part.ccValues[11]];
      _vVel = _veloVolTable[velo];
      _vVol = _vVel * _masterVolume;
      _vOut = _vPtVol * _vPtExp * _vVol;
      //Velocity Capacity(stereo);
      _vPanL = _panTable[_prPan + part.ccValues[10]];
      // The left and right indices always sum to 256, so the two gains mirror each other. A pan of
      // 64 with CC10 at 64 gives 128 on both sides, so _panTable must cover 0..256.
      _vPanR = _panTable[256 - _prPan - part.ccValues[10]];
      _vOutL = _vOut * _vPanL;
      _vOutR = _vOut * _vPanR;
      //PitchBend phase step
      _ptBendSens = _POW2T_KEY_TABLE[part.bendSens];
      _ptBend = part.pitchBend - 8192;
      // Bend is centered on 8192, so 0..16383 becomes -8192..8191 and >> 13 scales it to the
      // sensitivity. Full down gives exactly -_ptBendSens. Full up falls one unit short: with
      // sensitivity 1024, (8191 * 1024) >> 13 = 1023.
      _pgBend = (_ptBend * _ptBendSens) >> 13;
      //Algorithm and feedback level(TL)
      process = _PROC_PTRS[fm.strc];
      _fdbk = _EG_TOTAL_LEVEL_TABLE[fm.fl];
      //Operator #1
      _waveTable_0 = WAVE_TABLES[fm.wave_0];
      _lfoModSens_0 = fm.lms_0;
      _lfoMod_0 = part.ccValues[1] * _lfoModSens_0; //LFO amount for this operator with CONTROLVC
      _lfoOutPM_0 = 0; //Modifier out for PM
      _lfoOutAM_0 = 0; //Modifier out for AM
      int pgPhaseIdx_0 = _pgKey_0 + _pgBend;
      // The low 13 bits pick an entry from the 8192-entry _POW2_TABLE and the bits above pick a
      // right shift from _POW2T_RS_TABLE. The index must stay non-negative or the shift lookup
      // goes out of bounds. The envelope rate lookups below use the same split with
      // _EG_POW2T_RS_TABLE.
      _pgPhaseStep_0 = _POW2_TABLE[pgPhaseIdx_0 & 0x1fff] >> _POW2T_RS_TABLE[pgPhaseIdx_0 >> 13];
      _pgPhase_0 = 0;
      //EG Phase
      int egTl_0 = fm.tl_0 + ((127 - velo) >> (7 - fm.tlVelCtrl_0)); //Attenuator by velocity
      if (egTl_0 > 127) {
        egTl_0 = 127; //Clamp
      }
      _egTLv_0 = _EG_TOTAL_LEVEL_TABLE[egTl_0];
      _egCntEnvBtm_0 = _EG_CNT_GATE_TABLE[(128 - egTl_0)]; //Envelope BTM
      _egSL_0 = fm.sl_0;
      _egCntEnvSus_0 = _EG_CNT_GATE_TABLE[_egSL_0]; //Envelope SUS
      // Sustain is capped at the bottom gate, so decay never aims past the level this velocity
      // allows.
      if (_egCntEnvSus_0 > _egCntEnvBtm_0) {
        _egCntEnvSus_0 = _egCntEnvBtm_0;
      }
      // One rate unit is 1024 index steps, eight per 8192 block, before key follow is added.
      int eg2Idx_0 = (fm.dr_0 << 10);
      int eg3Idx_0 = eg2Idx_0 + _EGPH_1;
      _egCountStepDR_0 = _POW2_TABLE[eg3Idx_0 & 0x1fff] >> _EG_POW2T_RS_TABLE[eg3Idx_0 >> 13];
      int eg1Idx_0 = (fm.rr_0 << 10);
      int eg2Idx_00 = eg1Idx_0 + _EGPH_1;
      _egCountStepRR_0 = _POW2_TABLE[eg2Idx_00 & 0x1fff] >> _EG_POW2T_RS_TABLE[eg2Idx_00 >> 13];
      // A rate of 127 skips the attack: the operator starts on the down table at count 0. With a
      // sustain level it decays at once (state 2, gate at sustain). With sustain 0 it holds in
      // state 4 with step 0 and a gate no count reaches. Operators 2 to 4 follow the same rules.
      if (fm.ar_0 < 127) {
        _egCount_0 = 0;
        _egLevelTable_0 = _EG_LEVEL_TABLE_UP;
        _egGate_0 = 1 << 30;
        int eg0Idx_0 = (fm.ar_0 << 10);
        int egIdx_01 = eg0Idx_0 + _EGPH_1;
        _egCountStep_0 = _POW2_TABLE[egIdx_01 & 0x1fff] >> _EG_POW2T_RS_TABLE[egIdx_01 >> 13];
        _egState_0 = 1;
      } else {
        _egLevelTable_0 = _EG_LEVEL_TABLE_DW;
        _egCount_0 = 0;
        if (_egSL_0 > 0) {
          _egGate_0 = _egCntEnvSus_0;
          _egCountStep_0 = _egCountStepDR_0;
          _egState_0 = 2;
        } else {
          _egGate_0 = 0x7FFFFFFF;
          _egCountStep_0 = 0;
          _egState_0 = 4;
        }
      }
      //Operator #2
      _waveTable_1 = WAVE_TABLES[fm.wave_1];
      _lfoModSens_1 = fm.lms_1;
      _lfoMod_1 = part.ccValues[1] * _lfoModSens_1; //LFO amount for this operator with CONTROLVC
      _lfoOutPM_1 = 0; //Modifier out for PM
      _lfoOutAM_1 = 0; //Modifier out for AM
      int pgPhaseIdx_1 = _pgKey_1 + _pgBend;
      _pgPhaseStep_1 = _POW2_TABLE[pgPhaseIdx_1 & 0x1fff] >> _POW2T_RS_TABLE[pgPhaseIdx_1 >> 13];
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
      int eg2Idx_1 = (fm.dr_1 << 10);
      int eg3Idx_1 = eg2Idx_1 + _EGPH_2;
      _egCountStepDR_1 = _POW2_TABLE[eg3Idx_1 & 0x1fff] >> _EG_POW2T_RS_TABLE[eg3Idx_1 >> 13];
      int eg1Idx_1 = (fm.rr_1 << 10);
      int egIdx_11 = eg1Idx_1 + _EGPH_2;
      _egCountStepRR_1 = _POW2_TABLE[egIdx_11 & 0x1fff] >> _EG_POW2T_RS_TABLE[egIdx_11 >> 13];
      if (fm.ar_1 < 127) {
        _egCount_1 = 0;
        _egLevelTable_1 = _EG_LEVEL_TABLE_UP;
        _egGate_1 = 1 << 30;
        int eg0Idx_1 = (fm.ar_1 << 10);
        int egIdx_12 = eg0Idx_1 + _EGPH_2;
        _egCountStep_1 = _POW2_TABLE[egIdx_12 & 0x1fff] >> _EG_POW2T_RS_TABLE[egIdx_12 >> 13];
        _egState_1 = 1;
      } else {
        _egLevelTable_1 = _EG_LEVEL_TABLE_DW;
        _egCount_1 = 0;
        if (_egSL_1 > 0) {
          _egGate_1 = _egCntEnvSus_1;
          _egCountStep_1 = _egCountStepDR_1;
          _egState_1 = 2;
        } else {
          _egGate_1 = 0x7FFFFFFF;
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
      _pgPhaseStep_2 = _POW2_TABLE[pgPhaseIdx_2 & 0x1fff] >> _POW2T_RS_TABLE[pgPhaseIdx_2 >> 13];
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
      int eg2Idx_2 = (fm.dr_2 << 10);
      int eg3Idx_2 = eg2Idx_2 + _EGPH_3;
      _egCountStepDR_2 = _POW2_TABLE[eg3Idx_2 & 0x1fff] >> _EG_POW2T_RS_TABLE[eg3Idx_2 >> 13];
      int eg1Idx_2 = (fm.rr_2 << 10);
      int egIdx_21 = eg1Idx_2 + _EGPH_3;
      _egCountStepRR_2 = _POW2_TABLE[egIdx_21 & 0x1fff] >> _EG_POW2T_RS_TABLE[egIdx_21 >> 13];
      if (fm.ar_2 < 127) {
        _egCount_2 = 0;
        _egLevelTable_2 = _EG_LEVEL_TABLE_UP;
        _egGate_2 = 1 << 30;
        int eg0Idx_2 = (fm.ar_2 << 10);
        int egIdx_22 = eg0Idx_2 + _EGPH_3;
        _egCountStep_2 = _POW2_TABLE[egIdx_22 & 0x1fff] >> _EG_POW2T_RS_TABLE[egIdx_22 >> 13];
        _egState_2 = 1;
      } else {
        _egLevelTable_2 = _EG_LEVEL_TABLE_DW;
        _egCount_2 = 0;
        if (_egSL_2 > 0) {
          _egGate_2 = _egCntEnvSus_2;
          _egCountStep_2 = _egCountStepDR_2;
          _egState_2 = 2;
        } else {
          _egGate_2 = 0x7FFFFFFF;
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
      _pgPhaseStep_3 = _POW2_TABLE[pgPhaseIdx_3 & 0x1fff] >> _POW2T_RS_TABLE[pgPhaseIdx_3 >> 13];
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
      int eg2Idx_3 = (fm.dr_3 << 10);
      int eg3Idx_3 = eg2Idx_3 + _EGPH_4;
      _egCountStepDR_3 = _POW2_TABLE[eg3Idx_3 & 0x1fff] >> _EG_POW2T_RS_TABLE[eg3Idx_3 >> 13];
      int eg1Idx_3 = (fm.rr_3 << 10);
      int egIdx_31 = eg1Idx_3 + _EGPH_4;
      _egCountStepRR_3 = _POW2_TABLE[egIdx_31 & 0x1fff] >> _EG_POW2T_RS_TABLE[egIdx_31 >> 13];
      if (fm.ar_3 < 127) {
        _egCount_3 = 0;
        _egLevelTable_3 = _EG_LEVEL_TABLE_UP;
        _egGate_3 = 1 << 30;
        int eg0Idx_3 = (fm.ar_3 << 10);
        int egIdx_32 = eg0Idx_3 + _EGPH_4;
        _egCountStep_3 = _POW2_TABLE[egIdx_32 & 0x1fff] >> _EG_POW2T_RS_TABLE[egIdx_32 >> 13];
        _egState_3 = 1;
      } else {
        _egLevelTable_3 = _EG_LEVEL_TABLE_DW;
        _egCount_3 = 0;
        if (_egSL_3 > 0) {
          _egGate_3 = _egCntEnvSus_3;
          _egCountStep_3 = _egCountStepDR_3;
          _egState_3 = 2;
        } else {
          _egGate_3 = 0x7FFFFFFF;
          _egCountStep_3 = 0;
          _egState_3 = 4;
        }
      }
    }  //END: keyOn


  }

}
