/*
 * Tests kernel rules on the crosswalk scenario run headless: the timer's stop, reset and start; an
 * edited DOM value reaching its agent; a saved file loading and running on; district reading from
 * non-interned names; local broadcasts; sensor positions; scan areas; and concurrent agent adds.
 * The tests drive the kernel by passing control messages to the global intermediary, wait on
 * wall-clock time, and read agent state back from the DOM.
 */
package meme;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kernel.District;
import kernel.Entity;
import kernel.communication.GlobalIntermediary;
import kernel.communication.IIntermediary;
import kernel.communication.IMessage;
import kernel.communication.MessageAcceptor;
import kernel.communication.MessageClasses;
import kernel.communication.MessageFactory;
import kernel.communication.MessageTypes;
import kernel.geometry.GeomLine;
import kernel.geometry.ScanArea;
import kernel.identification.IDGenerator;
import nordetia.DOMDocument;
import nordetia.DOMElement;

import org.junit.jupiter.api.Test;

/** The kernel's rules that the desktop program's time control, tree editing and saving rest on, run headless on the crosswalk scenario. */
class KernelRulesTest {

	/**
	 * Sends a unicast message from sender -1 to the given id, carrying the given class and text.
	 */
	private static void send(int target, MessageClasses messageClass, String message) {
		GlobalIntermediary.getInstance().passMessage(MessageFactory.getInstance().newMessage(MessageTypes.UNICAST, messageClass, -1, target, message));
	}

	/** The clock after the given wait, written to the DOM without pausing the rounds. */
	private static double clock(Sim sim, long millis) throws InterruptedException {
		// The MAKE_PERSISTENT broadcast makes the kernel write its state to the DOM; the 300 ms
		// pause gives that write time to land before the clock is read.
		Thread.sleep(millis);
		GlobalIntermediary.getInstance().passMessage(MessageFactory.getInstance().newMessage(MessageTypes.BROADCAST_GLOBAL, MessageClasses.CONTROL, -1, -1, "MAKE_PERSISTENT"));
		Thread.sleep(300);
		return sim.simulationTime();
	}

	@Test
	void theTimerStopsStartsAndResets() throws Exception {
		Sim sim = new Sim("crosswalk.xml", r -> Sim.remove(r, "street", "source_.|ped_source"));
		double running = clock(sim, 500);
		send(IDGenerator.TIMER_ID, MessageClasses.TIMER_CONTROL, "TIMER_STOP");
		// Both readings are taken after TIMER_STOP, 200 ms and then 500 ms later; they are equal
		// only if no round ran in between.
		double stopped = clock(sim, 200), still = clock(sim, 500);
		send(IDGenerator.TIMER_ID, MessageClasses.TIMER_CONTROL, "TIMER_RESET");
		// The reset clock is compared exactly with 0.0.
		double reset = clock(sim, 200);
		send(IDGenerator.TIMER_ID, MessageClasses.TIMER_CONTROL, "TIMER_START");
		double again = clock(sim, 500);
		sim.stop();
		assertTrue(running > 0, "rounds run");
		assertEquals(stopped, still, "no rounds while stopped");
		assertEquals(0.0, reset, "reset zeroes the clock");
		assertTrue(again > 0, "rounds run again");
	}

	@Test
	void anEditedAttributeReachesItsAgent() throws Exception {
		Sim sim = new Sim("crosswalk.xml", r -> Sim.remove(r, "street", "source_.|ped_source|crash.*|walker1|parked_car"));
		sim.run(300);
		// as the configuration browser does: stop the timer (each round writes the agents' state), write the value, UPDATE_DOM to the element's entity, start again
		send(IDGenerator.TIMER_ID, MessageClasses.TIMER_CONTROL, "TIMER_STOP");
		Thread.sleep(100);
		// The edit is made while the timer is stopped, so no round overwrites it before UPDATE_DOM
		// reaches the agent.
		sim.agent("street", "target").setAttributeValue("ref_point", "x", "25");
		send(Integer.parseInt(sim.agent("street", "target").getAttributeValue("id")), MessageClasses.CONTROL, "UPDATE_DOM");
		Thread.sleep(100);
		send(IDGenerator.TIMER_ID, MessageClasses.TIMER_CONTROL, "TIMER_START");
		// run returns the Sim itself, so the position is read after 300 ms more of rounds.
		double x = sim.run(300).x("street", "target");
		sim.stop();
		assertEquals(25.0, x, "the agent took up the edited position and wrote it back");
	}

	@Test
	void aSavedConfigurationLoadsAgain() throws Exception {
		Sim sim = new Sim("crosswalk.xml", r -> Sim.remove(r, "street", "source_.|ped_source|walker1|parked_car"));
		sim.run(1500);
		// as the program's Save after Stop Simulation: the rounds pause while the state is read and written
		send(IDGenerator.TIMER_ID, MessageClasses.TIMER_CONTROL, "TIMER_STOP");
		// The clock is persisted while the rounds pause, so the saved time, the recorded t and the
		// recorded x come from the same state.
		double t = clock(sim, 100), x = sim.x("street", "crash_driver1");
		new DOMDocument(sim.root).writeDocument("target/saved.xml");
		sim.stop();
		// This is the file written just above, named relative to the directory where Sim finds
		// scenario files.
		Sim again = new Sim("../target/saved.xml");
		double t2 = again.simulationTime(), x2 = again.x("street", "crash_driver1");
		double later = again.run(500).simulationTime();
		again.stop();
		// The clock must match exactly; positions only need to match within 0.01.
		assertEquals(t, t2, "the clock is saved");
		assertEquals(x, x2, 0.01, "the agents' state is saved");
		assertTrue(later > t2, "the saved configuration runs on");
	}

	/** The street's local intermediary. */
	private static IIntermediary street(Sim sim) {
		// Reads the id of the street's local_intermediary from the DOM and resolves it through the
		// global intermediary.
		return (IIntermediary) GlobalIntermediary.getInstance().getReference(Integer.parseInt(sim.district("street").getElement("local_intermediary").getAttributeValue("id")));
	}

	/** Copies the element into one whose names are strings of their own, as a parser that does not intern its names gives them. */
	private static void copy(DOMElement from, org.dom4j.Element to) {
		// Recurses over the whole element; text is copied only for leaf elements. Each element
		// name goes through new String, so the copy's names are equal to the originals but not the
		// same instances.
		for (String attr : from.getAttributeNames())
			to.addAttribute(attr, from.getAttributeValue(attr));
		if (from.getElementCount() == 0 && from.getText() != null)
			to.setText(from.getText());
		for (DOMElement elem : from.getElements())
			copy(elem, to.addElement(new String(elem.getName())));
	}

	@Test
	void aDistrictReadsElementsWhoseNamesAreStringsOfTheirOwn() throws Exception {
		Sim sim = new Sim("crosswalk.xml", r -> {
			Sim.remove(r, "street", "source_.|ped_source|crash.*|parked_car");
			DOMElement street = r.getElement("district");
			// a factory of its own: the parser's factory hands out the names it has seen, interned
			org.dom4j.Element copy = new org.dom4j.DocumentFactory().createElement(new String("district"));
			copy(street, copy);
			r.removeElement(street);
			try {
				// DOMElement's private constructor takes a parent and a dom4j element; null serves
				// as the parent here.
				java.lang.reflect.Constructor<DOMElement> wrap = DOMElement.class.getDeclaredConstructor(DOMElement.class, org.dom4j.Element.class);
				wrap.setAccessible(true);
				r.addElement(wrap.newInstance(null, copy));
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		});
		double x = sim.run(1500).x("street", "walker1"), y = sim.y("street", "walker1");
		sim.stop();
		// A walker1 that never moved would keep x + y at 36 + 66.
		assertNotEquals(36.0 + 66.0, x + y, "walker1 walks: the district read its points and regions and made its agents");
	}

	@Test
	void aLocalBroadcastStaysInItsDistrict() throws Exception {
		Sim sim = new Sim("crosswalk.xml", r -> Sim.remove(r, "street", "source_.|ped_source|crash.*|walker1|parked_car"));
		sim.run(300);
		// a target outside the district, registered at the global intermediary as the controller is
		List<String> heard = new CopyOnWriteArrayList<String>();
		// Records the text of each message delivered to the acceptor; add returns true.
		MessageAcceptor outside = new MessageAcceptor() {
			public boolean passMessage(IMessage msg) {
				return heard.add(msg.getMessage());
			}
		};
		outside.setCategory("OUTSIDE");
		GlobalIntermediary.getInstance().registerTarget(outside);
		int target = Integer.parseInt(sim.agent("street", "target").getAttributeValue("id"));
		// Both messages go through the street's local intermediary with the target as sender; only
		// the global one should reach the outside acceptor.
		street(sim).passMessage(MessageFactory.getInstance().newMessage(MessageTypes.BROADCAST_LOCAL, MessageClasses.EVENT, target, -1, "LOCAL"));
		street(sim).passMessage(MessageFactory.getInstance().newMessage(MessageTypes.BROADCAST_GLOBAL, MessageClasses.EVENT, target, -1, "GLOBAL"));
		// Delivery is not synchronous with passMessage, so the test waits before reading what
		// arrived.
		Thread.sleep(300);
		sim.stop();
		assertTrue(heard.contains("GLOBAL"), heard.toString());
		assertFalse(heard.contains("LOCAL"), "a local broadcast left its district");
	}

	@Test
	void aSensorGivenByItsPositionKeepsItAfterAnUpdate() throws Exception {
		// source_e at (2, 51.75) heads east; its sensor, 2 ahead, is given by x/y alone
		Sim sim = new Sim("crosswalk.xml", r -> {
			Sim.remove(r, "street", "source_w|ped_source|crash.*|walker1|parked_car");
			DOMElement sensors = Sim.template(r, "source").getElement("sensors");
			sensors.removeElement(sensors.getElement("scanareas0"));
			sensors.addElement("scanareas0").addAttribute("info_x", "4").addAttribute("info_y", "51.75")
				.addElement("cogn").addAttribute("dir", "0").addAttribute("ang", "1.0").addAttribute("r", "7");
		});
		Thread.sleep(300);
		send(Integer.parseInt(sim.agent("street", "source_e").getAttributeValue("id")), MessageClasses.CONTROL, "UPDATE_DOM");
		Thread.sleep(100);
		// persist writes the current state to the DOM, so info_x is the value the source holds
		// after UPDATE_DOM; the expected value is 2 + 2 = 4.
		double x = Double.parseDouble(sim.persist().agent("street", "source_e").getElement("sensors").getAttributeValue("scanareas0", "info_x"));
		sim.stop();
		assertEquals(4.0, x, 0.01, "the sensor stays 2 ahead of the source");
	}

	@Test
	void aScanAreaSeesARegionLineThatCrossesOneOfItsEdges() throws Exception {
		Sim sim = new Sim("crosswalk.xml", r -> Sim.remove(r, "street", "source_.|ped_source|crash.*|walker1|parked_car"));
		sim.run(300);
		District district = (District) street(sim).getReference(Integer.parseInt(sim.district("street").getAttributeValue("id")));
		// far from the street: an arc of 90 degrees toward +x, and a line that crosses its right edge and ends inside it
		ScanArea area = new ScanArea(null, district, 0, 0, 200, 200, 0);
		area.addArea("arc", 10, 0, Math.PI / 2);
		// Seen from (200, 200), the end (202, 199) lies inside a 90° arc facing +x, while (202,
		// 194) lies outside it. The line therefore enters the arc across an edge.
		GeomLine line = new GeomLine("line", 202, 194, 202, 199);
		district.addTargetToDistTable(District.TAB_AGENTSCAN_REGIONLINE, line);
		Thread.sleep(300);
		// Region targets are updated by hand only after the rounds stop, so no round updates them
		// at the same time.
		send(IDGenerator.TIMER_ID, MessageClasses.TIMER_CONTROL, "TIMER_STOP");
		Thread.sleep(100);
		area.updateRegionTargets(false, false);
		// Compares by identity, because the test needs the very line that was added.
		boolean seen = area.getRegionTargets(null, "arc").stream().anyMatch(d -> d.getTarget() == line);
		sim.stop();
		assertTrue(seen);
	}

	@Test
	void agentsAddedFromSeveralThreadsAtOnceAreAllKept() throws Exception {
		Sim sim = new Sim("crosswalk.xml");
		sim.run(300);
		send(IDGenerator.TIMER_ID, MessageClasses.TIMER_CONTROL, "TIMER_STOP");
		Thread.sleep(300);
		District district = (District) street(sim).getReference(Integer.parseInt(sim.district("street").getAttributeValue("id")));
		Entity walker = (Entity) street(sim).getReference(Integer.parseInt(sim.agent("street", "walker1").getAttributeValue("id")));
		// as the sources do, each in its own thread
		Thread[] sources = new Thread[8];
		for (int i = 0; i < sources.length; i++) {
			// Eight threads each add the same walker 20000 times, racing on the district's
			// addAgents list.
			sources[i] = new Thread(() -> { for (int k = 0; k < 20000; k++) district.addAgent(walker); });
			sources[i].start();
		}
		for (Thread source : sources)
			source.join();
		// addAgents is private and is read by reflection.
		java.lang.reflect.Field queue = District.class.getDeclaredField("addAgents");
		queue.setAccessible(true);
		List<?> added = (List<?>) queue.get(district);
		int count = added.size();
		// The duplicate adds are cleared before stop, so they are dropped before any round can
		// take them up.
		added.clear();
		sim.stop();
		// All 8 × 20000 = 160000 adds must be present.
		assertEquals(8 * 20000, count, "no add is lost");
	}
}
