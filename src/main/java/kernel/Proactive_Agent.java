package kernel;

import nordetia.DOMElement;

import kernel.communication.IIntermediary;
import kernel.geometry.ScanArea;
import kernel.geometry.Sensor;
import kernel.strategy.ICognitive_Strategy;
import kernel.strategy.IProactive_Agent;

/**
 * A reactive agent that also runs a cognitive strategy each active round. It owns a Sensor whose
 * reference follows the agent's position and normalized direction.
 */
public class Proactive_Agent
extends Reactive_Agent
implements IProactive_Agent
{

	/** cognitive strategy */
	private ICognitive_Strategy cognitiveStrategy = null;
	/** sensing object */
	private Sensor sensor;


	/**
	 * The sensor is built with the district passed in and gets no reference position until
	 * updateInfo runs after setDOMElement.
	 */
	protected Proactive_Agent(IIntermediary intermediary, District district)
	{
		super(intermediary, district);
		setCategory("KERNEL_PROACTIVEAGENT");

		// create and setup the sensor object
		sensor = new Sensor(this, district);
	}

	/**
	 * super.updateInfo normalizes direction first, so the sensor receives the wrapped angle. This
	 * needs referencePoint, which only setDOMElement creates.
	 */
	@Override
	protected void updateInfo()
	{
		// update basic info
		super.updateInfo();

		// set the sensor's reference position
		sensor.setRef(referencePoint.getX(), referencePoint.getY(), direction);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see kernel.Reactive_Agent#runStrategy()
	 */
	@Override
	protected void runStrategy()
	{
		// Inactive agents skip cognition and every other strategy. Cognition runs before
		// super.runStrategy, so it sees the position before this round's movement.
		if (active)
		{
			// run cognitive strategy

			if (cognitiveStrategy != null)
				cognitiveStrategy.cognS_Cognize(roundNumber, simulationTime);

			// run all other strategies
			super.runStrategy();
		}
	}

	public String addPerceptionArea(double phi, double rad)
	{
		return sensor.addScanArea(phi, rad);
	}

	public ScanArea getPerceptionArea(String key)
	{
		return sensor.getScanArea(key);
	}

	public boolean activatePerceptionArea(String key)
	{
		return sensor.activate(key);
	}

	public boolean deactivatePerceptionArea(String key)
	{
		return sensor.deactivate(key);
	}

	/**
	 * Gets the agent's cognitive strategy.
	 * 
	 * @return cognitive strategy
	 */
	public ICognitive_Strategy getCognitiveStrategy()
	{
		return cognitiveStrategy;
	}

	/**
	 * Sets the agent's cognitive strategy.
	 * 
	 * @param cognitiveStrategy - cognitive strategy
	 */
	public void setCognitiveStrategy(ICognitive_Strategy cognitiveStrategy)
	{
		this.cognitiveStrategy = cognitiveStrategy;
		if (cognitiveStrategy != null)
			cognitiveStrategy.cognS_Init(this);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see kernel.Reactive_Agent#setDOMElement(nordetia.DOMElement)
	 */
	@Override
	public boolean setDOMElement(DOMElement element)
	{
		// The superclass already calls updateInfo, which dispatches here before the sensor has
		// read its element. The call at the end sets the sensor reference again afterwards.
		boolean result = super.setDOMElement(element);

		// flag if existing descriptor for subelements
		boolean existSensorElem = false;

		// go through all entries
		for (DOMElement elem : element.getElements())
			if (elem.getName().equalsIgnoreCase("sensors"))
			{
				// pass the element to the sensor for interpretation
				sensor.setDOMElement(elem);
				// Every child named "sensors", ignoring case, is passed in turn. If there is none,
				// an empty one is created.
				existSensorElem = true;
			}

		// if the sensor descriptor doesn't exist, add it now

		if (!existSensorElem)
			sensor.setDOMElement(element.addElement("sensors"));

		// update the agent's info
		updateInfo();

		return result;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see kernel.Reactive_Agent#makePersistentDOM(boolean)
	 */
	@Override
	public boolean makePersistentDOM(boolean complete)
	{
		boolean result = super.makePersistentDOM(complete);

		// tell sensor to handle its DOM
		sensor.makePersistentDOM(complete);

		// tell cognitive strategy to handle its DOM

		if (cognitiveStrategy != null)
			cognitiveStrategy.makePersistentDOM(complete);

		return result;
	}

	@Override
	public boolean updateDOM(boolean complete)
	{
		boolean result = super.updateDOM(complete);

		// tell sensor to handle its DOM
		sensor.updateDOM(complete);

		// tell cognitive strategy to handle its DOM

		if (cognitiveStrategy != null)
			cognitiveStrategy.updateDOM(complete);

		return result;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see kernel.Reactive_Agent#cleanUp()
	 */
	@Override
	protected void cleanUp()
	{
		// The superclass cleanup runs first: it stops the thread loop, unregisters the agent and
		// removes its DOM. The sensor is cleaned up last.
		super.cleanUp();
		sensor.cleanUp();
	}

}
