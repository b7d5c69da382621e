/*
 * Gives a goal agent its category: eventS_Init copies the "category" attribute of the owner's DOM
 * element onto the owner, and no other method has any effect.
 */
package kernel.strategy;

import nordetia.DOMElement;

import kernel.Entity;
import kernel.Reactive_Agent;
import kernel.communication.IMessage;

public class DemoStrategy_Goal implements IEvent_Strategy, IResponse_Strategy
{
	// Methods of Interface IEventStrategy
	public boolean eventS_Init(Entity owner)
	{
		String category = owner.getDOMElement().getAttributeValue("category");
		// Without the attribute, the owner's category is left as it was.
		if (category != null)
			owner.setCategory(category);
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

	public boolean eventS_HandleExternalEvent(final IMessage eventMessage)
	{
		return false;
	}
	
	// Methods of Interface IResponseStrategy
	public boolean respS_Init(Reactive_Agent owner)
	{
		return false;
	}

	public IMessage respS_HandleRequest(final IMessage requestMsg)
	{
		// Returns null rather than the request, so callers get no reply message from a goal.
		return null;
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
}
