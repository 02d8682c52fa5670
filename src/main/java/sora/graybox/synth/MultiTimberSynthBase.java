/*
 * Abstract base for a 16-part multi-timbral synthesizer that turns MIDI events into calls on a
 * pool of voice units supplied by a subclass. Events arrive in two ways: the public
 * noteOn/controleChange style methods fill one shared buffer event, and process() walks the
 * block's event list. Before each event, process() renders every active unit up to that event's
 * frame, so the event changes only the sound after it. Control changes go through a 128-entry
 * handler table, and data entry goes through a 257-entry RPN/NRPN table picked by each part's
 * paramNumber. Every loop runs over _voiceUnits up to _maxPolyphony, so the subclass must fill
 * that array before any note, controller or stop call.
 */
package sora.graybox.synth;

import sora.graybox.GrayBox;
import sora.graybox.IGrayBoxModule;
import sora.graybox.MidiEvent;
import sora.graybox.ProcessData;

public abstract class MultiTimberSynthBase implements IGrayBoxModule{
	
	/**
	 * Per-voice gain state. The left and right output gains are the product part volume ×
	 * expression × velocity gain × master volume, times the pan gain for each side, and each
	 * update method rebuilds only the factors it touches.
	 */
	protected abstract class VoiceUnitBase{
		protected float[] _mainVolTable=null;
		protected float[] _exprVolTable=null;
		protected float[] _veloVolTable=null;
		protected float[] _panTable=null;
		
		/**
		 * Render callback for this unit. process() calls it with the output buffers and the frame
		 * to render up to.
		 */
		Function_PRC process=null;
		protected float _masterVolume=0.0f;
		
		/**
		 * 0 marks an idle unit. The bits 0x10 and 0x60 are what voice allocation and note-off test
		 * for.
		 */
		int state=0;
		/**
		 * -1 means the unit belongs to no part, so the per-part loops skip it.
		 */
		int partNumber=-1;
		
		int noteNumber=0;
		int startFrame=0;
		
		/**
		 * Centre offset into _panTable. updPartPan adds the CC value to it for the left index and
		 * subtracts it from 256 for the right index.
		 */
		protected int _prPan=64;
		protected float _vPanL=0.0f;
		protected float _vPanR=0.0f;
		protected float _vPtVol=0.0f;
		protected float _vPtExp=0.0f;
		protected float _vVel=0.0f;
		protected float _vVol=0.0f;
		protected float _vOut=0.0f;
		protected float _vOutL=0.0f;
		protected float _vOutR=0.0f;
		
		/**
		 * Frees the unit at once, with no release. State 0 makes it a first choice for allocation,
		 * and partNumber -1 keeps part-wide controllers from reaching it.
		 */
		void killProcess(){
			state=0;
			partNumber=-1;
		}
		abstract void keyOff();
		abstract void soundOff();
		
		void keyOn(int prNb,int ntNb,int velo){
			
		}
		/**
		 * Idle units only store the value. The output gains are rebuilt only for units whose state
		 * is not 0.
		 */
		void setMasterVolume(float val){
			_masterVolume=val;
			if(state==0){return;}
			_vVol=_vVel*_masterVolume;
			_vOut=_vPtVol*_vPtExp*_vVol;
			_vOutL=_vOut*_vPanL;
			_vOutR=_vOut*_vPanR;
		}
		void updPartBendSens(int val){
		}
		void updPartPitchBend(int val){
		}
		void updPartModulation(int val){}
		void updPartVolume(int val){
			// The CC value indexes _mainVolTable directly, so the table must cover 0..127.
			_vPtVol=_mainVolTable[val];
			_vOut=_vPtVol*_vPtExp*_vVol;
			_vOutL=_vOut*_vPanL;
			_vOutR=_vOut*_vPanR;
		}
		void updPartExpression(int val){
			_vPtExp=_exprVolTable[val];
			_vOut=_vPtVol*_vPtExp*_vVol;
			_vOutL=_vOut*_vPanL;
			_vOutR=_vOut*_vPanR;
		}
		/**
		 * Example with _prPan 64: value 64 reads indexes 128 and 128, giving equal sides, and
		 * value 0 reads 64 and 192. The summed gain _vOut is reused as it stands, so volume and
		 * expression are left unchanged.
		 */
		void updPartPan(int val){
			_vPanL=_panTable[_prPan+val];
			_vPanR=_panTable[256-_prPan-val];
			_vOutL=_vOut*_vPanL;
			_vOutR=_vOut*_vPanR;
		}
	}
	
	/**
	 * Must build at least pl voice units in _voiceUnits. setMaxPolyphony returns _maxPolyphony as
	 * it stands after this call and does not assign it itself.
	 */
	protected abstract void _recreateVU(int pl);
	@FunctionalInterface
	protected static interface Function_PRC{
		void func(float[] oL,float[] oR,int oOffset);
	}
	protected void _resetKeyParams(){
		
	}
	
	/**
	 * Indexed by the 7-bit data-entry MSB through NRPN 0.
	 */
	protected float[] _masterVolumeTable=null;
	// Master volume table: each step multiplies by 2^(1/8) (about 0.75 dB).
	protected void _resetVolumeTables(){
		if(_masterVolumeTable==null){_masterVolumeTable=new float[128];}
		for(int i=0;i<128;i++){
			// Worked values: i=119 gives 2^15/65536 = 0.5, and i=127 gives 2^16/65536 = 1.0, so
			// the top step is unity gain.
			_masterVolumeTable[i]=(float)(Math.pow(2.0,(i+1)/8.0)/65536.0);
		}
	}
	public void factoryDataReset(){}
	
	/**
	 * Bitmask tested against each event's midiPorts in process(). Events that share no bit with it
	 * are skipped.
	 */
	public int midiInPorts=0xFFFF;
	public int midiOutPorts=0xFFFF;
	public boolean receiveSysEx=false;
	
	/**
	 * Set through the setters below, which keep only the low 7 bits.
	 */
	protected byte _manufacID=0x7D;
	protected byte _deiceID=0x10;
	protected byte _modelID=0x00;
	
	protected float _sampleRate=44100.0f;
	/**
	 * Reference pitch value in Hz. The default value is 440Hz.
	 */
	protected float _referencePitch=440.0f;
	protected float _masterVolume=1.0f;
	
	public VoicePart[] voiceParts=null;
	
	/**
	 * Upper bound for part modes. setPartMode and setDefaultPartMode clamp larger values down to
	 * it.
	 */
	protected int _maxPMN=0;
	
	protected int _maxPolyphony=0;
	protected VoiceUnitBase[] _voiceUnits=null;
	
	/**
	 * _nton is the index of the last allocated unit, and _ntonM is the unit count minus one, used
	 * as a wrap mask. With 8 units the mask is 7, so index 7 steps to 0.
	 */
	protected int _nton=0;
	protected int _ntonM=0;
	
	public float getMasterVolume(){
		return _masterVolume;
	}
	/**
	 * Stores the new value, then pushes it to every unit.
	 */
	public void setMasterVolume(float val){
		_masterVolume=val;
		for(int i=0;i<_maxPolyphony;i++){
			_voiceUnits[i].setMasterVolume(_masterVolume);
		}
	}
	
	public float getSampleRate(){
		return _sampleRate;
	}
	public void setSampleRate(float val){
		_sampleRate=val;
		_resetKeyParams();
	}
	
	public float getReferencePitch(){
		return _referencePitch;
	}
	public void setReferencePitch(float val){
		_referencePitch=val;
		_resetKeyParams();
	}
	
	/**
	 * Get current polyphonic number. (Number of valid voices)
	 */
	public int getPolyphony(){
		int pl=0;
		for(int i=0;i<_maxPolyphony;i++){
			if(_voiceUnits[i].state!=0){pl++;}
		}
		return pl;
	}
	public int getMaxPolyphony(){
		return _maxPolyphony;
	}
	/**
	 * Values below 1, or equal to the current count, change nothing and return the current count.
	 */
	public int setMaxPolyphony(int max){
		if(max<1){return _maxPolyphony;}
		if(max==_maxPolyphony){return _maxPolyphony;}
		// Rounds up through the powers of two below 1024 and caps larger requests at 1024. For
		// example, 5 becomes 8, 3 becomes 4 and 1500 becomes 1024.
		if(max<1024){
			for(int i=1;i<1024;i<<=1){
				if(i<max){continue;}
				max=i;
				break;
			}
		}else{
			max=1024;
		}
		// Allocation restarts at index 0 with the new mask before the units are rebuilt and the
		// key parameters are recomputed.
		_nton=0;
		_ntonM=max-1;
		_recreateVU(max);
		_resetKeyParams();
		return _maxPolyphony;
	}
	
	public byte getManufacID(){return _manufacID;}
	public void setManufacID(byte id){_manufacID=(byte)(id&0x7F);}
	public byte getDeviceID(){return _deiceID;}
	public void setDeviceID(byte id){_deiceID=(byte)(id&0x7F);}
	public byte getModelID(){return _modelID;}
	public void setModelID(byte id){_modelID=(byte)(id&0x7F);}
	
	protected MultiTimberSynthBase(){
		// Defaults are 32 voices, a 440 Hz reference pitch and unity master volume.
		this(32,440,1.0f);
	}
	protected MultiTimberSynthBase(int maxPl,float refPitch,float masVol){
		_referencePitch=refPitch;
		_masterVolume=masVol;
		_resetVolumeTables();
		// Every RPN/NRPN slot starts as a no-op. Slots 0..127 are RPNs with MSB 0, slots 128..255
		// are NRPNs with MSB 0 (slot 128 + LSB), and slot 256 is where out-of-range numbers go.
		for(int i=0;i<256;i++){
			_RPN_FUNC[i]=this::_rpnFunc_UB;
		}
		_RPN_FUNC[256]=this::_rpnFunc_Null;
		_RPN_FUNC[0]=this::_rpnFunc_00;
		_RPN_FUNC[1]=this::_rpnFunc_01;
		_RPN_FUNC[2]=this::_rpnFunc_02;
		
		_RPN_FUNC[128]=this::_nrpnFunc_00;
		_RPN_FUNC[160]=this::_nrpnFunc_20;
		_RPN_FUNC[161]=this::_nrpnFunc_21;
		
		// CC 0..119 without a handler only record their value in the part. CC 120..127 without a
		// handler are ignored.
		for(int i=0;i<120;i++){
			_CC_FUNC[i]=this::_ccFunc_channelVoiceUB;
		}
		for(int i=120;i<128;i++){
			_CC_FUNC[i]=this::_ccFunc_channelModeUB;
		}
		_CC_FUNC[0x01]=this::_ccFunc_01;
		_CC_FUNC[0x06]=this::_ccFunc_06;
		_CC_FUNC[0x07]=this::_ccFunc_07;
		_CC_FUNC[0x0A]=this::_ccFunc_0A;
		_CC_FUNC[0x0B]=this::_ccFunc_0B;
		_CC_FUNC[0x26]=this::_ccFunc_26;
		_CC_FUNC[0x60]=this::_ccFunc_60;
		_CC_FUNC[0x61]=this::_ccFunc_61;
		_CC_FUNC[0x62]=this::_ccFunc_62;
		_CC_FUNC[0x63]=this::_ccFunc_63;
		_CC_FUNC[0x64]=this::_ccFunc_64;
		_CC_FUNC[0x65]=this::_ccFunc_65;
		_CC_FUNC[0x78]=this::_ccFunc_78;
		_CC_FUNC[0x79]=this::_ccFunc_79;
		_CC_FUNC[0x7B]=this::_ccFunc_7B;
		voiceParts=new VoicePart[16];
		for(int i=0;i<16;i++){
			voiceParts[i]=new VoicePart(1);
		}
		// Uses the same rounding as setMaxPolyphony, but no units are created here.
		if(maxPl<1024){
			for(int i=1;i<1024;i<<=1){
				if(i<maxPl){continue;}
				maxPl=i;
				break;
			}
		}else{
			maxPl=1024;
		}
		_nton=0;
		_ntonM=maxPl-1;
		_maxPolyphony=maxPl;
	}
	
	/**
	 * Initializes user setting values.
	 */
	public void initialize(){
		// The volume table is rebuilt first, and then voices stop before the parts reset. Parts
		// take their default modes, and the subclass reset hook runs after that. The RPN/NRPN
		// flags are set directly, without the per-part reset that their setters do.
		_resetVolumeTables();
		allSoundStop();
		allPartReset(true);
		factoryDataReset();
		_rpnCtrlFlag=true;
		_nrpnCtrlFlag=false;
		receiveSysEx=false;
	}
	public int getDefaultPartMode(int prNb){
		return voiceParts[prNb].defaultMode;
	}
	public void setDefaultPartMode(int prNb,int mode){
		// Values above _maxPMN are clamped down; nothing is clamped from below.
		if(mode>_maxPMN){mode=_maxPMN;}
		voiceParts[prNb].defaultMode=mode;
	}
	public int getPartMode(int prNb){
		return voiceParts[prNb].mode;
	}
	public void setPartMode(int prNb,int mode){
		if(mode>_maxPMN){mode=_maxPMN;}
		// Setting the same mode again returns early. A real change cuts every unit of that part
		// with killProcess.
		if(mode==voiceParts[prNb].mode){return;}
		voiceParts[prNb].mode=mode;
		allSoundStop(prNb);
		return;
	}
	
	public void allPartReset(){allPartReset(false);}
	/**
	 * Initialize controller data.
	 * Set to default mode at initialization only.
	 * @param init
	 */
	public void allPartReset(boolean init){
		for(int i=0;i<16;i++){voiceParts[i].reset();}
		if(!init){return;}
		for(int i=0;i<16;i++){voiceParts[i].mode=voiceParts[i].defaultMode;}
	}
	
	public void allSoundStop(){allSoundStop(-1);}
	/**
	 * A negative part number stops all units, otherwise only the units assigned to that part.
	 */
	public void allSoundStop(int prNb){
		if(prNb<0){
			for(int i=0;i<_maxPolyphony;i++){
				_voiceUnits[i].killProcess();
			}
		}else{
			for(int i=0;i<_maxPolyphony;i++){
				if(_voiceUnits[i].partNumber!=prNb){continue;}
				_voiceUnits[i].killProcess();
			}
		}
	}
	
	public void allSoundOff(){
		allSoundOff(-1);
	}
	
	/**
	 * Unlike allSoundStop, this hands each unit to the subclass soundOff instead of freeing it at
	 * once.
	 */
	public void allSoundOff(int prNb){
		if(prNb<0){
			for(int i=0;i<_maxPolyphony;i++){_voiceUnits[i].soundOff();}
		}else{
			for(int i=0;i<_maxPolyphony;i++){
				if(_voiceUnits[i].partNumber==prNb){_voiceUnits[i].soundOff();}
			}
		}
	}
	
	/**
	 * One event object is reused by every direct-call method below, so those calls must not
	 * overlap. Its offsetFrames is never set here, so _noteOn gives the unit whatever start frame
	 * the buffer already holds.
	 */
	protected MidiEvent _evBuff=new MidiEvent();
	
	public void noteOff(int ch,int nt){
		_evBuff.channel=ch;
		_evBuff.value0=nt;
		_noteOff(_evBuff);
	}
	
	public void noteOn(int ch,int nt,int vel){
		// Mode 0 disables the part for new notes. A velocity of 0 is treated as note-off.
		if(voiceParts[ch].mode==0){return;}
		_evBuff.channel=ch;
		_evBuff.value0=nt;
		_evBuff.value1=vel;
		if(vel>0){_noteOn(_evBuff);}else{_noteOff(_evBuff);}
	}
	
	public void keyAfterTouch(int ch,int nt,int pr){
		_evBuff.channel=ch;
		_evBuff.value0=nt;
		_evBuff.value1=pr;
		_keyAfterTouch(_evBuff);
	}
	public void controleChange(int ch,int cn,int val){
		_evBuff.channel=ch;
		_evBuff.value0=cn;
		_evBuff.value1=val;
		// The controller number indexes the 128-entry table directly, so a number outside 0..127
		// throws.
		_CC_FUNC[cn].func(_evBuff);
	}
	public void programChange(int ch,int pn){
		_evBuff.channel=ch;
		_evBuff.value0=pn;
		_programChange(_evBuff);
	}
	public void channelAfterTouch(int ch,int pr){
		_evBuff.channel=ch;
		_evBuff.value0=pr;
		_channelAfterTouch(_evBuff);
	}
	public void pitchBendChange(int ch,int lo,int hi){
		_evBuff.channel=ch;
		_evBuff.value0=lo;
		_evBuff.value1=hi;
		_pitchBendChange(_evBuff);
	}
	public void pitchBendChangeW(int ch,int val){
		_evBuff.channel=ch;
		// Splits a 14-bit value into two 7-bit bytes. For example, 8192 gives lo 0 and hi 64,
		// which _pitchBendChange joins back into 8192.
		_evBuff.value0=val&0x7F;
		_evBuff.value1=(val>>7)&0x7F;
		_pitchBendChange(_evBuff);
	}
	public void sysExMessage(byte[] msg){
		if(!receiveSysEx){return;}
		_evBuff.channel=0;
		_evBuff.data=msg;
		_evBuff.dataSize=msg.length;
		_readSysExData(_evBuff);
		// Clears the reference to the caller's array once parsing is done.
		_evBuff.data=null;
	}
	
	protected void _noteOff(MidiEvent ev){
		VoiceUnitBase tempVU;
		int note=ev.value0,part=ev.channel;
		for(int i=0;i<_maxPolyphony;i++){
			tempVU=_voiceUnits[i];
			// Only units with bit 0x10 set are keyed off, and every such unit matching both part
			// and note is released, so duplicate notes all end.
			if((tempVU.state&0x10)==0){continue;}
			if(tempVU.partNumber==part&&tempVU.noteNumber==note){tempVU.keyOff();}
		}
	}
	
	/**
	 * Allocation walks round-robin from the last used unit in three passes: first fully idle
	 * units, then units with a bit of 0x60 set, then units with 0x10 set. Each pass tests every
	 * unit once, the starting index last. If no unit qualifies, the note is dropped.
	 */
	protected void _noteOn(MidiEvent ev){
		VoiceUnitBase tempVU;
		int startNton=_nton;
		do{// 完全アイドル音優先
			_nton=(_nton+1)&_ntonM;
			tempVU=_voiceUnits[_nton];
			if(tempVU.state!=0){continue;}
			// The start frame is recorded before keyOn, so the new note starts at the event's
			// offset within the block.
			tempVU.startFrame=ev.offsetFrames;
			tempVU.keyOn(ev.channel,ev.value0,ev.value1);
			return;
		}while(_nton!=startNton);
		do{// 消音中の待機音優先
			_nton=(_nton+1)&_ntonM;
			tempVU=_voiceUnits[_nton];
			if((tempVU.state&0x60)==0){continue;}
			tempVU.startFrame=ev.offsetFrames;
			tempVU.keyOn(ev.channel,ev.value0,ev.value1);
			return;
		}while(_nton!=startNton);
		do{// 待機音優先
			_nton=(_nton+1)&_ntonM;
			tempVU=_voiceUnits[_nton];
			if((tempVU.state&0x10)==0){continue;}
			tempVU.startFrame=ev.offsetFrames;
			tempVU.keyOn(ev.channel,ev.value0,ev.value1);
			return;
		}while(_nton!=startNton);
	}
	
	protected void _keyAfterTouch(MidiEvent ev){
		
	}
	protected void _programChange(MidiEvent ev){
		int part=ev.channel;
		voiceParts[part].programChange=ev.value0;
		// The program number is stored even for a disabled part, but only enabled parts cut their
		// sounding units.
		if(voiceParts[part].mode==0){return;}
		for(int i=0;i<_maxPolyphony;i++){
			if(_voiceUnits[i].partNumber==part){
				_voiceUnits[i].soundOff();
			}
		}
	}
	protected void _channelAfterTouch(MidiEvent ev){
		voiceParts[ev.channel].chPressure=ev.value0;
	}
	protected void _pitchBendChange(MidiEvent ev){
		VoiceUnitBase tempVU;
		int part=ev.channel;
		VoicePart targPart=voiceParts[part];
		// MSB shifted above the LSB. For example, lo 0 and hi 64 give the centre value 8192.
		targPart.pitchBend=(ev.value1<<7)|ev.value0;
		if(targPart.mode==0){return;}
		for(int i=0;i<_maxPolyphony;i++){
			tempVU=_voiceUnits[i];
			if(tempVU.partNumber==part){
				tempVU.updPartPitchBend(targPart.pitchBend);
			}
		}
	}
	protected void _readSysExData(MidiEvent ev){
		return;
	}
	
	@FunctionalInterface
	protected static interface Function_CC{void func(MidiEvent ev);}
	protected final Function_CC[] _CC_FUNC=new Function_CC[128];
	private void _ccFunc_channelVoiceUB(MidiEvent ev){
		// Records the value only; no unit is updated.
		voiceParts[ev.channel].ccValues[ev.value0]=ev.value1;
	}
	private void _ccFunc_channelModeUB(MidiEvent ev){
	}
	private void _ccFunc_01(MidiEvent ev){
		VoiceUnitBase tempVU;
		int part=ev.channel;
		VoicePart targPart=voiceParts[part];
		targPart.ccValues[0x01]=ev.value1;
		if(targPart.mode==0){return;}
		for(int i=0;i<_maxPolyphony;i++){
			tempVU=_voiceUnits[i];
			if(tempVU.partNumber==part){
				tempVU.updPartModulation(ev.value1);
			}
		}
	}
	private void _ccFunc_06(MidiEvent ev){
		voiceParts[ev.channel].ccValues[0x06]=ev.value1;
		// The data-entry MSB is passed as value<<7 with mask 0x7F, so the handler keeps the
		// current LSB and replaces the MSB.
		_RPN_FUNC[voiceParts[ev.channel].paramNumber].func(ev.channel, (ev.value1<<7),0x7F,0);
	}
	private void _ccFunc_07(MidiEvent ev){
		VoiceUnitBase tempVU;
		int part=ev.channel;
		VoicePart targPart=voiceParts[part];
		targPart.ccValues[0x07]=ev.value1;
		if(targPart.mode==0){return;}
		for(int i=0;i<_maxPolyphony;i++){
			tempVU=_voiceUnits[i];
			if(tempVU.partNumber==part){
				tempVU.updPartVolume(ev.value1);
			}
		}
	}
	private void _ccFunc_0A(MidiEvent ev){
		VoiceUnitBase tempVU;
		int part=ev.channel;
		VoicePart targPart=voiceParts[part];
		targPart.ccValues[0x0A]=ev.value1;
		if(targPart.mode==0){return;}
		for(int i=0;i<_maxPolyphony;i++){
			tempVU=_voiceUnits[i];
			if(tempVU.partNumber==part){
				tempVU.updPartPan(ev.value1);
			}
		}
	}
	private void _ccFunc_0B(MidiEvent ev){
		VoiceUnitBase tempVU;
		int part=ev.channel;
		VoicePart targPart=voiceParts[part];
		targPart.ccValues[0x0B]=ev.value1;
		if(targPart.mode==0){return;}
		for(int i=0;i<_maxPolyphony;i++){
			tempVU=_voiceUnits[i];
			if(tempVU.partNumber==part){
				tempVU.updPartExpression(ev.value1);
			}
		}
	}
	private void _ccFunc_26(MidiEvent ev){
		voiceParts[ev.channel].ccValues[0x26]=ev.value1;
		// The LSB is passed with mask 0x3F80, so the handler keeps the current MSB.
		_RPN_FUNC[voiceParts[ev.channel].paramNumber].func(ev.channel,ev.value1,0x3F80,0);
	}
	private void _ccFunc_60(MidiEvent ev){
		// Increment passes val 0 with the full 14-bit mask and mode +1; CC 0x61 passes mode -1.
		_RPN_FUNC[voiceParts[ev.channel].paramNumber].func(ev.channel,0,0x3FFF,1);
	}
	private void _ccFunc_61(MidiEvent ev){
		_RPN_FUNC[voiceParts[ev.channel].paramNumber].func(ev.channel,0,0x3FFF,-1);
	}
	private void _ccFunc_62(MidiEvent ev){
		if(!_nrpnCtrlFlag){return;}
		VoicePart targPart=voiceParts[ev.channel];
		targPart.ccValues[0x62]=ev.value1;
		// The LSB fills bits 0..6, and 0x4000 marks that the LSB has arrived. The mask keeps the
		// MSB bits and the 0x8000 flag.
		targPart.nrpn=(targPart.nrpn&0xFF80)|ev.value1|0x4000;
		// paramNumber changes only once both flags are present (value 0xC000 or more). Numbers up
		// to 0x7F map to slots 128..255, and larger ones map to slot 256. Example: MSB 0 then LSB
		// 0x20 selects slot 160.
		if(targPart.nrpn<0xC000){return;}
		targPart.paramNumber=targPart.nrpn&0x3FFF;
		if(targPart.paramNumber<=0x7F){
			targPart.paramNumber|=128;
		}else{
			targPart.paramNumber=256;
		}
		return;
	}
	private void _ccFunc_63(MidiEvent ev){
		if(!_nrpnCtrlFlag){return;}
		VoicePart targPart=voiceParts[ev.channel];
		targPart.ccValues[0x63]=ev.value1;
		// The MSB fills bits 7..13, and 0x8000 marks that it has arrived. For example, MSB 1 then
		// LSB 0 gives 0x80, which maps to slot 256.
		targPart.nrpn=(targPart.nrpn&0xC07F)|(ev.value1<<7)|0x8000;
		if(targPart.nrpn<0xC000){return;}
		targPart.paramNumber=targPart.nrpn&0x3FFF;
		if(targPart.paramNumber<=0x7F){
			targPart.paramNumber|=128;
		}else{
			targPart.paramNumber=256;
		}
		return;
	}
	private void _ccFunc_64(MidiEvent ev){
		if(!_rpnCtrlFlag){return;}
		VoicePart targPart=voiceParts[ev.channel];
		targPart.ccValues[0x64]=ev.value1;
		targPart.rpn=(targPart.rpn&0xFF80)|ev.value1|0x4000;
		// RPN and NRPN share paramNumber, so the selection completed last decides which handler
		// data entry reaches. Example: MSB 0 then LSB 2 selects slot 2.
		if(targPart.rpn<0xC000){return;}
		targPart.paramNumber=targPart.rpn&0x3FFF;
		if(targPart.paramNumber>0x7F){targPart.paramNumber=256;}
		return;
	}
	private void _ccFunc_65(MidiEvent ev){
		if(!_rpnCtrlFlag){return;}
		VoicePart targPart=voiceParts[ev.channel];
		targPart.ccValues[0x65]=ev.value1;
		targPart.rpn=(targPart.rpn&0xC07F)|(ev.value1<<7)|0x8000;
		if(targPart.rpn<0xC000){return;}
		targPart.paramNumber=targPart.rpn&0x3FFF;
		if(targPart.paramNumber>0x7F){targPart.paramNumber=256;}
		return;
	}
	private void _ccFunc_78(MidiEvent ev){
		VoiceUnitBase tempVU;
		int part=ev.channel;
		if(voiceParts[part].mode==0){return;}
		for(int i=0;i<_maxPolyphony;i++){
			tempVU=_voiceUnits[i];
			if(tempVU.partNumber==part){
				tempVU.soundOff();
			}
		}
	}
	private void _ccFunc_79(MidiEvent ev){
		VoiceUnitBase tempVU;
		int part=ev.channel;
		VoicePart targPart=voiceParts[part];
		// After the reset, only pitch bend, modulation and expression are pushed to the sounding
		// units.
		targPart.resetAllControlle();
		if(voiceParts[part].mode==0){return;}
		for(int i=0;i<_maxPolyphony;i++){
			tempVU=_voiceUnits[i];
			if(tempVU.partNumber!=part){continue;}
			tempVU.updPartPitchBend(targPart.pitchBend);
			tempVU.updPartModulation(targPart.ccValues[0x01]);
			tempVU.updPartExpression(targPart.ccValues[0x0B]);
		}
	}
	private void _ccFunc_7B(MidiEvent ev){
		VoiceUnitBase tempVU;
		int part=ev.channel;
		if(voiceParts[part].mode==0){return;}
		for(int i=0;i<_maxPolyphony;i++){
			tempVU=_voiceUnits[i];
			// All-notes-off releases only units with bit 0x10 set, through the normal keyOff path.
			if((tempVU.state&0x10)==0){continue;}
			if(tempVU.partNumber==part){tempVU.keyOff();}
		}
	}
	
	@FunctionalInterface
	protected static interface Function_RPN{void func(int pr,int val,int mask,int mode);}
	protected final Function_RPN[] _RPN_FUNC=new Function_RPN[257];
	protected boolean _rpnCtrlFlag=true;
	protected boolean _nrpnCtrlFlag=false;
	public boolean getRPNCtrlFlag(){return _rpnCtrlFlag;}
	public void setRPNCtrlFlag(boolean flag){
		_rpnCtrlFlag=flag;
		// Each toggle calls resetRPNControlle on all 16 parts.
		for(int i=0;i<16;i++){voiceParts[i].resetRPNControlle();}
	}
	public boolean getNRPNCtrlFlag(){return _nrpnCtrlFlag;}
	public void setNRPNCtrlFlag(boolean flag){
		_nrpnCtrlFlag=flag;
		for(int i=0;i<16;i++){voiceParts[i].resetRPNControlle();}
	}
	
	
	private void _rpnFunc_UB(int pr,int val,int mask,int mode){}
	private void _rpnFunc_Null(int pr,int val,int mask,int mode){}
	private void _rpnFunc_00(int pr,int val,int mask,int mode){
		// LSB-only writes are ignored. Example: CC6 value 12 gives ((sens<<7)&0x7F | 1536)>>7 =
		// 12. An increment from 2 gives (256|0)>>7 + 1 = 3. The result is clamped to 0..127.
		if(mask==0x3F80){return;}
		int newVal=(((voiceParts[pr].bendSens<<7)&mask)|val)>>7;
		newVal+=mode;
		if(newVal<0){newVal=0;}else if(newVal>127){newVal=127;}
		voiceParts[pr].bendSens=newVal;
		if(voiceParts[pr].mode==0){return;}
		VoiceUnitBase tempVU;
		for(int i=0;i<_maxPolyphony;i++){
			tempVU=_voiceUnits[i];
			if(tempVU.partNumber==pr){
				// The new sensitivity is stored even for a disabled part, but only an enabled part
				// passes it on to its units.
				tempVU.updPartBendSens(newVal);
			}
		}
	}
	private void _rpnFunc_01(int pr,int val,int mask,int mode){
		
	}
	private void _rpnFunc_02(int pr,int val,int mask,int mode){
		
	}
	
	private void _nrpnFunc_00(int pr,int val,int mask,int mode){
		// Responds only to a data-entry MSB. For example, MSB 119 selects table entry 0.5 and sets
		// the master volume to it.
		if(mask!=0x7F){return;}
		setMasterVolume(_masterVolumeTable[val>>7]);
	}
	private void _nrpnFunc_20(int pr,int val,int mask,int mode){
		if(mask!=0x7F){return;}
		// The mode is the data-entry MSB, and setDefaultPartMode clamps it to _maxPMN.
		setDefaultPartMode(pr, val>>7);
	}
	private void _nrpnFunc_21(int pr,int val,int mask,int mode){
		if(mask!=0x7F){return;}
		setPartMode(pr, val>>7);
	}
	
	@Override
	public void updateSampleRate(float sr){
		// An equal rate returns early, so the key parameters are not recomputed.
		if(sr==_sampleRate){return;}
		setSampleRate(sr);
	}
	@Override
	public void updateAudioChannels(int c){
		
	}
	@Override
	public void updateProcessBlockSize(int l){
		
	}
	@Override
	public void resetModule(){
		this.allSoundStop();
		allPartReset();
	}
	@Override
	public void initiModule(){
		this.initialize();
	}
	@Override
	public void connectModule(GrayBox module){
		// Takes the host's sample rate, which also resets the key parameters.
		setSampleRate(module.getSampleRate());
	}
	@Override
	public void disconnectModule(){
		this.allSoundStop();
	}
	@Override
	public void updateBypassStatus(boolean flag){
		this.allSoundStop();
	}
	@Override
	public void startProcess(){
		this.allSoundStop();
	}
	@Override
	public void stopProcess(){
		this.allSoundStop();
	}
	@Override
	public void suspendProcess(){
		this.allSoundStop();
	}
	@Override
	public void resumeProcess(){
		this.allSoundStop();
	}
	@Override
	public void process(ProcessData procData){
		// The list's first node is skipped, and real events start at its next field. Events are
		// expected in non-decreasing offsetFrames order, because rendering only moves index
		// forward.
		MidiEvent ev_current=procData.midiEventList.next;
		float[] oL=procData.audioOut[0];
		float[] oR=procData.audioOut[1];
		int dFrame=procData.offsetFrames;
		int index=dFrame;
		int polyphony=_maxPolyphony;
		VoiceUnitBase[] vUs=_voiceUnits;
		// Each unit starts rendering from the block start unless a note-on during this block sets
		// a later start.
		for(int i=0;i<polyphony;i++){vUs[i].startFrame=dFrame;}
		while(ev_current!=null){
			if((ev_current.midiPorts&midiInPorts)==0){
				ev_current=ev_current.next;
				continue;
			}
			switch(ev_current.type){
				case 0x80:// noteOff
					
					// Rendering happens only when the event lies past the last rendered frame, so
					// events on the same frame share one render call.
					if(ev_current.offsetFrames>index){
						index=ev_current.offsetFrames;
						for(int i=0;i<polyphony;i++){
							if(vUs[i].state==0){continue;}
							vUs[i].process.func(oL,oR,index);
						}
					}
					_noteOff(ev_current);
					break;
				case 0x90:// noteOn
					// A note-on for a disabled part is dropped before any rendering.
					if(voiceParts[ev_current.channel].mode==0){break;}
					if(ev_current.offsetFrames>index){
						index=ev_current.offsetFrames;
						for(int i=0;i<polyphony;i++){
							if(vUs[i].state==0){continue;}
							vUs[i].process.func(oL,oR,index);
						}
					}
					if(ev_current.value1>0){
						_noteOn(ev_current);
					}else{
						_noteOff(ev_current);
					}
					break;
				case 0xA0:
					if(ev_current.offsetFrames>index){
						index=ev_current.offsetFrames;
						for(int i=0;i<polyphony;i++){
							if(vUs[i].state==0){continue;}
							vUs[i].process.func(oL,oR,index);
						}
					}
					_keyAfterTouch(ev_current);
					break;
				case 0xB0:
					if(ev_current.offsetFrames>index){
						index=ev_current.offsetFrames;
						for(int i=0;i<polyphony;i++){
							if(vUs[i].state==0){continue;}
							vUs[i].process.func(oL,oR,index);
						}
					}
					_CC_FUNC[ev_current.value0].func(ev_current);
					break;	
				case 0xC0:	
					if(ev_current.offsetFrames>index){
						index=ev_current.offsetFrames;
						for(int i=0;i<polyphony;i++){
							if(vUs[i].state==0){continue;}
							vUs[i].process.func(oL,oR,index);
						}
					}
					// This path only stores the program number and leaves sounding units alone,
					// unlike programChange().
					voiceParts[ev_current.channel].programChange=ev_current.value0;
					break;
				case 0xD0:
					if(ev_current.offsetFrames>index){
						index=ev_current.offsetFrames;
						for(int i=0;i<polyphony;i++){
							if(vUs[i].state==0){continue;}
							vUs[i].process.func(oL,oR,index);
						}
					}
					_channelAfterTouch(ev_current);
					break;
				case 0xE0:
					if(ev_current.offsetFrames>index){
						index=ev_current.offsetFrames;
						for(int i=0;i<polyphony;i++){
							if(vUs[i].state==0){continue;}
							vUs[i].process.func(oL,oR,index);
						}
					}
					_pitchBendChange(ev_current);
					break;
				case 0xF0:
					// SysEx events are skipped entirely while receiveSysEx is false.
					if(!receiveSysEx){break;}
					if(ev_current.offsetFrames>index){
						index=ev_current.offsetFrames;
						for(int i=0;i<polyphony;i++){
							if(vUs[i].state==0){continue;}
							vUs[i].process.func(oL,oR,index);
						}
					}
					_readSysExData(ev_current);
					break;
			}
			
			ev_current=ev_current.next;
		}
		
		// Renders the rest of the block for the units that are still active.
		index=dFrame+procData.sampleFrames;
		for(int i=0;i<polyphony;i++){
			if(vUs[i].state==0){continue;}
			vUs[i].process.func(oL,oR,index);
			
		}
	}
	
}
