/*
 * Checks the stereo delay and reverb by sending a unit impulse through a host slot with delays set
 * in frames, then reading echo levels on exact frames. It then runs the effect directly through
 * applyEffect with a delay given in seconds, after initialize.
 */
package sora.graybox.efx;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import sora.graybox.GrayBox;
import sora.graybox.IGrayBoxModule;
import sora.graybox.Render;

class EffectsTest
{
	/** Runs a one-frame impulse on both channels through the effect in a host slot. */
	static float[][] impulse(IGrayBoxModule effect, int frames)
	{
		GrayBox host = new GrayBox(Render.BLOCK, Render.RATE);
		host.attachModule(0, effect);
		float[][] out = new float[2][frames];
		out[0][0] = out[1][0] = 1.0f;
		// Processes in place block by block; Math.min shortens the last block, e.g. 1000 frames
		// become 512 + 488.
		for (int pos = 0; pos < frames; pos += Render.BLOCK) host.process(out, pos, Math.min(Render.BLOCK, frames - pos));
		return out;
	}

	@Test
	void stereoDelayEchoesEachChannelWithFeedbackAndMix()
	{
		EFXStereoDelay delay = new EFXStereoDelay();
		delay.setEffectParam(0.5f, 0.0f, 0.5f, 0.0f, 0.25f);
		delay.setDelayFrameL(99);
		delay.setDelayFrameR(199);
		// With these settings the left echoes halve on each repeat (0.5, then 0.25), while the
		// right falls by a quarter (0.5, then 0.125).
		float[][] out = impulse(delay, 1000);

		// The dry signal is scaled by 1 - mix; each echo lags by the delay plus one frame.
		assertEquals(0.5f, out[0][0]);
		assertEquals(0.5f, out[0][100]);
		assertEquals(0.25f, out[0][200]);
		assertEquals(0.5f, out[1][200]);
		assertEquals(0.125f, out[1][400]);
		// Between echoes the output is exactly zero, with no smearing.
		assertEquals(0.0f, out[0][150]);

		// Seconds through applyEffect: 0.25 s at 44100 Hz is 11025 frames.
		delay = new EFXStereoDelay();
		delay.initialize();
		assertEquals(0.25f, delay.setDelayTimeL(0.25f));
		float[] l = new float[12000], r = new float[12000];
		l[0] = r[0] = 1.0f;
		delay.applyEffect(l, r, 0, 12000);
		// The echo lands at 11025 + 1 frames; 0.2 is its level under the settings initialize
		// leaves.
		assertEquals(0.2f, l[11026], 1e-6f);
		assertEquals(0.0f, l[11025]);
	}

	@Test
	void stereoReverbEchoesLines1And2WithFeedbackAndMix()
	{
		EFXStereoReverb reverb = new EFXStereoReverb();
		reverb.setEffectParam(0.5f, 0.0f, 0.5f, 0.0f, 0.25f);
		reverb.setDelayFrame1(99);
		reverb.setDelayFrame2(199);
		float[][] out = impulse(reverb, 1000);

		assertEquals(0.5f, out[0][0]);
		assertEquals(0.5f, out[0][100]);
		assertEquals(0.25f, out[0][200]);
		assertEquals(0.5f, out[1][200]);
		assertEquals(0.125f, out[1][400]);

		reverb = new EFXStereoReverb();
		reverb.initialize();
		// With mix at 1.0 no dry signal remains, so r[0] is 0.
		reverb.setMix(1.0f);
		assertEquals(0.5f, reverb.setDelayTime2(0.5f));
		float[] l = new float[30000], r = new float[30000];
		l[0] = r[0] = 1.0f;
		reverb.applyEffect(l, r, 0, 30000);
		// 0.5 s at 44100 Hz is 22050 frames, plus one: the echo sits at 22051 at full level.
		assertEquals(1.0f, r[22051], 1e-6f);
		assertEquals(0.0f, r[0]);
	}
}
