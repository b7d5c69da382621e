package meme;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** The soccer scenario run headless through the kernel. */
class SoccerTest {

	@Test
	void playersKeepKickingTheBallOnThePitch() throws Exception {
		Sim sim = new Sim("soccer.xml");
		double bx = sim.x("field", "ball"), by = sim.y("field", "ball"), kicked = 0, t = 0;
		// five minutes of simulated time: the ball stays on the pitch and is kicked again within a minute
		for (int i = 0; i < 400 && t < 300; i++) {
			t = sim.run(600).simulationTime();
			double x = sim.x("field", "ball"), y = sim.y("field", "ball");
			// A move of more than 0.05 between samples counts as a kick.
			if (Math.hypot(x - bx, y - by) > 0.05)
				kicked = t;
			bx = x;
			by = y;
			// The pitch spans x 0.2 to 5.2 and y 0.2 to 3.2. The loop stops early so the asserts
			// report the failing moment.
			if (x < 0.2 || x > 5.2 || y < 0.2 || y > 3.2 || t - kicked > 60)
				break;
		}
		sim.stop();
		assertTrue(bx > 0.2 && bx < 5.2 && by > 0.2 && by < 3.2, "the ball is on the pitch at " + t + " s: " + bx + "," + by);
		assertTrue(t - kicked <= 60, "the ball was last kicked at " + kicked + " s, now " + t + " s");
		assertTrue(t >= 300, "five minutes were played: " + t);
	}
}
