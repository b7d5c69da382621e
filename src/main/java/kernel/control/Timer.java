/*
 * Paces a simulation in rounds of two phases, ROUND_PREPARE then ROUND_RUN, sent one by one to
 * every registered entity. Entities register, unregister and steer the timer with TIMER_CONTROL
 * messages, which are keyed by the message source ID. The worker thread loops over processing
 * messages, sending the next phase and waiting. A phase ends only once every entity has returned
 * its message, after which processReturnMessage flips the phase. After each finished run phase it
 * adds one to the round counter and the round length to the simulation time. Stop and reset
 * requests made while running are held as flags and applied only at the end of a run phase.
 */
package kernel.control;

import nordetia.DOMElement;

import java.util.HashSet;
import java.util.Set;

import kernel.KernelObject;
import kernel.communication.GlobalIntermediary;
import kernel.communication.IMessage;
import kernel.communication.MessageClasses;
import kernel.communication.MessageFactory;
import kernel.communication.MessageTypes;

public class Timer extends KernelObject implements ITimer {

	private Thread thread = null;
	/**
	 * Registered entity IDs, stored as decimal strings of the source ID. roundControl parses them
	 * back with Integer.parseInt.
	 */
	private Set<String> entities = new HashSet<String>();
	/**
	 * Entities that were sent the current phase and have not returned it yet. An empty set lets
	 * roundControl send the next phase.
	 */
	private Set<String> waitingForEntities = new HashSet<String>();
	/**
	 * True while the pending phase is ROUND_PREPARE and false for ROUND_RUN. It is toggled only in
	 * processReturnMessage.
	 */
	private boolean prepareRound = true;
	private long roundCounter = 0;
	private double roundLength = 0.01;
	private double simulationTime = 0.0;
	private boolean running = false;
	/**
	 * Deferred requests made while running. Both take effect only when a ROUND_RUN phase
	 * completes.
	 */
	private boolean stop = false;
	private boolean reset = false;

	private static Timer _instance = null;

	// Singleton Constructor
	private Timer() {
		super(GlobalIntermediary.getInstance());
		this.setCategory("KERNEL_TIMER");
		// The thread starts inside the constructor, so the loop is already polling messages once
		// getInstance returns.
		this.thread = new Thread(this);
		thread.start();
	}

	// true until the current timer's thread has ended
	public static boolean hasInstance() {
		return _instance != null;
	}

	// Singleton Factory
	public static Timer getInstance() {
		if (_instance == null) {
			_instance = new Timer();
		}
		return _instance;
	}

	/**
	 * Loops until shutdown interrupts the thread. New rounds are attempted only while running, but
	 * control messages are still handled when stopped.
	 */
	public void run() {

		while (!Thread.currentThread().isInterrupted()) {

			processMessages();
			if (running) {
				roundControl();
			}
			waitForMessages(10);

		}
		// Clears the singleton only if no newer instance replaced it. This turns hasInstance false
		// and lets getInstance build a new timer.
		if (_instance == this) _instance = null;
	}

	protected boolean processMessage(IMessage msg) {
		if (msg.getMessageClass() == MessageClasses.TIMER_CONTROL) {
			String message = msg.getMessage();
			if (message == "REGISTER_ENTITY") {
				this.entities.add(msg.getSourceID() + "");
			} else if (message == "UNREGISTER_ENTITY") {
				this.entities.remove(msg.getSourceID() + "");
			} else if (message == "TIMER_START") {
				timerStart();
			} else if (message == "TIMER_STOP") {
				timerStop();
			} else if (message == "TIMER_RESET") {
				timerReset();
			} else if (message == "TIMER_SETROUNDLENGTH") {
				// A missing or non-Double ROUND_LENGTH makes the cast or unboxing throw. The
				// exception is dropped and the round length is left unchanged.
				try {
					double rl = ((Double) (msg.getContentItem("ROUND_LENGTH")))
							.doubleValue();
					setRoundLength(rl);
				} catch (Exception e) {
				}
			}
		}

		return super.processMessage(msg);
	}

	protected void processReturnMessage(IMessage msg) {
		if (msg.getMessageClass() == MessageClasses.TIMER) {
			// Only a return matching the pending phase clears its entity. The entity is identified
			// by the message's target ID.
			if ((this.prepareRound && msg.getMessage() == "ROUND_PREPARE")
					|| (!this.prepareRound && msg.getMessage() == "ROUND_RUN")) {
				this.waitingForEntities.remove(msg.getTargetID() + "");
			}
			// This check runs on every TIMER return, not only after a removal. So any return seen
			// while nothing is awaited also toggles the phase.
			if (this.waitingForEntities.size() == 0) {
				if (!this.prepareRound) {					
					if (this.stop) {
						this.running = false;
						this.stop = false;
					}
					// Example with roundLength 0.01: after three completed run phases,
					// roundCounter is 3 and simulationTime is about 0.03, since it is a
					// floating-point sum.
					if (!this.reset) {
						this.roundCounter++;
						this.simulationTime += this.roundLength;
					} else {
						// Reset Timer
						this.running = false;
						this.stop = false;
						this.reset = false;
						this.roundCounter = 0;
						this.simulationTime = 0.0;
					}
				}
				this.prepareRound = !this.prepareRound;
			}
		}
		super.processReturnMessage(msg);
	}

	private void roundControl() {
		// Sends a phase only after every reply to the last one has arrived. With no registered
		// entities nothing is sent, and because phases advance only on returns, the counter does
		// not move.
		if (this.waitingForEntities.size() == 0) {
			// Boxed once, so every message of this phase carries the same snapshot values.
			Double oSimulationTime = this.simulationTime;
			Long oRoundCounter = this.roundCounter;
			Double oRoundLength = this.roundLength;

			this.waitingForEntities.addAll(this.entities);
			for (String entity : this.entities) {
				IMessage msg;
				if (this.prepareRound) {
					msg = MessageFactory.getInstance().newMessage(
							MessageTypes.UNICAST, MessageClasses.TIMER,
							this.getID(), Integer.parseInt(entity),
							"ROUND_PREPARE");
					msg.addContentItem("SIMULATION_TIME", oSimulationTime);
					msg.addContentItem("ROUND_NUMBER", oRoundCounter);
				} else {
					msg = MessageFactory.getInstance().newMessage(
							MessageTypes.UNICAST, MessageClasses.TIMER,
							this.getID(), Integer.parseInt(entity), "ROUND_RUN");
					msg.addContentItem("SIMULATION_TIME", oSimulationTime);
					msg.addContentItem("ROUND_NUMBER", oRoundCounter);
					msg.addContentItem("ROUND_LENGTH", oRoundLength);
				}
				this.getIntermediary().passMessage(msg);
			}
		}
	}

	/**
	 * While running, the reset waits until the current run phase ends. Otherwise counter, time and
	 * flags are cleared at once.
	 */
	protected boolean timerReset() {
		if (this.running) {
			this.reset = true;
		} else {
			// Reset Timer
			this.running = false;
			this.stop = false;
			this.reset = false;
			this.roundCounter = 0;
			this.simulationTime = 0.0;
		}
		awakeThread();
		return true;
	}

	protected boolean timerStart() {
		this.running = true;
		awakeThread();
		return true;
	}

	/**
	 * Has an effect only while running. The stop flag is consumed at the end of the next run
	 * phase.
	 */
	protected boolean timerStop() {
		if (this.running) {
			this.stop = true;
		}
		awakeThread();
		return true;
	}

	public void shutdown() {
		if (thread != null) {
			this.thread.interrupt();
		}
	}

	protected long getRoundCounter() {
		return roundCounter;
	}

	protected double getRoundLength() {
		return roundLength;
	}

	protected void setRoundLength(double roundLength) {
		this.roundLength = roundLength;
	}

	protected double getSimulationTime() {
		return simulationTime;
	}

	protected void setSimulationTime(double simulationTime) {
		this.simulationTime = simulationTime;
	}

	@Override
	public boolean setDOMElement(DOMElement element) {		
		// The current values are passed as fallbacks, so an absent attribute leaves that field
		// unchanged.
		this.roundCounter = Long.parseLong(element.getAttributeValueEx("round_counter", this.roundCounter + ""));
		this.roundLength = Double.parseDouble(element.getAttributeValueEx("round_length", this.roundLength + ""));
		this.simulationTime = Double.parseDouble(element.getAttributeValueEx("simulation_time", this.simulationTime + ""));
		return super.setDOMElement(element);		
	}
	@Override
	public boolean makePersistentDOM(boolean complete) {
		this.getDOMElement().setAttributeValue("round_counter", this.roundCounter + "")
												.setAttributeValue("round_length", this.roundLength + "")
												.setAttributeValue("simulation_time", this.simulationTime + "");
														
		return super.makePersistentDOM(complete);		
	}	

	protected boolean isRunning() {
		return this.running;
	}
}
