package meme;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** The vehicles scenario run headless: source, sinks, transporters, container, trailer and target. */
class VehiclesTest {

	@Test
	void vehiclesDemo() throws Exception {
		Sim sim = new Sim("vehicles.xml");
		boolean admitted = false, released = false, lawnA = false, lawnB = false, backToA = false, reachedEast = false;
		double trailerGap = 0, lastGap = 0;
		// a minute and a half of simulated time at least, however slow the machine
		for (int i = 0; i < 30 || i < 300 && sim.simulationTime() < 90; i++) {
			sim.run(200);
			String occupants = sim.agent("west", "garage").getElement("role_data").getElement("container_occupant_ids").getText().trim();
			// the bus and its trailer may take the transporter east, as their strategies let them
			nordetia.DOMElement bus = sim.agent("west", "bus");
			// The occupant text must equal the bus id exactly, so the bus must be the only
			// occupant.
			admitted |= bus != null && occupants.equals(bus.getAttributeValue("id"));
			released |= admitted && occupants.isEmpty();
			double ty = sim.y("west", "target");
			lawnA |= ty > 3 && ty < 11.5;
			// This is computed before lawnB is updated, so the target has to be seen on lawn B in
			// an earlier sample.
			backToA |= lawnB && ty > 3 && ty < 11.5;
			lawnB |= ty > 11.5;
			reachedEast |= sim.count("east", "vehicle") > 0;
			if (bus == null || sim.agent("west", "trailer") == null)
				continue;
			// a gap that lasts two samples: the garage sets the bus in and out at once, and the trailer catches up in the next rounds
			double gap = Math.hypot(sim.x("west", "bus") - sim.x("west", "trailer"), sim.y("west", "bus") - sim.y("west", "trailer"));
			// For gaps 0.3, 2.0, 0.4 the minima are 0.3 and 0.4, so the one-sample jump of 2.0 is
			// ignored. A skipped sample leaves lastGap at its older value.
			trailerGap = Math.max(trailerGap, Math.min(gap, lastGap));
			lastGap = gap;
		}
		int alive = sim.count("west", "vehicle") + sim.count("east", "vehicle");
		int created = 0; // the source numbers its vehicles
		for (String d : new String[] {"west", "east"})
			for (nordetia.DOMElement a : sim.district(d).getElement("agents").getElements())
				if ("vehicle".equals(a.getAttributeValue("type")))
					created = Math.max(created, 1 + Integer.parseInt(a.getAttributeValue("name").replace("RandomVehicle", "")));
		double t = sim.simulationTime();
		// One more run after reading t, to show that the simulated time still advances.
		sim.run(1000);
		sim.stop();
		assertTrue(sim.simulationTime() > t, "the rounds go on after vehicles met both sinks");

		assertTrue(reachedEast, "a vehicle crossed to the east district through the transporters");
		assertTrue(alive < created - 5, "the sinks removed vehicles: " + alive + " of " + created);
		assertTrue(admitted && released, "the container admitted the bus and released it");
		assertTrue(trailerGap < 0.8, "the trailer keeps near its bus: " + trailerGap);
		assertTrue(lawnA && lawnB && backToA, "the target moved from one lawn to the other and back");
	}

	@Test
	void theRoundsGoOnWhenTheTargetFindsNoPointOnALawn() throws Exception {
		// lawn_b as an L along its west and south edges: the target's shrunken rectangle of it lies in the L's gap
		Sim sim = new Sim("vehicles.xml", r -> {
			Sim.remove(r, "west", "bus|trailer|garage|lawn_b");
			// The target's parent is the agents list, and that list's parent is the district.
			nordetia.DOMElement west = Sim.agent(r, "west", "target").getParent().getParent();
			String[][] corners = {{"l1", "16", "13"}, {"l2", "2", "13"}, {"l3", "2", "20"}};
			for (String[] c : corners)
				west.getElement("points").addElement("point").addAttribute("name", c[0]).addAttribute("x", c[1]).addAttribute("y", c[2]);
			nordetia.DOMElement lawn = west.getElement("regions").addElement("region").addAttribute("type", "lawn").addAttribute("name", "lawn_b");
			// The L's new corners l1 to l3 go between b3 and c4 in polygon order.
			for (String corner : new String[] {"b4", "b3", "l1", "l2", "l3", "c4"})
				lawn.addElement("polypoint").setText(corner);
		});
		for (int i = 0; i < 300 && sim.simulationTime() < 40; i++)
			sim.run(200);
		double t = sim.simulationTime();
		sim.stop();
		assertTrue(t >= 40, "the rounds stopped at " + t);
	}
}
