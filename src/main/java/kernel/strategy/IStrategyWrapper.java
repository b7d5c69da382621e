/*
 * Declares the per-agent strategy hooks: binding an agent, receiving perceived regions, agents and
 * messages, producing actions for a time step, and creating a high-level agent.
 */
package kernel.strategy;

import java.util.List;

import kernel.communication.IMessage;

public interface IStrategyWrapper
{
	public void init(IProactive_Agent _agent);
	
	public String addRegionPerceived(double timeStep, String percSector, String event, int id, String typeSet);
	public String addAgentPerceived(double timeStep, String percSector, String event, int id, String typeSet, double v, double dPhi, String regionTypeSet);
	public String communicationMsg(IMessage eventMsg);
	
	public List<String> determineAction(double timeStep);
	
	public boolean createHighLevelAgent();
}
