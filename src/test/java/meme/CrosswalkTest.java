package meme;

import static org.junit.jupiter.api.Assertions.*;

import nordetia.DOMElement;

import org.junit.jupiter.api.Test;

/** The crosswalk scenario run headless: walkers, a parked car, an accident, and cars that stop for pedestrians. */
class CrosswalkTest {

	private static double number(DOMElement agent, String elem, String attr) {
		// Reads attribute attr of the agent's child elem; parseDouble throws if it is missing or
		// not a number.
		return Double.parseDouble(agent.getAttributeValue(elem, attr));
	}

	@Test
	void walkersCrossTheRoadToTheTarget() throws Exception {
		// The last argument is a regular expression over the agent names removed from the district
		// "street".
		Sim sim = new Sim("crosswalk.xml", r -> Sim.remove(r, "street", "crash.*|walker1|parked_car"));
		boolean crossed = false;
		// Up to 100 steps of run(500), and never past 120 s of simulated time.
		for (int i = 0; i < 100 && !crossed && sim.simulationTime() < 120; i++) {
			sim.run(500);
			// Crossed means a Pedestrian agent with y > 57 within 5 of (40, 62).
			for (DOMElement a : sim.district("street").getElement("agents").getElements())
				crossed |= a.getAttributeValue("name").startsWith("Pedestrian") && number(a, "ref_point", "y") > 57
					&& Math.hypot(number(a, "ref_point", "x") - 40, number(a, "ref_point", "y") - 62) < 5;
		}
		sim.stop();
		assertTrue(crossed, "a pedestrian from lawn01 reached the target on lawn02");
	}

	@Test
	void aWalkerGetsIntoAParkedCarAndDrivesOff() throws Exception {
		Sim sim = new Sim("crosswalk.xml", r -> Sim.remove(r, "street", "source_.|crash.*"));
		// a driver has its car removed with itself at a sink: a parked car that is gone was boarded and driven off to sink_parking
		DOMElement car = sim.agent("street", "parked_car");
		String holder = "-1";
		// Runs while the car exists and no holder is set ("-1"), up to 300 s of simulated time.
		for (int i = 0; i < 200 && car != null && holder.equals("-1") && sim.simulationTime() < 300; i++) {
			car = sim.run(300).agent("street", "parked_car");
			if (car != null)
				holder = car.getAttributeValue("role_data", "container_holder_id");
		}
		// Then waits up to 60 steps for the car to pass x = 47.
		for (int i = 0; i < 60 && car != null && number(car, "ref_point", "x") < 47; i++)
			car = sim.run(300).agent("street", "parked_car");
		sim.stop();
		// A car that is gone passes both assertions.
		assertTrue(car == null || !holder.equals("-1"), "a walker got into the parked car");
		assertTrue(car == null || number(car, "ref_point", "x") > 47, "and drove it off: x=" + (car == null ? "gone" : number(car, "ref_point", "x")));
	}

	@Test
	void anAccidentReleasesTheDriversWhoWalkAway() throws Exception {
		Sim sim = new Sim("crosswalk.xml", r -> Sim.remove(r, "street", "source_.|ped_source|walker1|parked_car"));
		// Up to 60 steps, and no more than 20 s of simulated time.
		for (int i = 0; i < 60 && sim.simulationTime() < 20; i++)
			sim.run(300);
		sim.stop();
		for (int n = 1; n <= 2; n++) {
			DOMElement driver = sim.agent("street", "crash_driver" + n), car = sim.agent("street", "crash_car" + n);
			assertEquals("true", driver.getAttributeValue("ra_params", "visible"), "driver " + n + " got out");
			assertEquals("-1", driver.getAttributeValue("strategy_data", "container"), "driver " + n + " stays out of the car");
			// A driver must end up more than 3 away from its car.
			assertTrue(Math.hypot(sim.x("street", "crash_driver" + n) - sim.x("street", "crash_car" + n), sim.y("street", "crash_driver" + n) - sim.y("street", "crash_car" + n)) > 3, "driver " + n + " walked away");
			assertTrue(number(car, "ra_params", "velocity") < 0.1, "car " + n + " stands");
		}
	}

	@Test
	void carsStopForAPedestrianOnTheRoad() throws Exception {
		// the target, here of category driver too, stands on the eastbound lane; one car comes from the west
		Sim sim = new Sim("crosswalk.xml", r -> {
			Sim.remove(r, "street", "source_w|ped_source|crash.*|walker1|parked_car");
			// The target also gets the subcategory driver, so that the car treats it as a road
			// user.
			Sim.agent(r, "street", "target").addElement("subcategories").setText("driver");
			Sim.agent(r, "street", "target").setAttributeValue("ref_point", "x", "45").setAttributeValue("ref_point", "y", "51.75");
			Sim.template(r, "source").setAttributeValue("role_data", "count", "1");
		});
		// the source sends the car at a random time: it is watched for 20 s of simulated time from when it is first seen
		double maxX = 0, v = 1, seen = -1;
		// seen stays -1 until the car first shows; the loop then runs 20 s further, for at most
		// 200 steps.
		for (int i = 0; i < 200 && (seen < 0 || sim.simulationTime() < seen + 20); i++) {
			sim.run(100);
			DOMElement car = sim.agent("street", "RandomCar0");
			if (car != null) {
				seen = seen < 0 ? sim.simulationTime() : seen;
				maxX = Math.max(maxX, sim.x("street", "RandomCar0"));
				v = number(car, "ra_params", "velocity");
			}
		}
		sim.stop();
		// The target stands at x = 45, so the car must stop before x = 44 after passing x = 20.
		assertTrue(maxX > 20 && maxX < 44, "the car stopped before the pedestrian: x=" + maxX);
		assertTrue(v < 0.5, "and stands: v=" + v);
	}

	@Test
	void aCarStopsBehindACarAheadWhoseHeadingIsOnTheOtherSideOfPi() throws Exception {
		// cars from source_w follow the lane's direction 3.141593; the parked car ahead on the westbound lane heads -3.14, as the kernel keeps a westbound car
		Sim sim = new Sim("crosswalk.xml", r -> {
			Sim.remove(r, "street", "source_e|ped_source|crash.*|walker1");
			// -3.14 and 3.141593 differ by about 2π less 0.0016, so the two headings are nearly
			// the same.
			Sim.agent(r, "street", "parked_car").setAttributeValue("ref_point", "x", "90").setAttributeValue("ref_point", "y", "48.25").setAttributeValue("ra_params", "direction", "-3.14");
			Sim.template(r, "source").setAttributeValue("role_data", "count", "1");
		});
		double minX = sim.minX("street", "RandomCar0", 200, 25);
		sim.stop();
		// The parked car stands at x = 90; a westbound car must stop between x = 94 and 115.
		assertTrue(minX > 94 && minX < 115, "the car came from source_w and stopped behind the car ahead: x=" + minX);
	}
}
