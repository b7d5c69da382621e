/*
 * Steers a car agent. cognS_Cognize scans "scanareas0" for boundary lines that have no region on
 * one side and for nearby agents. From these it sets goForward, foundBorder and evadeDir, messages
 * any sink-category agent after round 130, and writes a trace of the lines it saw into the agent's
 * "info" DOM attribute. eventS_RoundRun then either drives forward, easing the heading toward a
 * desired direction taken from the current region or drifting randomly, or stops and turns in the
 * evade direction. cognS_Init must run first, since it stores the agent, seeds the desired
 * direction and creates the "info" attribute.
 */
package kernel.strategy;

import static java.lang.Math.PI;

import nordetia.DOMElement;

import java.util.Collection;
import java.util.Iterator;
import java.util.Random;

import kernel.Entity;
import kernel.Proactive_Agent;
import kernel.Region;
import kernel.communication.IMessage;
import kernel.communication.MessageFactory;
import kernel.geometry.Distance;
import kernel.geometry.GeomCircle;
import kernel.geometry.GeomLine;
import kernel.geometry.ScanArea;
import kernel.identification.CategoryRegistry;

public class DemoStrategy_Car implements IEvent_Strategy, ICognitive_Strategy
{
	// =============================================================================
	// Methods
	// =============================================================================

	// Methods of Interface "IEventStrategy"
	public boolean eventS_Init(Entity owner)
	{
		return false;
	}

	public boolean eventS_RoundPrepare(long roundNum, double timeStamp)
	{

		if (areas != null)
			areas.clear();

		if (neighbors != null)
			neighbors.clear();

		return false;
	}
	
	/**
	 * Either +1 or -1; it sets the sign of the turn taken while stopped.
	 */
	private int evadeDir = 1;
	/**
	 * Number of consecutive rounds spent stopped.
	 */
	private int notForwardCount = 0;
	/**
	 * Counts calls to eventS_RoundRun rather than the simulation's round number; it gates the
	 * first 10 rounds and the sink messages after round 130.
	 */
	private int roundCount = 0;
	public boolean eventS_RoundRun(long roundNum, double timeStamp,	double deltaTime)
	{

		roundCount++;
		
		double direction = proactiveAgent.getDirection();
		double velocity = proactiveAgent.getVelocity();

		if (goForward)
		{	// following last desired direction
			notForwardCount = 0;
			// Moving forward needs a speed of at least 1.0.
			if (velocity < 1.0)
				velocity = 1.0;

			// About one round in five nudges velocity by 0.02 × (u − 0.4), with u in [0, 1). That
			// range is [-0.008, 0.012), so the nudge tends upward.
			int q = Math.abs(rand.nextInt())%5;
			if (q == 1)
				velocity += 0.02 * (rand.nextDouble()-0.4);
		
			// direction
			double changeSpeed = 0.02;
			// A region heading takes priority and is followed five times faster, at 0.1 instead of
			// 0.02.
			if ((currentArea != null) && (currentArea.isDirectionValid()))
			{
				desDirection = currentArea.getDirection();
				changeSpeed = 0.1;
			}
			else
			{
				// Without a region heading, about one round in five the desired direction wanders
				// by up to ±0.05π.
				q = Math.abs(rand.nextInt())%5;
				if (q == 1)
						desDirection += 0.1 * PI * (rand.nextDouble()-0.5);
			}
			if (direction > PI)
				direction -= 2*PI;
			if (direction < -PI)
				direction += 2*PI;

			// Unwraps the target so the gap is at most π. Example: direction 3.0 and desDirection
			// -3.0 give a gap of -6.0, so the target becomes 3.283 and the car turns 0.283 across
			// ±π instead of 6.0 the long way.
			if (desDirection - direction > PI)
				desDirection -= 2*PI;
			if (desDirection - direction < -PI)
				desDirection += 2*PI;
			
			// The first 9 rounds snap to the target. After that each round closes a fraction of
			// the gap; for example, a gap of 0.283 at rate 0.02 turns 0.00566.
			if (roundCount < 10)
				direction = desDirection;
			else
				direction += (desDirection - direction) * changeSpeed;
		}
		else
		{	// head back if stuck
			velocity = 0;
			
			notForwardCount++;
			// After more than 20 stopped rounds, this turn goes in the +1 direction, overriding
			// cognition's choice.
			if (notForwardCount > 20)
			{	// to quit last rotation
				evadeDir = 1;
				if (direction < -PI)	direction += 2*PI;
				if (direction > PI)		direction -= 2*PI;
			}
			
			// Turns by a random step of up to 0.05π in the evade direction.
			direction += evadeDir * rand.nextDouble() * (0.05*PI);
			
			if (foundBorder)
			{	// if possibly on border, don't turn until not on border
				if (direction < -PI)
					direction += 2*PI;
				if (direction > PI)
					direction -= 2*PI;
				// Makes the current heading the target, so when driving resumes the car keeps it
				// instead of swinging back.
				desDirection = direction;
			}
		}
		
		proactiveAgent.setDirection(direction);
		proactiveAgent.setVelocity(velocity);

		return false;
	}

	public boolean eventS_HandleExternalEvent(final IMessage eventMsg)
	{
		return false;
	}

	// Methods of Interface "ICognitiveStrategy"
	public boolean cognS_Init(Proactive_Agent owner)
	{
		proactiveAgent = owner;
		proactiveAgent.getDOMElement().addAttribute("info", "0");
		// take current direction as first target direction
		// (avoiding sudden switch in first round)
		desDirection = proactiveAgent.getDirection();
		return true;
	}

	public boolean cognS_Cognize(long roundNum, double timeStamp)
	{
		String infoString = "";
		
		// move if no obstacle and not heading back
		goForward = true;
		// The flags are recomputed from scratch on every scan.
		foundBorder = false;
		evadeDir = 1;
		
		currentArea = proactiveAgent.getDistrict().findRegion(
				proactiveAgent.getReferencePointID(),
				proactiveAgent.getReferencePoint());

		ScanArea cognitionArea = proactiveAgent.getPerceptionArea("scanareas0");
		
		cognitionArea.updateRegionTargets(true, false);
		areas = cognitionArea.getRegionTargets(areas);
		
		int leftCnt = 0;
		int rightCnt = 0;
		for (Iterator<Distance> iter = areas.iterator(); iter.hasNext();)
		{
			Distance entry = iter.next();
			GeomLine c = (GeomLine) entry.getTarget();
			// Each line seen adds "R<id1>/<id2>/<distance>, " to the trace, including lines that
			// do not block.
			infoString += "R" + c.getRegion1ID() + "/" + c.getRegion2ID() + "/" + entry.getDistance() + ", ";
			// A line with a region on both sides is passable; only a side with -1 blocks the car.
			if ((c.getRegion1ID() != -1) && (c.getRegion2ID() != -1))
				continue;
			// this blocks the movement...
			goForward = false;
			// possibly found border -> don't turn angle last scan direction
			foundBorder = true;
			// Hits in the "cognRight" or "cognRightO" scan parts count as right; any other part
			// counts as left.
			if (entry.getRefInformation().equalsIgnoreCase("cognRight")
					|| entry.getRefInformation().equalsIgnoreCase("cognRightO"))
				rightCnt++; 
			else
				leftCnt++;
		}	
	
		cognitionArea.updateAgentTargets(false, false);
		neighbors = cognitionArea.getAgentTargets(neighbors);
		for (Iterator<Distance> iter = neighbors.iterator(); iter.hasNext();)
		{
			Distance entry = iter.next();
			GeomCircle c = (GeomCircle) entry.getTarget();
			// this blocks the movement...
			goForward = false;
			if (entry.getRefInformation().equalsIgnoreCase("cognRight")
					|| entry.getRefInformation().equalsIgnoreCase("cognRightO"))
				rightCnt++; 
			else
				leftCnt++;
			// After 130 runs, each sink seen is sent a message from this agent to the sink,
			// carrying this agent under ACTION_SINK.
			if (c.getAgentCategory().is(CategoryRegistry.getInstance().getCategory("sink")) && (roundCount > 130))
			{
				IMessage msg = MessageFactory.getInstance().newInteragentCommunicationMessage(proactiveAgent.getID(), ((Entity)c.getOwner()).getID());
				msg.addContentItem("ACTION_SINK", proactiveAgent);
				proactiveAgent.inquireAgent((Entity)c.getOwner(), msg);
			}
		}

		// decide direction to evade opposite to where most entities were found
		if (leftCnt < rightCnt)
			evadeDir = -1;
		else
			evadeDir = 1;
		
		// Overwrites the trace from the previous scan.
		proactiveAgent.getDOMElement().setAttributeValue("info", infoString);
		
		return true;
	}
	
	public DOMElement getDOMElement()
	{
		return null;
	}

	public boolean setDOMElement(DOMElement element)
	{
		return false;
	}
			
	public boolean makePersistentDOM(boolean bForce)
	{
		return false;
	}

	public boolean updateDOM(boolean bForce)
	{
		return false;
	}

	
	// =========================================================================
	// Member Data
	// =========================================================================
	private Proactive_Agent proactiveAgent;
	private Collection<Distance> areas = null;
	private Collection<Distance> neighbors = null;
	/**
	 * Target heading in radians; it is seeded from the agent's heading in cognS_Init so the first
	 * round does not switch direction suddenly.
	 */
	private double desDirection;
	private Random rand = new Random();
	private Region currentArea;
	private boolean goForward = true;
	private boolean foundBorder = false;
}
