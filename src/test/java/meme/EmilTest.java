/*
 * Runs the crosswalk_emil scenario headless while capturing System.out. The run lasts up to 60 ×
 * 300 ms, or until 40 s of simulated time. The captured log is then checked for both EMIL-S agent
 * kinds and for each of the five events.
 */
package meme;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

/** The crosswalk scenario with EMIL-S agents: drivers and walkers send their events to their EMIL-S agents. */
class EmilTest {

	@Test
	void driversAndWalkersSendTheirEventsToEMILSAgents() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream seen = new ByteArrayOutputStream();
		// Autoflush pushes every println into the buffer; the finally block restores the console
		// even if the run throws.
		System.setOut(new PrintStream(seen, true));
		try {
			Sim sim = new Sim("crosswalk_emil.xml", r -> Sim.remove(r, "street", "crash.*|walker1|parked_car"));
			for (int i = 0; i < 60 && sim.simulationTime() < 40; i++)
				sim.run(300);
			sim.stop();
		} finally {
			System.setOut(out);
		}
		String log = seen.toString();
		assertTrue(log.contains("(DRIVER) added") && log.contains("(PEDESTRIAN) added"), "EMIL-S agents were created");
		for (String event : new String[] {"E15-roadentered", "E14-crosswalkahead", "E16-roadleft", "E20-targetappeared", "E22-caronroad"})
			assertTrue(log.contains(event), event + " was sent");
	}
}
