/*
 * Keeps a pool of 50 individuals, each with an attitude of 0 or 1 and the values pi, kappa and ny,
 * lends them to agents, and works out a macro value x from their attitudes. An init event takes
 * the next idle individual from the queue, records it under the sender's ID and sends its data
 * back. A remove event copies the agent's updated values into that individual and puts it at the
 * back of the queue. Each round prepare recomputes x over idle and lent individuals, and each
 * request receives x and may update the lent individual's attitude. setDOMElement must fill the
 * pool before any init event arrives.
 */
package kernel.strategy;

import nordetia.DOMElement;
import nordetia.iface.IDefaultConfigurable;

import java.util.concurrent.ConcurrentHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

import kernel.Entity;
import kernel.Reactive_Agent;
import kernel.communication.IMessage;
import kernel.communication.MessageClasses;
import kernel.communication.MessageFactory;
import kernel.communication.MessageTypes;

public class WeidlichHaagMacro extends DefaultReactiveStrategy {

	/**
	 * A lendable individual whose number is its index in the pool; its collision counts and macro
	 * state carry over from one lending to the next.
	 */
	class Individual
	{
		int number;
		double pi;
		double kappa;
		double ny;
		int att;
		int numCollisionsLeft;
		int numCollisionsRight;
		boolean individualMacroState;

		public Individual(int number, double pi, double kappa,double ny, int att, boolean individualMacroState) {
			this.number=number;
			this.pi=pi;
			this.kappa=kappa;
			this.ny=ny;
			this.att=att;
			this.individualMacroState=individualMacroState;
			this.numCollisionsLeft=0;
			this.numCollisionsRight=0;
		}
		
		/**
		 * Same as the full constructor, with the macro state defaulting to false.
		 */
		public Individual(int number, double pi, double kappa, double ny,int att) {
			this.number=number;
			this.pi=pi;
			this.kappa=kappa;
			this.ny=ny;
			this.att=att;
			this.individualMacroState=false;
			this.numCollisionsLeft=0;
			this.numCollisionsRight=0;
		}
		
	}

	/**
	 * Lies between -1 and 1: -1 when every individual has attitude 0, and 1 when every individual
	 * has attitude 1.
	 */
	private double x;
	/**
	 * Idle individuals in first-in, first-out order.
	 */
	private Queue<Individual> individuals = new LinkedList<>();
	/**
	 * Individuals currently lent out, keyed by the borrowing agent's ID.
	 */
	private Map<Integer, Individual> actIndividuals = new ConcurrentHashMap<>();
	/**
	 * Reset each round and raised by requests; this class reads them nowhere else.
	 */
	private int reqCount;
	private int rightHand;
	private int leftHand;
	/**
	 * Read from the wh_macro element, given to each new individual, and saved back on complete
	 * saves.
	 */
	private boolean individualMacroState = false;

	@Override
	public boolean eventS_RoundPrepare(long roundNumber, double simulationTime) {
		int one_cnt = 0, cnt = 0;
		for (Individual ind : individuals) {
			cnt++;
			if (ind.att == 1)
				one_cnt++;
		}
		for (Individual ind : actIndividuals.values()) {
			cnt++;
			if (ind.att == 1)
				one_cnt++;
		}
		// Maps the share of attitude 1 onto -1..1; e.g. 30 of 50 gives 2.0*30/50-1 = 0.2. The 2.0
		// factor makes the division floating point.
		x = 2.0 * one_cnt / cnt - 1;
		((IDefaultConfigurable)agent).getDOMElement().setAttributeValue("info", " x=" + this.x);

		// The tallies count requests per round, so they restart here.
		reqCount = 0;
		rightHand = 0;
		leftHand = 0;
		return super.eventS_RoundPrepare(roundNumber, simulationTime);
	}

	@Override
	public boolean eventS_RoundRun(long roundNumber, double simulationTime, double duration) {
		return super.eventS_RoundRun(roundNumber, simulationTime, duration);
	}
	
	@Override
	public IMessage respS_HandleRequest(IMessage requestMsg) {
		if (requestMsg.getMessage().equalsIgnoreCase("weidlich-haag-req")) {
			reqCount++;
			if (requestMsg.existContentKey("actual_mode")) {
				String am = (String) requestMsg.getContentItem("actual_mode");
				// Any actual_mode other than "right", ignoring case, counts as left.
				if (am.equalsIgnoreCase("right")) {
					rightHand++;
				} else {
					leftHand++;
				}
			}
			if (requestMsg.existContentKey("attitude")) {

				// Find the random generated individual
				int reqAgentID = requestMsg.getSourceID();
				// Finds the individual lent to the sender during its init event.
				Individual ind = actIndividuals.get(reqAgentID);
				
				// update attitude of the random generated individual
				ind.att = (Integer) requestMsg.getContentItem("attitude");
			}
			// Every matching request gets x from the latest round prepare.
			requestMsg.addContentItem("x", x);
		}
		return super.respS_HandleRequest(requestMsg);
	}

	@Override
	public boolean eventS_HandleExternalEvent(IMessage eventMsg) {
		
		if (eventMsg.getMessage().equalsIgnoreCase("weidlich-haag-init")) {
			// INIT IS USED FOR ASSIGNING AN INDIVIDUAL TO AN AGENT
			int reqAgentID = eventMsg.getSourceID();
			IMessage wh_msg = MessageFactory.getInstance().newMessage(MessageTypes.UNICAST, MessageClasses.COMMUNICATION,
					agent.getID(), reqAgentID, "weidlich-haag-init-resp");

			// Hands out the individual that has waited longest.
			Individual ind = individuals.poll();
			actIndividuals.put(reqAgentID, ind);
			wh_msg.addContentItem("wh_id", ind.number);
			wh_msg.addContentItem("attitude",ind.att);
			wh_msg.addContentItem("pi",ind.pi);
			wh_msg.addContentItem("kappa",ind.kappa);
			wh_msg.addContentItem("ny",ind.ny);
			wh_msg.addContentItem("individual_macro_state", ind.individualMacroState);
			wh_msg.addContentItem("num_col_left", ind.numCollisionsLeft);
			wh_msg.addContentItem("num_col_right", ind.numCollisionsRight);

			// The reply goes straight to the requesting agent, looked up by ID through the
			// intermediary.
			agent.inquireAgent((Entity)agent.getIntermediary().getReference(reqAgentID), wh_msg);

		} else if (eventMsg.getMessage().equalsIgnoreCase("weidlich-haag-remove")) {
			// REMOVE IS USED FOR TAKING BACK AND STORING THE INDIVIDUAL
			// OF AN AGENT
			int reqAgentID = eventMsg.getSourceID();

			Individual ind = actIndividuals.get(reqAgentID);
			// The individual leaves the lent map; the message must carry every value below with
			// the type cast to.
			actIndividuals.remove(reqAgentID);
			ind.pi=(Double)eventMsg.getContentItem("pi");
			ind.kappa=(Double)eventMsg.getContentItem("kappa");
			ind.ny=(Double)eventMsg.getContentItem("ny");
			ind.att=(Integer)eventMsg.getContentItem("attitude");
			ind.individualMacroState=(Boolean)eventMsg.getContentItem("individual_macro_state");
			ind.numCollisionsLeft=(Integer)eventMsg.getContentItem("num_col_left");
			ind.numCollisionsRight=(Integer)eventMsg.getContentItem("num_col_right");
			
			// It rejoins at the back, so other idle individuals are lent before it again.
			individuals.offer(ind);
		}
		
		return super.eventS_HandleExternalEvent(eventMsg);
	}

	@Override
	public boolean respS_Init(Reactive_Agent reactiveAgent) {
		// Creates the info attribute that round prepare later overwrites with x.
		reactiveAgent.getDOMElement().addAttribute("info", "0");
		return super.respS_Init(reactiveAgent);
	}
	
	@Override
	public boolean setDOMElement(DOMElement element) {
		
		this.individualMacroState = Boolean.parseBoolean(element.getElement("wh_macro").getAttributeValueEx("individual_macro_state", "false"));
		System.out.println("IndMacroState=" + this.individualMacroState);
		
		// Forces an exact 25/25 split: each random draw is kept unless its side's quota is used
		// up, and then it is switched to the other side. For example, once 25 zeros are drawn,
		// every later individual gets attitude 1.
		int totalAgents = 50;
		int cntZero = totalAgents / 2;
		int cntOne = totalAgents / 2;
		int ran = 0;
		for (int i = 0; i < totalAgents; i++) { // initial populations of traffic agents
			ran = (int) Math.round(Math.random());
			if (ran == 0) {
				if (cntZero == 0) {
					ran = 1;
					cntOne--;
				} else
					cntZero--;
			} else {
				if (cntOne == 0) {
					ran = 0;
					cntZero--;
				} else
					cntOne--;
			}
			// Every individual starts with the same pi, kappa and ny.
			double pi = 0;
			double kappa = 1.5;
			double ny = 0.001;
			individuals.offer(new Individual(i, pi, kappa,ny,  ran,individualMacroState));
		}
		// Prints the quotas left over, which are both 0 after the loop.
		System.out.println("Initialisierung 0="+cntZero+ " 1="+cntOne);
		return super.setDOMElement(element);
	}

	@Override
	public boolean makePersistentDOM(boolean complete) {
		// x is saved on every call, while the macro state is saved only on complete saves.
		this.element.getElement("wh_macro").setAttributeValue("x", ""+this.x);
		if(complete) {
			this.element.getElement("wh_macro").setAttributeValue("individual_macro_state",""+this.individualMacroState);
		}
		return super.makePersistentDOM(complete);
	}
}
