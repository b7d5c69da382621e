package kernel.strategy;

import nordetia.DOMElement;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import kernel.Reactive_Agent;
import kernel.communication.IMessage;
import kernel.communication.MessageFactory;
import kernel.geometry.CartesianPolarPoint;
import kernel.identification.IDGenerator;

/**
 * Lets this agent act as a container: admitted occupants are hidden and ride inside it. At most
 * one occupant is the holder, and the container copies the holder's position, direction and
 * velocity every round.
 */
public class RoleAgentContainer implements IRole
{
    // DOM node to the respective container_holder_id and container_occupant_ids node
    private DOMElement element;

    // The agent which controls the container
    private Reactive_Agent containerHolder = null;

    // The ID of the agent who holds the container
    private int containerHolderID = -1;

    // A map from agent ID to Agent containing the agents who ride in the container
    private Map<Integer,Reactive_Agent> containerOccupants = new HashMap<Integer,Reactive_Agent>();

    // The containing agent
    private Reactive_Agent agent;

    // Number of occupants that need to be resolved (i.e. referenced)
    private int nullOccupantCnt = 0;

    public boolean role_Init(Reactive_Agent agent)
    {
        this.agent = agent;
        // Returns false after keeping the agent reference, like the other roles' role_Init.
        return false;
    }

    public boolean role_RoundPrepare(long roundNumber, double simulationTime)
    {
        // IDs read by setDOMElement are stored with null values because the agents may not exist
        // yet. They are resolved here in one pass, then the counter is reset.
        if (nullOccupantCnt > 0)
        {
            for (java.util.Map.Entry<Integer, Reactive_Agent> entry : containerOccupants.entrySet())
            {
                if (entry.getValue() == null)
                {
                    entry.setValue((Reactive_Agent) this.agent.getIntermediary().getReference(entry.getKey()));
                }
            }
            nullOccupantCnt = 0;
            return true;
        }
        return true;
    }

    public boolean role_RoundRun(long roundNumber, double simulationTime, double duration)
    {
        // A holder ID restored from the DOM has no reference yet, so it is looked up lazily on
        // first use.
        if (containerHolderID != -1)
        {
            if (containerHolder == null)
                containerHolder = (Reactive_Agent) agent.getIntermediary().getReference(containerHolderID);
        }
        // Reading the field once means the null check and the three copies below all use the same
        // agent.
        Reactive_Agent holder = containerHolder; // the holder may get out meanwhile, in its own thread
        if (holder != null)
        {
            // Position this agent according to the position of the container holder
            this.agent.getReferencePoint().setPoint(holder.getReferencePoint());
            this.agent.setDirection(holder.getDirection());
            this.agent.setVelocity(holder.getVelocity());
        }
        return true;
    }
    
    /**
     * Dummy method
     * 
     * @param eventMsg A pointer to the message which contains the information about the event that has occurred.
     * @return The return value indicates whether another role or behaviour has already handled this event.
     *         True, indicates that the event handling can be started; false, that another role or behaviour
     *         has partially handled this event.
     */
    public boolean role_HandleExternalEvent(IMessage eventMsg)
    {
        return false;
    }
    
    /**
     * Helper to distribute messages to all occupants with the exception of the
     * given agent
     *
     * @param exclude
     *            The occupant that does not receive the message
     * @param msg
     *            The message to distribute
     */
    protected void distributeMessage(Reactive_Agent exclude, IMessage msg)
    {
        for (java.util.Map.Entry<Integer, Reactive_Agent> entry : containerOccupants.entrySet())
        {
            // Unresolved occupants are looked up here too, so distribution does not depend on
            // role_RoundPrepare having run first.
            if (entry.getValue() == null)
            {
                entry.setValue((Reactive_Agent) this.agent.getIntermediary().getReference(entry.getKey()));
            }
            // Reference comparison. On admit the new occupant is already in the map, so this
            // exclusion keeps it from being told about itself.
            if (entry.getValue() != exclude)
                this.agent.inquireAgent(entry.getValue(), msg);
        }
    }

    /**
     * Callback method to set the position of a single container occupant
     * @param admitAgent The agent that is to be placed
     * @see public IMessage role_HandleRequest(IMessage requestMsg)
     */
    protected void setOccupantPositionIn(Reactive_Agent admitAgent)
    {
        admitAgent.getReferencePoint().setPoint(this.agent.getReferencePoint());
    }

    /**
     * Callback method to set an occupant's position once it left the container
     * @param admitAgent The agent that is to be placed
     * @see public IMessage role_HandleRequest(IMessage requestMsg)
     */
    protected void setOccupantPositionOut(Reactive_Agent admitAgent)
    {
        // Exit point lies 0.05 units from the container's reference point, at angle -PI/2 relative
        // to the container's direction.
        CartesianPolarPoint exitPt = new CartesianPolarPoint(-Math.PI/2.0, 0.05, this.agent.getReferencePoint().getX(), this.agent.getReferencePoint().getY(), this.agent.getDirection());
        admitAgent.getReferencePoint().setPoint(exitPt);
    }
    
    public IMessage role_HandleRequest(IMessage requestmsg)
    {
        // When the REQ_HOLDER key is present, the admitted agent asks to become holder. The answer
        // is written back into that same key: true if granted, false if a holder already exists.
        if (requestmsg.existContentKey("ACTION_ADMIT"))
        {
            Reactive_Agent admitAgent = (Reactive_Agent) requestmsg.getContentItem("ACTION_ADMIT");
            // Admitting an agent that is already inside does nothing. No notification is sent, and
            // REQ_HOLDER is left as sent because the else-branch below is skipped.
            if (!containerOccupants.containsKey(admitAgent.getID()))
            {
                boolean newHolder = false;
                // The occupant is hidden, placed, stopped and aligned with the container before it
                // is recorded.
                admitAgent.hide();
                setOccupantPositionIn(admitAgent);
                admitAgent.setVelocity(0.0);
                admitAgent.setDirection(this.agent.getDirection());
                containerOccupants.put(admitAgent.getID(), admitAgent);
                if (requestmsg.existContentKey("REQ_HOLDER"))
                {
                    if (containerHolder == null)
                    {
                        requestmsg.addContentItem("REQ_HOLDER", true);
                        containerHolder = admitAgent;
                        containerHolderID = admitAgent.getID();
                        newHolder = true;
                    }
                    else
                    {
                        requestmsg.addContentItem("REQ_HOLDER", false);
                        // Riders that are not the holder are deactivated until their release
                        // reactivates them.
                        admitAgent.deactivate();
                    }
                }
                // The notification is addressed from the container to itself and is passed to
                // every occupant except the one just admitted.
                IMessage msg = MessageFactory.getInstance().newInteragentCommunicationMessage(agent.getID(), agent.getID());
                if (newHolder)
                    msg.addContentItem("CONTAINER_NEW_HOLDER", admitAgent);
                else
                    msg.addContentItem("CONTAINER_NEW_OCCUPANT", admitAgent);
                distributeMessage(admitAgent, msg);
            }
        }
        else if (requestmsg.existContentKey("REQ_HOLDER"))
        {
            // Without an admit, REQ_HOLDER is only a query: true while the holder slot is free.
            requestmsg.addContentItem("REQ_HOLDER", containerHolder == null);
        }
        // Release is checked after admit, so one message can carry both actions.
        if (requestmsg.existContentKey("ACTION_RELEASE"))
        {
            Reactive_Agent releaseAgent = (Reactive_Agent) requestmsg.getContentItem("ACTION_RELEASE");
            // Agents not inside are ignored, and so are occupants whose reference is still
            // unresolved (null value).
            if (containerOccupants.containsValue(releaseAgent))
            {
                boolean holderGone = false;
                // Releasing the holder frees the slot and stops the container. The holder was
                // never deactivated, so it is not reactivated.
                if (releaseAgent == containerHolder)
                {
                    containerHolder = null;
                    containerHolderID = -1;
                    this.agent.setVelocity(0.0);
                    holderGone = true;
                }
                else
                {
                    releaseAgent.activate();
                }
                setOccupantPositionOut(releaseAgent);
                releaseAgent.show();
                containerOccupants.remove(releaseAgent.getID());
                IMessage msg = MessageFactory.getInstance().newInteragentCommunicationMessage(agent.getID(), agent.getID());
                if (holderGone)
                    msg.addContentItem("CONTAINER_HOLDER_GONE", releaseAgent);
                else
                    msg.addContentItem("CONTAINER_OCCUPANT_GONE", releaseAgent);
                distributeMessage(releaseAgent, msg);
            }
        }
        // After handling, the request goes on to the holder and the holder's reply is returned. A
        // holder admitted by this very request already receives it.
        if (containerHolderID != -1)
        {
            if (containerHolder == null)
                containerHolder = (Reactive_Agent) this.agent.getIntermediary().getReference(containerHolderID);
            requestmsg = this.agent.inquireAgent(containerHolder, requestmsg);
        }
        return requestmsg;
    }

    public boolean setDOMElement(DOMElement element)
    {
        this.element = element;
        // A missing attribute yields -1, meaning no holder. A non-numeric value throws
        // NumberFormatException.
        this.containerHolderID = Integer.parseInt(element.getAttributeValueEx("container_holder_id", "-1"));
        DOMElement occElem = element.getElement("container_occupant_ids");
        if (occElem != null)
        {
            String occs = occElem.getText();
            if (occs != null)
            {
                StringTokenizer st = new StringTokenizer(occs);
                while (st.hasMoreTokens())
                {
                    String token = st.nextToken();
                    int id = -1;
                    try
                    {
                        id = Integer.parseInt(token);
                    }
                    catch (NumberFormatException e)
                    {
                        // Tokens that are not numbers are resolved through IDGenerator.findID.
                        id = IDGenerator.getInstance().findID(token);
                    }
                    // The value stays null until role_RoundPrepare or distributeMessage resolves
                    // it. The counter only acts as a "something to resolve" flag.
                    containerOccupants.put(id, null);
                    nullOccupantCnt++;
                }
            }
        }
        return true;
    }

    public DOMElement getDOMElement()
    {
        return this.element;
    }

    public boolean makePersistentDOM(boolean complete)
    {
        this.element.setAttributeValue("container_holder_id", "" + containerHolderID);
        String occs = "";
        for (Integer occKey : containerOccupants.keySet())
        {
            // Space-separated with a trailing space, the format that setDOMElement's
            // StringTokenizer reads back. HashMap order is unspecified.
            occs += occKey.toString() + " ";
        }
        this.element.getElement("container_occupant_ids").setText(occs);
        return false;
    }

    public boolean updateDOM(boolean complete)
    {
        return false;
    }

    protected Reactive_Agent getContainerHolder()
    {
        return containerHolder;
    }

    protected Collection<Reactive_Agent> getContainerOccupants()
    {
        // Live view of the map's values. It may contain null for occupants not yet resolved.
        return containerOccupants.values();
    }
}
