/*
 * Turns a car's per-step perception callbacks into assertion messages that its high-level agent
 * sends to itself, and returns no actions. The add methods record each perceived agent or region
 * id for the current step. determineAction moves those ids into the previous-step sets, so an
 * APPEAR is asserted only for an id seen in neither step. The active flag is set on entering an
 * interaction zone start and cleared at its end, and it gates the pedestrian and crosswalk
 * messages. init must run before createHighLevelAgent, and both must run before any perception
 * call.
 */
package kernel.strategy;

import emil.Controller;
import emil.agent.IEMILAgent;
import emil.agent.IEMILAgentWrapper;
import emil.message.EMILMessage;
import emil.message.IEMILMessage;
import emil.message.Modal;
import emil.message.StringContent;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kernel.communication.IMessage;

public class EMILS_Wrapper_Car implements IStrategyWrapper, IEMILAgentWrapper
{
    /**
     * Set when a crosswalk appears while active; cleared, with an E13 assertion, when the car next
     * enters a road.
     */
    private boolean crosswalkAhead;
    private java.io.PrintStream logstream;
    private DecimalFormat df = new DecimalFormat("0.0000");
    private IProactive_Agent agent;
    private IEMILAgent EMILagent;
    
    /**
     * Ids reported in the current step, mapped to their latest region type set; emptied by
     * determineAction.
     */
    private Map<Integer,String> percAgentsAdded = new HashMap<Integer,String>();
    /**
     * Ids from the previous step that have not yet been reported again in this one.
     */
    private Set<Integer> percAgentsRemoved = new HashSet<Integer>();
    /**
     * Agent ids whose collision was already handled, kept until the id drops out of perception.
     */
    private Set<Integer> actCollisions = new HashSet<Integer>();
    private Map<Integer,String> percRegionsAdded = new HashMap<Integer,String>();
    private Set<Integer> percRegionsRemoved = new HashSet<Integer>();
    private List<IEMILMessage> resultList = new LinkedList<IEMILMessage>();
    
    private boolean active;

    /**
     * Constructor.
     */
    public EMILS_Wrapper_Car()
    {
    	logstream = System.out;
    }
    
    @Override
    public String addAgentPerceived(double timeStep, String percSector, String event, int id, String typeSet, double v, double dPhi, String regionTypeSet) {
		// An id is new only if it is absent from both this step and the previous one, so a
		// pedestrian seen without a break yields E10 or E11 just once.
		if (!percAgentsRemoved.contains(id) && !percAgentsAdded.containsKey(id)) {
			if (event.equals("APPEAR") && typeSet.contains("PED") && active) {
				if (regionTypeSet.contains("road")) {
					//new message: ped on road
					EMILagent.processMessage(new EMILMessage(agent.getName(), agent.getName(), Modal.ASSERTION, new StringContent(timeStep, "E10-pedonroad", id)));
				} else if (regionTypeSet.contains("lawn")) {
					//new message: ped on lawn
					EMILagent.processMessage(new EMILMessage(agent.getName(), agent.getName(), Modal.ASSERTION, new StringContent(timeStep, "E11-pedonlawn", id)));
				}
			}
		}
		// Collisions are handled only for ids already reported earlier in this same step.
		if (percAgentsAdded.containsKey(id)) {
			if (event.equals("COLLISION") && !actCollisions.contains(id)) {
				if (active && typeSet.contains("PED")) {
					//new message: ped collided with car
					EMILagent.processMessage(new EMILMessage(agent.getName(), agent.getName(), Modal.ASSERTION, new StringContent(timeStep, "E12-collwithped", id)));
				}
				// Marked even when inactive or when the agent is not a pedestrian, so each
				// collision id is handled at most once.
				actCollisions.add(id);
			}
			else {
				String rts = percAgentsAdded.get(id);
				if (!rts.equalsIgnoreCase(regionTypeSet)) {
					//region has changed from rts to region_type
				}
			}
		}
		percAgentsAdded.put(id, regionTypeSet);
		// After every report of the step, only ids that vanished remain in the previous-step set.
		percAgentsRemoved.remove(id);
		return "";
    }
    
    @Override
    public String addRegionPerceived(double timeStep, String percSector, String event, int id, String typeSet) {
		if (event.equals("ENTER")) {
			// The branches are tested in order, so a road entry with a crosswalk pending never
			// reaches the zone checks.
			if (typeSet.contains("road") && crosswalkAhead) {
				//car entered road without crossing
				crosswalkAhead = false;
				EMILagent.processMessage(new EMILMessage(agent.getName(), agent.getName(), Modal.ASSERTION, new StringContent(timeStep, "E13-crosswalkpassed", id)));
			}
			else if (typeSet.contains("interactionzone_begin")) {
				//car entered road segment
				active = true;
				EMILagent.processMessage(new EMILMessage(agent.getName(), agent.getName(), Modal.ASSERTION, new StringContent(timeStep, "E15-roadentered", id)));
			}
			else if (typeSet.contains("interactionzone_end")) {
				//car left road segment
				EMILagent.processMessage(new EMILMessage(agent.getName(), agent.getName(), Modal.ASSERTION, new StringContent(timeStep, "E16-roadleft", id)));
				active = false;
			}
		}
		else {
			//something entered perception area
			if (!percRegionsRemoved.contains(id) && !percRegionsAdded.containsKey(id)) {
				if (event.equals("APPEAR") && typeSet.contains("crosswalk") && active) {
					//crosswalk appeared in perceived area (is ahead)
					EMILagent.processMessage(new EMILMessage(agent.getName(), agent.getName(), Modal.ASSERTION, new StringContent(timeStep, "E14-crosswalkahead", id)));
					crosswalkAhead = true;
				}
			}
		}
		percRegionsAdded.put(id, typeSet);
		percRegionsRemoved.remove(id);
		return "";
    }

	@Override
	public String communicationMsg(IMessage eventMsg){
		return null;
	}

	/**
	 * Clears the collision marks of ids seen last step but not this one, then rotates this step's
	 * ids into the previous-step sets. For example, with {3,5} last step and {5} this step, the
	 * mark on 3 is cleared and {5} becomes the previous step.
	 */
	@Override
	public List<String> determineAction(double timeStep) {
		List<String> action = new LinkedList<String>();

		for (Integer id : percAgentsRemoved) {
			if (actCollisions.contains(id))
				actCollisions.remove(id);
		}		
		for (Integer id : percRegionsRemoved) {
		}
		percAgentsRemoved.clear();
		percAgentsRemoved.addAll(percAgentsAdded.keySet());
		percAgentsAdded.clear();
		percRegionsRemoved.clear();
		percRegionsRemoved.addAll(percRegionsAdded.keySet());
		percRegionsAdded.clear();
		return action;
	}

	@Override
	public void init(IProactive_Agent _agent) {
		agent = _agent;
		
		try {
			// If the log file cannot be opened, the exception is caught and standard output is
			// kept.
			logstream = new java.io.PrintStream("logs\\log_CAR_" + _agent + ".txt");
	    }
		catch (Exception e) {
			logstream = System.out;
		}
	}

	@Override
	public IEMILAgent getEMILAgent() {
		return EMILagent;
	}
	
	@Override
	public boolean sendMessage(IEMILMessage message) {
		//ignore
		return false;
	}
   
	@Override
	public boolean createHighLevelAgent() {
		// Reads this.agent, so init must have been called first.
		EMILagent = Controller.getInstance().addAgent("DRIVER", this.agent.getName() + "", this);
		return true;
	}    
}
