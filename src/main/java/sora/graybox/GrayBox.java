/*
 * Hosts a fixed number of module slots and runs the attached modules in slot order over one shared
 * set of output buffers. Host parameters (sample rate, channels, block size) live in a single
 * ProcessData that is reused across calls. Each setter checks the value, stores it and forwards it
 * to every occupied slot. process fills that ProcessData with the buffer, frame range, latency and
 * an emptied event list, then calls each module that is not bypassed and clears the per-call
 * fields. Lifecycle calls such as start, stop, suspend, resume, reset and init fan out to each
 * occupied slot.
 */
package sora.graybox;

public class GrayBox
{
	//////////////////////////////////////////////////////////////////////////////////////////////

	protected MidiEvent		_eventList       = null;  //pre allocated Midi Event buffer
	/**
	 * Reused for every process call: host parameters persist in it, while the per-call fields are
	 * set by process and cleared afterwards.
	 */
	protected ProcessData	_processData     = null;  //Parmanent structures of process information are managed
	protected int			_moduleSlots     = 0;     //Parameter for number of internal module.
	protected IGrayBoxModule[]	_modules         = null;
	/**
	 * Parallel to _modules by index; a true entry makes process skip that slot while the module
	 * stays attached.
	 */
	protected boolean[]		_bypassFlag      = null; //Values to be processed slot is bypassed
	protected float			_defAudioLatency = 0.0f; //Default audio latency.
	/**
	 * Used by the next process call only, because _clearProcessData restores it to
	 * _defAudioLatency afterwards.
	 */
	protected float			_audioLatency    = 0.0f; //Audio latency (update this value to what you want to tell the module) 

	//////////////////////////////////////////////////////////////////////////////////////////////

	public float getSampleRate()
	{
		return _processData.sampleRate;
	}

	public float setSampleRate(float sampleRate)
	{
		// Rates below 1.0 are refused and the current rate is returned, so callers can compare the
		// return value to see whether the change took effect.
		if(sampleRate < 1.0f) return _processData.sampleRate;

		_processData.sampleRate = sampleRate;

		for(int i = 0; i < _moduleSlots; ++i) {
			if(_modules[i] != null) _modules[i].updateSampleRate(_processData.sampleRate);
		}

		return _processData.sampleRate;
	}

	public int getAudioChannels()
	{
		return _processData.audioChannels;
	}

	public int setAudioChannels(int ch)
	{
		// Fewer than two channels is refused, matching the constructor's minimum of two.
		if(ch < 2) return _processData.audioChannels;

		_processData.audioChannels = ch;

		for(int i = 0; i < _moduleSlots; ++i) {
			if(_modules[i] != null) _modules[i].updateAudioChannels(_processData.audioChannels);
		}

		return _processData.audioChannels;
	}

	public int getProcessBlockSize()
	{
		return _processData.blockSize;
	}

	public int setProcessBlockSize(int size)
	{
		if(size < 1) return _processData.blockSize;

		_processData.blockSize = size;

		for(int i = 0; i < _moduleSlots; ++i) {
			if(_modules[i] != null) _modules[i].updateProcessBlockSize(_processData.blockSize);
		}

		return _processData.blockSize;
	}

	public float getDefaultAudioLatency()
	{
		return _defAudioLatency;
	}

	public void setDefaultAudioLatency(float val)
	{
		_defAudioLatency = val;
	}

	public void audioLatency(float val)
	{
		_audioLatency = val;
	}

	//////////////////////////////////////////////////////////////////////////////////////////////

	public void initialize()
	{
		// Both latencies are zeroed first, so _clearProcessData then copies zero into
		// _audioLatency.
		_defAudioLatency = 0.0f;
		_audioLatency    = 0.0f;

		_clearProcessData();

		// Every slot is emptied and unbypassed, but the slot count and the host parameters are
		// kept.
		for (int i = 0; i < _moduleSlots; ++i) {
			detachModule(i);

			_bypassFlag[i] = false;
		}
	}

	public int getModuleSlots()		// return type number of modules
	{
		return _moduleSlots;
	}

	public int setModuleSlots(int num)
	{
		// A count equal to the current one keeps the attached modules; any other valid count drops
		// them all and starts with empty, unbypassed slots.
		if (num < 1 || num == _moduleSlots) return _moduleSlots;

		for (int i = 0; i < _moduleSlots; ++i) {
			detachModule(i);
		}

		_modules     = new IGrayBoxModule[num];
		_bypassFlag = new boolean[num];

		for (int i = 0; i < num; ++i) {
			_modules[i] = null;

			_bypassFlag[i] = false;
		}

		_moduleSlots = num;

		return _moduleSlots;
	}

	//////////////////////////////////////////////////////////////////////////////////////////////

	public IGrayBoxModule getModule(int index)
	{
		if (index >= _moduleSlots) return null;

		return _modules[index];
	}

	public IGrayBoxModule attachModule(int index, IGrayBoxModule module)
	{
		if (index >= _moduleSlots) return null;

		// Attaching a module to the slot it already holds returns early, so connectModule is not
		// called a second time.
		if (module != null && module == _modules[index]) return module;

		// Detached if slot has the same effector reference with the same effector reference other location 
		for (int i = 0; i < _moduleSlots; ++i) {
			if (module == _modules[i]) {
				_modules[i] = null;

				module.disconnectModule();		// Disconnect this GrayBox from the effectors.
			}
		}

		// The loop above first removes the module from any other slot, so one instance holds at
		// most one slot and never runs twice in a single process call.
		_modules[index] = module;

		module.connectModule(this);

		return module;
	}

	public IGrayBoxModule detachModule(int index)
	{
		if (index >= _moduleSlots) return null;

		// Returns the previous occupant, or null if the slot was empty; disconnectModule is not
		// called here.
		IGrayBoxModule tmp = _modules[index];

		_modules[index] = null;

		return tmp;
	}

	//////////////////////////////////////////////////////////////////////////////////////////////

	public boolean getBypassStatus(int index)		// false: Valid, true: Bypass
	{
		if (index >= _moduleSlots) return false;

		return _bypassFlag[index];
	}

	public void bypassProcess(int index, boolean bypass)
	{
		if (index >= _moduleSlots) return;

		_bypassFlag[index] = bypass;

		// The flag is stored even when the slot is empty, so a module attached later inherits the
		// slot's bypass setting without being notified of it.
		if (_modules[index] != null) _modules[index].updateBypassStatus(bypass);
	}

	//////////////////////////////////////////////////////////////////////////////////////////////

	public void resetModules()
	{
		for(int i = 0; i < _moduleSlots; ++i) {
			if(_modules[i] != null) _modules[i].resetModule();
		}
	}

	public void initiModules()
	{
		for(int i = 0; i < _moduleSlots; ++i) {
			if(_modules[i] != null) _modules[i].initiModule();
		}
	}

	public void suspendProcess()
	{
		for(int i = 0; i < _moduleSlots; ++i) {
			if(_modules[i] != null) _modules[i].suspendProcess();
		}
	}

	public void resumeProcess()
	{
		for(int i = 0; i < _moduleSlots; ++i) {
			if(_modules[i] != null) _modules[i].resumeProcess();
		}
	}

	public void startProcess()
	{
		for(int i = 0; i < _moduleSlots; ++i) {
			if(_modules[i] != null) _modules[i].startProcess();
		}
	}

	public void stopProcess()
	{
		for(int i = 0; i < _moduleSlots; ++i) {
			if(_modules[i] != null) _modules[i].stopProcess();
		}
	}

	//////////////////////////////////////////////////////////////////////////////////////////////

	protected void _clearProcessData()
	{
		_processData.midiEventList = null;
		_processData.audioOut      = null;
		_processData.offsetFrames  = 0;
		_processData.sampleFrames  = 0;
		// Resetting here makes a value given to audioLatency last for one process call: with
		// default 0.0, audioLatency(5.0) gives modules 5.0 once, then 0.0.
		_audioLatency              = _defAudioLatency;
	}

	public void process(float[][] audioOut, int offsetFrames, int sampleFrames)
	{
		// The preallocated event is the list head, not an event itself; getMidiEvents returns
		// head.next. Clearing the head drops the old chain so events from the previous call do not
		// carry over.
		_eventList.clear();

		_processData.midiEventList = _eventList;

		_processData.audioOut     = audioOut;
		_processData.offsetFrames = offsetFrames;
		_processData.sampleFrames = sampleFrames;
		_processData.audioLatency = _audioLatency;

		// Modules run in slot order and each rewrites audioOut in place, so the output of slot 0
		// becomes the input of slot 1; empty or bypassed slots leave the audio untouched.
		for (int i = 0; i < _moduleSlots; ++i) {
			if (_modules[i] != null && _bypassFlag[i] == false) _modules[i].process(_processData);
		}

		_clearProcessData();
	}

	//////////////////////////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////////////////////////

	public GrayBox(int blockSize, float sampleRate)
	{
		// Defaults to two audio channels and four module slots.
		this(blockSize, sampleRate, 2, 4);
	}

	public GrayBox(int blockSize, float sampleRate, int audioChannels)
	{
		this(blockSize, sampleRate, audioChannels, 4);
	}

	public GrayBox(int blockSize, float sampleRate, int audioChannels, int moduleSlots)
	{
		_eventList    = new MidiEvent();
		_processData = new ProcessData();

		// Out-of-range arguments are clamped rather than refused: blockSize 0 becomes 1,
		// sampleRate 0.5f becomes 1.0f, audioChannels 1 becomes 2, and moduleSlots 0 becomes 1.
		_processData.blockSize      = (blockSize      < 1)      ? 1      : blockSize;
		_processData.sampleRate      = (sampleRate      < 1.0f) ? 1.0f  : sampleRate;
		_processData.audioChannels = (audioChannels >= 2)    ? audioChannels : 2;

		_moduleSlots  = (moduleSlots < 1) ? 1 : moduleSlots;
		_modules      = new IGrayBoxModule[_moduleSlots];
		_bypassFlag  = new boolean[_moduleSlots];

		for (int i = 0; i < _moduleSlots; ++i) {
			_modules[i]     = null;
			_bypassFlag[i] = false;
		}
	}
}
