/*
 * Carries a message's routing data (type, class, source ID, target ID or target category, last
 * hop), an optional text and an optional key-value content map. MessageFactory builds instances
 * through the protected setters. After creation only lastHop and the content change, and lastHop
 * changes at every relay hop. Intermediaries may split one message into copies that share the
 * content map.
 */
package kernel.communication;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kernel.identification.Category;

/**
 * Default message implementation used for the communication between all
 * instances. It carries the routing information and an optional content map.
 */
public class Message implements IMessage
{
	// Identifier for this Message.
	private long messageID;

	// These are the Information that is absolutely necessary for sending a
	// message.
	private MessageTypes messageType = MessageTypes.INVALID; 
	/**
	 * UNSPECIFIED until the factory sets a class; TERMINATE is the class that intermediaries act
	 * on.
	 */
	private MessageClasses messageClass = MessageClasses.UNSPECIFIED; 
	
	/**
	 * -1 marks an unset ID, and MessageFactory.isValidID rejects it.
	 */
	private int sourceID = -1;
	private int targetID = -1;
	/**
	 * Set only for category-addressed messages, whose targetID the factory sets to 0.
	 */
	private Category targetCategory = null;

	// Message itself, not necessarily structured/parsable
	private String message = null;
	/**
	 * Created by the first addContentItem; until then lookups return null and getContentKeySet
	 * returns null rather than an empty set.
	 */
	private Map<String, Object> content = null;

	/**
	 * ID of the acceptor that last passed this message on; it starts as the source ID and each
	 * intermediary overwrites it just before handing the message over.
	 */
	private int lastHop;
	
	protected Message()
	{
	}

	public long getMessageID()
	{
		return messageID;
	}

	public boolean addContentItem(String key, Object item)
	{
		if(content == null)
		{
			content = new HashMap<String, Object>();
		}
		// Replaces any value already stored under the key and always reports true.
		content.put(key, item);
		return true;
	}

	/**
	 * Only overwrites keys that already exist and never adds one. With content {a=1}, ("a", 2)
	 * gives true and {a=2}, while ("b", 2) gives false and leaves the map unchanged.
	 */
	public boolean addContentItemCond(String key, Object item)
	{
		if((content != null) && content.containsKey(key))
		{
			content.put(key, item);
			return true;
		}
		else
		{
			return false;
		}
	}

	public Object getContentItem(String key)
	{
		if(content == null)
			return null;
		return content.get(key);
	}

	public Set<String> getContentKeySet()
	{
		if(content == null)
			return null;
		// The key set is a live view of the map: later additions show up in it, and removing a key
		// from it removes that content item.
		return content.keySet();
	}

	public boolean existContentKey(String key)
	{
		return (content != null) && content.containsKey(key);
	}

	public String getMessage()
	{
		return message;
	}

	public MessageTypes getMessageType()
	{
		return messageType;
	}
	
	protected void setMessageType(MessageTypes messageType)
	{
		this.messageType = messageType;
	}

	public MessageClasses getMessageClass()
	{
		return messageClass;
	}

	public int getSourceID()
	{
		return sourceID;
	}

	public Category getTargetCategory()
	{
		return targetCategory;
	}

	public int getTargetID()
	{
		return targetID;
	}

	public boolean merge(IMessage msg)
	{
		return false;
	}

	public int getLastHop()
	{
		return lastHop;
	}

	public void setLastHop(int lastHop)
	{
		this.lastHop = lastHop;
	}

	protected void setMessage(String message)
	{
		this.message = message;
	}

	protected void setMessageClass(MessageClasses messageClass) {
		this.messageClass = messageClass;
	}

	protected void setMessageID(long messageID) {
		this.messageID = messageID;
	}

	protected void setSourceID(int sourceID) {
		this.sourceID = sourceID;
	}

	protected void setTargetCategory(Category targetCategory) {
		this.targetCategory = targetCategory;
	}

	protected void setTargetID(int targetID) {
		this.targetID = targetID;
	}
	
	// Copies this message into a new one; the content map is shared.
	protected Message copyMessage()
	{
		Message newMessage = new Message();
		// Changing lastHop on the copy leaves the original alone, but content items added through
		// either message are seen by both.
		newMessage.content = this.content;
		newMessage.lastHop = this.lastHop;
		newMessage.message = this.message;
		newMessage.messageClass = this.messageClass;
		newMessage.messageID = this.messageID;
		newMessage.messageType = this.messageType;
		newMessage.sourceID = this.sourceID;
		newMessage.targetCategory = this.targetCategory;
		newMessage.targetID = this.targetID;
		
		return newMessage;
	}
}
