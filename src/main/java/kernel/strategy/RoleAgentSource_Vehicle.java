package kernel.strategy;

import kernel.geometry.CartesianPoint;

/**
 * This component represents a simple source for vehicle generation.
 * The source is implemented as a role agent.
 * 
 */
public class RoleAgentSource_Vehicle extends RoleAgentSource
{
	private int counter = 0;
	private double lastCreationAtTime;
	
	/**
	 * Method called for each principal agent entry per round.
	 * Every 0.95 time units of simulation time a new agent is instantiated.
	 */
	@Override
	public boolean role_RoundPrepare(long roundNumber, double simulationTime)
	{
		// One attempt every 0.95 time units. If createAgent refuses because an agent is still
		// pending, that attempt is lost but the counter still advances.
		if( simulationTime - lastCreationAtTime >= 0.95 )
		{
			lastCreationAtTime = simulationTime;
			
			CartesianPoint agentPos = agent.getReferencePoint();
			createAgent("vehicle", "RandomVehicle" + counter++, agentPos.getX() + 0.004, agentPos.getY() + 0.004);
		}
		
		return super.role_RoundPrepare(roundNumber,simulationTime);
	}
}
