/*
 * Checks GrayBox through Probe modules. Slots process one shared buffer in slot order, and modules
 * can be moved, bypassed and detached. Events a MidiController queues reach later slots. Accepted
 * host settings are passed on to each module, while bad values are refused. Lifecycle calls are
 * forwarded to each module, and a latency set by audioLatency lasts for one process call only.
 */
package sora.graybox;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

import sora.graybox.util.MidiController;

class GrayBoxTest
{
	/**
	 * Runs four frames of silence through the chain and returns channel 0's last frame: what the
	 * chain makes of 0.
	 */
	static float firstSample(GrayBox host)
	{
		float[][] out = new float[2][4];
		host.process(out, 0, 4);
		return out[0][3];
	}

	@Test
	void slotsRunInOrderInPlaceAndModulesMoveBypassAndDetach()
	{
		GrayBox host = new GrayBox(4, Render.RATE, 2, 3);
		Probe add = new Probe(), twice = new Probe();
		add.add = 1.0f;
		twice.mul = 2.0f;
		host.attachModule(0, add);
		host.attachModule(1, twice);
		// (0 + 1) * 2 = 2 only if slot 0 ran before slot 1.
		assertEquals(2.0f, firstSample(host));

		// Attaching a module already in slot 0 moves it: slot 0 empties and the module is
		// disconnected, then connected again. The chain is now 0 * 2 + 1 = 1.
		host.attachModule(2, add);
		assertNull(host.getModule(0));
		assertEquals(List.of("connect", "process 0.0", "disconnect", "connect"), add.calls);
		assertEquals(1.0f, firstSample(host));

		host.bypassProcess(2, true);
		assertEquals("bypass true", add.calls.get(add.calls.size() - 1));
		// A bypassed slot is skipped, leaving 0 * 2 = 0.
		assertEquals(0.0f, firstSample(host));

		assertSame(twice, host.detachModule(1));
		host.bypassProcess(2, false);
		// With slot 1 detached and the bypass lifted, only the adder remains: 0 + 1 = 1.
		assertEquals(1.0f, firstSample(host));
	}

	@Test
	void modulesShareTheEventList()
	{
		GrayBox host = new GrayBox(Render.BLOCK, Render.RATE);
		MidiController midi = new MidiController();
		Probe probe = new Probe();
		host.attachModule(0, midi);
		host.attachModule(1, probe);

		midi.noteOn(3, 60, 100, 7);
		host.process(new float[2][Render.BLOCK], 0, Render.BLOCK);
		host.process(new float[2][Render.BLOCK], 0, Render.BLOCK);

		// One note across two blocks: an event is not delivered again on the next process call.
		assertEquals(1, probe.events.size());
		assertArrayEquals(new int[] { 0x90, 3, 60, 100, 7, 0, 0xFFFF }, probe.events.get(0));
	}

	@Test
	void hostValuesReachEveryModuleAndBadOnesAreRefused()
	{
		GrayBox host = new GrayBox(Render.BLOCK, Render.RATE);
		Probe a = new Probe(), b = new Probe();
		host.attachModule(0, a);
		host.attachModule(3, b);

		assertEquals(48000.0f, host.setSampleRate(48000.0f));
		assertEquals(4, host.setAudioChannels(4));
		assertEquals(256, host.setProcessBlockSize(256));
		// Out-of-range values (0.5 Hz, 1 channel, a block of 0) are refused; each setter returns
		// the value still in force.
		assertEquals(48000.0f, host.setSampleRate(0.5f));
		assertEquals(4, host.setAudioChannels(1));
		assertEquals(256, host.setProcessBlockSize(0));

		for (Probe p : new Probe[] { a, b }) {
			// Slot 3 gets the updates too, although slots 1 and 2 are empty, and refused values
			// cause no update calls.
			assertEquals(List.of("connect", "rate 48000.0", "channels 4", "block 256"), p.calls);
		}
	}

	@Test
	void lifecycleCallsReachAllModulesAndLatencyLastsOneCall()
	{
		GrayBox host = new GrayBox(Render.BLOCK, Render.RATE);
		Probe a = new Probe(), b = new Probe();
		host.attachModule(1, a);
		host.attachModule(2, b);

		host.resetModules();
		host.initiModules();
		host.startProcess();
		host.stopProcess();
		host.suspendProcess();
		host.resumeProcess();
		host.setDefaultAudioLatency(0.25f);
		host.audioLatency(0.5f);
		host.process(new float[2][8], 0, 8);
		host.process(new float[2][8], 0, 8);

		for (Probe p : new Probe[] { a, b }) {
			// 0.5 from audioLatency is seen by only the next process call; the one after it falls
			// back to the 0.25 default.
			assertEquals(List.of("connect", "reset", "init", "start", "stop", "suspend", "resume",
				"process 0.5", "process 0.25"), p.calls);
		}
	}
}
