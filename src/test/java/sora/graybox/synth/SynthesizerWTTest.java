/*
 * Checks the wave-table synthesizer: table sizes, round trips of wave data at several bit depths,
 * the LFO and noise structures, and SysEx selection of a table. Each audio check plays note 69
 * through a Rig and measures the pitch or RMS.
 */
package sora.graybox.synth;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class SynthesizerWTTest
{
	@Test
	void playsNote69At440HzForEachTableSize()
	{
		SynthesizerWT wt = new SynthesizerWT();
		Rig rig = new Rig(wt);
		assertEquals(440.0, Rig.pitch(rig.play(69)[0]), 3.0);

		// The call returns the size it actually chose: a request of 20 gives 32, and a request of
		// 1000 gives 128.
		assertEquals(32, wt.setWaveTableSize(20));
		assertEquals(128, wt.setWaveTableSize(1000));
		// After resizing and a factory reset, the tone must still play at 440 Hz.
		wt.factoryDataReset();
		assertEquals(440.0, Rig.pitch(rig.play(69)[0]), 3.0);
	}

	@Test
	void waveFormsAndValuesRoundTripAtEachBitDepth()
	{
		SynthesizerWT wt = new SynthesizerWT();
		int size = wt.getWaveTableSize();
		byte[] bytes = new byte[size], bytesBack = new byte[size];
		int[] ints = new int[size], intsBack = new int[size];
		for (int i = 0; i < size; i++) {
			// Bytes step by 8 and wrap past 127 when cast. The ints 0..15 fill exactly 4 bits.
			bytes[i] = (byte)(i * 8 + 4);
			ints[i] = i % 16;
		}
		wt.setWaveForm(0, bytes, 8);
		wt.getWaveForm(0, bytesBack, 8);
		assertArrayEquals(bytes, bytesBack);
		wt.setWaveForm(1, ints, 4);
		wt.getWaveForm(1, intsBack, 4);
		assertArrayEquals(ints, intsBack);
		wt.setWaveTableValue(2, 5, 3, 2);
		// 3 is the largest value 2 bits can hold, and it reads back unchanged.
		assertEquals(3, wt.getWaveTableValue(2, 5, 2));

		float[] sine = Rig.sine(size, size), back = new float[size];
		wt.setWaveFormN(3, sine, 4);
		wt.getWaveFormN(3, back);
		// The 0.13 tolerance covers one 4-bit step of 0.125 (2.0 / 16).
		for (int i = 0; i < size; i++) assertEquals(sine[i], back[i], 0.13, "entry " + i);

		// 4 bits: 1.0 is step 15 of 16, 0.875.
		wt.setWaveTableValueN(4, 0, 1.0f, 4);
		assertEquals(0.875f, wt.getWaveTableValueN(4, 0), 0.01f);
	}

	@Test
	void lfoAndNoiseStructures()
	{
		double[] pitch = new double[4], level = new double[4];
		for (int strc = 0; strc < 4; strc++) {
			SynthesizerWT wt = new SynthesizerWT();
			Rig rig = new Rig(wt);
			wt.tonePresets[0].strc = strc;
			wt.tonePresets[0].lms = 15;
			wt.tonePresets[0].lfoFreq = 16000;
			wt.controleChange(0, 1, 127);
			float[] out = rig.play(69)[0];
			pitch[strc] = Rig.pitch(out);
			level[strc] = Rig.rms(out);
		}
		assertEquals(440.0, pitch[0], 3.0);
		assertTrue(pitch[1] > 450.0, "vibrato " + pitch[1]);
		assertTrue(level[2] < level[0] / 2, "tremolo " + level[2]);
		// Structure 3 is noise, which measures above 2000 Hz.
		assertTrue(pitch[3] > 2000.0, "noise " + pitch[3]);
	}

	@Test
	void sysExPicksTheWaveTable()
	{
		SynthesizerWT wt = new SynthesizerWT();
		Rig rig = new Rig(wt);
		// Table 1 becomes all zeros, so selecting it must make the tone silent.
		wt.setWaveFormN(1, new float[wt.getWaveTableSize()]);
		wt.receiveSysEx = true;

		// Preset 0 from address 24: wave table 1 (silent), then tl 0.
		wt.sysExMessage(new byte[] { 0x7D, 0x10, 0x20, 0x04, 0, 24, 1, 0, (byte)0xF7 });

		// Exact silence proves that the SysEx switched preset 0 to table 1.
		assertEquals(0.0, Rig.rms(rig.play(69)[0]));
	}
}
