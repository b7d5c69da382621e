/*
 * Turns a pedestrian's per-step perception callbacks into self-addressed assertions, using the
 * same current-step and previous-step id tracking as the car wrapper. A run starts when a target
 * appears, and it ends when the pedestrian collides with that target. Its duration goes into a
 * list shared by every instance. When the list holds as many durations as there are instances, the
 * average is computed and each instance is sent a faster or slower sanction. The currentRegion,
 * roadAhead and roadCrossed fields follow the pedestrian from lawn onto road and back, producing
 * the road-ahead and road-crossed assertions.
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

public class EMILS_Wrapper_Ped implements IStrategyWrapper, IEMILAgentWrapper
{
    /**
     * REG_LAWN equals the int default, so a new pedestrian counts as being on lawn.
     */
    private static int REG_LAWN = 0;
    private static int REG_ROAD = 1;
	
    private int currentRegion;
    /**
     * Both flags are reset when a new run starts, so each run can assert road ahead and road
     * crossed once.
     */
    private boolean roadAhead, roadCrossed;
    private java.io.PrintStream logstream;
    private DecimalFormat df = new DecimalFormat("0.0000");
    private IProactive_Agent agent;
    private IEMILAgent EMILagent;
    
    private Map<Integer,String> percAgentsAdded = new HashMap<Integer,String>();
    private Set<Integer> percAgentsRemoved = new HashSet<Integer>();
    private Set<Integer> actCollisions = new HashSet<Integer>();
    private Map<Integer,String> percRegionsAdded = new HashMap<Integer,String>();
    private Set<Integer> percRegionsRemoved = new HashSet<Integer>();
    private List<IEMILMessage> resultList = new LinkedList<IEMILMessage>();
    private boolean active;

    /**
     * Counts every constructed instance; the average waits until this many durations have been
     * collected.
     */
    private static int numberOfAgents;
    private static List<EMILS_Wrapper_Ped> allAgents;
    /**
     * Durations collected since the last average; cleared once the average is computed.
     */
    private static List<Double> timesToReachTarget;
    private static double avgTime;
    private double startTime;
    /**
     * Duration of this instance's most recently completed run, compared against avgTime.
     */
    private double duration;

    
    /**
     * Constructor.
     */
    public EMILS_Wrapper_Ped()
    {
    	logstream = System.out;
    	// The shared lists are created by the first instance and then reused by all later ones.
    	numberOfAgents++;
    	if (timesToReachTarget == null)
    		timesToReachTarget = new LinkedList<Double>();
    	if (allAgents == null)
    		allAgents = new LinkedList<EMILS_Wrapper_Ped>();
    	allAgents.add(this);
    }


	@Override
	public String addAgentPerceived(double timeStep, String percSector, String event, int id, String typeSet, double v, double dPhi, String regionTypeSet) {
		if (!percAgentsRemoved.contains(id) && !percAgentsAdded.containsKey(id)) {
			if (event.equals("APPEAR")) {
				// A target appearing starts a run only while inactive; the step time is kept as
				// startTime.
				if (!active && typeSet.contains("TARGET")) {
					//new message: agent target area appeared -> start
					EMILagent.processMessage(new EMILMessage(agent.getName(), agent.getName(), Modal.ASSERTION, new StringContent(timeStep, "E20-targetappeared", id)));
					roadAhead = false;
					roadCrossed = false;
					active = true;
					startTime = timeStep;
				}
				else if (typeSet.contains("CAR") && active && regionTypeSet.contains("road")) {
					//new message: car on road
					EMILagent.processMessage(new EMILMessage(agent.getName(), agent.getName(), Modal.ASSERTION, new StringContent(timeStep, "E22-caronroad", id)));
				}
			}
		}
		if (percAgentsAdded.containsKey(id)) {
			if (event.equals("COLLISION") && !actCollisions.contains(id)) {
				if (active) {
					if (typeSet.contains("TARGET")) {
						//new message: ped reached target
						EMILagent.processMessage(new EMILMessage(agent.getName(), agent.getName(), Modal.ASSERTION, new StringContent(timeStep, "E21-targetreached", id)));
						active = false;
						
						// For example, a run that starts at 12.0 and reaches the target at 47.5
						// gives 35.5.
						duration = timeStep - startTime;//calc the duration
						timesToReachTarget.add(duration);//collect all durations
						
						// With three instances, the third arrival triggers the average: durations
						// 30, 35.5 and 40 give 105.5 / 3 ≈ 35.17.
						if (timesToReachTarget.size() == numberOfAgents) {//got all durations
							avgTime = 0;
							for(double t: timesToReachTarget) {
								avgTime += t;			//add up all durations
							}
							avgTime = avgTime / timesToReachTarget.size();//calc the average duration
							timesToReachTarget.clear();
							
							// Every registered instance is valued with its own stored duration,
							// including instances that finished earlier.
							for (EMILS_Wrapper_Ped e: allAgents) {//call for all agents the send function for performance valuation 
								e.sendPerformanceValuation(timeStep);
							}
						}
					}
					else if (typeSet.contains("CAR")) {
						//new message: ped collided with car
						EMILagent.processMessage(new EMILMessage(agent.getName(), agent.getName(), Modal.ASSERTION, new StringContent(timeStep, "E23-collwithcar", id)));
					}
				}
				// Marked even when inactive, so each collision id is handled at most once until it
				// leaves perception.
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
		percAgentsRemoved.remove(id);
		return "";
	}


	@Override
	public String addRegionPerceived(double timeStep, String percSector, String event, int id, String typeSet) {
		if (event.equals("ENTER")) {
			if (active) {
				if (typeSet.contains("lawn")) {
					// Moving from road onto lawn counts as crossing the road; entries are ignored
					// while inactive, so currentRegion keeps its value then.
					if (currentRegion == REG_ROAD) {
						//new message: road crossed
						EMILagent.processMessage(new EMILMessage(agent.getName(), agent.getName(), Modal.ASSERTION, new StringContent(timeStep, "E24-roadcrossed", id)));
						roadAhead = false;
						roadCrossed = true;
					}
					currentRegion = REG_LAWN;
				}
				else if (typeSet.contains("road")) {
					currentRegion = REG_ROAD;
				}
			}
		}
		else {
			//something entered perception area
			if (!percRegionsRemoved.contains(id) && !percRegionsAdded.containsKey(id)) {
				// Asserted at most once per run: only for a new road id, while active on lawn, and
				// before the road is crossed.
				if (event.equals("APPEAR") && active && typeSet.contains("road") && !roadAhead && !roadCrossed && currentRegion == REG_LAWN) {
					//new message: road ahead
					EMILagent.processMessage(new EMILMessage(agent.getName(), agent.getName(), Modal.ASSERTION, new StringContent(timeStep, "E25-roadahead", id)));
					roadAhead = true;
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
	 * Works like the car version: clears collision marks of vanished ids and rotates this step's
	 * ids into the previous-step sets.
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
			logstream = new java.io.PrintStream("logs\\log_PED_" + _agent + ".txt");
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
    
    /**
     * For example, a duration of 30 against an average of 35.17 sends E30; a duration equal to the
     * average sends nothing.
     */
    private void sendPerformanceValuation(double time) {
    	
    	
    	//time difference between each participant and the avg value
    	if (duration - avgTime < 0) {
    		EMILagent.processMessage(new EMILMessage(agent.getName(), agent.getName(), Modal.SANCTION, new StringContent(time, "E30-fasterthanAVG", 0)));
    	}
    	else if (duration - avgTime > 0) {
    		EMILagent.processMessage(new EMILMessage(agent.getName(), agent.getName(), Modal.SANCTION, new StringContent(time, "E31-slowerthanAVG", 0)));
    	}
    }

	@Override
	public boolean createHighLevelAgent() {
		// Reads this.agent, so init must have been called first.
		EMILagent = Controller.getInstance().addAgent("PEDESTRIAN", this.agent.getName() + "", this);
		return true;
	}    
}
