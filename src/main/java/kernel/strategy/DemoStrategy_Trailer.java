/*
 * Makes an agent trail the nearest perceived "bus" agent and keep the gap it had when it first saw
 * that bus. cognS_Init must run first because it stores the agent that every other method reads.
 * Each round, cognS_Cognize either picks the tractor from the "scanareas0" perception area or
 * checks that it is still in view. When the tractor is missing, it sends a sink or transport
 * request to a nearby agent. eventS_RoundRun then steers toward the tractor's recorded position,
 * and eventS_RoundPrepare empties the reused target lists beforehand.
 */
package kernel.strategy;

import nordetia.DOMElement;

import java.util.Collection;

import kernel.Entity;
import kernel.Proactive_Agent;
import kernel.Reactive_Agent;
import kernel.communication.IMessage;
import kernel.communication.MessageFactory;
import kernel.geometry.CartesianPoint;
import kernel.geometry.Distance;
import kernel.geometry.GeomCircle;
import kernel.geometry.ScanArea;
import kernel.identification.CategoryRegistry;

public class DemoStrategy_Trailer implements ICognitive_Strategy, IEvent_Strategy, IResponse_Strategy 
{
	//~ Instance fields ...
	
	private Collection<Distance> areas = null;
	private Collection<Distance> neighbors = null;
	private IProactive_Agent proactiveAgent;
	private double direction;
	private double velocity;
	
	/**
	 * Set only in cognS_Cognize and never cleared in this class, so the first chosen bus stays the
	 * tractor.
	 */
	private GeomCircle tractor = null;
	private CartesianPoint oldTractorPos = new CartesianPoint(0.0, 0.0);
	/**
	 * Distance to the tractor at the moment it was chosen; eventS_RoundRun tries to keep this gap.
	 */
	private double distanceConstraint;
	
	
	
    public DemoStrategy_Trailer()
    {
    }
    
	@Override
	public IMessage respS_HandleRequest(IMessage requestMsg)
	{
		return null;
	}

	@Override
	public DOMElement getDOMElement()
	{
		return null;
	}

	@Override
	public boolean makePersistentDOM(boolean complete)
	{
		return false;
	}

	@Override
	public boolean respS_Init(Reactive_Agent reactiveAgent)
	{
		return false;
	}

	@Override
	public boolean setDOMElement(DOMElement element)
	{
		return false;
	}

	@Override
	public boolean updateDOM(boolean complete)
	{
		return false;
	}

	@Override
	public boolean eventS_HandleExternalEvent(IMessage eventMsg)
	{
		return false;
	}

	@Override
	public boolean eventS_Init(Entity entity)
	{
		return false;
	}

	@Override
	public boolean eventS_RoundPrepare(long roundNumber, double simulationTime)
	{
		if (areas != null)
			areas.clear();
		
		if (neighbors != null)
		    neighbors.clear();

		
		return false;
	}
	
	
	/**
	 * Fits the given direction to be within limits of -pi .. pi .
	 * 
	 * @param phi The unlimited direction.
	 * @return The limited direction.
	 */
	private double normalizeDirection(double phi)
	{
		// Wraps once only: 4.0 becomes 4.0 - 2π ≈ -2.283, but values beyond ±3π stay out of range.
		if (phi > Math.PI)
			phi -= 2.0 * Math.PI;
		
		if (phi < -Math.PI)
			phi += 2.0 * Math.PI;
		
		return phi;
	}
	
	@Override
	public boolean eventS_RoundRun(long roundNumber, double simulationTime,
			double duration)
	{
		if (tractor != null)
		{
			// Aims at the position recorded in the previous run rather than the live one. With a
			// gap of 7, a constraint of 5 and a duration of 0.5, the velocity is (7 - 5) / 0.5 =
			// 4. When the agent is closer than the constraint, the velocity goes negative.
			double moveDist = proactiveAgent.getReferencePoint().distanceToPoint(oldTractorPos) - distanceConstraint;
			double moveAng = proactiveAgent.getReferencePoint().angleToPoint(oldTractorPos);
			direction = normalizeDirection(moveAng);
			
			velocity = moveDist / duration;
			
			// Copies the tractor's current point only after the move has been computed, so the
			// next round steers toward where the tractor stands now.
			oldTractorPos.setPoint(tractor);
		}
		
		// With no tractor, direction is the value read in cognS_Cognize and velocity keeps its
		// initial 0.0, so the agent holds still.
		proactiveAgent.setDirection(direction);
		proactiveAgent.setVelocity(velocity);
		
		return false;
	}


	@Override
	public boolean cognS_Cognize(long roundNumber, double simulationTime)
	{
		//~ Get current direction ...
		direction = proactiveAgent.getDirection();
		
		
		//~ Get cognition area ...
		ScanArea cognitionArea = proactiveAgent.getPerceptionArea("scanareas0");
        
		
		
		//~ Follow our tractor ...
		if (tractor == null)
		{
			cognitionArea.updateAgentTargets(true, true);
			// Passes the old collection in for reuse and keeps the one returned.
			neighbors = cognitionArea.getAgentTargets(neighbors, "cogn");
			
			for (Distance entry: neighbors)
			{
				GeomCircle c = (GeomCircle)entry.getTarget();
					
				// Picks the closest bus: with buses at distances 6 and 4, the one at 4 wins, and
				// on a tie the first one seen is kept.
				if (c.getAgentCategory().is("bus"))
					if (tractor == null || distanceConstraint > entry.getDistance())
					{
						tractor = c;
						distanceConstraint = entry.getDistance();
						oldTractorPos.setPoint(c);
					}
			}
			
			return true;
		}
		else
		{
			cognitionArea.updateAgentTargets(true, false);
			neighbors = cognitionArea.getAgentTargets(neighbors, "cogn");

			boolean foundBus = false;
			
			for (Distance entry: neighbors)
			{
				GeomCircle c = (GeomCircle)entry.getTarget();
				
				// Compares by reference, so only the exact tractor object counts as found.
				if (c == tractor)
				{
					foundBus = true;
					break;
				}
			}
			
			// Only searched when the tractor is out of view. Sink is tested before transporter for
			// each entry, and the first match of either ends the loop, so at most one request goes
			// out per round.
			if (!foundBus)
				for (Distance entry: neighbors)
				{
					GeomCircle c = (GeomCircle)entry.getTarget();
					
					//~ Drop into the sink ...
					if ((c.getAgentCategory()).is(CategoryRegistry.getInstance().getCategory("sink")))
					{
						IMessage msg = MessageFactory.getInstance().newInteragentCommunicationMessage(
								proactiveAgent.getID(), 
								((Entity)c.getOwner()).getID());
						msg.addContentItem("ACTION_SINK", proactiveAgent);
						proactiveAgent.inquireAgent((Entity)c.getOwner(), msg);
						
						System.out.println("---> TRAILER DESTROYED");
						break;
					}
					
					//~ Hand this agent over to the transporter ...
					if ((c.getAgentCategory()).is(CategoryRegistry.getInstance().getCategory("transporter")))
					{
						IMessage msg = MessageFactory.getInstance().newInteragentCommunicationMessage(
								proactiveAgent.getID(), 
								((Entity)c.getOwner()).getID());
						msg.addContentItem("ACTION_TRANSPORT", proactiveAgent);
						proactiveAgent.inquireAgent((Entity)c.getOwner(), msg);
						break;
					}
				}
				
			return true;
		}
	}
	
	@Override
	public boolean cognS_Init(Proactive_Agent proactiveAgent)
	{
		this.proactiveAgent = proactiveAgent;
		
		return true;
	}

}
