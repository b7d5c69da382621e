package kernel.strategy;

import kernel.Region;
import kernel.communication.IMessage;

/**
 * Interface IRegion_Strategy
 *   Interface for the functionalities of a region strategy in the
 *   system.
 * 
 */
public interface IRegion_Strategy extends IStrategy {
	/**
	 * Binds the strategy to its region. Requests are answered with a reply message.
	 */
	public boolean regS_Init(Region _refSite);
	public IMessage regS_HandleRequest(IMessage msg);

}
