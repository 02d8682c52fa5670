/*
 * Checks SynthesizerPCM sample loading and playback. It loads integer PCM of 8 to 32 bits, signed
 * or unsigned, in either byte order, as stereo data, and measures the pitch and level played from
 * channel 0 against a float sine loaded the same way. It then checks a playback range with no
 * loop, a loop inside the range, and a sample rate above the host's.
 */
package sora.graybox.synth;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import sora.graybox.Render;

class SampleDataTest
{
	/** A 441 Hz sine at 44100 Hz, 4400 frames, as integer PCM bytes. */
	static byte[] pcm(int bits, boolean signed, boolean bigEndian, int channels)
	{
		int width = bits / 8;
		byte[] out = new byte[4400 * channels * width];
		// The largest positive value for the width, e.g. 32767 for 16 bits; samples reach 0.9 of
		// it.
		long full = (1L << (bits - 1)) - 1;
		for (int i = 0, p = 0; i < 4400 * channels; i++, p += width) {
			// i / channels is the frame index, so both channels of a frame hold the same value.
			long v = Math.round(Math.sin(2 * Math.PI * (i / channels) / 100.0) * full * 0.9);
			// Unsigned data is offset by full + 1, e.g. 128 for 8 bits, so that zero sits
			// mid-range.
			if (!signed) v += full + 1;
			// Byte b of the value goes to the end position when big-endian, the start position
			// otherwise.
			for (int b = 0; b < width; b++) out[p + (bigEndian ? width - 1 - b : b)] = (byte)(v >> (8 * b));
		}
		return out;
	}

	static float[] playFromSlot0(SynthesizerPCM pcm, Rig rig)
	{
		SampleData sd = pcm.getSampleData(0);
		sd.setRecPitch(441.0f);
		// Loops the whole sample and plays note 69, which is expected to sound at 440 Hz although
		// it was recorded as 441.
		sd.resetLoopPoints(0, sd.getSampleFrames());
		return rig.play(69)[0];
	}

	@Test
	void loadsEveryPcmFormat()
	{
		SynthesizerPCM pcm = new SynthesizerPCM();
		Rig rig = new Rig(pcm);
		pcm.loadPCMSamples(0, Rig.sine(4400, 100.0), 1);
		// Scaled by 0.9 to match the amplitude pcm() writes.
		double level = Rig.rms(playFromSlot0(pcm, rig)) * 0.9;

		for (int bits = 8; bits <= 32; bits += 8) {
			for (int form = 0; form < 4; form++) {
				// Bit 0 of form picks signed and bit 1 big-endian, giving 4 forms for each of 4
				// widths: 16 cases.
				boolean signed = (form & 1) != 0, bigEndian = (form & 2) != 0;
				String name = bits + " bit" + (signed ? " signed" : " unsigned") + (bigEndian ? " BE" : " LE");
				// A fresh synthesizer for each case, so no earlier sample stays in slot 0.
				rig = new Rig(pcm = new SynthesizerPCM());
				pcm.loadPCMData(0, pcm(bits, signed, bigEndian, 2), 0, 4400, 2, bits, signed, bigEndian);
				float[] out = playFromSlot0(pcm, rig);
				assertEquals(440.0, Rig.pitch(out), 3.0, name);
				assertEquals(level, Rig.rms(out), level / 20, name);
			}
		}
	}

	@Test
	void playbackRangeLoopPointsAndSampleRate()
	{
		SynthesizerPCM pcm = new SynthesizerPCM();
		Rig rig = new Rig(pcm);
		pcm.loadPCMSamples(0, Rig.sine(4400, 100.0), 1);
		SampleData sd = pcm.getSampleData(0);
		sd.setRecPitch(441.0f);
		sd.setPlaybackRange(0, 2200);
		float[] once = rig.play(69)[0];
		assertTrue(Render.rms(once, 0, 2000) > 0.1);
		// With no loop the 2200 frames play once, then silence.
		assertEquals(0.0, Render.rms(once, 2300, 4400));

		sd.resetLoopPoints(1000, 2200);
		assertTrue(Rig.rms(rig.play(69)[0]) > 0.1);

		// Recorded at twice the rate, the same frames sound an octave up.
		pcm.allSoundStop();
		sd.setSampleRate(88200.0f);
		// Recorded at 88200 Hz and played at 44100 Hz, the frames run twice as fast, so the pitch
		// doubles.
		assertEquals(880.0, Rig.pitch(rig.play(69)[0]), 5.0);
	}
}
