/*
 * Moves a ball agent by bouncing its heading. cognS_Cognize takes the agent's heading and reflects
 * it off nearby agents and off outer borders or wall lines found through the "scanareas0"
 * perception area. eventS_RoundRun applies any direction or velocity set from outside, wraps the
 * heading, writes it to the agent and slows it, clamping velocity at zero. respS_HandleRequest
 * buffers such outside changes behind flags until the next run. eventS_RoundPrepare drops last
 * round's targets and can move a ball that has left every region to a random point. cognS_Init
 * must run first, since the other methods use the agent it stores.
 */
package kernel.strategy;

import static java.lang.Math.PI;

import nordetia.DOMElement;

import java.util.Collection;
import java.util.Iterator;
import java.util.Random;

import kernel.Entity;
import kernel.Proactive_Agent;
import kernel.Reactive_Agent;
import kernel.communication.IMessage;
import kernel.geometry.Distance;
import kernel.geometry.GeomCircle;
import kernel.geometry.GeomLine;
import kernel.geometry.ScanArea;
import kernel.identification.Category;

public class DemoStrategy_Ball implements ICognitive_Strategy, IEvent_Strategy,
		IResponse_Strategy
{
	// =============================================================================
	// Methods
	// =============================================================================

	// Methods of Interface "ICognitiveStrategy"
	public boolean cognS_Init(Proactive_Agent owner)
	{
		proactiveAgent = owner;
		return true;
	}

	public boolean cognS_Cognize(long roundNum, double timeStamp)
	{
		direction = proactiveAgent.getDirection();
		int currentAreaID = proactiveAgent.getCurrentRegionID();
		// A region ID of -1 means the ball is in no region; resetBall becomes the negation of
		// rescueAgent, so a reset is requested only while rescueAgent is false.
		if (currentAreaID == -1)
			resetBall = !rescueAgent;
		
		ScanArea cognitionArea = proactiveAgent.getPerceptionArea("scanareas0");
		cognitionArea.updateAgentTargets(true, false);
		// The collection from last round, cleared in eventS_RoundPrepare, is passed in and
		// replaced by the result.
		neighbors = cognitionArea.getAgentTargets(neighbors, "cogn",
				"cognl", "cognr");
		for (Iterator<Distance> iter = neighbors.iterator(); iter.hasNext();)
		{
			Distance entry = iter.next();
			GeomCircle c = (GeomCircle) entry.getTarget();
			double borderAng = ((Reactive_Agent) c.getOwner()).getDirection();
			double w = Math.abs(direction - borderAng);
			// w is the gap between the ball's heading and the other agent's heading. Example:
			// direction 0.3 and borderAng 0.1 give w 0.2, so the heading becomes -0.1. Direction
			// 3.0 and borderAng 0.0 give w 3.0, which folds to 0.1416, so the heading becomes
			// 3.2832.
			if (w > PI / 2)
			{
				w -= PI;
				w = Math.abs(w);
				direction += 2 * w;
			} else
			{
				direction -= 2 * w;
			}
		}

		cognitionArea.updateRegionTargets(true, false);
		areas = cognitionArea.getRegionTargets(areas, "cogn");
		for (Iterator<Distance> iter = areas.iterator(); iter.hasNext();)
		{
			Distance entry = iter.next();
			GeomLine c = (GeomLine) entry.getTarget();
			// only outer borders and walls reflect the ball
			if (((c.getRegion1ID() != -1) && (c.getRegion2ID() != -1))
					&& (!c.getRegion1Category().is("wall"))
					&& (!c.getRegion2Category().is("wall")))
				continue;
			// Shifts a negative heading up by 2π so it is in the same range as od, which is
			// shifted the same way.
			if (direction < 0.0)
				direction += 2 * PI;
			double od = c.getOrthoDirection();
			if (od < 0.0)
				od += 2*PI;
			double w = 0.0;
			if (c.isRightHandSide(proactiveAgent.getReferencePoint()))
				w = direction - od;
			else
				w = direction - c.getOrthoDirection() - PI;
			// Mirrors the heading about the line's normal. Example: direction π/4 against od π/2
			// on the right-hand side gives w -π/4, so the heading becomes π/4 + 3π/2 = 7π/4, which
			// eventS_RoundRun later wraps to -π/4.
			direction -= (2.0 * w - PI);
		}
		return true;
	}

	// Methods of Interface "IEventStrategy"
	public boolean eventS_Init(Entity owner)
	{

		return false;
	}

	public boolean eventS_RoundPrepare(long roundNum, double timeStamp)
	{
		// Drops last round's targets before cognition collects new ones.
		if (areas != null)
			areas.clear();

		if (neighbors != null)
			neighbors.clear();
		if (resetBall)
		{
			resetBall = false;
			
			// The new x is 1 plus a random remainder modulo 4, and the new y is 0.8 plus a random
			// remainder modulo 3.
			proactiveAgent.getReferencePoint().setPoint(
					1 + Math.abs(rand.nextInt()) % 4, 0.8 + Math.abs(rand.nextInt()) % 3);
		}
		return false;
	}

	public boolean eventS_RoundRun(long roundNum, double timeStamp,
			double deltaTime)
	{

		// Outside values override the cognized heading and velocity for this round only; each flag
		// is cleared once its value is used.
		if (extDirectionValid)
		{
			direction = extDirection;
			extDirectionValid = false;
		}
		if (extVelocityValid)
		{
			proactiveAgent.setVelocity(extVelocity);
			extVelocityValid = false;
		}
		// A single step of 2π brings a heading produced by one reflection back into [-π, π]; for
		// example, 7π/4 becomes -π/4.
		if (direction > Math.PI)
			direction -= 2 * Math.PI;
		if (direction < -Math.PI)
			direction += 2 * Math.PI;
		proactiveAgent.setDirection(direction);
		// Calls accelerate with -1.1 and then clamps a negative velocity to zero, so the ball
		// stops instead of reversing.
		proactiveAgent.accelerate(-1.1);
		if (proactiveAgent.getVelocity() < 0.0) {
			proactiveAgent.setVelocity(0);
		}
		return false;
	}

	public boolean eventS_HandleExternalEvent(final IMessage eventMsg)
	{

		return false;
	}

	// Methods of Interface "IResponseStrategy"
	public boolean respS_Init(Reactive_Agent owner)
	{

		return false;
	}

	public IMessage respS_HandleRequest(final IMessage requestMsg)
	{
		// The reply carries the old lastParty, because it is added before any set_lastParty in the
		// same message is applied.
		requestMsg.addContentItemCond("get_lastParty", lastParty);
		if (requestMsg.existContentKey("set_lastParty"))
			lastParty = (Category) requestMsg
					.getContentItem("set_lastParty");
		if (requestMsg.existContentKey("set_direction"))
		{
			extDirection = ((Double) requestMsg.getContentItem("set_direction"))
					.doubleValue();
			extDirectionValid = true;
		}
		if (requestMsg.existContentKey("set_velocity"))
		{
			extVelocity = ((Double) requestMsg.getContentItem("set_velocity"))
					.doubleValue();
			extVelocityValid = true;
		}

		return requestMsg;
	}

	public DOMElement getDOMElement()
	{

		return null;
	}

	/**
	 * Read only in cognS_Cognize; while it is true, leaving every region triggers no reset.
	 */
	private boolean rescueAgent = true;
	
	public boolean setDOMElement(DOMElement newElement)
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
	private Collection<Distance> areas = null;
	private Collection<Distance> neighbors = null;
	private IProactive_Agent proactiveAgent;
	private Random rand = new Random();
	private boolean resetBall = false;
	private Category lastParty = null;
	/**
	 * Heading in radians shared between rounds: cognition reflects it, and the run wraps it and
	 * hands it to the agent.
	 */
	private double direction;
	/**
	 * Each flag marks its value as set by a request and not yet applied.
	 */
	private boolean extDirectionValid = false;
	private double extDirection;
	private boolean extVelocityValid = false;
	private double extVelocity;
}
