package kernel.strategy;

import nordetia.iface.IDefaultConfigurable;

/**
 * Interface IBehaviorPlan
 *  The basic interface for all agent behavior plans
 * 
 */

public interface IBehaviorPlan extends IDefaultConfigurable {
    /**
     * planStep advances the plan, and planStart and planStop bound its run.
     */
    public abstract void planStep();
    public abstract void planStart();
    public abstract void planStop();
    
}//IBehaviorPlan
