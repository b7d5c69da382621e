/*
 * Boots the crossing scenario headless through Sim, often after removing or changing agents in its
 * configuration, and checks traffic behavior from the state that Sim.persist writes into the DOM.
 * Two helpers read that state: entity resolves an agent's id to its live kernel object through the
 * district's local intermediary, so that tests can send it messages, and drivers lists the driver
 * ids that are present. Sampling loops bound both their number of samples and the simulated time,
 * so a slow machine ends the loop instead of hanging; each test calls sim.stop() so that no kernel
 * singletons are left for the next one.
 */
package meme;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashSet;
import java.util.Set;

import kernel.Entity;
import kernel.communication.GlobalIntermediary;
import kernel.communication.IMessage;
import kernel.communication.MessageFactory;
import nordetia.DOMElement;

import org.junit.jupiter.api.Test;

/** The crossing scenario run headless: sources, drivers, sinks, traffic lights, guide post and traffic maps. */
class RoadTrafficTest {

	/**
	 * The ids are read from the DOM, so the scenario must already have persisted; the district's
	 * local_intermediary gives the intermediary that holds the agent's entity.
	 */
	private static Entity entity(Sim sim, String name) {
		int id = Integer.parseInt(sim.agent("town", name).getAttributeValue("id"));
		return (Entity) ((kernel.communication.IIntermediary) GlobalIntermediary.getInstance().getReference(Integer.parseInt(sim.district("town").getElement("local_intermediary").getAttributeValue("id")))).getReference(id);
	}

	/**
	 * Ids of the driver agents in town's DOM at the last persist; a driver removed at a sink drops
	 * out of the set.
	 */
	private static Set<String> drivers(Sim sim) {
		Set<String> ids = new HashSet<String>();
		for (DOMElement a : sim.district("town").getElement("agents").getElements())
			if ("driver".equals(a.getAttributeValue("type")))
				ids.add(a.getAttributeValue("id"));
		return ids;
	}

	@Test
	void carsDriveFromSourcesThroughTheCrossingsToTheSinks() throws Exception {
		// each source creates four cars
		Sim sim = new Sim("crossing.xml", r -> Sim.template(r, "source").setAttributeValue("role_data", "count", "4"));
		Set<String> seen = new HashSet<String>();
		Set<String> lights = new HashSet<String>();
		// At most 120 samples of 400 ms each, stopping once 70 simulated seconds have passed.
		for (int i = 0; i < 120 && sim.simulationTime() < 70; i++) {
			sim.run(400);
			seen.addAll(drivers(sim));
			DOMElement param = sim.agent("town", "lights1").getElement("strategy_data").getElement("lights_param");
			// Pairs the two phase states of lights1, so that one sample reads RED/GREEN or
			// GREEN/RED.
			lights.add(param.getAttributeValue("status_1_3") + "/" + param.getAttributeValue("status_2_4"));
		}
		Set<String> alive = drivers(sim);
		sim.stop();
		assertTrue(seen.size() > 15, "the sources created cars with drivers: " + seen.size());
		// Drivers seen at some sample but absent at the end were removed.
		assertTrue(seen.size() - alive.size() > 3, "the sinks removed cars: " + (seen.size() - alive.size()));
		assertTrue(lights.contains("RED/GREEN") && lights.contains("GREEN/RED"), "the lights switch: " + lights);
	}

	@Test
	void aCarStopsAtRedAndGoesOnGreen() throws Exception {
		// explorer1 drives east toward cross1, whose west approach is red for the first 25 s
		Sim sim = new Sim("crossing.xml", r -> Sim.remove(r, "town", "source.*|explorer.*2"));
		int samples = 0;
		boolean moved = false;
		for (int i = 0; i < 400 && sim.simulationTime() < 40; i++) {
			sim.run(50);
			double t = sim.simulationTime(), x = sim.x("town", "explorer1");
			double v = Double.parseDouble(sim.agent("town", "explorer1").getAttributeValue("ra_params", "velocity"));
			// Between 12 and 20 s the car must stand, slower than 0.5, with x between 36 and 46.5,
			// short of the crossing.
			if (t > 12 && t < 20) {
				samples++;
				assertTrue(x > 36 && x < 46.5 && v < 0.5, "waits before the crossing on red at t=" + t + ": x=" + x + " v=" + v);
			}
			// The flag is reassigned at each sample, so only the last sample counts: past x 53.5,
			// or more than 3 off y 51.75 after a turn.
			moved = x > 53.5 || Math.abs(sim.y("town", "explorer1") - 51.75) > 3;
		}
		sim.stop();
		assertTrue(samples > 0);
		assertTrue(moved, "went on after green");
	}

	@Test
	void trafficLightsAnswerOnlyAgentsInTheirAreas() throws Exception {
		// sink_w1 stands in the west approach's area, sink_e2 far away
		Sim sim = new Sim("crossing.xml", r -> {
			Sim.remove(r, "town", "source.*|explorer.*");
			// Puts sink_w1 at 40, 51.75, inside the west approach's area.
			Sim.agent(r, "town", "sink_w1").setAttributeValue("ref_point", "x", "40").setAttributeValue("ref_point", "y", "51.75");
		});
		sim.run(300);
		Entity lights = entity(sim, "lights1");
		Object[] status = new Object[2];
		for (int i = 0; i < 2; i++) {
			Entity asking = entity(sim, i == 0 ? "sink_w1" : "sink_e2");
			IMessage msg = MessageFactory.getInstance().newInteragentCommunicationMessage(asking.getID(), lights.getID());
			msg.addContentItem("GET_TRAFFICLIGHTS_STATUS", asking);
			// inquireAgent returns the answer message at once; its status item is null for an
			// agent outside every area.
			status[i] = asking.inquireAgent(lights, msg).getContentItem("GET_TRAFFICLIGHTS_STATUS");
		}
		sim.stop();
		assertEquals("RED", status[0], "the west approach is red at first");
		assertNull(status[1], "an agent outside the areas gets no status");
	}

	@Test
	void programmedLightsLeaveAStateReadFromTheFile() throws Exception {
		Sim sim = new Sim("crossing.xml", r -> {
			Sim.remove(r, "town", "source.*|explorer.*");
			// The state of comm1 in the schedule starts as red in the file; sampling every 20 ms
			// up to 12 s must see it turn green.
			Sim.template(r, "prog_lights").getElement("strategy_data").getElement("schedule").getElement("comm1").setAttributeValue("state", new String("red"));
		});
		Set<String> states = new HashSet<String>();
		for (int i = 0; i < 100 && sim.simulationTime() < 12; i++)
			states.add(sim.run(20).agent("town", "lights2").getElement("strategy_data").getElement("schedule").getElement("comm1").getAttributeValue("state"));
		sim.stop();
		assertTrue(states.contains("green"), "comm1 turns green: " + states);
	}

	@Test
	void explorersRecordCrossingsAndRoadsInTheirTrafficMaps() throws Exception {
		Sim sim = new Sim("crossing.xml", r -> Sim.remove(r, "town", "source.*"));
		for (int i = 0; i < 60 && sim.simulationTime() < 40; i++)
			sim.run(1000);
		// Read after the loop's last persist and before stop.
		DOMElement map = sim.agent("town", "explorer1").getElement("strategy_data").getElement("traffic_map");
		sim.stop();
		Set<String> types = new HashSet<String>();
		for (DOMElement v : map.getElement("vertices").getElements())
			types.add(v.getAttributeValue("type"));
		int edges = 0;
		for (DOMElement e : map.getElement("edges").getElements())
			if (!e.getAttributeValue("alpha").isEmpty() && !e.getAttributeValue("omega").isEmpty())
				edges++;
		assertTrue(types.contains("crossing") && types.contains("marking"), "vertices: " + types);
		assertTrue(edges > 0, "an edge joins two vertices");
	}

	@Test
	void carsPassACrossingWithoutLightsThatHasAnOpenSide() throws Exception {
		// without lights2 and the east arm, cross2 is a T-junction whose east edge touches no region; without its sinks,
		// the cars that leave it to the north or south are not removed between two samples
		Sim sim = new Sim("crossing.xml", r -> Sim.remove(r, "town", "lights2|source_.2|sink_.2|e2_.*|explorer.*"));
		boolean north = false, south = false;
		for (int i = 0; i < 40 && sim.simulationTime() < 45; i++) {
			sim.run(1500);
			for (DOMElement a : sim.district("town").getElement("agents").getElements())
				if ("driver".equals(a.getAttributeValue("type"))) {
					double x = Double.parseDouble(a.getAttributeValue("ref_point", "x")), y = Double.parseDouble(a.getAttributeValue("ref_point", "y"));
					// A driver counts as north with x between 120 and 123.5 and y under 40, and as
					// south with x between 116.5 and 120 and y over 60.
					north |= x > 120 && x < 123.5 && y < 40;
					south |= x > 116.5 && x < 120 && y > 60;
				}
		}
		double t = sim.simulationTime();
		sim.stop();
		// Reaching 45 s shows that the rounds did not stop at the open crossing.
		assertTrue(t >= 45, "the rounds go on: " + t);
		assertTrue(north || south, "cars left cross2 to the north or south");
	}

	@Test
	void theNetworkViewShowsADriverWhoseTrafficMapIsEnabled() throws Exception {
		Sim sim = new Sim("crossing.xml", r -> {
			Sim.remove(r, "town", "source.*");
			// With the traffic map of explorer2 switched off, the view must pick explorer1.
			Sim.agent(r, "town", "explorer2").getElement("strategy_data").setAttributeValue("traffic_map", "enabled", "false");
		});
		sim.run(500);
		kernel.output.DemoNetworkOutput view = new kernel.output.DemoNetworkOutput(GlobalIntermediary.getInstance());
		view.setRootElement(sim.root);
		// The private findAgentsToDisplay and dispAgent are reached by reflection: the method
		// reports whether it found an agent, and the field holds that agent's element.
		java.lang.reflect.Method find = view.getClass().getDeclaredMethod("findAgentsToDisplay");
		find.setAccessible(true);
		boolean found = (Boolean) find.invoke(view);
		java.lang.reflect.Field shown = view.getClass().getDeclaredField("dispAgent");
		shown.setAccessible(true);
		sim.stop();
		assertTrue(found);
		assertEquals("explorer1", ((DOMElement) shown.get(view)).getAttributeValue("name"));
	}

	@Test
	void theGuidePostSendsCarsToTheLanesWithItsProbabilities() throws Exception {
		Sim sim = new Sim("crossing.xml", r -> Sim.remove(r, "town", "source.*|explorer.*"));
		sim.run(300);
		Entity post = entity(sim, "guidepost1"), asking = entity(sim, "sink_w1");
		int east = 0;
		for (int i = 0; i < 1000; i++) {
			IMessage msg = MessageFactory.getInstance().newInteragentCommunicationMessage(asking.getID(), post.getID());
			msg.addContentItem("GET_GUIDEPOST_INFO", asking);
			// Asks as if coming from lane w1_in; the answer names the lane to take.
			msg.addContentItem("GUIDEPOST_FROM_LANE", "w1_in");
			if ("east_a".equals(asking.inquireAgent(post, msg).getContentItem("GET_GUIDEPOST_INFO")))
				east++;
		}
		sim.stop();
		// With 1000 asks the count should be near 600; the 0.06 delta accepts anything from 540 to
		// 660.
		assertEquals(0.6, east / 1000.0, 0.06, "w1_in goes to east_a with probability 0.6");
	}
}
