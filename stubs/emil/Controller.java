package emil;

import emil.agent.IEMILAgent;
import emil.agent.IEMILAgentWrapper;
import emil.message.IEMILMessage;

import nordetia.DOMElement;

/** Stand-in for the EMIL-S agent engine (emil.*), which cannot be had and is not rebuilt: only the members that TRASS calls. Its agents keep the messages they are given and print one line for each. */
public class Controller {

	private static Controller instance = new Controller(null);

	private final DOMElement config;

	private Controller(DOMElement config) {
		this.config = config;
	}

	public static void initializeController(DOMElement config) {
		instance = new Controller(config);
		System.out.println("EMIL-S: initialized from <" + (config == null ? null : config.getName()) + ">");
	}

	public static Controller getInstance() {
		return instance;
	}

	public IEMILAgent addAgent(String type, String name, IEMILAgentWrapper wrapper) {
		Agent agent = new Agent(type, name);
		System.out.println("EMIL-S: agent " + name + " (" + type + ") added");
		return agent;
	}

	public void observerChanged(Object source, Object data, Actions action) {
		System.out.println("EMIL-S: " + action + " from " + source);
	}

	/** An EMIL-S agent: keeps and prints the messages it is given. */
	public static class Agent implements IEMILAgent {

		private final String type;
		private final String name;
		private final java.util.List<IEMILMessage> messages = new java.util.concurrent.CopyOnWriteArrayList<IEMILMessage>();

		Agent(String type, String name) {
			this.type = type;
			this.name = name;
		}

		public void processMessage(IEMILMessage message) {
			messages.add(message);
			System.out.println("EMIL-S: " + name + " " + message);
		}

		public java.util.List<IEMILMessage> getMessages() {
			return messages;
		}
	}
}
