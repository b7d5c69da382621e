/*
 * Supplies a placeholder region strategy that keeps only the owning region, which regS_Init
 * records. Everything else does nothing: the event hooks and DOM methods report false or null, and
 * a region request is handed back unchanged as its own reply.
 */
package kernel.strategy;

import nordetia.DOMElement;

import kernel.Entity;
import kernel.Region;
import kernel.communication.IMessage;

public class DefaultRegionStrategy implements IEvent_Strategy, IRegion_Strategy
{
	// ===============================================================
	// Methods
	// ===============================================================

	// Methods of Interface "IEvent_Strategy"
	public final boolean eventS_Init(Entity owner)
	{	return false;
	}

	public boolean eventS_RoundPrepare(long roundNum, double timeStamp)
	{	return false;
	}

	public boolean eventS_RoundRun(long roundNum, double timeStamp, double deltaTime)
	{	return false;
	}

	public boolean eventS_HandleExternalEvent(final IMessage eventMsg)
	{	return false;
	}

	// Methods of Interface "IEntity"
	public boolean setDOMElement(final DOMElement newElement)
	{	return false;
	}
	
	/**
	 * No element is stored, so callers always get null here, and setDOMElement refuses by
	 * returning false.
	 */
	public DOMElement getDOMElement()
	{	return null;
	}

	public boolean makePersistentDOM(boolean bForce)
	{	return false;
	}
	
	// Methods of Interface "IRegion_Strategy"
	public boolean regS_Init(Region owner)
	{	region = owner;
		// Stores the region but still reports false.
		return false;
	}

	/**
	 * Echoes the request object back, so the caller gets its own message as the response.
	 */
	public IMessage regS_HandleRequest(final IMessage requestMsg)
	{	return requestMsg;
	}

	public boolean updateDOM(boolean bForce)
	{	return false;
	}

	// ===============================================================
	// Member Data
	// ===============================================================
	protected Region region;
}
