package kernel.strategy;

import nordetia.iface.IDefaultConfigurable;

/**
 * Interface IBehaviorAction
 *  Basic interface for all agent behavior actions
 * 
 */
public interface IBehaviorAction extends IDefaultConfigurable {
    /**
     * Start and stop hooks of an action. actionStep advances it and actionIsDone reports
     * completion.
     */
    public void actionStart();
    public void actionStop();

    /**
     * ActionStep
     * 
     *   Executes the next step of the action
     *         
     * @pre true
     * @post true
     */
    public void actionStep();

    /**
     * ActionIsDone
     * 
     *  Returns whether the action has been finished or not
     *         
     * @pre true
     * @post true
     */
    public boolean actionIsDone();
    
}//IBehaviorAction
