package kernel.strategy;

import kernel.Proactive_Agent;

/**
 * Interface ICognitive_Strategy
 *   An interface for a cognitive strategy that works on perceived
 *   information in conjunction with an interpretative strategy.
 * 
 */
public interface ICognitive_Strategy extends IStrategy {
	  /**
	   * Binds the strategy to its agent. Cognize is then given the round number and elapsed time.
	   */
	  public boolean cognS_Init(Proactive_Agent _agentRef);
	  public boolean cognS_Cognize(long round, double elapsedTime);
}
