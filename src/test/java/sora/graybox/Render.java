package sora.graybox;

/**
 * Test helper: renders a host in blocks and measures the result.
 */
public final class Render
{
	public static final int		RATE  = 44100;
	public static final int		BLOCK = 512;

	/** Runs the host for the given number of frames, block by block, into fresh buffers. */
	public static float[][] run(GrayBox host, int frames)
	{
		float[][] out = new float[2][frames];
		for (int pos = 0; pos < frames; pos += BLOCK) {
			host.process(out, pos, Math.min(BLOCK, frames - pos));
		}
		return out;
	}

	/** Upward zero crossings per second in [from, to). */
	public static double pitch(float[] x, int from, int to)
	{
		int n = 0;
		for (int i = from + 1; i < to; i++) {
			if (x[i - 1] < 0.0f && x[i] >= 0.0f) n++;
		}
		return n * (double)RATE / (to - from);
	}

	public static double rms(float[] x, int from, int to)
	{
		double sum = 0.0;
		for (int i = from; i < to; i++) sum += x[i] * x[i];
		return Math.sqrt(sum / (to - from));
	}

	private Render()
	{
	}
}
