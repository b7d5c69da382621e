/*
 * Writes one agent's perceptions as timestamped text log lines and returns no actions. Per round,
 * addAgentPerceived and addRegionPerceived record each perceived ID into the "added" maps and
 * remove it from the "removed" sets. At round end, determineAction reports everything still in the
 * "removed" sets as disappeared and moves this round's IDs into those sets. Thus an ID logs as
 * disappeared when it was perceived in one round but not the next. init must run before any
 * perception call because every log line reads agent.getID().
 */
package kernel.strategy;

import emil.agent.IEMILAgent;
import emil.agent.IEMILAgentWrapper;
import emil.message.IEMILMessage;

import java.io.PrintStream;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kernel.communication.IMessage;

public class EMILS_Wrapper implements IStrategyWrapper, IEMILAgentWrapper
{
	//~ Instance fields ...
	
	private PrintStream logstream;

	/**
	 * Four fixed decimals, so 1234.5 prints as "1234.5000".
	 */
	private DecimalFormat df = new DecimalFormat("0.0000");
	
	private IProactive_Agent agent;
	
	/**
	 * Agent ID to region type set, for agents reported so far this round.
	 */
	private Map<Integer, String> percAgentsAdded = new HashMap<Integer, String>();
	/**
	 * IDs seen last round and not yet re-seen this round.
	 */
	private Set<Integer> percAgentsRemoved = new HashSet<Integer>();
	/**
	 * Agents with a logged collision; cleared when the agent disappears.
	 */
	private Set<Integer> actCollisions = new HashSet<Integer>();
	
	private Map<Integer, String> percRegionsAdded = new HashMap<Integer, String>();
	private Set<Integer> percRegionsRemoved = new HashSet<Integer>();
	
	
	
	//~ Constructors ...
	
	
	public EMILS_Wrapper()
	{
	    logstream = System.out;
	}
	
	@Override
	public String addAgentPerceived(double msgTimeInMilliseconds, String source,
			String msgContentEvent, int agentId, String agentTypeSet, double speed, double direction, String regionTypeSet)
	{
		// Logs only a first sighting: an agent neither seen last round nor already reported this
		// round.
		if (!percAgentsRemoved.contains(agentId) && !percAgentsAdded.containsKey(agentId))
			if (msgContentEvent.equals("APPEAR"))
		    {					   
			    logstream.println("MSG AT TIME " + df.format(msgTimeInMilliseconds) + " (MODAL A) FROM AGENT " + 
					              agent.getID() + ": " + agentTypeSet + " Agent " + agentId + " APPEARED IN PERCEPTION AREA " + source + " ON REGION TYPE " + regionTypeSet);
			}
		    else
			{					   
			    logstream.println("MSG AT TIME " + df.format(msgTimeInMilliseconds) + " (MODAL A) FROM AGENT " + 
				                  agent.getID() + ": " + agentTypeSet + " Agent " + agentId + ": " + msgContentEvent + " IN PERCEPTION AREA " + source + " ON REGION TYPE " + regionTypeSet);
			}
				  
				
		// True only on a second or later report in the same round, since determineAction empties
		// the map each round. A collision is logged once until it is resolved; otherwise a move is
		// logged when the region type set differs from the earlier report.
		if (percAgentsAdded.containsKey(agentId))
		{
			if (msgContentEvent.equals("COLLISION") && !actCollisions.contains(agentId))
			{
				logstream.println("MSG AT TIME " + df.format(msgTimeInMilliseconds) + " (MODAL A) FROM AGENT " + 
	                              agent.getID() + ": " + agentTypeSet + " Agent " + agentId + " COLLIDED IN PERCEPTION AREA " + source + " ON REGION TYPE " + regionTypeSet);
				actCollisions.add(agentId);
			}
			else
			{
				String rts = percAgentsAdded.get(agentId);
				if (!rts.equalsIgnoreCase(regionTypeSet))						  
					logstream.println("MSG AT TIME " + df.format(msgTimeInMilliseconds) + " (MODAL A) FROM AGENT " + 
							          agent.getID() + ": " + agentTypeSet + " Agent " + agentId + " MOVED TO PERCEPTION AREA " + source + " ON NEW REGION TYPE " + regionTypeSet);
			}
		}
		
		percAgentsAdded.put(agentId, regionTypeSet);
		// Re-seeing an agent cancels its pending disappearance.
		percAgentsRemoved.remove(agentId);
		
		return "";
	}

	@Override
	public String addRegionPerceived(double msgTimeInMilliseconds, String source,
			String msgContentEvent, int regionId, String regionTypeSetAsString)
	{
		// Entering is logged on every call; other events are logged only for regions new this
		// round and absent last round.
		if (msgContentEvent.equals("ENTER"))
		{
			logstream.println("MSG AT TIME " + df.format(msgTimeInMilliseconds) + " (MODAL A) FROM AGENT " + 
                              agent.getID() + ": " + " REGION " + regionId + " WAS ENTERED. ATTRIBUTES=" + regionTypeSetAsString);
		}
		else
		{
			if (!percRegionsRemoved.contains(regionId) && !percRegionsAdded.containsKey(regionId))
			{
				if (msgContentEvent.equals("APPEAR"))
				{					   
				    logstream.println("MSG AT TIME " + df.format(msgTimeInMilliseconds) + " (MODAL A) FROM AGENT " + 
					                  agent.getID() + ": " + " REGION " + regionId + " APPEARED IN PERCEPTION AREA " + source + ". ATTRIBUTES=" + regionTypeSetAsString);
				}
				else
				{					   
				    logstream.println("MSG AT TIME " + df.format(msgTimeInMilliseconds) + " (MODAL A) FROM AGENT " + 
					                  agent.getID() + ": " + " REGION " + regionId + ": " + msgContentEvent + " IN PERCEPTION AREA " + source + ". ATTRIBUTES=" + regionTypeSetAsString);
				}				
			}
		}

		percRegionsAdded.put(regionId, regionTypeSetAsString);
		percRegionsRemoved.remove(regionId);
		
		return "";
	}

	@Override
	public String communicationMsg(IMessage msg)
	{
		return null;
	}

	@Override
	public List<String> determineAction(double timeInMilliseconds)
	{
        List<String> action = new LinkedList<String>();
		
		
        
        // For example, with agents {4, 7} in round 1 and only 7 in round 2, this logs 4 as
        // disappeared in round 2, and {7} becomes the removed set.
        for (Integer aid: percAgentsRemoved)
        {
        	logstream.println("MSG AT TIME " + df.format(timeInMilliseconds) + " (MODAL A) FROM AGENT " + 
                              agent.getID() + ": " + " AGENT " + aid + " DISAPPEARED FROM PERCEPTION AREA");
        	
        	if (actCollisions.contains(aid))
        	{
        		actCollisions.remove(aid);
        		logstream.println("MSG AT TIME " + df.format(timeInMilliseconds) + " (MODAL A) FROM AGENT " + 
                                  agent.getID() + ": " + " COLLISION WITH AGENT " + aid + " RESOLVED");
        	}
        }
        
        for (Integer rid: percRegionsRemoved)
        {
        	logstream.println("MSG AT TIME " + df.format(timeInMilliseconds) + " (MODAL A) FROM AGENT " + 
                              agent.getID() + ": " + " REGION " + rid + " DISAPPEARED FROM PERCEPTION AREA");
        }
        
        
        // What was perceived this round counts as removed unless it is perceived again next round
        percAgentsRemoved.clear();
        percAgentsRemoved.addAll(percAgentsAdded.keySet());
        percAgentsAdded.clear();
        
        percRegionsRemoved.clear();
        percRegionsRemoved.addAll(percRegionsAdded.keySet());
        percRegionsAdded.clear();
        
		return action;
	}

	@Override
	public void init(IProactive_Agent agent)
	{ 
		this.agent = agent;
		
		try
		{
		    // Uses the agent's string form in the file name; any failure to open the file falls
		    // back to standard output.
		    logstream = new PrintStream("logs\\log_" + agent + ".txt");
		}
		catch (Exception e)
		{
			logstream = System.out;
		}
	}

	@Override
	public IEMILAgent getEMILAgent()
	{
		return null;
	}
	
	@Override
	public void setEMILAgent(IEMILAgent iemilAgent)
	{
	}

	@Override
	public boolean sendMessage(IEMILMessage iemilMessage)
	{
		return false;
	}
	
	@Override
	public boolean createHighLevelAgent()
	{
		return false;
	}

}
