package sora.graybox.synth;

import sora.graybox.GrayBox;
import sora.graybox.Render;
import sora.graybox.util.MidiController;

/**
 * Test helper: a synthesizer in a host behind a MidiController, initialized.
 */
final class Rig
{
	final GrayBox				host = new GrayBox(Render.BLOCK, Render.RATE);
	final MidiController		midi = new MidiController();
	final MultiTimberSynthBase	synth;

	Rig(MultiTimberSynthBase synth)
	{
		this.synth = synth;
		host.attachModule(0, midi);
		host.attachModule(1, synth);
		synth.initialize();
	}

	/** Rigs for all four synthesizers; the PCM one plays a looped sine recorded at 441 Hz. */
	static Rig[] all()
	{
		SynthesizerPCM pcm = new SynthesizerPCM();
		Rig[] rigs = { new Rig(new SynthesizerFM2()), new Rig(new SynthesizerFM4()), new Rig(pcm),
			new Rig(new SynthesizerWT()) };
		load(pcm, sine(4400, 100.0), 1).setRecPitch(441.0f);
		return rigs;
	}

	/** Loads a looped sample into slot 0 through the synthesizer's own call. */
	static SampleData load(MultiTimberSynthBase s, float[] samples, int channels)
	{
		SampleData sd;
		if (s instanceof SynthesizerFM2 x) { x.loadPCMSamples(0, samples, channels); sd = x.getSampleData(0); }
		else if (s instanceof SynthesizerFM4 x) { x.loadPCMSamples(0, samples, channels); sd = x.getSampleData(0); }
		else if (s instanceof SynthesizerPCM x) { x.loadPCMSamples(0, samples, channels); sd = x.getSampleData(0); }
		else { SynthesizerWT x = (SynthesizerWT)s; x.loadPCMSamples(0, samples, channels); sd = x.getSampleData(0); }
		sd.resetLoopPoints(0, sd.getSampleFrames());
		return sd;
	}

	String name()
	{
		return synth.getClass().getSimpleName();
	}

	/** Plays the note on part 0 and renders one second. */
	float[][] play(int note)
	{
		midi.noteOn(0, note, 100);
		return Render.run(host, Render.RATE);
	}

	/** Pitch after the first tenth of a second. */
	static double pitch(float[] x)
	{
		return Render.pitch(x, x.length / 10, x.length);
	}

	static double rms(float[] x)
	{
		return Render.rms(x, x.length / 10, x.length);
	}

	/** A sine of the given period in frames, repeated over the given length. */
	static float[] sine(int frames, double period)
	{
		float[] s = new float[frames];
		for (int i = 0; i < frames; i++) s[i] = (float)Math.sin(2 * Math.PI * i / period);
		return s;
	}

	/** Interleaved stereo: a 441 Hz sine on the left, 882 Hz on the right, 4400 frames. */
	static float[] stereoSine()
	{
		float[] s = new float[8800];
		for (int i = 0; i < 4400; i++) {
			s[2 * i] = (float)Math.sin(2 * Math.PI * i / 100.0);
			s[2 * i + 1] = (float)Math.sin(2 * Math.PI * i / 50.0);
		}
		return s;
	}
}
