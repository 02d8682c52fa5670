package sora.graybox.smf;

import java.io.ByteArrayOutputStream;

/**
 * Test helper: builds Standard MIDI File bytes. Each track is given as its raw event bytes
 * (delta times included), and the MTrk header is added here.
 */
final class Smf
{
	static byte[] file(int format, int division, int[]... tracks)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		write(out, 'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, format, 0, tracks.length, division >> 8, division & 0xFF);
		for (int[] t : tracks) {
			write(out, 'M', 'T', 'r', 'k', 0, 0, t.length >> 8, t.length & 0xFF);
			write(out, t);
		}
		return out.toByteArray();
	}

	static void write(ByteArrayOutputStream out, int... bytes)
	{
		for (int b : bytes) out.write(b);
	}

	private Smf()
	{
	}
}
