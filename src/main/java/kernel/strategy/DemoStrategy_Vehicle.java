/*
 * Drives a wandering vehicle agent by splitting each round into perception and motion.
 * cognS_Cognize scans region boundaries and neighbouring agents in "scanareas0" and sends sink,
 * transporter, container and release requests. It also sets goForward, foundBorder, evadeDir and
 * currentArea, which eventS_RoundRun then turns into a new direction and velocity. cognS_Init must
 * run first: it stores the agent, seeds desDirection and adds the "info" attribute that
 * cognS_Cognize overwrites every round.
 */
package kernel.strategy;

import nordetia.DOMElement;

import java.util.Collection;
import java.util.Random;

import kernel.Entity;
import kernel.Proactive_Agent;
import kernel.Reactive_Agent;
import kernel.Region;
import kernel.communication.IMessage;
import kernel.communication.MessageFactory;
import kernel.geometry.Distance;
import kernel.geometry.GeomCircle;
import kernel.geometry.GeomLine;
import kernel.geometry.ScanArea;
import kernel.identification.CategoryRegistry;

/**
 * Defines the movement strategy of a vehicle agent.
 * The corresponding behavior is:
 * 		- Follow the direction of the current region where it is valid.
 * 		- Change speed and direction sometimes.
 * 		- Stop and turn away from region boundaries and other agents.
 */
public class DemoStrategy_Vehicle implements IEvent_Strategy, ICognitive_Strategy
{
	private Proactive_Agent proactiveAgent;
	private Collection<Distance> areas = null;
	private Collection<Distance> neighbors = null;
	private double desDirection;
	private Random rand = new Random();
	private Region currentArea;
	private boolean goForward = true;
	private boolean foundBorder = false;
	/**
	 * +1 or -1; sets which way the stopped vehicle rotates.
	 */
	private int evadeDir = 1;
	/**
	 * Counts consecutive rounds spent stopped; reset whenever the vehicle goes forward.
	 */
	private int notForwardCount = 0;
	/**
	 * Double.MAX_VALUE means not hidden: simulationTime minus it is hugely negative, so the
	 * release check cannot fire.
	 */
	private double hideTime = Double.MAX_VALUE;
	private Reactive_Agent container;
	private boolean insideContainer = false;

	
	
	public DemoStrategy_Vehicle()
	{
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


	@Override
	public boolean eventS_RoundRun(long roundNumber, double simulationTime, double duration)
	{
		int q;
		
		double direction = proactiveAgent.getDirection();
		double velocity = proactiveAgent.getVelocity();
		
		if (goForward)
		{
			notForwardCount = 0;
			
			//~ Change velocity sometimes ...
			if (velocity < 1.0) 
				velocity = 1.0;
			
			// Roughly a one-in-five chance per round. The change (r - 0.4) * 0.2 lies in [-0.08,
			// 0.12), so speed drifts upward on average, and after the 1.0 floor it can still dip
			// to about 0.92.
			q = Math.abs(rand.nextInt()) % 5;
			if (q == 1) 
				velocity += (rand.nextDouble() - 0.4) * 0.2;

			
			//~ Change direction slightly ...
			double changeSpeed = 0.02;
			// A region with a valid direction overrides the random heading and is followed five
			// times faster (0.1 against 0.02 of the remaining angle per round).
			if (currentArea != null && currentArea.isDirectionValid())
			{
				desDirection = currentArea.getDirection();
				changeSpeed = 0.1;
			}
			else
			{
				q = Math.abs(rand.nextInt()) % 5;
				if (q == 1)
					desDirection += (rand.nextDouble() - 0.5) * Math.PI / 10.0;
			}
			
			//~ Normalize directions into -Pi ... Pi ...
			if (direction > Math.PI) direction -= 2.0 * Math.PI;
			if (direction < -Math.PI) direction += 2.0 * Math.PI;
			
			// Unwraps the target so the turn takes the short way. With direction 3.0 and target
			// -3.0, the difference -6.0 is below -π, so the target becomes about 3.283 and the
			// turn is +0.283 instead of -6.0.
			if (desDirection - direction > Math.PI) 
				desDirection -= 2.0 * Math.PI;
			if (desDirection - direction < -Math.PI) 
				desDirection += 2.0 * Math.PI;
			
			// Moves a fraction of the gap each round; with a gap of 0.283 and changeSpeed 0.1, the
			// direction grows by about 0.028.
			direction += (desDirection - direction) * changeSpeed;
		}
		else
		{
			velocity = 0.0;
			notForwardCount++;
			
			// After more than 20 stopped rounds, rotation is forced to the positive side, whatever
			// cognS_Cognize chose.
			if (notForwardCount > 20)
			{
				evadeDir = 1;
				if (direction < -Math.PI)
					direction += 2.0 * Math.PI;
				if (direction > Math.PI)
					direction -= 2.0 * Math.PI;
			}
			
			// Turns by up to π/20 (about 0.157 rad) per stopped round.
			direction += evadeDir * rand.nextDouble() * (Math.PI / 20.0);
			
			// At a border the target heading follows the turn, so once free the vehicle keeps the
			// new heading instead of swinging back.
			if (foundBorder)
			{
				if (direction < -Math.PI)
					direction += 2.0 * Math.PI;
				if (direction > Math.PI)
					direction -= 2.0 * Math.PI;
				desDirection = direction;
			}
		}
		
		proactiveAgent.setDirection(direction);
		proactiveAgent.setVelocity(velocity);
		
		return false;
	}


	@Override
	public boolean eventS_HandleExternalEvent(IMessage evtMsg)
	{
		return false;
	}
	
	
	@Override
	public boolean cognS_Init(Proactive_Agent proactiveAgent)
	{
		this.proactiveAgent = proactiveAgent;
		proactiveAgent.getDOMElement().addAttribute("info", "0");
		desDirection = proactiveAgent.getDirection();
		
		return true;
	}

	@Override
	public boolean cognS_Cognize(long roundNumber, double simulationTime)
	{
		String infoString = "";
		int leftCnt, rightCnt;
		
		
		//~ Leaving container ...
		if (simulationTime - hideTime > 20.0)
		{
			hideTime = Double.MAX_VALUE;
			IMessage msg = MessageFactory.getInstance().newInteragentCommunicationMessage(
					proactiveAgent.getID(), 
					container.getID());
			msg.addContentItem("ACTION_RELEASE", proactiveAgent);
			proactiveAgent.inquireAgent(container, msg);
		}
		
		// Per-round defaults; the scans below can only stop the vehicle, mark a border and count
		// hits per side.
		goForward = true;
		foundBorder = false;
		evadeDir = 1;
		
		
		//~ Determine front and right/left front boundaries
		//~ of the current region ...
		
		currentArea = proactiveAgent.getDistrict().findRegion(proactiveAgent.getReferencePointID(), proactiveAgent.getReferencePoint());
		ScanArea cognitionArea = proactiveAgent.getPerceptionArea("scanareas0");
        cognitionArea.updateRegionTargets(true, false);
		areas = cognitionArea.getRegionTargets(areas);
		leftCnt = 0;
		rightCnt = 0;
		for (Distance entry: areas) 
		{
			GeomLine c = (GeomLine)entry.getTarget();
			
			infoString += "R" + c.getRegion1ID() + "/" + c.getRegion2ID() + "/" + entry.getDistance() + ", ";
			// A boundary with region ID -1 on either side is the district's edge. The vehicle
			// stops, and the hit counts as right when the reference is "cognRight" or "cognRightO"
			// (case ignored), otherwise as left.
			if (c.getRegion1ID() == -1 || c.getRegion2ID() == -1)
			{
				goForward = false;
				foundBorder = true;
				
				if (entry.getRefInformation().equalsIgnoreCase("cognRight") ||
					entry.getRefInformation().equalsIgnoreCase("cognRightO") )
				{
					rightCnt++;
				}
				else
				{
					leftCnt++;
				}
			}
		}
		
		//~ Check other objects ...
		
		cognitionArea.updateAgentTargets(false, false);
		neighbors = cognitionArea.getAgentTargets(neighbors);
		

		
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
				continue;
			}
			
			//~ Hand this agent over to the transporter ...
			if ((c.getAgentCategory()).is(CategoryRegistry.getInstance().getCategory("transporter")))
			{
				IMessage msg = MessageFactory.getInstance().newInteragentCommunicationMessage(
						proactiveAgent.getID(), 
						((Entity)c.getOwner()).getID());
				msg.addContentItem("ACTION_TRANSPORT", proactiveAgent);
				proactiveAgent.inquireAgent((Entity)c.getOwner(), msg);
				continue;
			}
			
			//~ Hide in the container ...
			if ((c.getAgentCategory()).is(CategoryRegistry.getInstance().getCategory("container")))
			{
				// insideContainer is only ever set to true here, so a strategy instance sends at
				// most one admit request.
				if (!insideContainer)
				{
					IMessage msg = MessageFactory.getInstance().newInteragentCommunicationMessage(
							proactiveAgent.getID(), 
							((Entity)c.getOwner()).getID());
					msg.addContentItem("ACTION_ADMIT", proactiveAgent);
					msg.addContentItem("REQ_HOLDER", null);
					proactiveAgent.inquireAgent((Entity)c.getOwner(), msg);
					insideContainer = true;
					container = (Reactive_Agent)c.getOwner();
					hideTime = simulationTime;
				}
				continue;
			}

			// Any agent that is not a sink, transporter or container blocks the way and counts
			// toward a side.
			goForward = false;
			if (entry.getRefInformation().equalsIgnoreCase("cognRight") ||
				entry.getRefInformation().equalsIgnoreCase("cognRightO") )
			{
				rightCnt++;
			}
			else
			{
				leftCnt++;
			}
			
		}
		
		// More right-side hits give -1; ties, including no hits at all, give +1.
		if (leftCnt < rightCnt)
			evadeDir = -1;
		else
			evadeDir = 1;
		
		
		// Publishes the boundaries seen this round, for example "R3/-1/2.5, ".
		proactiveAgent.getDOMElement().setAttributeValue("info", infoString);
		
		
		return true;
	}

	@Override
	public DOMElement getDOMElement()
	{
		return null;
	}

	@Override
	public boolean setDOMElement(DOMElement element)
	{
		return false;
	}

	@Override
	public boolean makePersistentDOM(boolean complete)
	{
		return false;
	}

	@Override
	public boolean updateDOM(boolean complete)
	{
		return false;
	}

}
