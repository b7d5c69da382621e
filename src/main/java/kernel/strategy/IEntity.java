package kernel.strategy;

import kernel.District;
import kernel.Entity;
import kernel.communication.IIntermediary;
import kernel.communication.IMessage;
import kernel.communication.IMessageAcceptorInfo;

/**
 * Interface IEntity
 *   Basic interface for all entities in the system
 * 
 */
public interface IEntity extends IMessageAcceptorInfo {   
    // ----- Member access functions -----

    /**
     * Get the district reference.
     */
	District getDistrict();

    /**
     * Get the intermediary reference.
     */
	IIntermediary getIntermediary();
	
    // ----- Basic Operations -----
    /**
     * InquireAgent
     *  inquires whether an agent is working on / has knowledge about
     *  a certain topic defined by the message
     * @pre    none
     * @post   none
     */        
    public IMessage inquireAgent(Entity _inquirer, IMessage msgTopic);

}
