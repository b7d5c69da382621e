package kernel.strategy;

import kernel.geometry.ScanArea;

/**
 * Interface IProactive_Agent 
 *   Interface for all proactive agent implementations
 * 
 */
public interface IProactive_Agent extends IReactive_Agent {
	// ----- Perception Areas -----
	/**
	 * Add a perception area to the agent.
	 * @pre     none
	 * @post    none
	 * @return  Name of area.
	 */
	public String addPerceptionArea(double len, double angle);
	/**
	 * Looks up an area by the name returned from addPerceptionArea. That same name is used to
	 * activate and deactivate it.
	 */
	public ScanArea getPerceptionArea(String id);
	public boolean activatePerceptionArea(String name); // Activate a certain
														// perception area.
	public boolean deactivatePerceptionArea(String name); // Deactivate a
															// certain
															// perception area.
}
