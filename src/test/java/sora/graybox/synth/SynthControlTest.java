package sora.graybox.synth;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class SynthControlTest
{
	@Test
	void directSysExSetsTheReferencePitch()
	{
		SynthesizerWT wt = new SynthesizerWT();
		wt.initialize();
		wt.receiveSysEx = true;

		// Parameter 1, reference pitch: 0x50 is 440 + 16 * 0.5 Hz.
		wt.sysExMessage(new byte[] { 0x7D, 0x10, 0x20, 0, 0, 1, 0x50, 0, (byte)0xF7 });

		assertEquals(448.0f, wt.getReferencePitch());
	}
}
