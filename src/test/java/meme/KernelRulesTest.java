package meme;

import static org.junit.jupiter.api.Assertions.*;

import kernel.communication.GlobalIntermediary;
import kernel.communication.MessageClasses;
import kernel.communication.MessageFactory;
import kernel.communication.MessageTypes;
import nordetia.DOMDocument;

import org.junit.jupiter.api.Test;

/** The rules the desktop program's time control, tree editing and saving rest on, run headless on the crosswalk scenario. */
class KernelRulesTest {

	private static void send(int target, MessageClasses messageClass, String message) {
		GlobalIntermediary.getInstance().passMessage(MessageFactory.getInstance().newMessage(MessageTypes.UNICAST, messageClass, -1, target, message));
	}

	/** The clock after the given wait, written to the DOM without pausing the rounds. */
	private static double clock(Sim sim, long millis) throws InterruptedException {
		Thread.sleep(millis);
		GlobalIntermediary.getInstance().passMessage(MessageFactory.getInstance().newMessage(MessageTypes.BROADCAST_GLOBAL, MessageClasses.CONTROL, -1, -1, "MAKE_PERSISTENT"));
		Thread.sleep(300);
		return sim.simulationTime();
	}

	@Test
	void theTimerStopsStartsAndResets() throws Exception {
		Sim sim = new Sim("crosswalk.xml", r -> Sim.remove(r, "street", "source_.|ped_source"));
		double running = clock(sim, 500);
		send(2, MessageClasses.TIMER_CONTROL, "TIMER_STOP");
		double stopped = clock(sim, 200), still = clock(sim, 500);
		send(2, MessageClasses.TIMER_CONTROL, "TIMER_RESET");
		double reset = clock(sim, 200);
		send(2, MessageClasses.TIMER_CONTROL, "TIMER_START");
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
		send(2, MessageClasses.TIMER_CONTROL, "TIMER_STOP");
		Thread.sleep(100);
		sim.agent("street", "target").setAttributeValue("ref_point", "x", "25");
		send(Integer.parseInt(sim.agent("street", "target").getAttributeValue("id")), MessageClasses.CONTROL, "UPDATE_DOM");
		Thread.sleep(100);
		send(2, MessageClasses.TIMER_CONTROL, "TIMER_START");
		double x = sim.run(300).x("street", "target");
		sim.stop();
		assertEquals(25.0, x, "the agent took up the edited position and wrote it back");
	}

	@Test
	void aSavedConfigurationLoadsAgain() throws Exception {
		Sim sim = new Sim("crosswalk.xml", r -> Sim.remove(r, "street", "source_.|ped_source|walker1|parked_car"));
		sim.run(1500);
		// as the program's Save after Stop Simulation: the rounds pause while the state is read and written
		send(2, MessageClasses.TIMER_CONTROL, "TIMER_STOP");
		double t = clock(sim, 100), x = sim.x("street", "crash_driver1");
		new DOMDocument(sim.root).writeDocument("target/saved.xml");
		sim.stop();
		Sim again = new Sim("../target/saved.xml");
		double t2 = again.simulationTime(), x2 = again.x("street", "crash_driver1");
		double later = again.run(500).simulationTime();
		again.stop();
		assertEquals(t, t2, "the clock is saved");
		assertEquals(x, x2, 0.01, "the agents' state is saved");
		assertTrue(later > t2, "the saved configuration runs on");
	}
}
