package meme;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashSet;
import java.util.Set;

import nordetia.DOMElement;

import org.junit.jupiter.api.Test;

/** The Weidlich-Haag scenario run headless: drivers keep to a side, change it, evade and leave; the macro agent's x moves. */
class WeidlichHaagTest {

	@Test
	void driversKeepASideChangeItAndLeaveAtTheSinks() throws Exception {
		Sim sim = new Sim("weidlich-haag.xml");
		Set<String> seen = new HashSet<String>(), alive = new HashSet<String>(), xs = new HashSet<String>();
		boolean leftHand = false, changing = false, stuck = false;
		// seventy simulated seconds, and on until two drivers have left: a jam at the crossing ends only when a driver
		// has waited ten seconds of the machine's time (Behavior_Driver_WH's forceGo), however fast the rounds run
		for (int i = 0; i < 60 && (sim.simulationTime() < 70 || seen.size() - alive.size() < 2); i++) {
			sim.run(700);
			xs.add(sim.agent("wh", "macro").getElement("strategy_data").getAttributeValue("wh_macro", "x"));
			// alive holds only the current sample's drivers, while seen accumulates. Their
			// difference counts the drivers that left.
			alive.clear();
			for (DOMElement a : sim.district("wh").getElement("agents").getElements())
				if ("driver".equals(a.getAttributeValue("type"))) {
					alive.add(a.getAttributeValue("id"));
					leftHand |= "false".equals(a.getAttributeValue("strategy_data", "right-hand"));
					boolean turning = "Changing Lane".equals(a.getAttributeValue("info"));
					changing |= turning;
					// A driver with info "Changing Lane" and a velocity below 0.02 in any single
					// sample fails the test.
					stuck |= turning && Double.parseDouble(a.getAttributeValue("ra_params", "velocity")) < 0.02;
				}
			seen.addAll(alive);
		}
		sim.stop();
		assertTrue(xs.size() >= 2, "the macro agent's x changes: " + xs);
		assertTrue(leftHand && changing, "drivers keep to the left and change sides");
		assertFalse(stuck, "no driver stands still while changing lanes");
		assertTrue(seen.size() - alive.size() >= 2, "drivers left at the sinks: " + (seen.size() - alive.size()) + " of " + seen.size());
	}

	@Test
	void driversOutOfTheirCarsAfterAnAccidentDoNotStopTheOthers() throws Exception {
		// Set on the template, so every driver created from it reacts to accidents.
		Sim sim = new Sim("weidlich-haag.xml", r -> Sim.template(r, "driver").setAttributeValue("strategy_data", "react_on_accident", "true"));
		for (int i = 0; i < 40 && sim.simulationTime() < 60; i++)
			sim.run(1500);
		double t = sim.simulationTime();
		sim.stop();
		assertTrue(t >= 60, "the rounds go on: " + t);
	}

	@Test
	void driversPassACrossingThatHasAnOpenSide() throws Exception {
		// Removing the east arm, source and sinks leaves the crossing with an open side.
		Sim sim = new Sim("weidlich-haag.xml", r -> Sim.remove(r, "wh", "e_.*|source_e|sink_e.*"));
		for (int i = 0; i < 30 && sim.simulationTime() < 40; i++)
			sim.run(1500);
		double t = sim.simulationTime();
		sim.stop();
		assertTrue(t >= 40, "the rounds go on: " + t);
	}

	@Test
	void aDriverStopsBehindACarAheadWhoseHeadingIsOnTheOtherSideOfPi() throws Exception {
		// the car from source_e follows e_in's direction 3.141593; the parked car ahead heads -3.14, as the kernel keeps a westbound car;
		// without the macro agent the driver keeps to the right and changes no sides
		Sim sim = new Sim("weidlich-haag.xml", r -> {
			// Only source_e remains, and with count 1 it creates the single car RandomCar0.
			Sim.remove(r, "wh", "source_[wns]|macro");
			Sim.template(r, "source").setAttributeValue("role_data", "count", "1");
			// -3.14 and 3.141593 differ by about 6.28, so the two cars head almost the same way.
			Sim.agent(r, "wh", "source_e").getParent().addElement("agent").addAttribute("type", "car").addAttribute("name", "parked")
				.setAttributeValue("ref_point", "x", "24").setAttributeValue("ref_point", "y", "14.825").setAttributeValue("ra_params", "direction", "-3.14");
		});
		// Starting at 30 caps the result at 30. The car is watched for 25 simulated seconds after
		// it first appears.
		double minX = sim.minX("wh", "RandomCar0", 30, 25);
		sim.stop();
		// Behind the parked car at x 24, without passing through it.
		assertTrue(minX > 24.25 && minX < 27.5, "the driver came from source_e and stopped behind the car ahead: x=" + minX);
	}
}
