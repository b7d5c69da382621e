package kernel;

import nordetia.DOMElement;

import kernel.communication.IIntermediary;
import kernel.communication.IMessage;
import kernel.communication.MessageClasses;
import kernel.geometry.CommunicationArea;
import kernel.geometry.GeomPoint;
import kernel.geometry.Shape;
import kernel.strategy.IReactive_Agent;
import kernel.strategy.IResponse_Strategy;
import kernel.strategy.IRole;

/**
 * An entity with a position, direction, velocity, shape and communication area. Each active round
 * it moves by velocity times round duration along direction.
 */
public class Reactive_Agent
extends Entity
implements IReactive_Agent
{

	/** {@link CommunicationArea communication area} */
	private CommunicationArea communicationArea;
	/** response strategy */
	private IResponse_Strategy responseStrategy = null;
	/** Reactive Agent's model. */
	private IRole role = null;
	// agent's info
	/** reference point (the "position") */
	protected GeomPoint referencePoint = null;
	/** reference point's shared identifier (obsolete) */
	protected int referencePointID = 0;
	/** agent's {@link Shape shape} */
	protected Shape shape = null;
	/** TRUE if the agent is visible in the GUI */
	protected boolean visible = true;
	/** TRUE if the agent is active -- e.g. will perceive and respond */
	protected boolean active = true;
	/** direction the agent is facing [rad, relative to horizontal axis] */
	protected double direction = 0;
	/** agent's velocity */
	protected double velocity = 0;


	protected Reactive_Agent(IIntermediary intermediary, District district)
	{
		super(intermediary, district);

		// Shape and communication area exist from construction. referencePoint stays null until
		// setDOMElement, so updateInfo, activate, deactivate and movement all need that call
		// first.
		setCategory("KERNEL_REACTIVEAGENT");

		// create and initialize the shape object
		shape = new Shape(this, getDistrict());

		// create and initialize the communication area object
		communicationArea = new CommunicationArea(this, getDistrict());
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see kernel.Entity#runPrepare
	 */
	@Override
	protected void runPrepare()
	{
		// An inactive agent skips both the event strategy preparation and the role preparation.
		if (active)
		{
			super.runPrepare();

			// run agent's role preparation procedure if available
			if (role != null)
			{
				role.role_RoundPrepare(roundNumber, simulationTime);
			}
		}
	}

	/**
	 * runs managed {@link IRole} and moves the agent
	 */
	@Override
	protected void runStrategy()
	{
		// The role runs before movement, so velocity or direction it sets this round take effect
		// in the same round.
		if (active)
		{
			// run external event handling strategy
			super.runStrategy();

			// run agent's role if available
			if (role != null)
			{
				role.role_RoundRun(roundNumber, simulationTime, roundDuration);
			}

			// advance info
			if (velocity != 0)
			{
				// With velocity 4 per hour, duration 0.5 h and direction π/2, dx≈0 and dy=2.
				// Direction 0 moves along +x.
				double dx = velocity * roundDuration * Math.cos(direction);
				double dy = velocity * roundDuration * Math.sin(direction);
				getReferencePoint().move(dx, dy);
			}
		}
	}

	/**
	 * Only this method wraps direction; setDirection stores the raw value until the next call. For
	 * example, 7.0 becomes 7−2π≈0.717 and −4 becomes −4+2π≈2.283, while exactly ±π is kept.
	 */
	@Override
	protected void updateInfo()
	{
		// keep direction in bounds [-PI, +PI]
		while (direction < -Math.PI)
			direction += 2 * Math.PI;

		while (direction > Math.PI)
			direction -= 2 * Math.PI;

		// set shape's and commArea's reference point
		shape.setRef(referencePoint.getX(), referencePoint.getY(), direction);
		// Shape and communication area share the same reference point and angle.
		communicationArea.setRef(referencePoint.getX(), referencePoint.getY(), direction);
	}

	/**
	 * Gets the agent's {@link #responseStrategy response strategy}.
	 * 
	 * @return response strategy
	 */
	public IResponse_Strategy getResponseStrategy()
	{
		return responseStrategy;
	}

	/**
	 * Sets the agent's {@link #responseStrategy response strategy}.
	 * 
	 * @param responseStrategy - desired response strategy
	 */
	public void setResponseStrategy(IResponse_Strategy responseStrategy)
	{
		this.responseStrategy = responseStrategy;
		if (responseStrategy != null)
			responseStrategy.respS_Init(this);
	}

	/**
	 * Gets the intended direction for the agent's movement.
	 * 
	 * @return the intended direction for the agent's movement
	 */
	public double getDirection()
	{
		return direction;
	}

	/**
	 * Sets the intended direction for the agent's movement.
	 * 
	 * @param direction - the intended direction for the agent's movement
	 */
	public void setDirection(double direction)
	{
		this.direction = direction;
	}

	/**
	 * Gets the agent's velocity.
	 * 
	 * @return velocity
	 */
	public double getVelocity()
	{
		return velocity;
	}

	/**
	 * Sets the agent's velocity.
	 * 
	 * @param velocity - agents desired velocity
	 */
	public void setVelocity(double velocity)
	{
		this.velocity = velocity;
	}

	/**
	 * Accelerates the agent. The acceleration is entered as a change of velocity per one hour so the change in current
	 * velocity depends on the round's duration. The acceleration is positive or negative.
	 * 
	 * @param acceleration - velocity delta per hour
	 */
	public void accelerate(double acceleration)
	{
		// roundDuration is 0 until the first startRound, so acceleration has no effect before
		// then. Acceleration 2 per hour over 0.25 h adds 0.5.
		velocity += acceleration * roundDuration;
	}

	/**
	 * Gets the agent's reference (the "position") point.
	 * 
	 * @return reference point
	 */
	public GeomPoint getReferencePoint()
	{
		return referencePoint;
	}

	/**
	 * Gets the agent's reference (the "position") point's identifier.
	 * 
	 * @deprecated
	 * @return reference point's identifier
	 */
	@Deprecated
	public int getReferencePointID()
	{
		return referencePointID;
	}

	/**
	 * Gets the {@link Region region} the agent is currently in.
	 * 
	 * @return current region
	 * 
	 * @see District#findRegion
	 */
	public Region getCurrentRegion()
	{
		// The lookup passes both the district table ID and the point itself.
		return getDistrict().findRegion(referencePointID, referencePoint);
	}

	/**
	 * Gets the {@link Region region}'s identifier that the agent is currently in.
	 * 
	 * @return identifier of the current region
	 */
	public int getCurrentRegionID()
	{
		return getDistrict().findRegionID(referencePointID, referencePoint);
	}

	/**
	 * Gets the agent's {@link Shape shape}.
	 * 
	 * @return shape
	 * 
	 * @see Shape
	 */
	public Shape getShape()
	{
		return shape;
	}

	/**
	 * Gets the agent's {@link CommunicationArea service area}.
	 * 
	 * @return service area
	 * 
	 * @see CommunicationArea
	 */
	public CommunicationArea getCommunicationArea()
	{
		return communicationArea;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see kernel.Entity#setDOMElement(nordetia.DOMElement)
	 */
	@Override
	public boolean setDOMElement(DOMElement element)
	{
		boolean result = super.setDOMElement(element);

		// get reference point info
		double refX = Double.parseDouble(element.getAttributeValueEx("ref_point", "x", "-1"));
		// Missing ref_point coordinates default to −1. Non-numeric text makes Double.parseDouble
		// throw NumberFormatException.
		double refY = Double.parseDouble(element.getAttributeValueEx("ref_point", "y", "-1"));

		// create reference point object and register its usage in the district
		referencePoint = new GeomPoint(this, refX, refY);
		// The ID returned here is the one cleanUp later removes from the same table.
		referencePointID = getDistrict().addReferenceToDistTable(District.TAB_AGENTREF_REGIONHULL, referencePoint);

		// get other basic info
		direction = Double.parseDouble(element.getAttributeValueEx("ra_params", "direction", "0"));
		// Direction and velocity default to 0 when absent.
		velocity = Double.parseDouble(element.getAttributeValueEx("ra_params", "velocity", "0"));

		// flags if existing descriptors for subelements
		boolean existShapeElem = false;
		// Children are matched ignoring case. Missing "shapes" or "communication_areas" elements
		// are created so every part has a DOM element.
		boolean existCommAreaElem = false;

		// go through all entries
		for (DOMElement elem : element.getElements())
			if (elem.getName().equalsIgnoreCase("shapes"))
			{
				// pass the element to the shape for interpretation
				shape.setDOMElement(elem);
				existShapeElem = true;
			}
			else if (elem.getName().equalsIgnoreCase("communication_areas"))
			{
				// pass the element to the service area for interpretation
				communicationArea.setDOMElement(elem);
				existCommAreaElem = true;
			}

		// if the descriptors don't exist, add them now for each of the other objects
		if (!existShapeElem)
			shape.setDOMElement(element.addElement("shapes"));

		if (!existCommAreaElem)
			communicationArea.setDOMElement(element.addElement("communication_areas"));

		// shape and service area toggles
		boolean vis = Boolean.parseBoolean(element.getAttributeValueEx("ra_params", "visible", "true"));
		// visible starts true and show() acts only on a change. So "true" leaves the shape
		// untouched at load, while "false" hides it.
		if (vis)
			show();
		else
			hide();

		// activity toggle
		boolean act = Boolean.parseBoolean(element.getAttributeValueEx("ra_params", "active", "true"));
		// active starts true and activate() acts only on a change. So "true" does not call
		// referencePoint.setActive, while "false" calls setActive(false).
		if (act)
			activate();
		else
			deactivate();

		// update the agent's info
		updateInfo();

		return result;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see kernel.Entity#makePersistentDOM(boolean)
	 */
	@Override
	public boolean makePersistentDOM(boolean complete)
	{
		// update agent's PP info

		getDOMElement().getElement("ref_point").
		setAttributeValue("x", String.valueOf(referencePoint.getX())).
		setAttributeValue("y", String.valueOf(referencePoint.getY()));

		// Values are written with String.valueOf so updateDOM and setDOMElement can parse them
		// back. Here the superclass runs last, after the parts and strategies.
		getDOMElement().getElement("ra_params").
		setAttributeValue("direction", String.valueOf(direction)).
		setAttributeValue("velocity", String.valueOf(velocity)).
		setAttributeValue("visible", String.valueOf(visible)).
		setAttributeValue("active", String.valueOf(active));


		// tell shape to handle its DOM
		shape.makePersistentDOM(complete);

		// tell service area to handle its DOM
		communicationArea.makePersistentDOM(complete);

		// process response strategy
		if (responseStrategy != null)
			responseStrategy.makePersistentDOM(complete);

		// process agent's role
		if (role != null)
			role.makePersistentDOM(complete);

		// go for generic MA DOM processing
		return super.makePersistentDOM(complete);
	}

	/**
	 * Reads the same attributes as setDOMElement but moves the existing point instead of creating
	 * one, so its district table ID stays valid.
	 */
	@Override
	public boolean updateDOM(boolean complete)
	{
		// try to set agent's attributes according to DOMElement

		// superclass MA DOM processing
		boolean result = super.updateDOM(complete);

		// get reference point info
		double refX = Double.parseDouble(getDOMElement().getAttributeValueEx("ref_point", "x", "-1"));
		double refY = Double.parseDouble(getDOMElement().getAttributeValueEx("ref_point", "y", "-1"));

		// set reference point info
		referencePoint.setPoint(refX, refY);

		// others info
		direction = Double.parseDouble(getDOMElement().getAttributeValueEx("ra_params", "direction", "0"));
		velocity = Double.parseDouble(getDOMElement().getAttributeValueEx("ra_params", "velocity", "0"));

		// Update shape and service area
		for (DOMElement elem : getDOMElement().getElements())
			if (elem.getName().equalsIgnoreCase("shapes"))
			{
				// delegate work to the shape object
				shape.updateDOM(complete);

			}
			else if (elem.getName().equalsIgnoreCase("communication_areas"))
			{
				// delegate work to the service area object
				communicationArea.updateDOM(complete);
			}

		// shape and service area toggles
		boolean vis = Boolean.parseBoolean(getDOMElement().getAttributeValueEx("ra_params", "visible", "true"));
		// Same rule as at load: only a change of the flag touches the shape.
		if (vis)
			show();
		else
			hide();

		// activity toggle
		boolean act = Boolean.parseBoolean(getDOMElement().getAttributeValueEx("ra_params", "active", "true"));
		// Only a change of the flag touches the reference point's active state.
		if (act)
			activate();
		else
			deactivate();

		// process shape and service area
		shape.updateDOM(complete);
		communicationArea.updateDOM(complete);
		// process response strategy
		if (responseStrategy != null)
			responseStrategy.updateDOM(complete);

		// process agent's role
		if (role != null)
			role.updateDOM(complete);


		// update the agent's info
		updateInfo();

		return result;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see kernel.Entity#handleRequest(kernel.communication.IMessage)
	 */
	@Override
	protected IMessage handleRequest(IMessage message)
	{
		// provide these
		message.addContentItemCond("get_direction", direction);
		message.addContentItemCond("get_velocity", velocity);
		message.addContentItemCond("get_category", getCategory());
		message.addContentItemCond("get_refPoint", referencePoint);

		// pass the message to the response strategy for processing if one
		if (responseStrategy != null)
			message = responseStrategy.respS_HandleRequest(message);

		// pass the message to the reactive agent's role for processing if one
		if (role != null)
			message = role.role_HandleRequest(message);
		// The response strategy sees the message first and the role gets the strategy's result.
		// The returned message is the role's result if a role is set, otherwise the strategy's,
		// otherwise the original.
		return message;
	}

	/**
	 * Gets the reactive agent's role
	 * 
	 * @return reactive agent's role
	 */
	public IRole getRole()
	{
		return role;
	}

	/**
	 * Sets the reactive agent's role.
	 * 
	 * @param role - reactive agent's wanted role
	 */
	public void setRole(IRole role)
	{
		// set the managed role
		this.role = role;
		// call its init
		if (role != null)
		{
			role.role_Init(this);
		}
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see kernel.Entity#processMessage(kernel.communication.IMessage)
	 */
	@Override
	protected boolean processMessage(IMessage msg)
	{
		// tell the role
		// interpreting the message as external event is decided by
		// implementation of the managed reactive agent's role
		if (msg.getMessageClass() == MessageClasses.EVENT && role != null)
		{
			// The role sees EVENT messages before the event strategy, which is reached through the
			// superclass call.
			role.role_HandleExternalEvent(msg);
		}

		// return true for basic terminate and control messages
		return super.processMessage(msg);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see kernel.Entity#cleanUp()
	 */
	@Override
	protected void cleanUp()
	{
		// The superclass cleanup runs first; the reference table entry and the shape are removed
		// afterwards.
		super.cleanUp();

		// unregister reference from the district
		getDistrict().removeReferenceFromDistTable(District.TAB_AGENTREF_REGIONHULL, referencePointID);

		// remove the shape from the map
		shape.cleanUp();
	}



	/**
	 * Makes the agent not-visible and hidden in the operation window. The shape is hidden as well.
	 * 
	 * @return true if the agent's visibility has been changed, false otherwise (it's already not visible)
	 */
	public boolean hide()
	{
		if (visible)
		{
			visible = false;
			shape.hide();
			return true;
		}
		else
			return false;
	}

	/**
	 * Makes the agent visible and shows it in the operation window. The shape is shown as well.
	 * 
	 * @return true if the agent's visibility has been changed, false otherwise (it's already visible)
	 */
	public boolean show()
	{
		if (!visible)
		{
			visible = true;
			shape.show();
			return true;
		}
		else
			return false;
	}

	/**
	 * Activates the agent. This results in the agent's perception and reaction (e.g. {@link #runStrategy runStrategy}) being
	 * executed. Otherwise the agent stays down. Apart from disabling the above mentioned function this however doesn't
	 * influence the agent's thread in any way.
	 * 
	 * @return true if the agent's activity has been changed, false otherwise (it's already activated)
	 */
	public boolean activate()
	{
		if (!active)
		{
			active = true;
			// The reference point's active flag mirrors the agent's and is changed only together
			// with it.
			referencePoint.setActive(true);
			return true;
		}
		else
			return false;
	}

	/**
	 * Deactivates the agent. This results in the agent's perception and reaction (e.g. {@link #runStrategy runStrategy}) not
	 * being executed. All other properties stay fixed. Apart from disabling the mentioned function this doesn't influence the
	 * agent's thread in any way.
	 * 
	 * @return true if the agent's activity has been changed, false otherwise (it's already deactivated)
	 */
	public boolean deactivate()
	{
		if (active)
		{
			active = false;
			referencePoint.setActive(false);
			return true;
		}
		else
			return false;
	}

}
