package meme;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** The soccer scenario run headless through the kernel. */
class SoccerTest {

	@Test
	void playersChaseAndKickTheBall() throws Exception {
		Sim sim = new Sim("soccer.xml");
		double x0 = sim.x("field", "red1"), y0 = sim.y("field", "red1");
		double bx = sim.x("field", "ball"), by = sim.y("field", "ball");
		boolean ballMoved = false;
		for (int i = 0; i < 10 && !ballMoved; i++) {
			sim.run(300);
			ballMoved = Math.hypot(sim.x("field", "ball") - bx, sim.y("field", "ball") - by) > 0.5;
		}
		double px = sim.x("field", "red1"), py = sim.y("field", "red1");
		sim.stop();
		assertNotEquals(x0 + "," + y0, px + "," + py, "a player moved");
		assertTrue(ballMoved, "the ball was kicked");
	}
}
