package kernel;

import nordetia.DOMElement;

import java.util.StringTokenizer;

import kernel.communication.IIntermediary;
import kernel.communication.IMessage;
import kernel.communication.MessageClasses;
import kernel.strategy.IEntity;
import kernel.strategy.IEvent_Strategy;

/**
 * This class represents an agent's thread and it should be inherited by every entity put into the simulation. The inheriting
 * classes should override functions {@link #runPrepare runPrepare}, {@link #runStrategy runStrategy} and {@link #updateInfo
 * updateInfo}.
 */
public abstract class Entity
extends KernelObject
implements IEntity
{

	/** agent's home {@link District district} */
	private District district = null;
	/** external event handling strategy */
	private IEvent_Strategy eventStrategy = null;
	/** true if the agent is about to start a simulation round -- runs {@link #runPrepare runPrepare} */
	private boolean doRoundPrepare = false;
	/** true if the agent is about to start a simulation round -- runs {@link #runStrategy runStrategy} */
	private boolean doRoundRun = false;
	/** current round's sequential number */
	protected long roundNumber = 0;
	/** current round's simulation time [h] */
	protected double simulationTime;
	/** current round's duration [h] */
	protected double roundDuration = 0;
	/** true if the agent's thread is about to stop */
	private boolean stopThread = false;


	/**
	 * The superclass' constructor for the agent's Java representation in the simulation engine.
	 * 
	 * @param intermediary - the communication intermediary
	 * @param district - agent's home {@link District district}
	 */
	protected Entity(IIntermediary intermediary, District district)
	{
		// The superclass constructor sets the base category first. This constructor then adds the
		// entity category, and setDOMElement adds the "type" category and subcategories on top.
		super(intermediary);
		this.district = district;
		setCategory("KERNEL_ENTITY");
	}

	/**
	 * Processes the incoming messages.
	 * 
	 * @param msg - the incoming message
	 * @return true if the message should be returned to source
	 * 
	 * @see kernel.KernelObject#processMessage(kernel.communication.IMessage)
	 */
	@Override
	protected boolean processMessage(IMessage msg)
	{
		// tell the strategy
		// interpreting the message as external event is decided by
		// implementation of event strategy
		if (msg.getMessageClass() == MessageClasses.EVENT && eventStrategy != null)
			eventStrategy.eventS_HandleExternalEvent(msg);

		// The event strategy only observes EVENT messages. Whether the message goes back to its
		// sender is decided solely by the superclass chain.
		return super.processMessage(msg);
	}

	/**
	 * Signals to the agent that the engine is going to let it prepare for the next round. Remembers round's parameters
	 * and signals to the thread by awakening it. After that it returns immediately. The caller should wait to be called back by
	 * the agent. This simulates parallel agent operation.
	 * 
	 * @param number - sequential number of the current round
	 * @param simulationTime - time since simulation start
	 * @return true if the agent is expected to accept the call (always in fact)
	 */
	protected boolean prepareRound(long number, double simulationTime)
	{
		// Only stores the round values and raises a flag; the work itself runs later on the
		// agent's own thread in run(). The values are written before the flag and the wake-up so
		// run() reads this round's numbers. Always returns true.
		this.roundNumber = number;
		this.simulationTime = simulationTime;

		doRoundPrepare = true;
		awakeThread();
		return true;
	}

	/**
	 * Signals to the agent that the engine is going to let it run strategies in the next round. Remembers round's parameters
	 * and signals to the thread by awakening it. After that it returns immediately. The caller should wait to be called back by
	 * the agent. This simulates parallel agent operation.
	 * 
	 * @param number - sequential number of the current round
	 * @param simulationTime - time since simulation start
	 * @param duration - round's duration
	 * @return true if the agent is expected to accept the call (always in fact)
	 */
	protected boolean startRound(long number, double simulationTime, double duration)
	{
		// Unlike prepareRound, this also sets roundDuration. During runPrepare the duration
		// therefore still holds the previous round's value, or 0 before the first startRound.
		this.roundNumber = number;
		this.simulationTime = simulationTime;
		this.roundDuration = duration;

		doRoundRun = true;
		awakeThread();
		return true;
	}

	/**
	 * Gets agent's home {@link District district}.
	 * 
	 * @return agent's home {@link District district}
	 */
	public District getDistrict()
	{
		return district;
	}
	/**
	 * Sets agent's home {@link District district}.
	 * 
	 * @param district - agent's home {@link District district}
	 */
	protected void setDistrict(District district)
	{
		this.district = district;
	}

	/**
	 * Gets the external event handling strategy.
	 * 
	 * @return external event handling strategy
	 */
	public IEvent_Strategy getEventStrategy()
	{
		return eventStrategy;
	}

	/**
	 * Sets the external event handling strategy.
	 * 
	 * @param eventStrategy - desired external event handling strategy
	 */
	public void setEventStrategy(IEvent_Strategy eventStrategy)
	{
		// The field is assigned before eventS_Init so the strategy can reach itself through
		// getEventStrategy during init. Passing null clears the strategy and calls no init.
		this.eventStrategy = eventStrategy;
		if (eventStrategy != null)
			eventStrategy.eventS_Init(this);
	}

	/**
	 * Runs the agent's {@link #eventStrategy event strategy} {@link IEvent_Strategy#eventS_RoundPrepare preparation} procedure
	 * (if it was set).
	 */
	protected void runPrepare()
	{
		if (eventStrategy != null)
			eventStrategy.eventS_RoundPrepare(roundNumber, simulationTime);
	}

	/**
	 * Runs the agent's {@link #eventStrategy event strategy} (if it was set)
	 * 
	 * @see IEvent_Strategy#eventS_RoundRun
	 */
	protected void runStrategy()
	{
		if (eventStrategy != null)
			eventStrategy.eventS_RoundRun(roundNumber, simulationTime, roundDuration);
	}

	/**
	 * This procedure runs every round and should be overridden by classes at the next level of the class hierarchy. It makes a
	 * direct calculation of an agent's parameters from the values the user enters as the agent's properties.
	 */
	protected abstract void updateInfo();

	/**
	 * The main loop of the agent's thread.
	 */
	@Override
	public void run()
	{
		// main loop
		// exit when told to -- property stopThread is set or when killed by another
		// thread
		while (!Thread.currentThread().isInterrupted() && !stopThread)
		{
			// process messages -- this method is from the superclass and handles
			// basic messages such as TERMINATE. The message processing is typically
			// overriden by classes at the next level of the class hierarchy so
			// it can handle messages more specific for those kinds of agents
			processMessages();

			// Preparation is checked before the run phase. If both flags are set on one pass, the
			// district hears agentRoundPrepareDone before the strategy runs. The loop ends on
			// interrupt (a TERMINATE handled on this thread) or when stopThread is set.
			if (doRoundPrepare)
			{
				// The flag is cleared before the work, so a prepareRound arriving meanwhile sets
				// it again and is handled on the next pass. After runPrepare the DOM is written
				// with complete=false so the stored XML matches the prepared state.
				doRoundPrepare = false;

				// run external event handling strategy preparation procedure
				runPrepare();

				// update the DOM so it is stored correctly in the XML
				makePersistentDOM(false);

				// notify district that agent is done preparing
				getDistrict().agentRoundPrepareDone(this);
			}

			// runStrategy comes before updateInfo so the info update sees the state after this
			// round's strategies, including any movement. The district is told only after both
			// finish. The loop waits for messages only when neither flag is set.
			if (doRoundRun)
			{
				doRoundRun = false;

				// run external event handling strategy
				runStrategy();

				// update agent's info
				updateInfo();

				// notify district that agent is done processing the round
				getDistrict().agentRoundRunDone(this);
			}

			// no round work pending -- wait shortly for new messages
			if (!doRoundPrepare && !doRoundRun)
				waitForMessages(10);

			// end of main loop
		}
	}

	/**
	 * Terminates the agent's thread and unregisters it from the communication intermediary. It also removes agent's DOM
	 * representation from its parent element.
	 */
	protected void cleanUp()
	{
		// order the thread to end
		stopThread = true;

		// unregister the agent from the communication intermediary
		getIntermediary().unregisterTarget(getID());

		// remove agent's DOM representation from district's network
		getDOMElement().getParent().removeElement(getDOMElement());
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see kernel.KernelObject#setDOMElement(nordetia.DOMElement)
	 */
	@Override
	public boolean setDOMElement(DOMElement element)
	{
		// The superclass call registers the object with the intermediary. The "type" attribute
		// then supplies the main category, defaulting to "UNDEFINED_ENTITY".
		boolean result = super.setDOMElement(element);

		// get agent's main category
		setCategory(element.getAttributeValueEx("type", "UNDEFINED_ENTITY"));

		// get subcategories and add to list of agent's categories
		DOMElement cats = element.getElement("subcategories");
		// The subcategories element is optional, and a missing element or null text adds nothing.
		// The text is split on whitespace, so "a b\tc" adds three categories and an empty text
		// adds none.
		if (cats != null)
		{
			String categories = cats.getText();
			if (categories != null)
			{
				StringTokenizer st = new StringTokenizer(categories);
				while (st.hasMoreTokens())
					setCategory(st.nextToken());
			}
		}

		return result;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see kernel.KernelObject#makePersistentDOM(boolean)
	 */
	@Override
	public boolean makePersistentDOM(boolean complete)
	{
		// The strategy's DOM is handled after the superclass's.
		boolean result = super.makePersistentDOM(complete);

		// process external event strategy
		if (eventStrategy != null)
			eventStrategy.makePersistentDOM(complete);

		return result;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see kernel.KernelObject#updateDOM(boolean)
	 */
	@Override
	public boolean updateDOM(boolean complete)
	{
		boolean result = super.updateDOM(complete);

		// process external event strategy
		if (eventStrategy != null)
			eventStrategy.updateDOM(complete);

		return result;
	}

	/**
	 * Handles requests to the agent made by other agents.
	 * 
	 * @param destination - the agent the request is directed to
	 * @param message - the request message
	 * @return response message (if processed)
	 * 
	 * @see #handleRequest
	 */
	public IMessage inquireAgent(Entity destination, IMessage message)
	{
		// The parameter is already typed Entity, so this test fails only for null. A null
		// destination gets the incoming message back unchanged. The request is handled by the
		// destination on the calling thread, not on the destination's own thread.
		if (destination instanceof Entity)
		{
			// pass the message to the destination's handleRequest method which does
			// the actual processing
			return destination.handleRequest(message);
		}
		else
			// no entity to ask -- hand back the message we have been passed
			return message;
	}

	/**
	 * Handles requests to the agent made by other agents. This method is called from {@link #inquireAgent inquireAgent} method.
	 * This method is typically overriden by inheriting classes.
	 * 
	 * @param message - the request message
	 * @return response message (if processed)
	 * 
	 * @see #inquireAgent
	 */
	protected abstract IMessage handleRequest(IMessage message);

}
