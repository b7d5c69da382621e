/*
 * Builds Message objects from one shared factory, filling in the routing fields and stamping each
 * message with the next value of a sequential counter. The counter can be restored from and
 * written to the "count" attribute of a DOM configuration element, so numbering continues from the
 * saved value. Every creation method sets the last hop to the source ID.
 */
package kernel.communication;

import nordetia.DOMElement;
import nordetia.iface.IDefaultConfigurable;

import kernel.identification.Category;

public class MessageFactory implements IDefaultConfigurable
{
	public static final long MIN_DYN_ID = Long.MIN_VALUE;
	
	/**
	 * Next message ID; it goes up by one for every message built.
	 */
	private long counter = 0;
	private static MessageFactory _instance = null;
	
	private DOMElement element;

	private MessageFactory()
	{
	}
	
	/**
	 * Synchronized so concurrent first calls create only one factory.
	 */
	public static synchronized MessageFactory getInstance()
	{
		if(_instance == null)
		{
			_instance = new MessageFactory();
		}
		return _instance;
	}
	
	public IMessage newMessage(MessageTypes messageType,
			MessageClasses messageClass, int sourceID,
			int targetID)
	{
		Message msg = new Message();
		msg.setMessageType(messageType);
		msg.setMessageClass(messageClass);
		msg.setSourceID(sourceID);
		msg.setTargetID(targetID);
		// Starting lastHop at the sender means the first intermediary sees the sender as the
		// previous hop and skips it during fan-out.
		msg.setLastHop(sourceID);
		msg.setMessageID(getID());
			
		return msg;
	}
	

	public IMessage newMessage(MessageTypes messageType,
			MessageClasses messageClass, int sourceID,
			Category targetCategory)
	{
		Message msg = new Message();
		msg.setMessageType(messageType);
		msg.setMessageClass(messageClass);
		msg.setSourceID(sourceID);
		msg.setTargetCategory(targetCategory);
		// Category-addressed messages get target ID 0, and multicasts use the category instead.
		msg.setTargetID(0);
		msg.setLastHop(sourceID);
		msg.setMessageID(getID());
	
		return msg;
	}

	public IMessage newMessage(MessageTypes messageType,
			MessageClasses messageClass, int sourceID,
			int targetID, String message)
	{
		
		Message msg = new Message();
		msg.setMessageType(messageType);
		msg.setMessageClass(messageClass);
		msg.setSourceID(sourceID);
		msg.setTargetID(targetID);
		msg.setLastHop(sourceID);
		msg.setMessage(message);
		msg.setMessageID(getID());

		return msg;
	}
	
	public IMessage newMessage(MessageTypes messageType,
			MessageClasses messageClass, int sourceID,
			Category targetCategory, String message)
	{
		
		Message msg = new Message();
		msg.setMessageType(messageType);
		msg.setMessageClass(messageClass);
		msg.setSourceID(sourceID);
		msg.setTargetCategory(targetCategory);
		msg.setTargetID(0);
		msg.setLastHop(sourceID);
		msg.setMessage(message);
		msg.setMessageID(getID());

		return msg;
	}
	
	/**
	 * Builds a fixed unicast COMMUNICATION message whose text is "REQUEST".
	 */
	public IMessage newInteragentCommunicationMessage(int sourceID, int targetID)
	{
		Message msg = new Message();
		msg.setMessageType(MessageTypes.UNICAST);
		msg.setMessageClass(MessageClasses.COMMUNICATION);
		msg.setSourceID(sourceID);
		msg.setTargetID(targetID);
		msg.setLastHop(sourceID);
		msg.setMessage("REQUEST");
		msg.setMessageID(getID());  

		return msg;
	}
	
	public void passBackMessage(IMessage message)
	{
	}
	
	private synchronized long getID()
	{
		// Post-increment hands out the current value, so a fresh factory yields 0, 1, 2 and so on;
		// synchronization keeps concurrent callers from receiving the same ID.
		return counter++;
	}
	
	public boolean isValidID(int id)
	{
		// -1, the unset default in Message, is invalid; 0 and above are valid.
		if(id >= 0)
			return true;
		else
			return false;
	}

	public DOMElement getDOMElement()
	{
		return element;
	}


	public boolean setDOMElement(DOMElement element)
	{
		this.element = element;
		// Keeps the current counter when the element has no count attribute; non-numeric text
		// makes Long.parseLong throw NumberFormatException.
		counter = Long.parseLong(element.getAttributeValueEx("count", counter+""));
		return true;
	}


	public boolean makePersistentDOM(boolean complete)
	{
		if(complete)
		{
			// Saving the counter lets a later setDOMElement resume numbering instead of reusing
			// IDs; the element must have been set first.
			this.element.setAttributeValue("count", counter+"");
		}
		return true;
	}


	public boolean updateDOM(boolean complete)
	{
		return false;
	}
}
