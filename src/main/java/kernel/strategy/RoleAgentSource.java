package kernel.strategy;

import nordetia.DOMElement;

import kernel.AgentFactory;
import kernel.Reactive_Agent;
import kernel.communication.IMessage;
import kernel.communication.MessageClasses;
import kernel.communication.MessageFactory;
import kernel.communication.MessageTypes;
import kernel.identification.Category;
import kernel.identification.CategoryRegistry;

/**
 * This component represents a simple source for object (road user) generation.
 * The source is implemented as a role agent.
 *
 */
public class RoleAgentSource implements IRole
{
	/**
	 * Set in role_Init; createAgent and the subclasses need it for the district, intermediary and
	 * position.
	 */
	protected Reactive_Agent agent;
	/**
	 * A created agent waits here until role_RoundRun adds it to the district.
	 */
	private Reactive_Agent nextAgent = null;

	/**
	 * Tries to instantiate an agent and connect it with the related environment.
	 *
	 * @param agentType			The type that is to be instantiated.
	 * @param agentName			The name of the agent.
	 * @param posX				The x position of the new agent reference point.
	 * @param posY				The y position of the new agent reference point.
	 * @return True, if agent is instantiated and is connected with the environment; false else.
	 */
	protected boolean createAgent(String agentType, String agentName, double posX, double posY)
	{
		// Only one agent can be pending. A call made before role_RoundRun has added the previous
		// agent creates nothing and returns false.
		if (nextAgent == null)
		{
			// The new agent is given the parent of this source's DOM element.
			nextAgent = (Reactive_Agent) AgentFactory.getInstance().newAgent(agent.getDistrict(), agent.getIntermediary(), agentType, agentName, agent.getDOMElement().getParent());
			if (nextAgent != null)
			{
				nextAgent.getReferencePoint().setPoint(posX, posY);
				Category cat = CategoryRegistry.getInstance().getCategory("KERNEL_OUTPUT");
				// DOM_CHANGED is announced at creation, before the agent is added to the district
				// in role_RoundRun.
				agent.getIntermediary().passMessage(MessageFactory.getInstance().newMessage(MessageTypes.MULTICAST_GLOBAL,MessageClasses.CONTROL, agent.getID(),cat,"DOM_CHANGED"));
				if (nextAgent != null) return true;
			}
		}
		return false;
	}

	/**
	 * Dummy method for initialization.
	 *
	 * @param agent	The reactive agent to be initialized.
	 * @return The return value indicates whether another role or behaviour has already initialized this agent.
	 * 		   True, the initialization is required; false else.
	 */
	@Override
	public boolean role_Init(Reactive_Agent agent)
	{
		this.agent = agent;
		return false;
	}

	/**
	 * Dummy method called for each principal agent entry per round.
	 */
	@Override
	public boolean role_RoundPrepare(long roundNumber, double simulationTime)
	{
		// Returns false; subclasses pass this value on through super.
		return false;
	}

	/**
	 * Method called during any time for each principal agent entry for elapsing simulation time.
	 * If a new agent was generated, it's added to the local district.
	 */
	@Override
	public boolean role_RoundRun(long roundNumber, double simulationTime, double duration)
	{
		if (nextAgent != null)
		{
			// Creation happens in role_RoundPrepare, while adding to the district is deferred to
			// here.
			agent.getDistrict().addAgent(nextAgent);
			nextAgent = null;
		}
		return true;
	}

	/**
	 * Dummy method.
	 *
	 * @param eventMsg A pointer to the message which contains the information about the event that has occurred.
	 * @return The return value indicates whether another role or behaviour has already handled this event.
	 * 		   True, indicates that the event handling can be started; false, that another role or behaviour
	 * 		   has partially handled this event.
	 */
	@Override
	public boolean role_HandleExternalEvent(IMessage eventMsg)
	{
		return false;
	}

	/**
	 * Dummy method to handle arbitrary requests.
	 *
	 * @param requestmsg A pointer to the message which contains the information about the event that has occurred.
	 * @return A pointer to the message which contains the information to be replied.
	 */
	@Override
	public IMessage role_HandleRequest(IMessage requestmsg)
    {
		return requestmsg;
    }

	/**
	 * Dummy method caching the respective DOM element.
	 */
	@Override
	public boolean setDOMElement(DOMElement element)
    {
		return false;
    }

	/**
	 * Dummy method returning the respective DOM element.
	 */
	@Override
	public DOMElement getDOMElement()
    {
	    return null;
    }

	/**
	 * Dummy method to apply all non-persistent information changes to the respective DOM element.
	 */
	@Override
	public boolean makePersistentDOM(boolean complete)
    {
	    return false;
    }

	/**
	 * Dummy method update all non-persistent information changes by information from the respective DOM element.
	 */
	@Override
	public boolean updateDOM(boolean complete)
    {
	    return false;
    }
}
