/*
 * A strategy that implements the event, response and cognitive interfaces with no behaviour: every
 * method returns false or null and stores no state, so an agent using it neither reacts, reasons
 * nor keeps any configuration.
 */
package kernel.strategy;

import nordetia.DOMElement;

import kernel.Entity;
import kernel.Proactive_Agent;
import kernel.Reactive_Agent;
import kernel.communication.IMessage;

public class Agent implements IEvent_Strategy, IResponse_Strategy,
		ICognitive_Strategy {

	/**
	 * Returns null, unlike DefaultProactiveStrategy, which hands the request back unchanged.
	 */
	public IMessage respS_HandleRequest(IMessage requestMsg) {
		return null;
	}

	public boolean respS_Init(Reactive_Agent reactiveAgent) {
		return false;
	}

	public boolean eventS_HandleExternalEvent(IMessage eventMsg) {
		return false;
	}

	public boolean eventS_Init(Entity entity) {
		return false;
	}

	public boolean cognS_Cognize(long roundNumber, double simulationTime) {
		return false;
	}

	public boolean cognS_Init(Proactive_Agent proactiveAgent) {
		return false;
	}

	public boolean eventS_RoundPrepare(long roundNumber, double simulationTime) {
		return false;
	}

	public boolean eventS_RoundRun(long roundNumber, double simulationTime,
			double duration) {
		return false;
	}

	/**
	 * With setDOMElement storing nothing, no configuration element is ever returned.
	 */
	public DOMElement getDOMElement() {
		return null;
	}

	public boolean setDOMElement(DOMElement element) {
		return false;
	}

	public boolean makePersistentDOM(boolean complete) {
		return false;
	}

	public boolean updateDOM(boolean complete) {
		return false;
	}

}
