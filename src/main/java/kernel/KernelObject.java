package kernel;

import nordetia.DOMElement;

import kernel.communication.IIntermediary;
import kernel.communication.IMessage;
import kernel.communication.MessageAcceptor;
import kernel.communication.MessageClasses;
import kernel.communication.MessageTypes;

/**
 * This classes provides agent's incoming message processing and should be inherited by the objects put into the simulation.
 * It's not recommended to use this class directly. It can be only employed top threats all agents the same way. The agents to
 * be put into the simulation should instead inherit from {@link kernel.Entity Entity} class.
 */
public abstract class KernelObject
extends MessageAcceptor
implements Runnable
{

	/** communication intermediary -- for sending messages */
	private IIntermediary intermediary = null;


	/**
	 * The superclass' constructor for an agent's Java representation.
	 * 
	 * @param intermediary - communication intermediary
	 */
	protected KernelObject(IIntermediary intermediary)
	{
		// call the superclass constructor
		super();

		// setup this object's category
		setCategory("KERNEL_OBJECT");

		// use this communication intermediary
		this.intermediary = intermediary;
	}

	/**
	 * Should be overriden by inheriting classes.
	 */
	@Override
	public void run()
	{
	}

	/**
	 * This procedure goes through all of the agent's incoming messages queue and processes them. It should be overridden by
	 * inheriting functions with a super() execution prior to any other code.
	 */
	protected void processMessages()
	{
		// process return messages
		for (boolean receivedReturnMsg = (incomingReturnMessages.size() > 0); receivedReturnMsg; receivedReturnMsg = (incomingReturnMessages.size() > 0))
		{
			// get a message from the queue
			IMessage msg = incomingReturnMessages.poll();

			// process the return message
			processReturnMessage(msg);
		}

		// process all messages in the incoming messages queue
		for (boolean receivedMsg = (incomingMessages.size() > 0); receivedMsg; receivedMsg = (incomingMessages.size() > 0))
		{
			// get a message from the queue
			IMessage msg = incomingMessages.poll();

			// process the first item in the queue
			boolean doReturn = processMessage(msg);

			// return the message to the source if it was successfully processed
			if (doReturn && msg.getMessageType() == MessageTypes.UNICAST)
				intermediary.passReturnMessage(msg);
		}
	}

	/**
	 * This procedure processes one of the agent's incoming messages. It can be overridden by
	 * inheriting functions but it is around top of their message processing procedures.
	 * 
	 * @param msg - incoming message
	 * @return true if the message must be returned to its source
	 */
	protected boolean processMessage(IMessage msg)
	{
		// terminate message
		if (msg.getMessageClass() == MessageClasses.TERMINATE)
		{
			// tell our thread to stop
			Thread.currentThread().interrupt();

			// return the message to source so source knows we are terminated
			return true;
		}
		else if (msg.getMessageClass() == MessageClasses.CONTROL)
		{
			// update object representation in XML

			if (msg.getMessage().equalsIgnoreCase("MAKE_PERSISTENT"))
			{
				// MAKE_PERSISTENT writes the object's state into its DOM and always uses
				// complete=true. Control text is matched ignoring case. Returning true makes
				// processMessages hand a UNICAST message back to its sender as acknowledgement.
				makePersistentDOM(true);

				// return message when done
				return true;
			}
			else if (msg.getMessage().equalsIgnoreCase("UPDATE_DOM"))
			{
				// UPDATE_DOM runs the opposite way: subclasses read their state back from the DOM.
				// Any other CONTROL text falls through and returns false, so nothing is returned
				// to the sender.
				updateDOM(true);

				// return message when done
				return true;
			}
		}

		// no message processed, do nothing
		return false;
	}

	/**
	 * This method is called if a return message has arrived, which has previously been sent by the agent. This method should be
	 * overridden in an inheriting class.
	 * 
	 * @param msg - return message
	 */
	protected void processReturnMessage(IMessage msg)
	{
	}

	/**
	 * Returns the reference to the communication intermediary that is used by this class to send messages.
	 * 
	 * @return communication interface
	 */
	public IIntermediary getIntermediary()
	{
		return intermediary;
	}

	/**
	 * Sets the {@link #intermediary communication interface} for the class.
	 * 
	 * @param intermediary - new communication interface
	 */
	public void setIntermediary(IIntermediary intermediary)
	{
		this.intermediary = intermediary;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see kernel.communication.MessageAcceptor#setDOMElement(nordetia.DOMElement)
	 */
	@Override
	public boolean setDOMElement(DOMElement element)
	{
		// Registration happens only once a DOM element is applied, so an object is not addressable
		// before setDOMElement. The intermediary must be set (non-null) by then.
		boolean result = super.setDOMElement(element);

		// register in communication intermediary
		intermediary.registerTarget(this);

		return result;
	}

}
