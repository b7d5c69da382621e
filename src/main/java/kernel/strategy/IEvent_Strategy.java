package kernel.strategy;

import kernel.Entity;
import kernel.communication.IMessage;

/**
 * Interface IEvent_Strategy
 *   Interface for the functionalities of an event processing
 *   strategy in the district
 * 
 */
public interface IEvent_Strategy extends IStrategy {
	/**
	 * Binds the strategy to an entity. Each round uses RoundPrepare and RoundRun, and external
	 * events arrive through HandleExternalEvent.
	 */
	public boolean eventS_Init(Entity employedEntity);
	public boolean eventS_RoundPrepare(long round, double elapsedTime);
	public boolean eventS_RoundRun(long round, double elapsedTime,
			double timeStep);
	public boolean eventS_HandleExternalEvent(IMessage msg);

}
