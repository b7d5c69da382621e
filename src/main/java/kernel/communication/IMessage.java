/*
 * Read view of a message: routing fields are fixed at creation, while each intermediary rewrites
 * the last hop and content items can be added along the way.
 */
package kernel.communication;

import java.util.Set;

import kernel.identification.Category;

public interface IMessage
{
	public long getMessageID();
	
	public String getMessage();

	public MessageTypes getMessageType();

	public MessageClasses getMessageClass();

	public int getSourceID();

	public Category getTargetCategory();

	public int getTargetID();
	
	public int getLastHop();
	public void setLastHop(int lastHop);

	public boolean addContentItem(String key, Object item);

	public boolean addContentItemCond(String key, Object item);

	public Object getContentItem(String key);

	public Set<String> getContentKeySet();

	public boolean existContentKey(String key);

	public boolean merge(IMessage msg);
}
