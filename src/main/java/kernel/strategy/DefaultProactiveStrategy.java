/*
 * A base proactive strategy that runs named actions and plans for an agent. On each cognition step
 * it caches the agent's velocity and direction and advances the active plan; on each round it
 * advances every active action, adds to the time and distance statistics, and writes velocity and
 * direction back to the agent. Subclasses register actions and plans, then start, stop or switch
 * them. cognS_Init must set the agent before cognition or rounds run, and the statistics are kept
 * in the "statistical_data" part of the configuration element.
 */
package kernel.strategy;

import nordetia.DOMElement;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kernel.Entity;
import kernel.Proactive_Agent;
import kernel.Reactive_Agent;
import kernel.communication.IMessage;

public class DefaultProactiveStrategy implements IResponse_Strategy, IEvent_Strategy, ICognitive_Strategy {


    protected IProactive_Agent agent;
    protected DOMElement element;

    protected Map<String, IBehaviorPlan> plans = new ConcurrentHashMap<String, IBehaviorPlan>();
    protected Map<String, IBehaviorAction> actions = new ConcurrentHashMap<String, IBehaviorAction>();

    protected IBehaviorPlan activePlan = null;
    protected Map<String, IBehaviorAction> activeActions = new ConcurrentHashMap<String, IBehaviorAction>();

    protected long roundNumber;
    protected double simulationTime;
    protected double roundDuration;
    
    protected double velocity;
    protected double direction;
    protected double time = 0.0;
    protected double  distance = 0.0;
    
    /**
     * Final and returns false, so subclasses cannot hook into reactive initialization.
     */
    public final boolean respS_Init( Reactive_Agent reactiveAgent ) {

    	return false;
    	
    }

    public IMessage respS_HandleRequest( IMessage requestMsg ) {

    	// The request is handed back unchanged; subclasses add reply content and then call this.
    	return requestMsg;

    }

    public final boolean eventS_Init( Entity entity ) {

    	return false;

    }

    public boolean eventS_RoundPrepare( long roundNumber, double simulationTime ) {

    	this.roundNumber = roundNumber;
    	this.simulationTime = simulationTime;

    	return false;
    	
    }

    public boolean eventS_RoundRun( long roundNumber, double simulationTime, double duration ) {

    	this.roundNumber = roundNumber;
    	roundDuration = duration;
    	this.simulationTime = simulationTime;
    	time += duration;
    	// Uses the velocity from the last cognition step or as changed by actions, e.g. velocity 2
    	// for duration 0.5 adds 1 to distance.
    	distance += velocity*duration;

    	// Actions can be removed while iterating, because the iterators of a ConcurrentHashMap do
    	// not throw on concurrent changes.
    	for ( String actionKey : activeActions.keySet() ) {
    		
    		IBehaviorAction action = activeActions.get( actionKey );
    		
    		action.actionStep();

    		if (action.actionIsDone() ) {

    			activeActions.remove( actionKey );

    		}
    		
    	}

    	// Writes back the values that cognition and actions may have changed during this round.
    	agent.setVelocity( velocity );
    	agent.setDirection( direction );

    	return false;
    	
    }

    public boolean eventS_HandleExternalEvent( IMessage eventMsg ) {

    	return false;
    	
    }

    public boolean cognS_Init( Proactive_Agent proactiveAgent ) {

    	agent = proactiveAgent;
    	
    	return false;
    	
    }

    public boolean cognS_Cognize( long roundNumber, double simulationTime ) {

    	velocity = agent.getVelocity();
    	direction = agent.getDirection();

    	this.roundNumber = roundNumber;
    	this.simulationTime = simulationTime;

    	if ( activePlan != null ) {
    		
    		activePlan.planStep();
    		
    	}

    	return false;
    	
    }

    public DOMElement getDOMElement() {

		return element;
		
	}

	public boolean setDOMElement( DOMElement element ) {

		this.element = element;
		
		// A missing attribute counts as 0, so statistics start from zero.
		time = Double.parseDouble( element.getAttributeValueEx("statistical_data", "time", "0" ));
		distance = Double.parseDouble( element.getAttributeValueEx("statistical_data", "distance", "0" ));

		return true;
		
	}

    public boolean makePersistentDOM(boolean complete) {
	     this.element.setAttributeValue("statistical_data", "time", (time+""));
	     this.element.setAttributeValue("statistical_data", "distance", (distance+""));
	     
	     return true;
    }

    public boolean updateDOM(boolean complete) {
    	return false;
}

    /**
     * The first registration under a name wins; later ones are refused and return false.
     */
    protected boolean registerAction( IBehaviorAction action, String name ) {

    	if ( actions.containsKey( name ) == false ) {

    		actions.put( name, action );

    		return true;

    	}

    	return false;

    }

    protected IBehaviorAction getAction( String name ) {

    	return actions.get( name );

    }

    protected boolean startAction( String name ) {

    	IBehaviorAction action = actions.get( name );

    	// An action starts only if it is done, so starting one that is already running returns
    	// false and leaves it alone.
    	if ( action.actionIsDone() ) {

    		action.actionStart();
            
    		activeActions.put( name, action );

    		return true;

    	}

    	return false;

    }

    protected boolean stopAction( String name ) {

    	IBehaviorAction action = actions.get( name );

    	// Returns false for an unknown name or for an action that has already finished.
    	if ( action != null ) {

    		if ( action.actionIsDone() == false ) {

    			action.actionStop();

    			activeActions.remove( name );

    			return true;

    		}

    	}

    	return false;

    }

    protected boolean stopAllActions() {

    	// Every active action is stopped before the map is cleared.
    	for ( IBehaviorAction action : activeActions.values() ) {

    		action.actionStop();

    	}

    	activeActions.clear();

    	return true;

    }

    protected boolean registerPlan( IBehaviorPlan plan, String name ) {

    	if ( plans.containsKey( name ) == false ) {

    		plans.put( name, plan );

    		return true;

    	}

    	return false;

    }

    protected boolean changePlan( String name ) {

    	// The current plan is stopped before the new one starts, so switching to the plan already
    	// active restarts it; an unknown name leaves the active plan as it is.
    	if ( plans.containsKey( name ) ) {

    		if ( activePlan != null ) {

    			activePlan.planStop();

    		}

    		activePlan = plans.get( name );

    		activePlan.planStart();

    		return true;

    	}

    	return false;

    }

}
