/*
 * Moves agents between districts by writing them to DOM elements and sending them to a partner
 * transporter, and rebuilds agents that the partner sends here. A request carrying
 * ACTION_TRANSPORT takes the agent out of this district and queues its DOM; if the agent has a
 * container role, its occupants are taken out and queued too. The next round prepare sends each
 * queued DOM as a TRANSPORT event and announces the DOM change. On the receiving side, a TRANSPORT
 * event creates the agent and queues it, and the next round run places it in the district. CONFIG
 * events, IS_LOCKED requests and areaisempty requests pass a lock flag between the two partners.
 */
package kernel.strategy;

import nordetia.DOMElement;

import java.util.ArrayList;
import java.util.List;

import kernel.AgentFactory;
import kernel.Reactive_Agent;
import kernel.communication.IMessage;
import kernel.communication.MessageClasses;
import kernel.communication.MessageFactory;
import kernel.communication.MessageTypes;
import kernel.geometry.CartesianPoint;
import kernel.identification.Category;
import kernel.identification.CategoryRegistry;
import kernel.identification.IDGenerator;

public class RoleAgentTransporter implements IRole {

	/**
	 * DOMs of agents removed here that wait for the next round prepare to send them; the list is
	 * cleared once they are sent.
	 */
	private List<DOMElement> transportAgentDOM = new ArrayList<DOMElement>();

	/**
	 * Agents built from received TRANSPORT events that wait for the next round run to add them to
	 * this district.
	 */
	private List<Reactive_Agent> newAgent = new ArrayList<Reactive_Agent>();

	/**
	 * Partner name taken from the "associate" attribute; while it is null, transport requests are
	 * not handled.
	 */
	private String associateTransporter = null;

	/**
	 * A value of -1 means the partner's ID has not been looked up yet; initTransporterConnection
	 * fills it on first use.
	 */
	private int associateTransporterID = -1;

	private Reactive_Agent agent;
	
	/**
	 * Set by the partner through CONFIG events and reported back to IS_LOCKED requests.
	 */
	private boolean locked; 

	@Override
	public boolean role_Init(Reactive_Agent agent) {
		this.agent = agent;
		return false;
	}

	@Override
	public boolean role_RoundPrepare(long roundNumber, double simulationTime) {
		if (!transportAgentDOM.isEmpty()) {
			if (associateTransporterID == -1) {
				// Resolves the partner's ID on the first send and keeps it for later rounds.
				initTransporterConnection();
			}
			// Sends one UNICAST TRANSPORT event per queued agent, each carrying that agent's DOM
			// under AGENT_DATA.
			for (DOMElement trAg : transportAgentDOM) {
				IMessage transportMsg = MessageFactory.getInstance().newMessage(MessageTypes.UNICAST,
						MessageClasses.EVENT, agent.getID(), associateTransporterID, "TRANSPORT");
				transportMsg.addContentItem("AGENT_DATA", trAg);
				agent.getIntermediary().passMessage(transportMsg);
			}
			Category cat = CategoryRegistry.getInstance().getCategory("KERNEL_OUTPUT");
			// A single DOM_CHANGED notice to the KERNEL_OUTPUT category covers every agent sent
			// this round.
			agent.getIntermediary().passMessage(MessageFactory.getInstance().newMessage(
					MessageTypes.MULTICAST_GLOBAL, MessageClasses.CONTROL, agent.getID(), cat, "DOM_CHANGED"));
			// Clearing the list makes sure each DOM is sent only once.
			transportAgentDOM.clear();
			return true;
		}
		return true;
	}

	@Override
	public boolean role_RoundRun(long roundNumber, double simulationTime, double duration) {
		if (!newAgent.isEmpty()) {
			for (Reactive_Agent ra : newAgent) {
				agent.getDistrict().addAgent(ra);
				// passAgent made the position global by adding the sending district's reference;
				// subtracting this district's reference makes it local again, e.g. global (120,40)
				// with reference (100,0) becomes (20,40).
				CartesianPoint disRef = agent.getDistrict().getReferencePoint();
				ra.getReferencePoint().move(-disRef.getX(), -disRef.getY());
			}
			newAgent.clear();
			return false;
		}
		return false;
	}

	@SuppressWarnings({ "deprecation" })
	@Override
	public boolean role_HandleExternalEvent(IMessage eventMsg) {
		if (eventMsg.getMessage().equalsIgnoreCase("TRANSPORT")) {
			DOMElement newAgentDOM = (DOMElement) eventMsg.getContentItem("AGENT_DATA");
			// The received DOM is attached under this agent's parent element before the agent is
			// created from it.
			agent.getDOMElement().getParent().addElement(newAgentDOM);
			// The agent is only queued here; it joins the district in role_RoundRun.
			newAgent.add((Reactive_Agent) AgentFactory.getInstance().newAgent(agent.getDistrict(), agent.getIntermediary(),
					newAgentDOM));
			if (newAgent != null) {
				Category cat = CategoryRegistry.getInstance().getCategory("KERNEL_OUTPUT");
				agent.getIntermediary().passMessage(MessageFactory.getInstance().newMessage(
						MessageTypes.MULTICAST_GLOBAL, MessageClasses.CONTROL, agent.getID(), cat, "DOM_CHANGED"));
			}
		} else if (eventMsg.getMessage().equalsIgnoreCase("CONFIG")) {
			if(eventMsg.existContentKey("LOCK")) {
				// The LOCK item must hold a Boolean for this cast to succeed.
				Boolean lock = (Boolean)eventMsg.getContentItem("LOCK");
				this.locked=lock;
			}
		}
		return false;
	}

	private void passAgent(Reactive_Agent transportAgent) {
		System.out.println("PASS REF=" + transportAgent);
		// Adds the district reference point to turn the local position into a global one, e.g.
		// (20,40) in a district at (100,0) becomes (120,40).
		CartesianPoint disRef = transportAgent.getDistrict().getReferencePoint();
		transportAgent.getReferencePoint().move(disRef.getX(), disRef.getY());
		// Runs after the move, so whatever it writes reflects the shifted position.
		transportAgent.makePersistentDOM(true);
		agent.getDistrict().removeAgent(transportAgent);
		transportAgentDOM.add(transportAgent.getDOMElement());
	}

	public IMessage role_HandleRequest(IMessage requestMsg) {
		// Transport needs a configured partner; otherwise the request falls through to the lock
		// checks below.
		if (associateTransporter != null && requestMsg.existContentKey("ACTION_TRANSPORT")) {// agent shall be transported
			Reactive_Agent transportAgent = (Reactive_Agent) requestMsg.getContentItem("ACTION_TRANSPORT");
			passAgent(transportAgent);
			if (transportAgent instanceof Reactive_Agent) {
				IRole role = transportAgent.getRole();
				// A container's occupants go through passAgent as well, so they are sent in the
				// same round as the container.
				if (role != null && role instanceof RoleAgentContainer) {
					RoleAgentContainer contRole = (RoleAgentContainer) role;
					for (Reactive_Agent occ : contRole.getContainerOccupants()) {
						passAgent(occ);
					}
					return requestMsg;
				}
			}
		} else
			if(requestMsg.existContentKey("IS_LOCKED")) {
				// Answers a lock query by overwriting the IS_LOCKED item with this role's flag.
				requestMsg.addContentItem("IS_LOCKED", this.locked);
			}
		else
			if(requestMsg.existContentKey("areaisempty")) {
				Boolean aie = (Boolean)requestMsg.getContentItem("areaisempty");
				if (associateTransporterID == -1) {
					initTransporterConnection();
				}
				IMessage configMsg = MessageFactory.getInstance().newMessage(MessageTypes.UNICAST,
						MessageClasses.EVENT, agent.getID(), associateTransporterID, "CONFIG");
				// Tells the partner to lock while the area is occupied: areaisempty true sends
				// LOCK false, and false sends LOCK true.
				configMsg.addContentItem("LOCK", !aie);
				agent.getIntermediary().passMessage(configMsg);
			}
		return requestMsg;
	}

	@Override
	public boolean setDOMElement(DOMElement element) {
		// Only the partner name is read from the role data.
		associateTransporter = element.getAttributeValue("associate");
		return false;
	}

	@Override
	public DOMElement getDOMElement() {
		return null;
	}

	@Override
	public boolean makePersistentDOM(boolean complete) {
		return false;
	}

	@Override
	public boolean updateDOM(boolean complete) {
		return false;
	}

	private void initTransporterConnection() {
		associateTransporterID = IDGenerator.getInstance().findID(associateTransporter);
	}

}
