package sora.graybox;

/**
 * Contract for anything placed in a GrayBox slot. GrayBox calls these only for modules currently
 * in a slot, and skips process() while the slot is bypassed. The ProcessData buffers and frame
 * range are valid only during process().
 */
public interface IGrayBoxModule
{
	// -------------------------------------------
	// The points of the cache which is contained
	// in the host's processData
	// (1)audioOut
	// (2)sampleFrames
	// (3)offsetFrames
	// -------------------------------------------

	// Call from the GrayBox.setSampleRate()
	public void updateSampleRate(float sampleRate);

	// Call from the GrayBox.setAudioChannels()
	public void updateAudioChannels(int ch);

	// Call from the GrayBox.setProcessBlockSize()
	public void updateProcessBlockSize(int size);

	// Call from the GrayBox.resetModules()
	// You only have to call it to initialize the parameters of the module.
	public void resetModule();

	// Call from the GrayBox.initiModules(); you should initialize the internal status of the module.
	public void initiModule();

	// Call from the GrayBox.attachModule() to connect to the GrayBox
	public void connectModule(GrayBox host);

	// Call from the GrayBox.attachModule() when the module is moved out of its previous slot
	public void disconnectModule();

	// Call from the GrayBox.bypassProcess() to be the state of process bypass
	public void updateBypassStatus(boolean bypass);

	// Will be called when starting the audio process.
	public void startProcess();

	// Called when you stop the audio process.
	public void stopProcess();

	// This is called whenever you call GrayBox.suspendProcess().
	public void suspendProcess();

	// This is called whenever you call GrayBox.resumeProcess().
	public void resumeProcess();

	// Here you will find just do the main audio process.
	public void process(ProcessData procData);
}
