/*
 * Renders a MIDI file to a WAV file. It loads the file into an SMFSequence, picks one of four
 * synthesizers by name, and puts the sequencer, the synthesizer and a stereo reverb in host slots
 * 0, 1 and 2, so each block's events and audio pass through them in that order. The main loop
 * renders BLOCK frames at a time while the sequencer plays, then two more seconds of tail. It
 * stores each sample as interleaved 16-bit little-endian PCM, and wav() adds the header once all
 * the data is known. Bad arguments exit with 2 and unreadable input with 1, both before any file
 * is written.
 */
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import sora.graybox.GrayBox;
import sora.graybox.efx.EFXStereoReverb;
import sora.graybox.smf.SMFSequence;
import sora.graybox.smf.SMFSequencer;
import sora.graybox.synth.MultiTimberSynthBase;
import sora.graybox.synth.SynthesizerFM2;
import sora.graybox.synth.SynthesizerFM4;
import sora.graybox.synth.SynthesizerPCM;
import sora.graybox.synth.SynthesizerWT;

/**
 * Renders a Standard MIDI File to a 16-bit stereo WAV file.
 * Usage: java -cp target/classes examples/RenderMidi.java in.mid out.wav [fm2|fm4|pcm|wt]
 */
public class RenderMidi
{
	/**
	 * Frames per process call, so the frame count written is always a multiple of 512.
	 */
	static final int	BLOCK = 512;
	/**
	 * Goes both to the host and into the WAV header, so the file plays at the rate it was rendered
	 * at.
	 */
	static final int	RATE  = 44100;

	public static void main(String[] args) throws Exception
	{
		if (args.length < 2) {
			System.err.println("usage: RenderMidi in.mid out.wav [fm2|fm4|pcm|wt]");
			System.exit(2);
		}

		SMFSequence sequence = new SMFSequence();
		try {
			// Passing true keeps SysEx packets as separate events rather than joining them, as
			// SMFSequenceTest shows.
			if (!sequence.loadBytes(Files.readAllBytes(Path.of(args[0])), true)) {
				System.err.println("error: " + args[0] + " is not a Standard MIDI File (format 0 or 1)");
				System.exit(1);
			}
		} catch (Exception e) {
			System.err.println("error: cannot read " + args[0] + ": " + e);
			System.exit(1);
		}

		String name = (args.length > 2) ? args[2] : "fm2";
		MultiTimberSynthBase synth;
		switch (name) {
			case "fm2": synth = new SynthesizerFM2(); break;
			case "fm4": synth = new SynthesizerFM4(); break;
			case "pcm": synth = new SynthesizerPCM(); break;
			case "wt":  synth = new SynthesizerWT();  break;
			default:
				System.err.println("error: unknown synthesizer " + name + " (fm2, fm4, pcm or wt)");
				System.exit(2);
				// System.exit does not return as far as the compiler knows, so this return is what
				// lets synth count as definitely assigned below.
				return;
		}

		GrayBox		gb        = new GrayBox(BLOCK, RATE);
		SMFSequencer	sequencer = new SMFSequencer();

		gb.attachModule(0, sequencer);
		gb.attachModule(1, synth);
		gb.attachModule(2, new EFXStereoReverb());
		// Called after attachModule, in the same order the test Rig uses.
		synth.initialize();

		if (synth instanceof SynthesizerPCM) {
			// No samples ship with the PCM synthesizer: a looped sine of 44 cycles of 100 frames
			// sounds at 441 Hz when played back at its own rate.
			float[] sine = new float[4400];
			// 4400 is exactly 44 periods of 100 frames, so a loop wrapping from the last frame
			// back to frame 0 continues the wave without a jump.
			for (int i = 0; i < sine.length; i++) sine[i] = (float)Math.sin(2 * Math.PI * i / 100.0);
			SynthesizerPCM pcm = (SynthesizerPCM)synth;
			pcm.loadPCMSamples(0, sine, 1);
			// The recorded pitch has to match the sine's real frequency for notes to play in tune.
			pcm.getSampleData(0).setRecPitch(441.0f);
			pcm.getSampleData(0).resetLoopPoints(0, sine.length);
		}

		sequencer.setSequence(sequence);
		sequencer.play();

		ByteArrayOutputStream pcmOut = new ByteArrayOutputStream();
		float[][] buffer = new float[2][BLOCK];
		int frames = 0;
		// Counted down by BLOCK per block once playback stops: 88200 / 512 leaves 136 after 172
		// blocks, so 173 tail blocks (88576 frames) are rendered.
		int tail = 2 * RATE;
		// Taken before clamping, so a value above 1.0 shows the mix overloaded.
		float peak = 0.0f;

		while (sequencer.isPlay() || tail > 0) {
			if (!sequencer.isPlay()) tail -= BLOCK;
			// The host works in place on the buffer, so it must be cleared, or the previous
			// block's output would be fed back into the chain.
			for (int c = 0; c < 2; c++) java.util.Arrays.fill(buffer[c], 0.0f);
			gb.process(buffer, 0, BLOCK);
			for (int i = 0; i < BLOCK; i++) {
				for (int c = 0; c < 2; c++) {
					float v = buffer[c][i];
					peak = Math.max(peak, Math.abs(v));
					// Clamped to [-1, 1] and scaled to 32767, so 0.5 becomes round(16383.5) =
					// 16384 and -1.0 becomes -32767.
					int s = Math.round(Math.max(-1.0f, Math.min(1.0f, v)) * 32767.0f);
					// Low byte first, left then right for each frame, as 16-bit stereo WAV data
					// expects.
					pcmOut.write(s & 0xFF);
					pcmOut.write((s >> 8) & 0xFF);
				}
			}
			// Counts frames, not samples; each frame holds 4 bytes.
			frames += BLOCK;
		}

		Files.write(Path.of(args[1]), wav(pcmOut.toByteArray()));
		System.out.println("frames written: " + frames + ", peak level: " + peak);
	}

	/** A RIFF header for 16-bit stereo PCM at RATE, followed by the data. */
	static byte[] wav(byte[] data)
	{
		// The header is 44 bytes, and RIFF stores its numbers little-endian.
		java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44 + data.length).order(java.nio.ByteOrder.LITTLE_ENDIAN);
		// The RIFF size covers everything after its own 8 bytes: 36 header bytes plus the data.
		b.put("RIFF".getBytes()).putInt(36 + data.length).put("WAVE".getBytes());
		b.put("fmt ".getBytes()).putInt(16).putShort((short)1).putShort((short)2)
			.putInt(RATE).putInt(RATE * 4).putShort((short)4).putShort((short)16);
		b.put("data".getBytes()).putInt(data.length).put(data);
		return b.array();
	}
}
