package sora.graybox.synth;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class SynthesizerWTTest
{
	@Test
	void floatWaveSettersQuantizeToFewerBits()
	{
		SynthesizerWT wt = new SynthesizerWT();
		float[] sine = new float[wt.getWaveTableSize()];
		for (int i = 0; i < sine.length; i++) sine[i] = (float)Math.sin(2 * Math.PI * i / sine.length);

		wt.setWaveFormN(0, sine, 4);
		float[] back = new float[sine.length];
		wt.getWaveFormN(0, back);
		for (int i = 0; i < sine.length; i++) assertEquals(sine[i], back[i], 0.13, "entry " + i);

		// 4 bits: 1.0 is step 15 of 16, 0.875.
		wt.setWaveTableValueN(1, 0, 1.0f, 4);
		assertEquals(0.875f, wt.getWaveTableValueN(1, 0), 0.01f);
	}
}
