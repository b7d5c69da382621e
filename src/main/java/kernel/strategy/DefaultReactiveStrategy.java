/*
 * Supplies a do-nothing reactive strategy. Every event hook returns false without acting, and a
 * request is handed back unchanged as its own reply. The only state is the owning agent, recorded
 * by respS_Init, and a DOM element kept by the setter and returned by the getter.
 */
package kernel.strategy;

import nordetia.DOMElement;

import kernel.Entity;
import kernel.Reactive_Agent;
import kernel.communication.IMessage;

public class DefaultReactiveStrategy implements IEvent_Strategy, IResponse_Strategy
{
	// ===============================================================
	// Methods
	// ===============================================================

	// Methods of Interface "IEvent_Strategy"
	public boolean eventS_Init(Entity owner)
	{
		return false;
	}

	public boolean eventS_RoundPrepare(long roundNum, double timeStamp)
	{
		return false;
	}

	public boolean eventS_RoundRun(long roundNum, double timeStamp, double deltaTime)
	{
		return false;
	}

	public boolean eventS_HandleExternalEvent(final IMessage eventMsg)
	{
		return false;
	}

	public DOMElement getDOMElement()
	{
		return element;
	}

	public boolean setDOMElement(final DOMElement newElement)
	{
		element = newElement;
		// Always reports success and performs no check, so a null element is stored as given.
		return true;
	}

	public boolean makePersistentDOM(boolean bForce)
	{
		// Reports success without writing anything.
		return true;
	}

	// Methods of Interface "IResponse_Strategy"
	public boolean respS_Init(Reactive_Agent owner)
	{
		agent = owner;
		return false;
	}

	public IMessage respS_HandleRequest(final IMessage requestMsg)
	{
		// Returns the same message object it received, so the caller sees its own request as the
		// reply, with nothing added.
		return requestMsg;
	}

	public boolean updateDOM(boolean bForce)
	{
		return false;
	}

	// ===============================================================
	// Member Data
	// ===============================================================
	protected IReactive_Agent agent;
	/**
	 * Stays null until setDOMElement is called.
	 */
	protected DOMElement element;
}
