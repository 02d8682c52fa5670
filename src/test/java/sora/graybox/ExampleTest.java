/*
 * Runs the RenderMidi example in a child JVM on the demo file once per synthesizer, then reads the
 * WAV header fields and scans the samples to check the output is stereo, 16-bit and audible. It
 * ends by feeding a non-MIDI file and expecting a nonzero exit and no output file.
 */
package sora.graybox;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs examples/RenderMidi.java as the README does, against the built classes.
 */
class ExampleTest
{
	static int render(String in, Path out, String synth) throws Exception
	{
		// Uses the running JVM's own java binary; the relative paths need the project root as the
		// working directory.
		String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
		Process p = new ProcessBuilder(java, "-cp", "target/classes", "examples/RenderMidi.java", in, out.toString(), synth)
			.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		return p.waitFor();
	}

	@Test
	void rendersTheDemoWithEachSynthesizerAndRefusesOtherInput(@TempDir Path dir) throws Exception
	{
		for (String synth : new String[] { "fm2", "fm4", "pcm", "wt" }) {
			Path wav = dir.resolve(synth + ".wav");
			assertEquals(0, render("examples/demo.mid", wav, synth), synth);

			ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(wav)).order(ByteOrder.LITTLE_ENDIAN);
			assertEquals(0x46464952, b.getInt(0), synth + ": RIFF");
			// Offset 22 holds the channel count and offset 34 the bits per sample, matching the
			// layout wav() writes.
			assertEquals(2, b.getShort(22), synth + ": stereo");
			assertEquals(16, b.getShort(34), synth + ": 16 bit");
			int peak = 0;
			// Walks the 16-bit samples after the 44-byte header; 1000 is about 3% of full scale.
			for (int i = 44; i + 1 < b.limit(); i += 2) peak = Math.max(peak, Math.abs(b.getShort(i)));
			assertTrue(peak > 1000, synth + ": sounds");
		}
		assertNotEquals(0, render("pom.xml", dir.resolve("x.wav"), "fm2"));
		// RenderMidi exits before writing, so refused input must leave no file behind.
		assertFalse(new File(dir.resolve("x.wav").toString()).exists());
	}
}
