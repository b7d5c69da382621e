package kernel.strategy;

import kernel.Reactive_Agent;
import kernel.communication.IMessage;

/**
 * Interface IResponse_Strategy
 *   Interface for the functionalities of a response strategy in the
 *   district
 * 
 */
public interface IResponse_Strategy extends IStrategy {
	/**
	 * Binds the strategy to its agent. Requests are answered with a reply message.
	 */
	public boolean respS_Init(Reactive_Agent _agentRef);
	public IMessage respS_HandleRequest(IMessage msg);

}
