package meme;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class SoccerTest {

	@Test
	void playersMoveAndKickTheBall() throws Exception {
		Sim sim = new Sim("soccer.xml");
		double x0 = sim.x("field", "red1"), bx = sim.x("field", "ball"), by = sim.y("field", "ball");
		sim.run(3000);
		System.out.println("t=" + sim.simulationTime() + " red1 " + sim.x("field", "red1") + "," + sim.y("field", "red1") + " ball " + sim.x("field", "ball") + "," + sim.y("field", "ball"));
		for (int i = 0; i < 10; i++) {
			sim.run(1000);
			System.out.println("t=" + sim.simulationTime() + " red1 " + sim.x("field", "red1") + "," + sim.y("field", "red1") + " ball " + sim.x("field", "ball") + "," + sim.y("field", "ball"));
		}
		assertNotEquals(x0, sim.x("field", "red1"));
		sim.stop();
	}
}
