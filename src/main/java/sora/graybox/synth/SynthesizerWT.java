/*
 * Renders MIDI notes with a wave-table synthesizer and a PCM sampler. Both work in a log domain:
 * wave tables, samples and envelope levels hold indexes that are added together and looked up once
 * in LOG2V_TABLE, so adding indexes multiplies amplitudes. The outer class owns 128 wave tables,
 * 256 tone presets, and 128 sample slots and sampler presets; it fills them in factoryDataReset
 * and edits them through the wave-form setters and SysEx messages. Each VoiceUnitWT holds
 * references to those shared arrays. _noteOn picks a voice, keyOn or keyOnSampler loads its pitch,
 * volume, pan and envelope, and stores in process the routine that adds frames into the stereo
 * buffers. The constructor order matters: the index table must exist before factoryDataReset, and
 * the voices must exist before _resetKeyParams gives them rate-dependent constants.
 */
package sora.graybox.synth;

import sora.graybox.MidiEvent;

/************************************************/
// The Wave-Tabel FM Synthesizer class.
// This have 4 synthesis algorithm. and built-in PCM sampler.
//
// Wave-Tabel FM Synthesizer (OPWT Synthesis)
// ALGO[0] = Wave - Output
// ALGO[1] = Wave (LFO:PM) - Output
// ALGO[2] = Wave (LFO:AM) - Output
// ALGO[3] = Noise - Output
/************************************************/

public final class SynthesizerWT extends MultiTimberSynthBase {
	
	  /**
	   * 1<<7 = 128 is both the number of wave tables and the capacity of each one, so the active
	   * length _waveTableSize can grow up to it without reallocating.
	   */
	  static final int WAVET_CONT_SIZE_BITS = 7;
	  static final int WAVET_CONT_SIZE      = 1<<WAVET_CONT_SIZE_BITS;
	
	  /**
	   * Phase accumulators carry 18 fractional bits; phase>>18 is the wave-table or sample index.
	   */
	  static final int PG_PHASE_FP      = 18;

	  // The voice unit class sub.
	  private class VoiceUnitWT extends VoiceUnitBase {
		  
		/**
		 * Maps a summed log index to an output amplitude; every rendered frame comes from one read
		 * of it, or two for stereo samples.
		 */
		private   float[]                _LOG2V_TABLE = null;
		    
		// EG Parameters
		private final  int               _POW2T_OCTV_BITS = 13;
		/**
		 * A pitch or rate index splits in two: the low 13 bits pick an entry of _POW2_TABLE and
		 * the bits above pick a right shift, so moving the index by 8192 moves to the next
		 * shift-table entry.
		 */
		private final  int               _POW2T_OCTV_MASK = (1<<_POW2T_OCTV_BITS)-1;
		private        int[]             _POW2_TABLE   = null;
		private        int[]             _POW2T_RS_TABLE  = null;
		private        int[]             _POW2T_KEY_TABLE = null;
		private final  int               _EG_PRAM_OCTV_LS = 10;
		private   final   int            _EG_CNT_FP  = 18;
		/**
		 * Attack gate of 2^30; at that count, >>18 gives 4096, the highest level-table index
		 * reached during attack.
		 */
		private   final   int               _EG_MAX_CNT = 1<<(Integer.SIZE-2);
		private   final   int               _EG_CNT_ENV_ATK = 0;
		private        int[]             _EG_TOTAL_LEVEL_TABLE = null;
		private        int[]             _EG_LEVEL_TABLE_UP = null;
		private        int[]             _EG_LEVEL_TABLE_DW = null;
		private        int[]             _EG_KEY_TABLE      = null;
		private        int[]             _EG_POW2T_RS_TABLE = null;
		private        int[]             _EG_CNT_GATE_TABLE = null;
		
		// PG Parameters
		private   final   int            _PG_PHASE_FP         = PG_PHASE_FP;
		private   final   int            _PG_PHASE_FP_MASK    = (1<<_PG_PHASE_FP)-1;
		
		// LFO table
		private   final   int            _LFO_TIMER_INIT_VALUE = (1<<(Integer.SIZE-2));
		/**
		 * With the phase advancing by 2, this mask gives 128 updates per cycle over 256 entries
		 * and never changes the phase parity.
		 */
		private   final   int            _LFO_WAVE_TABLE_MASK = 0xff;
		private        int[]             _LFO_WAVE_TABLE      = null;
		
		// Noise generator
		private   final   int            _LFSR_TAP_15 = 0x6000;
		/**
		 * Seed 1; an all-zero register would stay zero forever under this shift-and-tap update.
		 */
		private           int            _lfsrReg     = 1;
		private           int            _noise       = 0;
		
		// synth resources
		VoicePart[]                      VOICE_PARTS   = null;
		/**
		 * Shared with the outer class by reference and assigned in _recreateVU, so edits to
		 * presets or tables reach later notes without copying.
		 */
		int[][]                          WAVE_TABLES   = null;
		TonePresetWT[]                   TONE_PRESETS  = null;
		SampleData[]                     SAMPLE_DATAS  = null;
		SamplerPreset[]                  SAMPLER_PRESETS = null;
		
		// Voice precalc table params
		int                              pgPhaseMask  = 0;
		int                              pgPhaseMaskNoise = 0;
		int                              pgSamplePow2tIdx = 0;
		int                              pgKeyPow2tIdx    = 0;
		int                              egPow2tIdx       = 0;
		int                              egPhaseStepSndOff  = 0;
		int                              lfoTimerCoef     = 0;

		// voice params
		private     int                  _ptBend = 0;
		private     int                  _ptBendSens = 0;
		private     int                  _lfoPhase = 0;
		private     int                  _lfoTimer = 0;
		private     int                  _lfoTimerStep = 0;
		private     int                  _lfoMod = 0;
		private     int                  _lfoModSens = 0;
		private     int                  _lfoOutPM = 0;
		private     int                  _lfoOutAM = 0;
		/**
		 * For tone voices this is a wave table of log indexes; for sampler voices it is the
		 * sample's data array.
		 */
		private     int[]                _waveTable = null;
		/**
		 * Envelope phase: 1 attack, 2 decay, 4 sustain, 8 release, 0 sound-off ramp.
		 */
		private     int                  _egState = 0;
		private     int[]                _egLevelTable = null;
		private     int                  _egCount = 0;
		private     int                  _egCountStep = 0;
		private     int                  _egCountStepDR = 0;
		private     int                  _egCountStepRR = 0;
		private     int                  _egCntEnvSus = 0;
		private     int                  _egCntEnvBtm = 0;
		/**
		 * _egCount is compared with _egGate every frame; reaching it calls _shiftEGState.
		 */
		private     int                  _egGate = 0;
		private     int                  _egSL = 0;
		private     int                  _egTLv = 0;
		private     int                  _pgKey = 0;
		private     int                  _pgBend = 0;
		private     int                  _pgPhase = 0;
		private     int                  _pgPhaseStep = 0;
		private     int                  _pgPhaseAFP = 0;
		/**
		 * Sampler bounds: at _loopE playback steps back by _loopF, or ends when _loopF is 0. On
		 * release, _plbkE and _loopFk take their place.
		 */
		private     int                  _plbkE = 0;
		private     int                  _loopE = 0;
		private     int                  _loopF = 0;
		private     int                  _loopFk = 0;

		@Override
		void keyOff() {
		  // Only a held voice (bit 0x10) is released. If it is still in attack, a count at the
		  // attack gate restarts from 0. Otherwise the up-table entry at the current position,
		  // shifted left by 17, becomes the count on the down table. A result past the bottom gate
		  // kills the voice at once. Release then runs at the RR step up to the bottom gate.
		  if( (state & 0x10) != 0 ) {
			if(_egState == 1) {
			  _egLevelTable = _EG_LEVEL_TABLE_DW;
			  if(_egCount >= _EG_MAX_CNT) _egCount = 0;
			  else _egCount = (_EG_LEVEL_TABLE_UP[_egCount>>_EG_CNT_FP])<<(_EG_CNT_FP-1);
			  if(_egCount > _egCntEnvBtm) { killProcess(); return; }
			} 
			_egGate = _egCntEnvBtm;
			_egCountStep = _egCountStepRR;
			_egState = 8;
			state = 0x21;
			_loopE = _plbkE;
			_loopF = _loopFk;
		  }
		}
		
		@Override
		void soundOff() {
		  // Applies to held or released voices (bits 0x30) and treats attack the same way keyOff
		  // does. The ramp uses the fixed egPhaseStepSndOff step with EG state 0 and voice state
		  // 0x41, and partNumber becomes -1.
		  if( (state & 0x30) != 0 ) {
			if(_egState == 1) {
			      _egLevelTable = _EG_LEVEL_TABLE_DW;
			      if(_egCount >= _EG_MAX_CNT) _egCount = 0;
			      else _egCount = (_EG_LEVEL_TABLE_UP[_egCount>>_EG_CNT_FP])<<(_EG_CNT_FP-1);
			      if(_egCount > _egCntEnvBtm) { killProcess(); return; }
			    }
			    _egGate = _egCntEnvBtm;
			    _egCountStep = egPhaseStepSndOff;
			    _egState = 0;
			    state = 0x41;
			    partNumber = -1;
			    _loopE = _plbkE;
			    _loopF = _loopFk;
		  }
		}

		// private methods
		private int _shiftEGState() {
		  // Attack moves to decay when a sustain level is set, and otherwise straight to sustain.
		  // Decay moves to sustain only if the sustain gate lies below the bottom gate. Every
		  // other case, including the end of release and of the sound-off ramp, returns 0, which
		  // callers treat as the end of the note. Sustain uses gate Integer.MAX_VALUE and step 0,
		  // so it never ends by itself.
		  switch(_egState) {
		  case  1:
		    _egLevelTable = _EG_LEVEL_TABLE_DW;
		    _egCount = 0;
		    if(_egSL > 0) {
		      _egGate = _egCntEnvSus;
		      _egCountStep = _egCountStepDR;
		      return(_egState = 2);
		    } else {
		      _egGate = Integer.MAX_VALUE;
		      _egCountStep = 0;
		      return(_egState = 4);
		    }
		  case  2:
		    if(_egCntEnvSus < _egCntEnvBtm) {
		      _egLevelTable = _EG_LEVEL_TABLE_DW;
		      _egGate = Integer.MAX_VALUE;
		      _egCountStep = 0;
		      _egCount = _egCntEnvSus;
		      return(_egState = 4);
		    }
		  }
		  return(_egState = 0);
		}

		@Override
		void keyOn(int ch, int note, int velo) {

		  // State 0x11 marks a held voice; _noteOn and keyOff test these bits.
		  state = 0x11;
		  partNumber = ch;
		  noteNumber = note;
		  final VoicePart part = VOICE_PARTS[partNumber];
		  TonePresetWT preset;
		  int egKeyFac = egPow2tIdx;
		  // In mode 2, pitch comes from preset.key and pan from the preset, with no key follow.
		  // Other modes use the note for pitch, pan 64 and the program-change preset.
		  if(part.mode == 2) {
		    // drum part: presets 128-255 are selected by note number
		    preset = TONE_PRESETS[0x80 | noteNumber];
			// tune is a 14-bit value centered on 8192, so a tune of 8192 adds nothing.
			_pgKey = _POW2T_KEY_TABLE[preset.key]+(preset.tune-8192)+pgKeyPow2tIdx;
			_prPan = preset.pan;
		  } else {
		    preset = TONE_PRESETS[part.programChange];
			_pgKey = _POW2T_KEY_TABLE[noteNumber]+(preset.tune-8192)+pgKeyPow2tIdx;
			// Key follow takes the table entry at 127+note-kfStart, shifted left by kf (0..3 via
			// SysEx), and adds it to every envelope rate index; e.g. note 60 with kfStart 60 reads
			// entry 127.
			egKeyFac += (_EG_KEY_TABLE[(127+noteNumber)-preset.kfStart])<<preset.kf;
			_prPan = 64;
	      }
		  _waveTable = WAVE_TABLES[preset.wave];

		  _lfoModSens = preset.lms;
		  _lfoMod = part.ccValues[1]*_lfoModSens;
	      _lfoTimerStep = preset.lfoFreq*lfoTimerCoef;
	  
	      _lfoTimer = _LFO_TIMER_INIT_VALUE;
	      // (strc+1)&1 starts PM voices (strc 1) on even LFO entries and AM voices (strc 2) on odd
	      // ones; because the phase steps by 2, each keeps that parity.
	      _lfoPhase = (preset.strc+1) & 1;
		  _lfoOutPM = 0;
		  _lfoOutAM = 0;

	 	  _vPtVol = _mainVolTable[part.ccValues[7]];
		  _vPtExp = _exprVolTable[part.ccValues[11]];
		  _vVel   = _veloVolTable[velo];
		  _vVol   = _vVel*_masterVolume;
		  // The linear gains multiply: part volume times expression times velocity times master
		  // volume.
		  _vOut = _vPtVol*_vPtExp*_vVol;

		  // Pan indexes add preset pan and CC10; with both at 64, the left and right reads both
		  // land on entry 128.
		  _vPanL = _panTable[_prPan+part.ccValues[10]];
		  _vPanR = _panTable[(256-_prPan)-part.ccValues[10]];
		  _vOutL = _vOut*_vPanL;
		  _vOutR = _vOut*_vPanR;

		  _ptBendSens = _POW2T_KEY_TABLE[part.bendSens];
		  _ptBend = part.pitchBend-8192;
		  // Bend is centered at 8192 and scaled as (bend-8192)*sens>>13, so a full bend of 16383
		  // gives 8191*sens/8192, just under sens.
		  _pgBend = (_ptBend*_ptBendSens)>>_POW2T_OCTV_BITS;

		  final int pip =(_pgKey+_pgBend);
		  // Turns the summed pitch index into a phase step: the low 13 bits pick the mantissa from
		  // _POW2_TABLE and the high bits pick the right shift.
		  _pgPhaseStep = _POW2_TABLE[pip & _POW2T_OCTV_MASK]>>_POW2T_RS_TABLE[pip >> _POW2T_OCTV_BITS];
		  _pgPhase = 0;

		  _egTLv = _EG_TOTAL_LEVEL_TABLE[preset.tl];
		  // The bottom gate depends on total level (entry 128-tl). The sustain gate is clamped to
		  // it, so decay never targets a count past the point where the note ends.
		  _egCntEnvBtm = _EG_CNT_GATE_TABLE[128-preset.tl];
		  _egSL  = preset.sl;
		  _egCntEnvSus = _EG_CNT_GATE_TABLE[_egSL];
		  if(_egCntEnvSus > _egCntEnvBtm) _egCntEnvSus = _egCntEnvBtm;

		  // Each rate unit adds 1<<10, so 8 units move the index by 8192 into the next shift-table
		  // entry; e.g. dr 64 gives 65536, shift entry 8 with mantissa 0, before key follow.
		  final int drpip = (preset.dr<<_EG_PRAM_OCTV_LS) + egKeyFac;
		  _egCountStepDR = _POW2_TABLE[drpip & _POW2T_OCTV_MASK]>>_EG_POW2T_RS_TABLE[drpip >> _POW2T_OCTV_BITS];
		  final int rrpip= (preset.rr<<_EG_PRAM_OCTV_LS) + egKeyFac;
		  _egCountStepRR = _POW2_TABLE[rrpip & _POW2T_OCTV_MASK]>>_EG_POW2T_RS_TABLE[rrpip >> _POW2T_OCTV_BITS];
		  // An attack rate of 127 skips attack and starts directly in decay or sustain, the same
		  // result as _shiftEGState from state 1.
		  if( preset.ar < 127 ) {
		    _egCount = 0;
		    _egLevelTable = _EG_LEVEL_TABLE_UP;
		    _egGate = _EG_MAX_CNT;
		    final int arpip = (preset.ar<<_EG_PRAM_OCTV_LS) + egKeyFac;
		    _egCountStep = _POW2_TABLE[arpip & _POW2T_OCTV_MASK]>>_EG_POW2T_RS_TABLE[arpip >> _POW2T_OCTV_BITS]; 
		    _egState = 1;
		  } else {
		    _egLevelTable = _EG_LEVEL_TABLE_DW;
		    _egCount = 0;
		    if(_egSL > 0) {
		      _egGate = _egCntEnvSus;
		      _egCountStep = _egCountStepDR;
		      _egState = 2;
		    } else {
		      _egGate = Integer.MAX_VALUE;
		      _egCountStep = 0;
		      _egState = 4;
		    }
		  }
		  // strc picks one of _proc0.._proc3; SysEx masks it to 0..3.
		  process = _PROC_PTRS[preset.strc];
		}

		void keyOnSampler(int ch, int note, int velo) {
		  // Sampler voices take their preset from the note number and their sample from
		  // preset.smplNum; an empty sample slot kills the voice before any other state is set.
		  state = 0x11;
		  partNumber = ch;
		  noteNumber = note;
		  final VoicePart part = VOICE_PARTS[partNumber];
		  final SamplerPreset preset = SAMPLER_PRESETS[noteNumber];
		  final SampleData sample = SAMPLE_DATAS[preset.smplNum];
		  if(sample.sampleData == null) { killProcess(); return; }
		  _waveTable = sample.sampleData;
		  _plbkE = sample.plbkE;
		  _loopE = sample.loopE;
		  _loopF = sample.loopF;
		  _loopFk = sample.loopFk;

		  _lfoOutPM = 0;
		  _lfoOutAM = 0;

	 	  _vPtVol = _mainVolTable[part.ccValues[7]];
		  _vPtExp = _exprVolTable[part.ccValues[11]];
		  _vVel   = _veloVolTable[velo];
		  _vVol   = _vVel*_masterVolume;
		  _vOut = _vPtVol*_vPtExp*_vVol;

	      _prPan = preset.pan;
		  _vPanL = _panTable[_prPan+part.ccValues[10]];
		  _vPanR = _panTable[(256-_prPan)-part.ccValues[10]];
		  _vOutL = _vOut*_vPanL;
		  _vOutR = _vOut*_vPanR;

		  _ptBendSens = _POW2T_KEY_TABLE[part.bendSens];
		  _ptBend = part.pitchBend - 8192;
		  _pgBend = (_ptBend*_ptBendSens)>>_POW2T_OCTV_BITS;		  

		  // Pitch is relative to the sample: (octv-8)<<13 shifts by whole octaves (octv 8 is
		  // unshifted), then tune, the sample's pgSample and the sample-rate term are added.
		  _pgKey = (((preset.octv-8)<<_POW2T_OCTV_BITS)+(preset.tune-8192))+sample.pgSample+pgSamplePow2tIdx;
		  final int pip =(_pgKey+_pgBend);
		  _pgPhaseStep = _POW2_TABLE[pip & _POW2T_OCTV_MASK]>>_POW2T_RS_TABLE[pip >> _POW2T_OCTV_BITS];
		  // Playback starts at sample index plbkS with a zero fraction; here _pgPhase is a whole
		  // index and the fraction lives in _pgPhaseAFP.
		  _pgPhase = sample.plbkS;
	      _pgPhaseAFP = 0;

		  _egTLv = _EG_TOTAL_LEVEL_TABLE[preset.tl];
		  _egCntEnvBtm = _EG_CNT_GATE_TABLE[128-preset.tl];
		  _egSL = preset.sl;
		  _egCntEnvSus = _EG_CNT_GATE_TABLE[_egSL];
		  if(_egCntEnvSus > _egCntEnvBtm) _egCntEnvSus = _egCntEnvBtm;

		  // Samples get no key follow; only the rate constant is added.
		  int egKeyFac = egPow2tIdx;
		  final int drpip = (preset.dr<<_EG_PRAM_OCTV_LS) + egKeyFac;
		  _egCountStepDR = _POW2_TABLE[drpip & _POW2T_OCTV_MASK]>>_EG_POW2T_RS_TABLE[drpip >> _POW2T_OCTV_BITS];
		  final int rrpip= (preset.rr<<_EG_PRAM_OCTV_LS) + egKeyFac;
		  _egCountStepRR = _POW2_TABLE[rrpip & _POW2T_OCTV_MASK]>>_EG_POW2T_RS_TABLE[rrpip >> _POW2T_OCTV_BITS];
		  if( preset.ar < 127 ) {
		    _egCount = 0;
		    _egLevelTable = _EG_LEVEL_TABLE_UP;
		    _egGate = _EG_MAX_CNT;
		    final int arpip = (preset.ar<<_EG_PRAM_OCTV_LS) + egKeyFac;
		    _egCountStep = _POW2_TABLE[arpip & _POW2T_OCTV_MASK]>>_EG_POW2T_RS_TABLE[arpip >> _POW2T_OCTV_BITS];
		    _egState = 1;
		  } else {
		    _egLevelTable = _EG_LEVEL_TABLE_DW;
		    _egCount = 0;
		    if(_egSL > 0) {
		      _egGate = _egCntEnvSus;
		      _egCountStep = _egCountStepDR;
		      _egState = 2;
		    } else {
		      _egGate = Integer.MAX_VALUE;
		      _egCountStep = 0;
		      _egState = 4;
		    }
		  }
		  // Stereo samples are interleaved and use the two-channel routine.
		  process = (sample.channelCount == 2) ? this::_procSmpl2ch : this::_procSmpl1ch;
		}

		@Override
		void updPartBendSens(int val) {
		  // Recomputes bend from the stored raw bend; the step includes _lfoOutPM so a change
		  // during PM keeps the current LFO offset, as updPartPitchBend also does.
		  _ptBendSens = _POW2T_KEY_TABLE[val];
		  _pgBend = (_ptBend*_ptBendSens)>>_POW2T_OCTV_BITS;
		  final int pip =(_pgKey+_pgBend+_lfoOutPM);
		  _pgPhaseStep = _POW2_TABLE[pip & _POW2T_OCTV_MASK]>>_POW2T_RS_TABLE[pip >> _POW2T_OCTV_BITS];
		}

		@Override
		void updPartPitchBend(int val) {
		  _ptBend = val-8192;
		  _pgBend = (_ptBend*_ptBendSens)>>_POW2T_OCTV_BITS;
		  final int pip =(_pgKey+_pgBend+_lfoOutPM);
		  _pgPhaseStep = _POW2_TABLE[pip & _POW2T_OCTV_MASK]>>_POW2T_RS_TABLE[pip >> _POW2T_OCTV_BITS];
		}

		@Override
		void updPartModulation(int val) {
		  // Depth is CC1 times the preset's sensitivity; the process routines use it at the next
		  // LFO update.
		  _lfoMod = val*_lfoModSens;
		}

		void updateLfoFrequency(int val) {
		  // The timer step is frequency times lfoTimerCoef; _resetKeyParams shows the resulting
		  // rate.
		  _lfoTimerStep = val*lfoTimerCoef;
		}

		void setup(SynthData synthData) {
		  // Part volume, expression and velocity all use the same 0 dB volume curve.
		  _mainVolTable = synthData.getVOLUME_TABLE_0dB();
		  _exprVolTable = synthData.getVOLUME_TABLE_0dB();
		  _veloVolTable = synthData.getVOLUME_TABLE_0dB();
		  _panTable     = synthData.getPAN_TABLE_SIN();
		  _LOG2V_TABLE  = synthData.getLOG2V_TABLE();
		  _POW2_TABLE   = synthData.getPOW2_TABLE();
		  _POW2T_RS_TABLE  = synthData.getPOW2T_RS_TABLE();
		  _POW2T_KEY_TABLE = synthData.getPOW2T_KEY_TABLE();
		  _EG_TOTAL_LEVEL_TABLE = synthData.getEG_TOTAL_LEVEL_TABLE();
		  _EG_LEVEL_TABLE_UP = synthData.getEG_LEVEL_TABLE_UP();
		  _EG_LEVEL_TABLE_DW = synthData.getEG_LEVEL_TABLE_DW();
		  _EG_KEY_TABLE      = synthData.getEG_KEY_TABLE();
		  _EG_POW2T_RS_TABLE = synthData.getEG_POW2T_RS_TABLE();
		  _EG_CNT_GATE_TABLE = synthData.getEG_CNT_GATE_TABLE();
		  // Only the first LFO wave table is used.
		  _LFO_WAVE_TABLE = synthData.getLFO_WAVE_TABLES()[0];
		}

		// process methods
		VoiceUnitWT() {
		  // _PROC_PTRS is declared below, but its initializer runs right after super() and before
		  // this body, so the array exists when it is filled.
		  super();
		  _PROC_PTRS[0] = this::_proc0;
		  _PROC_PTRS[1] = this::_proc1;
		  _PROC_PTRS[2] = this::_proc2;
		  _PROC_PTRS[3] = this::_proc3;
		}

		private final Function_PRC[] _PROC_PTRS = new Function_PRC[4];

		/**
		 * Each process routine renders frames startFrame..tge-1, adding into outL and outR, and
		 * stores the next frame in startFrame so the next call resumes there.
		 */
		private void _proc0(float[] outL, float[] outR, int tge) {
		  int idx = startFrame;
		  int[] egTab = _egLevelTable;
		  float[] dtbl = _LOG2V_TABLE;
		  int[] wtbl = _waveTable;

		  for( ; idx < tge; idx++ ) {
		    if(_egCount >= _egGate) {
		      // egTab is reloaded because a state change may swap the level table.
		      if(_shiftEGState() == 0) { killProcess(); return; }
		      egTab = _egLevelTable;
		    }
		    // Wave value, envelope level and total level are added as log indexes, so one lookup
		    // gives their product.
		    float out = dtbl[(wtbl[_pgPhase >> _PG_PHASE_FP] + (egTab[_egCount >> _EG_CNT_FP]+_egTLv))];
		    outL[idx] += out*_vOutL;
		    outR[idx] += out*_vOutR;
			_egCount += _egCountStep;
			_pgPhase += _pgPhaseStep;
			// Wraps the phase to the active table length; e.g. size 32 gives mask 32*2^18-1 =
			// 8388607, so indexes run 0..31.
			_pgPhase &= pgPhaseMask;
		  }
		  startFrame = idx;
		}
		
		private void _proc1(float[] outL, float[] outR, int tge) {
		  int idx = startFrame;
		  int[] egTab = _egLevelTable;
		  float[] dtbl = _LOG2V_TABLE;
		  int[] wtbl = _waveTable;

		  for( ; idx < tge; idx++ ) {
		    // When the timer runs out, the PM offset is refreshed as the LFO entry times depth
		    // >>11 and added to the pitch index before the step is rebuilt. The timer is topped up
		    // rather than reset, so the overshoot carries into the next period.
		    if(_lfoTimer <= 0) {
		      _lfoOutPM = (_LFO_WAVE_TABLE[_lfoPhase]*_lfoMod)>>11;
		      final int pip =(_pgKey+_pgBend+_lfoOutPM);
		      _pgPhaseStep = _POW2_TABLE[pip & _POW2T_OCTV_MASK]>>_POW2T_RS_TABLE[pip >> _POW2T_OCTV_BITS];
		      _lfoPhase += 2;
		      _lfoPhase &= _LFO_WAVE_TABLE_MASK;
		      _lfoTimer += _LFO_TIMER_INIT_VALUE;
		    }
		    if(_egCount >= _egGate) {
		      if(_shiftEGState() == 0) { killProcess(); return; }
		      egTab = _egLevelTable;
		    }
		    float out = dtbl[(wtbl[_pgPhase >> _PG_PHASE_FP] + (egTab[_egCount >> _EG_CNT_FP]+_egTLv))];
		    outL[idx] += out*_vOutL;
		    outR[idx] += out*_vOutR;
			_lfoTimer -= _lfoTimerStep;
			_egCount += _egCountStep;
			_pgPhase += _pgPhaseStep;
			_pgPhase &= pgPhaseMask;
		  }
		  startFrame = idx;
		}

		private void _proc2(float[] outL, float[] outR, int tge) {
		  int idx = startFrame;
		  int[] egTab = _egLevelTable;
		  float[] dtbl = _LOG2V_TABLE;
		  int[] wtbl = _waveTable;

		  for( ; idx < tge; idx++ ) {
		    if(_lfoTimer <= 0) {
			  _lfoOutAM = (_LFO_WAVE_TABLE[_lfoPhase]*_lfoMod)>>11;
		      // Clearing bit 0 keeps the AM offset from toggling the sign flag stored in the
		      // lowest bit of the log index.
		      _lfoOutAM &= 0x7fff_fffe;
		      _lfoPhase += 2;
		      _lfoPhase &= _LFO_WAVE_TABLE_MASK;
		      _lfoTimer += _LFO_TIMER_INIT_VALUE;
		    }
		    if(_egCount >= _egGate) {
		      if(_shiftEGState() == 0) { killProcess(); return; }
		      egTab = _egLevelTable;
		    }
		    float out = dtbl[(wtbl[_pgPhase >> _PG_PHASE_FP] + (egTab[_egCount >> _EG_CNT_FP]+_egTLv)+_lfoOutAM)];
		    outL[idx] += out*_vOutL;
		    outR[idx] += out*_vOutR;
			_lfoTimer -= _lfoTimerStep;
			_egCount += _egCountStep;
			_pgPhase += _pgPhaseStep;
			_pgPhase &= pgPhaseMask;
		  }
		  startFrame = idx;
		}

		private void _proc3(float[] outL, float[] outR, int tge) {
		  int idx = startFrame;
		  int[] egTab = _egLevelTable;
		  float[] dtbl = _LOG2V_TABLE;

		  for( ; idx < tge; idx++ ) {
		    if(_egCount >= _egGate) {
		      if(_shiftEGState() == 0) { killProcess(); return; }
		      egTab = _egLevelTable;
		    }
		    final int level = egTab[_egCount >> _EG_CNT_FP] + _egTLv;
		    // noise generator
		    if(_pgPhase > pgPhaseMaskNoise) { 
		      // Here the phase is not wrapped by pgPhaseMask. Each time it passes pgPhaseMaskNoise
		      // it is masked back and the LFSR clocks once. That mask is (N*2^18-1)>>5 for table
		      // length N, so the LFSR clocks every N/32 table steps; with N = 32 that is 262143,
		      // one step.
		      _pgPhase &= pgPhaseMaskNoise;
		      int sr = _lfsrReg;
		      // 15-bit Galois LFSR: shift right, and XOR the tap 0x6000 when the bit shifted out
		      // was 1.
		      _lfsrReg = (sr>>1)^(-(sr & 1) & _LFSR_TAP_15);
		      _noise = _lfsrReg & 1;
		    }
		    // _noise is 0 or 1 and lands in the sign bit of the log index, so the noise flips the
		    // output sign at the envelope's level.
		    float out = dtbl[_noise + level];
		    outL[idx] += out*_vOutL;
		    outR[idx] += out*_vOutR;
			_egCount += _egCountStep;
			_pgPhase += _pgPhaseStep;
		  }
		  startFrame = idx;
		}
		
		// 1 channel sample data
		private void _procSmpl1ch(float[] outL, float[] outR, int tge) {
		  int idx = startFrame;
		  int[] egTab = _egLevelTable;
		  float[] dtbl = _LOG2V_TABLE;
		  int[] wtbl = _waveTable;

		  for( ; idx < tge; idx++ ) {
		    if(_egCount >= _egGate) {
		      if(_shiftEGState() == 0) { killProcess(); return; }
		      egTab = _egLevelTable;
		    }
		    final int level = egTab[_egCount >> _EG_CNT_FP] + _egTLv;
		    // Past the loop end, step back by the loop length until inside; e.g. loopE 1000, loopF
		    // 200 and phase 1003 give 803. A zero loop length means one-shot playback, so the
		    // voice ends.
		    if(_pgPhase >= _loopE) {
		      if(_loopF > 0) {
		        do { _pgPhase -= _loopF; }
		        while(_pgPhase >= _loopE);
		      } else { killProcess(); return; }
		    }
		    float out = dtbl[wtbl[_pgPhase] + level];
		    outL[idx] += out*_vOutL;
		    outR[idx] += out*_vOutR;
			_egCount += _egCountStep;
		    // The 18-bit fraction gathers the step and its carry advances the whole index; a step
		    // of 1<<17 plays at half speed, one index every two frames.
		    _pgPhaseAFP += _pgPhaseStep;
			_pgPhase += (_pgPhaseAFP >> _PG_PHASE_FP);
		    _pgPhaseAFP &= _PG_PHASE_FP_MASK;
		  }
		  startFrame = idx;
		}
		
		// 2 channel (interleaved) sample data
		private void _procSmpl2ch(float[] outL, float[] outR, int tge) {
		  int idx = startFrame;
		  int[] egTab = _egLevelTable;
		  float[] dtbl = _LOG2V_TABLE;
		  int[] wtbl = _waveTable;

		  for( ; idx < tge; idx++ ) {
		    if(_egCount >= _egGate) {
		      if(_shiftEGState() == 0) { killProcess(); return; }
		      egTab = _egLevelTable;
		    }
		    final int level = egTab[_egCount >> _EG_CNT_FP] + _egTLv;
		    if(_pgPhase >= _loopE) {
		      if(_loopF > 0) {
		        do { _pgPhase -= _loopF; }
		        while(_pgPhase >= _loopE);
		      } else { killProcess(); return; }
		    }
		    // Frames are interleaved, left at 2*index and right at 2*index+1, and both use the
		    // same envelope level.
		    final int pos = _pgPhase << 1;
		    float out = dtbl[wtbl[pos] + level];
		    outL[idx] += out*_vOutL;
		    out = dtbl[wtbl[pos+1] + level];
		    outR[idx] += out*_vOutR;
			_egCount += _egCountStep;
		    _pgPhaseAFP += _pgPhaseStep;
			_pgPhase += (_pgPhaseAFP >> _PG_PHASE_FP);
		    _pgPhaseAFP &= _PG_PHASE_FP_MASK;
		  }
		  startFrame = idx;
		}
	  }

	// protected and private methods
	// maps 8 bit wave values to log table indexes (sign in the lowest bit)
	private void _resetIndexTable() {
	  // Builds a 256-entry map from offset-binary 8-bit values (128 is zero) to log indexes with
	  // the sign in bit 0. The magnitude is (i-128)/128, and the index is round(-ln|x|*369.33),
	  // which is -256*log2|x|, shifted left by one. E.g. 192 (0.5) gives 512, 64 (-0.5) gives 513,
	  // 0 (-1) gives 1, and 128 gives 8192, the value also used to fill new table entries.
	  int maxV = (1<<_maxWaveValueBits);
	  int midle =maxV>>1;

	  if(_indexTable == null) _indexTable = new int[maxV];
	  for( int i = 0; i < maxV; i++ ) {
		double index = (i-midle)*0.0078125;
		if(index > 1.52587890625e-05) _indexTable[i] = ((int)(Math.log(index)*-369.3299304675746+0.5)) << 1;
		else if(index < -1.52587890625e-05)  _indexTable[i] = (((int)(Math.log(-index)*-369.3299304675746+0.5))<<1)+1;
		else _indexTable[i] = 8192;
	  }
	}

	/**
	 * Rebuilds the voice pool. Each voice gets the lookup tables from _synthData, references to
	 * the preset and sample arrays, and phase masks for the current table size; _resetKeyParams
	 * supplies the rate-dependent constants afterwards.
	 */
	@Override protected void _recreateVU(int maxpoly) {
	  _voiceUnits = new VoiceUnitBase[maxpoly];
      _voiceUnitExt = new VoiceUnitWT[maxpoly];
      for( int i = 0; i < maxpoly; i++ ) {
    	  _voiceUnitExt[i] = new VoiceUnitWT();
    	  final VoiceUnitWT vu = _voiceUnitExt[i];
    	  _voiceUnits[i] = vu;
	      vu.setup(_synthData);
    	  vu.killProcess();
    	  vu.VOICE_PARTS = voiceParts;
    	  vu.WAVE_TABLES = waveTables;
    	  vu.TONE_PRESETS  = tonePresets;
    	  vu.SAMPLE_DATAS  = sampleDatas;
    	  vu.SAMPLER_PRESETS = samplerPresets;
    	  vu.pgPhaseMask = (_waveTableSize<<PG_PHASE_FP)-1;
    	  vu.pgPhaseMaskNoise = vu.pgPhaseMask >> 5;
    	  vu.setMasterVolume(_masterVolume);
      }
      _maxPolyphony = maxpoly;
	}
	
	@Override protected void _resetKeyParams() {

      // Derives the rate-dependent constants once and copies them into every voice, killing each
      // voice as it is updated.
      double sampleRate = _sampleRate;
      // The timer rate is sampleRate/4096, floored at 1.
      double lfoTimerRate = sampleRate/32.0/WAVET_CONT_SIZE;
    	  if(lfoTimerRate < 1.0) lfoTimerRate = 1.0;

      // Together with the 2^30 reload, this makes the LFO rate nearly independent of sample rate.
      // At 44100 Hz the rate is about 10.77 and coef is 6087. An lfoFreq of 1000 then gives step
      // 6087000, an update about every 176 frames, 128 updates per cycle, about 1.95 Hz, roughly
      // lfoFreq/512.
      final int lfo_coef= (int)(65540.00024415553/lfoTimerRate+0.5);
      final int eg_pow2t_idx = SynthData.toPow2tIndexValue(1.073741824E09/(256.0*sampleRate));
      // Sound-off step of 2^30*512/sampleRate: a span of 2^30 counts passes in sampleRate/512
      // frames, about 86 at 44100 Hz.
      final int egPhaseSoff = (int)(1.073741824E09/(0.001953125*sampleRate)+0.5);
      // Sample pitch term: the index of 2^18 (one whole sample in the 18-bit fraction) minus the
      // index of the sample rate.
      final int sample_pow2t_idx = SynthData.toPow2tIndexValue(262144.0)-SynthData.toPow2tIndexValue(sampleRate);
      // Adds and subtracts the pow2 index values of the table length in phase units, the sample
      // rate, and the reference pitch times 2^-5.75. The result depends on _waveTableSize, so
      // setWaveTableSize calls this method again.
      final int keypow2t_idx = (SynthData.toPow2tIndexValue((double)(_waveTableSize<<PG_PHASE_FP))-SynthData.toPow2tIndexValue(sampleRate))
    	 		     +SynthData.toPow2tIndexValue(_referencePitch*Math.pow(2.0,-5.75));

      for(int i = 0; i < _maxPolyphony; i++) {
    	 final VoiceUnitWT vu = _voiceUnitExt[i];
    	 vu.killProcess();
    	 vu.pgSamplePow2tIdx = sample_pow2t_idx;
        vu.pgKeyPow2tIdx = keypow2t_idx;
    	 vu.egPow2tIdx     = eg_pow2t_idx;
        vu.egPhaseStepSndOff = egPhaseSoff;
        vu.lfoTimerCoef   = lfo_coef;
      }
    }

	// Wave-Table FM Synthesizer class
	private   int[]                     _indexTable = null;
	/**
	 * 128 wave tables of 128 log indexes each, allocated in factoryDataReset and shared with every
	 * voice.
	 */
	private	  int[][]                 waveTables = null;
	private   SampleData[]            sampleDatas = null;
	public	  TonePresetWT[]            tonePresets = null;
	public    SamplerPreset[]           samplerPresets = null;

	/**
	 * Active wave-table length; once the constructor has rounded it, it is a power of two from 8
	 * to 128.
	 */
	private   int                       _waveTableSizeBits = 5;
	private   int                       _waveTableSize = 1<<_waveTableSizeBits;
	/**
	 * Bit width of the values _indexTable maps from, giving 256 entries.
	 */
	private   int                 _maxWaveValueBits = 8;
	private SynthData             _synthData = null;
	
	// public methods
	public int getWaveTableSize() {
		return(_waveTableSize);
	}

	/**
	 * Rounds the request up to a power of two between 8 and 128 (20 gives 32, 5 gives 8, 200 gives
	 * 128) and returns the size actually used.
	 */
	public int setWaveTableSize(int samples) {

	  // Compares the raw request, so asking for 20 when the size is 32 still stops every voice and
	  // recomputes the constants.
	  if(samples == _waveTableSize) return(_waveTableSize);

	  int   actualsize  = 8;
	  int   actualbits  = 3;
	  int   oldws       = _waveTableSize;

	  while(actualsize<WAVET_CONT_SIZE) {
	    if(actualsize<samples) {
	      actualsize <<= 1;
	      actualbits++;
	      continue;
	    }
	    break;
	  }
	  _waveTableSizeBits = actualbits;
	  _waveTableSize = actualsize;

	  // When the length grows, entries from the old length up to the new one are set to 8192; when
	  // it shrinks this loop does nothing and old entries stay.
	  for( int i = 0; i < WAVET_CONT_SIZE; i++ ) {
		int[] tbl = waveTables[i];
	    for( int j = oldws; j < _waveTableSize; j++ ) tbl[j] = 8192;
	  }
	  // Voices are stopped and given masks for the new length; _resetKeyParams then recomputes the
	  // pitch term that depends on it.
	  for( int i = 0; i < _maxPolyphony; i++ ) {
	    final VoiceUnitWT vu = _voiceUnitExt[i];
	    vu.killProcess();
	    vu.pgPhaseMask = (_waveTableSize << PG_PHASE_FP)-1;
	    vu.pgPhaseMaskNoise = vu.pgPhaseMask >> 5;
	  }
	  _resetKeyParams();
	  return(_waveTableSize);
	}

	/**
	 * Converts a table back to unsigned samples of the given bit width (1..8, else 8). Each log
	 * index is looked up, scaled by 2^(bits-1) and offset by the same amount; e.g. with bits 8 a
	 * value v becomes (int)(v*128+128.5), capped at 255. It reads up to 128 entries whatever the
	 * active length.
	 */
	public void getWaveForm(int tn, byte[] wavedata, int bits) {
	  int width = wavedata.length;
	  if(width > WAVET_CONT_SIZE) width = WAVET_CONT_SIZE;
	  if(bits > 8 || bits < 1) bits = 8;
	  float cvrt = ( 1<<(bits-1) );
	  int   maxv = ( 1<<bits )-1;
	  int[] tbl = waveTables[tn];
	  float[] dtbl = _synthData.getLOG2V_TABLE();

	  for( int i = 0; i < width; i++ ) {
	    int val = (int)((dtbl[tbl[i]])*cvrt+cvrt+0.5f);
	    if(val > maxv) val = maxv;
	    wavedata[i] = (byte)(val&0xff);
	  }
	}

	/**
	 * Same conversion as the byte version, stored as ints.
	 */
	public void getWaveForm(int tn, int[] wavedata, int bits) {
	  int width = wavedata.length;
	  if(width > WAVET_CONT_SIZE) width = WAVET_CONT_SIZE;
	  if(bits > 8 || bits < 1) bits = 8;
	  float cvrt = ( 1<<(bits-1) );
	  int   maxv = ( 1<<bits )-1;
	  int[] tbl = waveTables[tn];
	  float[] dtbl = _synthData.getLOG2V_TABLE();

	  for( int i = 0; i < width; i++ ) {
	    int val = (int)((dtbl[tbl[i]])*cvrt+cvrt+0.5f);
	    if(val > maxv) val = maxv;
	    wavedata[i] = val;
	  }
	}
	
	/**
	 * Returns the looked-up values as they are, without scaling or offset.
	 */
	public void getWaveFormN(int tn, float[] wavedata) {
	  int width = wavedata.length;
	  if(width > WAVET_CONT_SIZE) width = WAVET_CONT_SIZE;
	  int[]   tbl = waveTables[tn];
	  float[] dtbl = _synthData.getLOG2V_TABLE();

	  for( int i = 0; i < width; i++ ) wavedata[i] = dtbl[tbl[i]];
	}

	/**
	 * Single-entry form of the conversion in getWaveForm.
	 */
	public int getWaveTableValue(int tn, int index, int bits) {
	  int val;
	  if(bits > 8 || bits < 1) bits = 8;
	  float cvrt = ( 1<<(bits-1) );
	  int   maxv = ( 1<<bits )-1;
	  val = (int)(_synthData.getLOG2V_TABLE()[waveTables[tn][index]]*cvrt+cvrt+0.5f);
	  if(val > maxv) val = maxv;
	  return(val);
	}

	public float getWaveTableValueN(int tn, int index) {
	  return(_synthData.getLOG2V_TABLE()[waveTables[tn][index]]);
	}

	/**
	 * Stores samples of the given width as log indexes. Each value is shifted up to 8 bits and
	 * read as offset binary: with bits 8, the byte 0x80 (128) is zero and maps to 8192; with bits
	 * 4, the value 0x0F becomes 0xF0.
	 */
	public void setWaveForm(int tn, byte[] wavedata, int bits) {
	  int width = wavedata.length;
	  if(width > WAVET_CONT_SIZE) width = WAVET_CONT_SIZE;
	  if(bits > 8 || bits < 1) bits = 8;
	  int[] tbl = waveTables[tn];
	  int shm = 8-bits;

	  for( int i = 0; i < width; i++ ) {
	    // The & 0xff drops the sign extension from widening the byte.
	    int index = (((int)wavedata[i]) << shm) & 0xff;
	    tbl[i] = _indexTable[index];
	  }
	}

	public void setWaveForm(int tn, int[] wavedata, int bits) {
	  int width = wavedata.length;
	  if(width > WAVET_CONT_SIZE) width = WAVET_CONT_SIZE;
	  if(bits > 8 || bits < 1) bits = 8;
	  int[] tbl = waveTables[tn];
	  int shm = 8-bits;

	  for( int i = 0; i < width; i++ ) {
	    // Same mapping as the byte form, masked to 8 bits after the shift.
	    int index = wavedata[i] << shm;
	    tbl[i] = _indexTable[index & 0xff];
	  }
	}

	public void setWaveFormN(int tn, float[] wavedata) {
	  setWaveFormN(tn,wavedata,8);
	}

	public void setWaveFormN(int tn, float[] wavedata, int bits) {
	  int width = wavedata.length;
	  if(width > WAVET_CONT_SIZE) width = WAVET_CONT_SIZE;
	  if(bits > 8 || bits < 1) bits = 8;
	  int[] tbl = waveTables[tn];
	  int shm = 8-bits;

	  for( int i = 0; i < width; i++ ) {
	    // Floats are scaled by 127 and offset by 128, then the low 8-bits bits are cleared: 1.0
	    // gives 255, 0.0 gives 128, -1.0 gives 1, and with bits 4, 255 becomes 240.
	    int index = (((int)(wavedata[i]*127.0f)+128) >> shm) << shm;
	    tbl[i] = _indexTable[index];
	  }
	}
	
	public void setWaveTableValue(int tn, int index, byte value, int bits) {
	  if(bits > 8 || bits < 1) bits = 8;
	  // Single-entry forms of the setters above, with the same shift, mask and offset.
	  waveTables[tn][index] = _indexTable[(((int)value) << (8-bits)) & 0xff];
	}
	
	public void setWaveTableValue(int tn, int index, int value, int bits) {
	  if(bits > 8 || bits < 1) bits = 8;
	  waveTables[tn][index] = _indexTable[(value << (8-bits)) & 0xff];
	}
	
	public void setWaveTableValueN(int tn, int index, float value) {
	  setWaveTableValueN(tn,index,value,8);
	}

	public void setWaveTableValueN(int tn, int index, float value, int bits) {
	  if(bits > 8 || bits < 1) bits = 8;
	  waveTables[tn][index] = _indexTable[(((int)(value*127.0f)+128) >> (8-bits)) << (8-bits)];
	}

	public SampleData getSampleData(int sn) {
	  return sampleDatas[sn];
	}

	/**
	 * Sample edits call allSoundStop first, then change the existing slot object in place, so the
	 * array shared with the voices keeps the same entries.
	 */
	public void setSampleData(int sn, SampleData sampleData, boolean deepcopy) {
	  allSoundStop();
	  sampleDatas[sn].copy(sampleData,deepcopy);
	}

	public void loadPCMSamples(int sn, float[] samples, int channels) {
      allSoundStop();
	  sampleDatas[sn].loadPCMSamples(samples,channels);
	}
	
	public void loadPCMData(int sn, byte[] pcmdata, int position, int sampleFrames, int channels, int bit_rate, boolean signed, boolean big_endian) {
      allSoundStop();
	  sampleDatas[sn].loadPCMData(pcmdata,position,sampleFrames,channels,bit_rate,signed,big_endian);
	}

	public void clearSampleData(int sn) {
      allSoundStop();
      sampleDatas[sn].clear();
	}
	
	@Override
	public void factoryDataReset() {

	  // Restores defaults in place: arrays are allocated only when null and otherwise reset entry
	  // by entry, so voices holding references see the new contents. It also runs from the
	  // constructor before any voice exists, hence the null check.
	  if(_voiceUnitExt != null) allSoundStop();

	  int[] staticpresets = new int[WAVET_CONT_SIZE];
	  double  twopi = Math.PI*2.0;
	  double  size = _waveTableSize;

	  for( int i = 0; i < _waveTableSize; i++ ) {
	    // One sine cycle over the active length as an 8-bit offset value: i 0 gives
	    // (int)(-0.5)+128 = 128, the peak gives 127+128 = 255 and the trough -128+128 = 0.
	    int sample_wave = ((int)((Math.sin(i/size*twopi)*127.5-0.5)))+128;
	    staticpresets[i] = _indexTable[sample_wave];
	  }
	  if(waveTables == null) waveTables = new int[WAVET_CONT_SIZE][];
	  // All 128 tables get the same sine; entries past the active length keep their old values,
	  // zero on first allocation.
	  for( int i = 0; i < WAVET_CONT_SIZE; i++ ) {
		if(waveTables[i] == null)	waveTables[i] = new int[WAVET_CONT_SIZE];
		int[] tbl = waveTables[i];
	    for( int j = 0; j < _waveTableSize; j++ ) tbl[j] = staticpresets[j];
	  }
	  // init tone presets
	  if(tonePresets == null) tonePresets = new TonePresetWT[256];
	  for( int i = 0; i < 256; i++ ) {
		if(tonePresets[i] == null) tonePresets[i] = new TonePresetWT();
		else tonePresets[i].reset();
	  }
	  // init Samples
	  if(sampleDatas == null) sampleDatas = new SampleData[128];
	  if(samplerPresets == null) samplerPresets = new SamplerPreset[128]; 
	  for( int i = 0; i < 128; i++ ) {
		if(sampleDatas[i] == null) sampleDatas[i] = new SampleData();
		else sampleDatas[i].clear();
		if(samplerPresets[i] == null) samplerPresets[i] = new SamplerPreset();
		else samplerPresets[i].reset();
	  }
	}

	private VoiceUnitWT[] _voiceUnitExt = null;
	  
	// contructor method
	public SynthesizerWT() {
	  // Defaults: 32-entry tables, 32 voices, A at 440, master volume 1.0, and a private
	  // SynthData.
	  this(32,
		   32,
		   440.0f,
		   1.0f,
		   true);
	}
	public SynthesizerWT(int wtablesize, int polyphony, float freq_of_A, float mastervolume, boolean use_inner_data) {
	  super(polyphony,freq_of_A,mastervolume);
      _modelID = 0x20;  // Wave-Table FM Synthesizer Model ID = 0x20 
      _maxPMN = 3;

      // create wave-Table
      int   actualbits  = 3;
      int   actualsz  = 8;

	  // Same power-of-two rounding as setWaveTableSize, from 8 up to 128.
	  while(actualsz<WAVET_CONT_SIZE) {
	    if(actualsz<wtablesize) {
	      actualsz <<= 1;
	      actualbits++;
	      continue;
	    }
	    break;
	  }
	  _waveTableSizeBits = actualbits;
	  _waveTableSize = actualsz;
	  // Either a new SynthData for this instance or the shared static one.
	  _synthData = (use_inner_data) ? new SynthData() : SynthData.getInstance();  // use inner data or static data
	  // _indexTable must exist before factoryDataReset converts the default sine.
	  _resetIndexTable();
	  // fill factory params
	  factoryDataReset();
	  // init voice unit
	  _recreateVU(_maxPolyphony);
	  _resetKeyParams();
	}

	// looks for an idle voice first, then a releasing one, then a held one
	@Override protected void _noteOn(MidiEvent ev) {
	  // Three round-robin passes start after the last voice used, with _nton wrapping through
	  // _ntonM. Each pass visits every slot once and ends back at curn. The second pass takes
	  // state bits 0x20 or 0x40; the third takes a held voice and overwrites it. If no pass
	  // matches, the note is dropped. Mode 3 parts use the sampler, and startFrame is set to the
	  // event's frame offset.
	  VoicePart part = voiceParts[ev.channel];
      int curn = _nton;
      do {
        _nton=((_nton+1)&_ntonM);
        VoiceUnitWT vu = _voiceUnitExt[_nton];
        if(vu.state == 0) {
          vu.startFrame = ev.offsetFrames;
          if(part.mode == 3)
        	  vu.keyOnSampler(ev.channel,ev.value0,ev.value1);
          else vu.keyOn(ev.channel,ev.value0,ev.value1);
          return;
        }  
      } while( _nton != curn );
      do {
        _nton=((_nton+1)&_ntonM);
        VoiceUnitWT vu = _voiceUnitExt[_nton];
        if( (vu.state & 0x60) != 0x0 ) {
          vu.startFrame = ev.offsetFrames;
          if(part.mode == 3)
        	vu.keyOnSampler(ev.channel,ev.value0,ev.value1);
          else vu.keyOn(ev.channel,ev.value0,ev.value1);
          return;
        }  
      } while( _nton != curn );
      do {
        _nton=((_nton+1)&_ntonM);
        VoiceUnitWT vu = _voiceUnitExt[_nton];
        if( (vu.state & 0x10) != 0x0 ) {
          vu.startFrame = ev.offsetFrames;
          if(part.mode == 3)
        	vu.keyOnSampler(ev.channel,ev.value0,ev.value1);
          else vu.keyOn(ev.channel,ev.value0,ev.value1);
          return;
        }
      } while( _nton != curn );
	}
	
	/**
	 * Manufacturer, device and model bytes must match, then a device byte picks the target. Values
	 * are read only while pos stays below dataSize-1, so the last byte is never taken as a value;
	 * messages shorter than 9 bytes are ignored.
	 */
	@Override protected void _readSysExData(MidiEvent ev) {
	  
	  byte[] data = ev.data;
	  final int n = ev.dataSize-1;
	  if(n < 8) return;
	  int pos = 0;

	  if((data[pos++]&0xff) != _manufacID) return;  // wrong manufac ID
	  if((data[pos++]&0xff) != _deiceID) return;    // wrong ID field
	  if((data[pos++]&0xff) != _modelID) return;    // wrong synthesizer model ID

	  switch(data[pos++]&0xff) {
	  case 0: // Device:GLOBAL(0)
		// Global keys are two bytes, high then low.
		switch(((data[pos++]&0xff)<<8)|(data[pos++]&0xff)) {
		case 0: // Key:MASTER_VOLUME(0)
		  // If another byte follows the volume, it falls through to the reference pitch.
		  setMasterVolume(_masterVolumeTable[(data[pos++])&0x7f]);
		  if(pos >= n) break;
	      // no break here
		case 1: // Key:REFERENCE_PITCH(1)
		  // Pitch is 440 plus half a hertz per step from 64: 64 gives 440, 66 gives 441, 0 gives
		  // 408.
		  setReferencePitch(440.0f+(((data[pos++])&0x7f)-64)*0.5f);
		}
		break;
	  case 2: // Device:PARTS(2)
	    {
		  // The low nibble picks one of 16 parts; a default-mode write may be followed by a mode
		  // byte.
		  int prn = data[pos++]&0xf;  // part
		  switch(data[pos++]&0x7f) {
		  case 0: // Key:DEFAULT_MODE(0)
		    setDefaultPartMode(prn,data[pos++]);
		    if(pos >= n) break;
		  case 1: // Key:MODE(1)
		    setPartMode(prn,data[pos++]);
		    break;
		  }
	    }
	    break;
	  case 4: // Device:PRESET(4)
	  case 5: // Device:DRUMS(5)
		int pjn = 0;
		// Device 5 addresses drum presets 128-255 by setting bit 7 of the index.
		if((data[pos-1]&0xff) == 5) pjn = 0x80;
	    {
	      TonePresetWT preset = tonePresets[pjn|(data[pos++]&0x7f)];
		  // Keys fall through: after one value, each further byte writes the next key, so one
		  // message can set a run of consecutive parameters starting at any key.
		  switch((data[pos++])&0xff) {
		  case 0: // Key:TONE_NAME_0(0)
			preset.toneName[0] = (char)(data[pos++]);
			if(pos >= n) break;
		  case 1: // Key:TONE_NAME_1(1)
			preset.toneName[1] = (char)(data[pos++]);
			if(pos >= n) break;
		  case 2: // Key:TONE_NAME_2(2)
			preset.toneName[2] = (char)(data[pos++]);
			if(pos >= n) break;
		  case 3: // Key:TONE_NAME_3(3)
			  preset.toneName[3] = (char)(data[pos++]);
			if(pos >= n) break;
		  case 4: // Key:TONE_NAME_4(4)
			preset.toneName[4] = (char)(data[pos++]);
			if(pos >= n) break;
		  case 5: // Key:TONE_NAME_5(5)
			preset.toneName[5] = (char)(data[pos++]);
			if(pos >= n) break;
		  case 6: // Key:TONE_NAME_6(6)
			preset.toneName[6] = (char)(data[pos++]);
			if(pos >= n) break;
		  case 7: // Key:TONE_NAME_7(7)
			preset.toneName[7] = (char)(data[pos++]);
			if(pos >= n) break;
		  case 8: // Key:TONE_NAME_8(8)
			preset.toneName[8] = (char)(data[pos++]);
			if(pos >= n) break;
		  case 9: // Key:TONE_NAME_9(9)
			preset.toneName[9] = (char)(data[pos++]);
			if(pos >= n) break;
		  case 10: // Key:TONE_NAME_10(10)
			preset.toneName[10] = (char)(data[pos++]);
			if(pos >= n) break;
		  case 11: // Key:TONE_NAME_11(11)
			preset.toneName[11] = (char)(data[pos++]);
			if(pos >= n) break;
		  case 12: // Key:TONE_NAME_12(12)
			preset.toneName[12] = (char)(data[pos++]);
			if(pos >= n) break;
		  case 13: // Key:TONE_NAME_13(13)
			preset.toneName[13] = (char)(data[pos++]);
			if(pos >= n) break;
		  case 14: // Key:TONE_NAME_14(14)
			preset.toneName[14] = (char)(data[pos++]);
			if(pos >= n) break;
		  case 15: // Key:TONE_NAME_15(15)
			preset.toneName[15] = (char)(data[pos++]);
			if(pos >= n) break;
		  case 16: // Key:DRUM_KEY(16)
			preset.key = (data[pos++])&0x7f;
			if(pos >= n) break;
		  case 17: // Key:PAN(17)
			preset.pan = (data[pos++])&0x7f;
			if(pos >= n) break;
		  case 18: // Key:LFO_FREQUENCY_LSB(18)
			// 14-bit values arrive as 7-bit halves: an LSB write keeps bits 7-13 and an MSB write
			// keeps bits 0-6; e.g. tune MSB 64 with LSB 0 gives 8192, the center that keyOn
			// subtracts.
			preset.lfoFreq = ((preset.lfoFreq & 0x3f80) | ((data[pos++])&0x7f));
			if(pos >= n) break;
		  case 19: // Key:LFO_FREQUENCY_MSB(19)
			preset.lfoFreq = ((preset.lfoFreq & 0x7f) | (((data[pos++])&0x7f) << 7));
			if(pos >= n) break;
		  case 20: // Key:ALGORITM(20)
			preset.strc = (data[pos++])&0x3;
			if(pos >= n) break;
		  case 21: // Key:OSCILLATOR_TUNE_LSB(21)
			preset.tune = ((preset.tune & 0x3f80) | ((data[pos++])&0x7f));
			if(pos >= n) break;
		  case 22: // Key:OSCILLATOR_TUNE_MSB(22)
			preset.tune = ((preset.tune & 0x7f) | ((data[pos++])&0x7f) << 7);
			if(pos >= n) break;
		  case 23: // Key:LFO_MODULATIONSENS(23)
			preset.lms = (data[pos++])&0xf;
			if(pos >= n) break;
		  case 24: // Key:OSC_WAVETABLE(24)
			preset.wave = (data[pos++])&0x7f;
			if(pos >= n) break;
		  case 25: // Key:EG_TOTALLEVEL(25)
			preset.tl = (data[pos++])&0x7f;
			if(pos >= n) break;
		  case 26: // Key:EG_ATTACKRATE(26)
			preset.ar = (data[pos++])&0x7f;
			if(pos >= n) break;
		  case 27: // Key:EG_DECAYRATE(27)
			preset.dr = (data[pos++])&0x7f;
			if(pos >= n) break;
		  case 28: // Key:EG_SUSTAINLEVEL(28)
			preset.sl = (data[pos++])&0x7f;
			if(pos >= n) break;
		  case 29: // Key:EG_RELEASERATE(29)
			preset.rr = (data[pos++])&0x7f;
			if(pos >= n) break;
		  case 30: // Key:EG_KEYFOLLOW_FACTOR(30)
			preset.kf = (data[pos++])&0x3;
			if(pos >= n) break;
		  case 31: // Key:EG_KEYFOLLOW_START(31)
			preset.kfStart = (data[pos++])&0x7f;
		  }
	    }
	    break;
	  case 6: // Device:SAMPLER_PRESET(6)
		{
		  // Sampler presets use the same fall-through layout, indexed 0..127.
		  SamplerPreset preset = samplerPresets[(data[pos++])&0x7f];
		  switch((data[pos++])&0xff) {
		  case 0: // Key:PRESET_NAME_0(0)
			preset.toneName[0] = (char)(data[pos++]);
			if(pos >= n) break;
		  case 1: // Key:PRESET_NAME_1(1)
			preset.toneName[1] = (char)(data[pos++]);
			if(pos >= n) break;
		  case 2: // Key:PRESET_NAME_2(2)
			preset.toneName[2] = (char)(data[pos++]);
			if(pos >= n) break;
		  case 3: // Key:PRESET_NAME_3(3)
			preset.toneName[3] = (char)(data[pos++]);
			if(pos >= n) break;
		  case 4: // Key:PRESET_NAME_4(4)
			preset.toneName[4] = (char)(data[pos++]);
			if(pos >= n) break;
		  case 5: // Key:PRESET_NAME_5(5)
			preset.toneName[5] = (char)(data[pos++]);
			if(pos >= n) break;
		  case 6: // Key:PRESET_NAME_6(6)
			preset.toneName[6] = (char)(data[pos++]);
			if(pos >= n) break;
		  case 7: // Key:PRESET_NAME_7(7)
			preset.toneName[7] = (char)(data[pos++]);
			if(pos >= n) break;
		  case 8: // Key:PRESET_NAME_8(8)
			preset.toneName[8] = (char)(data[pos++]);
			if(pos >= n) break;
		  case 9: // Key:PRESET_NAME_9(9)
			preset.toneName[9] = (char)(data[pos++]);
			if(pos >= n) break;
		  case 10: // Key:PRESET_NAME_10(10)
			preset.toneName[10] = (char)(data[pos++]);
			if(pos >= n) break;
		  case 11: // Key:PRESET_NAME_11(11)
			preset.toneName[11] = (char)(data[pos++]);
			if(pos >= n) break;
		  case 12: // Key:PRESET_NAME_12(12)
			preset.toneName[12] = (char)(data[pos++]);
			if(pos >= n) break;
		  case 13: // Key:PRESET_NAME_13(13)
			preset.toneName[13] = (char)(data[pos++]);
			if(pos >= n) break;
		  case 14: // Key:PRESET_NAME_14(14)
			preset.toneName[14] = (char)(data[pos++]);
			if(pos >= n) break;
		  case 15: // Key:PRESET_NAME_15(15)
			preset.toneName[15] = (char)(data[pos++]);
			if(pos >= n) break;
		  case 16: // Key:WAVE_SAMPLE(16)
			  preset.smplNum = (data[pos++])&0x7f;
			if(pos >= n) break;
		  case 17: // Key:PAN(17)
			preset.pan = (data[pos++])&0x7f;
			if(pos >= n) break;
		  case 18: // Key:OCTAVE(18)
			// The octave is 4 bits; keyOnSampler treats 8 as no shift.
			preset.octv = (data[pos++])&0xf;
			if(pos >= n) break;
		  case 19: // Key:TUNE_LSB(19)
			preset.tune = ((preset.tune & 0x3f80) | ((data[pos++])&0x7f));
			if(pos >= n) break;
		  case 20: // Key:TUNE_MSB(20)
			preset.tune = ((preset.tune & 0x7f) | ((data[pos++])&0x7f) << 7);
			if(pos >= n) break;
		  case 21: // Key:EG_TOTALLEVEL(21)
			preset.tl = (data[pos++])&0x7f;
			if(pos >= n) break;
		  case 22: // Key:EG_ATTACKRATE(22)
			preset.ar = (data[pos++])&0x7f;
			if(pos >= n) break;
		  case 23: // Key:EG_DECAYRATE(23)
			preset.dr = (data[pos++])&0x7f;
			if(pos >= n) break;
		  case 24: // Key:EG_SUSTAINLEVEL(24)
			preset.sl = (data[pos++])&0x7f;
			if(pos >= n) break;
		  case 25: // Key:EG_RELEASERATE(25)
			preset.rr = (data[pos++])&0x7f;
		  }
		}
		break;
	  case 8: // Device:WAVE_TABELE(8)
		{
		  // Writes start at the given index and take one 7-bit value per byte, up to entry 127.
		  int tblNum = (data[pos++])&0x7f;
		  int   index= ((data[pos++])&0x7f);  // start index
		  int[] tbl = waveTables[tblNum];
		  while(index < WAVET_CONT_SIZE) {
		    // Each 7-bit value is doubled into an 8-bit offset value before mapping, so 64 becomes
		    // 128, the zero point, and 127 becomes 254.
		    tbl[index++] = _indexTable[((data[pos++])&0x7f) << 1];
		    if(pos >= n) break;
		  }
		}
		break;
	  }
	}

}
