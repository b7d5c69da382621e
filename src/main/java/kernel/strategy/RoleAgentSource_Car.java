/*
 * Spawns a car or bus, with a driver and, for a bus, a trailer, at a fixed offset from the source
 * agent, and seats the driver as the vehicle's holder. role_RoundPrepare decides on spawning and
 * builds the agents, and the next role_RoundRun adds them to the district, with the driver field
 * acting as the hand-off flag between the two calls. Requests can pause or resume spawning, and
 * the DOM methods read and write the spawn probability, count limit and allowed types.
 */
package kernel.strategy;

import nordetia.DOMElement;

import java.util.Random;

import kernel.AgentFactory;
import kernel.Reactive_Agent;
import kernel.communication.IMessage;
import kernel.communication.MessageClasses;
import kernel.communication.MessageFactory;
import kernel.communication.MessageTypes;
import kernel.geometry.CartesianPoint;
import kernel.geometry.CartesianPolarPoint;
import kernel.identification.Category;
import kernel.identification.CategoryRegistry;

/**
 * This component represents a simple source for object (road user) generation.
 * The source is implemented as a role agent.
 *
 */
public class RoleAgentSource_Car extends RoleAgentSource
{
    /**
     * Set during preparation and added to the district in role_RoundRun; it is overwritten by the
     * next spawn rather than cleared.
     */
    private Reactive_Agent car    = null;
    private Reactive_Agent driver = null;
    /**
     * Only filled for a bus, and cleared once it has been added to the district.
     */
    private Reactive_Agent trailer = null;
    private Random rand = new Random();
    private int counter = 0;
    /**
     * Starts at 0.0, so the first spawn attempt happens once simulation time reaches 0.5.
     */
    private double lastCreationAtTime;
    private boolean doGenerate = true;

    /**
     * Chance of spawning per attempt; with the default of 0 nothing is ever spawned.
     */
    private double w;
    /**
     * A negative value means no limit on the number of drivers spawned.
     */
    private long count;
    /**
     * Checked with a substring match, so any value containing "bus" allows buses.
     */
    private String types;

    private DOMElement element;

    @Override
    public boolean role_RoundPrepare(long roundNumber, double simulationTime)
    {
        // Spawn attempts happen at most once every 0.5 units of simulation time, and only while
        // generation is enabled.
        if( simulationTime - lastCreationAtTime >= 0.5 && doGenerate == true ) {
            lastCreationAtTime = simulationTime;
            // For example, with w = 0.3 and count = 5, about 30% of attempts spawn, until five
            // drivers exist.
            if( rand.nextDouble() < w && (count < 0 || counter < count) ) {

                // Create a bus agent with its trailer
                if( rand.nextDouble() < 0.2 && types.contains("bus")) {
                    // Buses are chosen with a chance of 0.2 when allowed; otherwise the else
                    // branch builds a car.
                    car = (Reactive_Agent) AgentFactory.getInstance().newAgent(agent.getDistrict(), agent.getIntermediary(), "bus", "Moskwitsch", agent.getDOMElement().getParent());
                    // counter grows once per spawned driver, giving names RandomCar0, RandomCar1
                    // and so on, and is what the count limit checks.
                    driver = (Reactive_Agent) AgentFactory.getInstance().newAgent(agent.getDistrict(), agent.getIntermediary(), "driver", "RandomCar" + counter++, agent.getDOMElement().getParent());
                    
                    CartesianPoint agentPos = agent.getReferencePoint();
                    car.getReferencePoint().setPoint(agentPos.getX() + 0.004, agentPos.getY() + 0.004);
                    car.setDirection(agent.getDirection());
                    
                    trailer = (Reactive_Agent) AgentFactory.getInstance().newAgent(agent.getDistrict(), agent.getIntermediary(), "trailer", "BUSTRAIL", agent.getDOMElement().getParent());
                    
                    // The trailer is placed 7.8 units straight behind the bus, at angle PI in the
                    // frame of the bus position and the source direction.
                    CartesianPolarPoint pt = new CartesianPolarPoint(0.0, 0.0);
                    pt.setPolarRef(agentPos.getX() + 0.004, agentPos.getY() + 0.004, agent.getDirection());
                    pt.setPolar(Math.PI, 7.8);
                    
                    trailer.getReferencePoint().setPoint(pt);
                    trailer.setDirection(agent.getDirection());
                }
                else {
                    car = (Reactive_Agent)AgentFactory.getInstance().newAgent(agent.getDistrict(), agent.getIntermediary(), "car",    "Moskwitsch", agent.getDOMElement().getParent());
                    driver = (Reactive_Agent)AgentFactory.getInstance().newAgent(agent.getDistrict(), agent.getIntermediary(), "driver", "RandomCar" + counter++, agent.getDOMElement().getParent());
                    CartesianPoint agentPos = agent.getReferencePoint();
                    car.getReferencePoint().setPoint(agentPos.getX() + 0.004, agentPos.getY() + 0.004);
                    car.setDirection(agent.getDirection());
                }
                
                IMessage msg = MessageFactory.getInstance().newInteragentCommunicationMessage(driver.getID(),car.getID());
                msg = MessageFactory.getInstance().newInteragentCommunicationMessage(car.getID(),driver.getID());
                msg.addContentItem("SET_CONTAINER",car);
                // The driver first handles SET_CONTAINER itself, so it knows which vehicle
                // contains it.
                driver.inquireAgent(driver, msg);
                msg.addContentItem("ACTION_ADMIT", driver);
                msg.addContentItem("REQ_HOLDER", null);
                // The same message, now holding ACTION_ADMIT and REQ_HOLDER, goes to the vehicle,
                // whose container role seats the driver and makes it the holder if none is set
                // yet.
                driver.inquireAgent(car, msg);

                // The container role set the driver's velocity to 0 on admission, so it is set to
                // 1.0 afterwards.
                driver.setVelocity(1.0);
                driver.setDirection(agent.getDirection());

                Category cat = CategoryRegistry.getInstance().getCategory("KERNEL_OUTPUT");
                agent.getIntermediary().passMessage(MessageFactory.getInstance().newMessage(MessageTypes.MULTICAST_GLOBAL,MessageClasses.CONTROL, agent.getID(),cat,"DOM_CHANGED"));
            }
        }
        // The base class's preparation step does nothing and returns false.
        return super.role_RoundPrepare(roundNumber, simulationTime);
    }

    @Override
    public IMessage role_HandleRequest(IMessage requestmsg)
    {
        // Any request switches generation on or off through its "areaisempty" item.
        doGenerate = (Boolean) requestmsg.getContentItem("areaisempty");
        return super.role_HandleRequest(requestmsg);
    }

    @Override
    public boolean setDOMElement(DOMElement element)
    {
        this.element = element;

        // If the attributes are missing, the defaults are w = 0 (no spawning), count = -1 (no
        // limit) and types "car".
        w = Double.parseDouble(element.getAttributeValueEx("w","0"));
        count = Long.parseLong(element.getAttributeValueEx("count","-1"));
        types = element.getAttributeValueEx("generate_types","car");

        return super.setDOMElement(element);
    }

    @Override
    public DOMElement getDOMElement()
    {
        return element;
    }

    @Override
    public boolean makePersistentDOM(boolean complete)
    {
        // Writes the current settings back into the same attributes that setDOMElement reads.
        element.setAttributeValue("w", "" + w);
        element.setAttributeValue("count", "" + count);
        element.setAttributeValue("generate_types", "" + types);

        return super.makePersistentDOM(complete);
    }

    @Override
    public boolean updateDOM(boolean complete)
    {
        // Reloads the settings from the DOM element, so any attribute edits take effect on the
        // next spawn attempt.
        w = Double.parseDouble(element.getAttributeValueEx("w","0"));
        count = Long.parseLong(element.getAttributeValueEx("count","-1"));
        types = element.getAttributeValueEx("generate_types","car");

        return super.updateDOM(complete);
    }

    /**
     * Method called during any time for each principal agent entry for elapsing simulation time.
     * If a new agent was generated, it's added to the local district.
     */
    @Override
    public boolean role_RoundRun(long roundNumber, double simulationTime, double duration)
    {
        // A non-null driver means preparation built a new vehicle that is not yet in the district.
        if (driver != null)
        {
            agent.getDistrict().addAgent(car);
            agent.getDistrict().addAgent(driver);

            if (trailer != null) {
                agent.getDistrict().addAgent(trailer);
                trailer = null;
            }

            driver = null;
        }

        // The base step adds any agent left by createAgent, which this class does not use.
        return super.role_RoundRun(roundNumber, simulationTime, duration);
    }
}
