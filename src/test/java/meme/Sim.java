package meme;

import java.io.File;

import kernel.communication.GlobalIntermediary;
import kernel.communication.MessageClasses;
import kernel.communication.MessageFactory;
import kernel.communication.MessageTypes;
import kernel.identification.IDGenerator;
import nordetia.DOMDocument;
import nordetia.DOMElement;

/** Test helper: boots a scenario headless through the plug-in's controller, as the program does, and reads its state back. */
public class Sim {

	/**
	 * The scenario's DOM is edited before boot and rewritten by persist. Reads see only the last
	 * persist.
	 */
	public final DOMElement root;
	private final TRASSBatchController ctrl = new TRASSBatchController();

	public Sim(String scenario) {
		this(scenario, r -> {});
	}

	/** Boots the scenario after the given change to its configuration. */
	public Sim(String scenario, java.util.function.Consumer<DOMElement> edit) {
		// Resolved against the working directory: scenarios/<scenario>.
		root = new DOMDocument(new File("scenarios", scenario).getPath()).getRootElement();
		// The edit runs before setConfigData, so changes to templates and agents take effect at
		// boot.
		edit.accept(root);
		ctrl.setConfigData(root);
		ctrl.startCtrl();
	}

	/** Lets the simulation run for the given wall-clock time, then has every object write its state to the DOM. */
	public Sim run(long millis) throws InterruptedException {
		// Wall-clock time, so the simulated time gained per call depends on the machine. Callers
		// bound their loops by a count and by simulationTime both.
		Thread.sleep(millis);
		return persist();
	}

	/** Has every object write its state to the DOM while the rounds pause, so that the states are of one moment. */
	public Sim persist() throws InterruptedException {
		// Stop the timer, persist, then restart. The sleeps are unacknowledged waits, 350 ms per
		// call, for the messages to be handled. A slower persist would leave older values in the
		// DOM.
		GlobalIntermediary.getInstance().passMessage(MessageFactory.getInstance().newMessage(MessageTypes.UNICAST, MessageClasses.TIMER_CONTROL, -1, IDGenerator.TIMER_ID, "TIMER_STOP"));
		Thread.sleep(50);
		GlobalIntermediary.getInstance().passMessage(MessageFactory.getInstance().newMessage(MessageTypes.BROADCAST_GLOBAL, MessageClasses.CONTROL, -1, -1, "MAKE_PERSISTENT"));
		Thread.sleep(300);
		GlobalIntermediary.getInstance().passMessage(MessageFactory.getInstance().newMessage(MessageTypes.UNICAST, MessageClasses.TIMER_CONTROL, -1, IDGenerator.TIMER_ID, "TIMER_START"));
		return this;
	}

	public void stop() throws InterruptedException {
		ctrl.shutdown();
		// the next Sim in this JVM must not find the old kernel's singletons
		for (int i = 0; i < 200 && (GlobalIntermediary.hasInstance() || kernel.control.Timer.hasInstance()); i++)
			Thread.sleep(100);
	}

	public DOMElement district(String name) {
		for (DOMElement d : root.getElements())
			if (d.getName().equals("district") && name.equals(d.getAttributeValue("name")))
				return d;
		// Null when there is no such district. agent() and count() then throw.
		return null;
	}

	public DOMElement agent(String district, String name) {
		for (DOMElement a : district(district).getElement("agents").getElements())
			if (name.equals(a.getAttributeValue("name")))
				return a;
		// Null when absent, as for a car a sink has removed.
		return null;
	}

	/** Removes the district's agents and regions whose names match the pattern. */
	public static void remove(DOMElement root, String district, String pattern) {
		for (DOMElement d : root.getElements())
			if (d.getName().equals("district") && district.equals(d.getAttributeValue("name")))
				for (String list : new String[] {"agents", "regions"})
					for (DOMElement a : new java.util.ArrayList<DOMElement>(d.getElement(list).getElements()))
						if (a.getAttributeValue("name").matches(pattern))
							d.getElement(list).removeElement(a);
	}

	/** The agent template of the given type, before the scenario is booted. */
	public static DOMElement template(DOMElement root, String type) {
		for (DOMElement t : root.getElement("templates").getElement("agents").getElements())
			if (type.equals(t.getAttributeValue("type")))
				return t;
		return null;
	}

	/** The named agent's element in the scenario's district, before the scenario is booted. */
	public static DOMElement agent(DOMElement root, String district, String name) {
		for (DOMElement d : root.getElements())
			if (d.getName().equals("district") && district.equals(d.getAttributeValue("name")))
				for (DOMElement a : d.getElement("agents").getElements())
					if (name.equals(a.getAttributeValue("name")))
						return a;
		return null;
	}

	public int count(String district, String type) {
		int n = 0;
		for (DOMElement a : district(district).getElement("agents").getElements())
			if (type.equals(a.getAttributeValue("type")))
				n++;
		return n;
	}

	public double x(String district, String name) {
		return Double.parseDouble(agent(district, name).getAttributeValue("ref_point", "x"));
	}

	public double y(String district, String name) {
		return Double.parseDouble(agent(district, name).getAttributeValue("ref_point", "y"));
	}

	/** The smallest x an agent reaches, sampled while the rounds pause, for the given simulated time from when it is first seen, as a source sends it at a random time. */
	public double minX(String district, String name, double start, double watch) throws InterruptedException {
		// The result never exceeds start, and it is start when the agent never appears. Timing
		// begins only once the agent is first seen.
		double min = start, seen = -1;
		for (int i = 0; i < 200 && (seen < 0 || simulationTime() < seen + watch); i++) {
			run(100);
			if (agent(district, name) != null) {
				seen = seen < 0 ? simulationTime() : seen;
				min = Math.min(min, x(district, name));
			}
		}
		return min;
	}

	public double simulationTime() {
		return Double.parseDouble(root.getElement("timer").getAttributeValue("simulation_time"));
	}
}
