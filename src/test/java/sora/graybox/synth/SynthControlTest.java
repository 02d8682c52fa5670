/*
 * Drives the synthesizers through Rig, both by direct calls and by MIDI from a MidiController, and
 * judges them only by measured pitch and RMS level. It covers note on and off, program changes,
 * volume, expression, pan and modulation, and the RPN bend range. It also covers data entry
 * gating, NRPN master volume and part modes, channel mode messages, drum and sampler parts,
 * reference pitch and host sample rate, initialize, SysEx and voice allocation. Pitch and level
 * are measured from the first tenth of each rendered second onward.
 */
package sora.graybox.synth;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import sora.graybox.Render;

class SynthControlTest
{
	/** Renders one more second. */
	static float[][] more(Rig rig)
	{
		return Render.run(rig.host, Render.RATE);
	}

	@Test
	void directCallsPlayStopAndChangePrograms()
	{
		SynthesizerFM2 fm2 = new SynthesizerFM2();
		Rig rig = new Rig(fm2);
		fm2.noteOn(0, 69, 100);
		// Note 69 is 440 Hz at the default reference pitch.
		assertEquals(440.0, Rig.pitch(more(rig)[0]), 3.0);
		fm2.noteOff(0, 69);
		// The release has died out within the first tenth, leaving exact zeros after it.
		assertEquals(0.0, Rig.rms(more(rig)[0]));

		fm2.tonePresets[5].tl_0 = fm2.tonePresets[5].tl_1 = 127;
		fm2.programChange(0, 5);
		fm2.noteOn(0, 69, 100);
		// With tl_0 and tl_1 at 127, preset 5 is silent to within 1e-4.
		assertEquals(0.0, Rig.rms(more(rig)[0]), 1e-4);
		// Velocity 0 ends the note like a note-off.
		fm2.noteOn(0, 69, 0);
		more(rig);
		rig.midi.programChange(0, 0);
		assertTrue(Rig.rms(rig.play(69)[0]) > 0.1);
	}

	@Test
	void volumeExpressionPanAndModulationReachHeldNotes()
	{
		SynthesizerFM2 fm2 = new SynthesizerFM2();
		Rig rig = new Rig(fm2);
		fm2.tonePresets[0].strc = 2;
		fm2.tonePresets[0].tl_0 = 127;
		fm2.tonePresets[0].lms_1 = 15;
		fm2.tonePresets[0].lfoFreq = 16000;
		// Preset 0 is altered so that the modulation wheel later measurably raises the pitch.
		double full = Rig.rms(rig.play(69)[0]);

		rig.midi.controlChange(0, 7, 50);
		double volume = Rig.rms(more(rig)[0]);
		rig.midi.controlChange(0, 11, 50);
		double both = Rig.rms(more(rig)[0]);
		// Volume 50 more than halves the level, and expression 50 halves it again on top.
		assertTrue(volume < full / 2 && both < volume / 2, full + " " + volume + " " + both);

		rig.midi.controlChange(0, 10, 0);
		float[][] left = more(rig);
		// Pan 0 puts everything on the left, leaving the right channel at exact zero.
		assertTrue(Rig.rms(left[0]) > both && Rig.rms(left[1]) == 0.0);

		assertEquals(440.0, Rig.pitch(left[0]), 3.0);
		rig.midi.controlChange(0, 1, 127);
		// Full modulation lifts the measured zero-crossing rate above 450 Hz.
		assertTrue(Rig.pitch(more(rig)[0]) > 450.0);
	}

	@Test
	void pitchBendFollowsTheRpnBendRangeOnEverySynthesizer()
	{
		for (Rig rig : Rig.all()) {
			MultiTimberSynthBase s = rig.synth;
			// Note 57 is 220 Hz.
			assertEquals(220.0, Rig.pitch(rig.play(57)[0]), 3.0, rig.name());
			// Default range 2: full bend down as two bytes.
			s.pitchBendChange(0, 0, 0);
			// Two semitones down: 220 * 2^(-2/12) = 196.0 Hz.
			assertEquals(196.0, Rig.pitch(more(rig)[0]), 3.0, rig.name());

			// RPN 0 data entry 12, then full bend up as one 14-bit value: an octave.
			rig.midi.controlChange(0, 101, 0);
			rig.midi.controlChange(0, 100, 0);
			rig.midi.controlChange(0, 6, 12);
			rig.midi.pitchBendChangeW(0, 16383);
			// With a range of 12 semitones, full bend up doubles 220 Hz to 440 Hz.
			assertEquals(440.0, Rig.pitch(more(rig)[0]), 3.0, rig.name());

			// Increment and decrement step the range from data entry 11 and 13.
			for (int[] step : new int[][] { { 11, 96 }, { 13, 97 } }) {
				s.controleChange(0, 6, step[0]);
				s.controleChange(0, step[1], 0);
				// 11 then increment, and 13 then decrement, both end at 12, so the bend held at
				// maximum still gives 440 Hz.
				assertEquals(440.0, Rig.pitch(more(rig)[0]), 3.0, rig.name() + " " + step[1]);
			}
		}
	}

	@Test
	void dataEntryReachesOnlyASelectedParameter()
	{
		SynthesizerFM2 fm2 = new SynthesizerFM2();
		Rig rig = new Rig(fm2);
		fm2.pitchBendChangeW(0, 16383);

		fm2.controleChange(0, 100, 0);				// LSB alone selects nothing
		fm2.controleChange(0, 6, 12);
		fm2.controleChange(0, 101, 1);				// RPN 0x80 is out of range
		fm2.controleChange(0, 6, 12);
		fm2.controleChange(0, 101, 0);				// RPN 0: data entry LSB leaves the range alone
		fm2.controleChange(0, 38, 12);
		fm2.setRPNCtrlFlag(false);					// RPN off: 0,0 selects nothing
		fm2.controleChange(0, 101, 0);
		fm2.controleChange(0, 100, 0);
		fm2.controleChange(0, 6, 12);
		// 246.9 Hz is 220 * 2^(2/12): the range is still the default 2, so none of the data
		// entries above reached it.
		assertEquals(246.9, Rig.pitch(rig.play(57)[0]), 3.0);

		fm2.setNRPNCtrlFlag(false);					// NRPN off: master volume stays
		fm2.controleChange(0, 99, 0);
		fm2.controleChange(0, 98, 0);
		fm2.controleChange(0, 6, 0);
		// NRPN 0,0 is master volume, as the next test shows; with NRPN off it stays 1.0.
		assertEquals(1.0f, fm2.getMasterVolume());
	}

	@Test
	void nrpnSetsMasterVolumeAndPartModes()
	{
		SynthesizerFM2 fm2 = new SynthesizerFM2();
		Rig rig = new Rig(fm2);
		double full = Rig.rms(rig.play(69)[0]);
		fm2.setNRPNCtrlFlag(true);
		rig.midi.controlChange(0, 99, 0);
		rig.midi.controlChange(0, 98, 0);
		rig.midi.controlChange(0, 6, 119);			// 2^15 / 2^16
		// A master volume of 0.5 halves the RMS, within 1%.
		assertEquals(full / 2, Rig.rms(more(rig)[0]), full / 100);
		assertEquals(0.5f, fm2.getMasterVolume());

		fm2.controleChange(1, 99, 0);
		fm2.controleChange(1, 98, 0x20);
		fm2.controleChange(1, 6, 2);
		fm2.controleChange(1, 98, 0x21);
		fm2.controleChange(1, 6, 9);
		assertEquals(2, fm2.getDefaultPartMode(1));
		// On part 1, NRPN LSB 0x20 with data 2 sets the default part mode to 2, and 0x21 with data
		// 9 leaves the current part mode at 3.
		assertEquals(3, fm2.getPartMode(1));
	}

	@Test
	void partModeZeroDropsNotes()
	{
		SynthesizerFM2 fm2 = new SynthesizerFM2();
		Rig rig = new Rig(fm2);
		rig.midi.noteOn(0, 69, 100);
		more(rig);
		fm2.setPartMode(0, 0);
		// Switching the part to mode 0 ends its sounding voice at once.
		assertEquals(0, fm2.getPolyphony());

		fm2.noteOn(0, 69, 100);
		assertEquals(0.0, Rig.rms(rig.play(69)[0]));
		// In mode 0 new note-ons take no voice and make no sound.
		assertEquals(0, fm2.getPolyphony());
	}

	@Test
	void allSoundOffResetControllersAndAllNotesOff()
	{
		SynthesizerFM2 fm2 = new SynthesizerFM2();
		Rig rig = new Rig(fm2);
		fm2.tonePresets[0].rr_0 = fm2.tonePresets[0].rr_1 = 40;	// a long release
		rig.play(69);
		rig.midi.controlChange(0, 123, 0);
		// Controller 123 only releases the note, so the long release still sounds in the first
		// tenth.
		assertTrue(Render.rms(more(rig)[0], 0, 4410) > 0.05, "released, still sounding");
		rig.midi.controlChange(0, 120, 0);
		// Controller 120 cuts the sound outright.
		assertEquals(0.0, Render.rms(more(rig)[0], 4410, Render.RATE), "sound off");

		fm2.pitchBendChangeW(0, 0);
		fm2.controleChange(0, 11, 0);
		rig.midi.controlChange(0, 121, 0);
		// Full bend down and zero expression would detune and mute the note; controller 121 resets
		// both, so A4 is back at 440 Hz.
		assertEquals(440.0, Rig.pitch(rig.play(69)[0]), 3.0);
	}

	@Test
	void drumAndSamplerPartModes()
	{
		for (Rig rig : Rig.all()) {
			MultiTimberSynthBase s = rig.synth;
			if (!(s instanceof SynthesizerPCM)) {
				s.setPartMode(0, 2);
				// Part mode 2 plays note 40 with preset 128 + 40; its key set to 69 makes it sound
				// at 440 Hz.
				if (s instanceof SynthesizerFM2 fm2) fm2.tonePresets[128 + 40].key = 69;
				if (s instanceof SynthesizerFM4 fm4) fm4.tonePresets[128 + 40].key = 69;
				if (s instanceof SynthesizerWT wt) wt.tonePresets[128 + 40].key = 69;
				assertEquals(440.0, Rig.pitch(rig.play(40)[0]), 3.0, rig.name() + " drum");
			}

			// Sampler presets play their sample at its own rate whatever the note.
			s.setPartMode(0, 3);
			Rig.load(s, Rig.sine(4400, 100.0), 1);
			// Note 40 still plays the 441 Hz sample at its own pitch.
			assertEquals(441.0, Rig.pitch(rig.play(40)[0]), 3.0, rig.name() + " mono");
			Rig.load(s, Rig.stereoSine(), 2);
			float[][] out = rig.play(41);
			assertEquals(441.0, Rig.pitch(out[0]), 3.0, rig.name() + " stereo");
			// Stereo samples keep their channels apart: 441 Hz left, 882 Hz right.
			assertEquals(882.0, Rig.pitch(out[1]), 5.0, rig.name() + " stereo");
		}
	}

	@Test
	void referencePitchAndSampleRateKeepNotesInTune()
	{
		for (Rig rig : Rig.all()) {
			rig.synth.setReferencePitch(415.0f);
			// A reference of 415 Hz moves note 69 to 415 Hz.
			assertEquals(415.0, Rig.pitch(rig.play(69)[0]), 3.0, rig.name());

			rig.synth.setReferencePitch(440.0f);
			rig.host.setSampleRate(22050.0f);
			// At half the rate, a second of frames lasts two seconds.
			assertEquals(880.0, Rig.pitch(rig.play(69)[0]), 6.0, rig.name());
		}
	}

	@Test
	void initializeRestoresPresetsAndControllers()
	{
		SynthesizerFM2 fm2 = new SynthesizerFM2();
		Rig rig = new Rig(fm2);
		fm2.tonePresets[0].tl_0 = fm2.tonePresets[0].tl_1 = 127;
		fm2.controleChange(0, 7, 0);
		fm2.setPartMode(0, 0);
		fm2.receiveSysEx = true;
		fm2.initialize();

		assertFalse(fm2.receiveSysEx);
		assertEquals(440.0, Rig.pitch(rig.play(69)[0]), 3.0);
		// initialize restored the preset, volume and part mode changed above and turned
		// receiveSysEx off, so the note plays in tune and stays audible.
		assertTrue(Rig.rms(more(rig)[0]) > 0.1);
	}

	@Test
	void directSysExSetsTheReferencePitch()
	{
		SynthesizerWT wt = new SynthesizerWT();
		wt.initialize();
		wt.receiveSysEx = true;

		// Parameter 1, reference pitch: 0x50 is 440 + 16 * 0.5 Hz.
		wt.sysExMessage(new byte[] { 0x7D, 0x10, 0x20, 0, 0, 1, 0x50, 0, (byte)0xF7 });

		// getReferencePitch reads back the value the SysEx set.
		assertEquals(448.0f, wt.getReferencePitch());
	}

	@Test
	void voiceAllocationTestsEveryVoice()
	{
		for (Rig rig : Rig.all()) {
			MultiTimberSynthBase s = rig.synth;
			s.setMaxPolyphony(1);
			s.noteOn(0, 60, 100);
			// With a limit of 1, a note-on takes exactly one voice.
			assertEquals(1, s.getPolyphony(), rig.name() + ": one voice plays");

			s.allSoundStop();
			s.setMaxPolyphony(2);
			s.noteOn(0, 60, 100);
			s.noteOn(0, 64, 100);
			s.noteOff(0, 64);
			more(rig);
			// The released note's voice has ended after a second, leaving only note 60.
			assertEquals(1, s.getPolyphony(), rig.name() + ": the released note ended");
			s.noteOn(0, 67, 100);
			// Note 67 takes the freed voice, and held note 60 keeps its own.
			assertEquals(2, s.getPolyphony(), rig.name() + ": the held note keeps its voice");
		}
	}
}
