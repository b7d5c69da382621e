package kernel.strategy;

import nordetia.DOMElement;

import kernel.Entity;
import kernel.Reactive_Agent;
import kernel.communication.IMessage;
import kernel.communication.MessageClasses;
import kernel.communication.MessageFactory;
import kernel.communication.MessageTypes;
import kernel.identification.Category;
import kernel.identification.CategoryRegistry;

/**
 * This component represents a sink for object deletion. In case the location of a
 * vehicle's end of life reached, the vehicle should be deleted from the simulation.
 * The sink is implemented as a role agent.
 *
 */
public class RoleAgentSink implements IRole
{
    // The information about this agent has changed, keep track of this
    private Entity killAgent = null;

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
        // Unlike the other roles, initialization returns true here.
        return true;
    }

    /**
     * Method called for each principal agent entry per round.
     * Announces a removed agent to the kernel output.
     */
    @Override
    public boolean role_RoundPrepare(long roundNumber, double simulationTime)
    {
        // Removal happens in role_HandleRequest, but the DOM_CHANGED announcement waits until the
        // next round preparation. It is sent through the removed agent's intermediary with that
        // agent's ID as sender.
        if (killAgent != null)
        {
            Category cat = CategoryRegistry.getInstance().getCategory("KERNEL_OUTPUT");
            killAgent.getIntermediary().passMessage(MessageFactory.getInstance().newMessage(MessageTypes.MULTICAST_GLOBAL,MessageClasses.CONTROL, killAgent.getID(),cat,"DOM_CHANGED"));
            // Cleared so each removal is announced only once.
            killAgent = null;
        }
        return true;
    }

    /**
     * Dummy method called during any times for each principal agent entry for elapsing simulation time.
     */
    @Override
    public boolean role_RoundRun(long roundNumber, double simulationTime, double duration)
    {
        return false;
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
     * Handles the ACTION_SINK message to remove the respective agent.
     *
     * @param requestmsg A pointer to the message which contains the information about the event that has occurred.
     * @return A pointer to the message which contains the information to be replied.
     */
    @Override
    public IMessage role_HandleRequest(IMessage requestmsg)
    {
        if (requestmsg.existContentKey("ACTION_SINK"))
        {
            // This local shadows the field; the field is set only after the agent has been removed
            // from its district.
            Entity killAgent = (Entity)requestmsg.getContentItem("ACTION_SINK");
            // The agent leaves its district immediately, not at the next round.
            killAgent.getDistrict().removeAgent(killAgent);
            this.killAgent = killAgent;
        }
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
