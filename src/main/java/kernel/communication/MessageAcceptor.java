/*
 * Base for anything that receives messages. It holds an ID, a category, a name and two unbounded
 * concurrent queues, one for ordinary messages and one for return messages. passMessage and
 * passReturnMessage enqueue a message and signal a condition under one lock. The waitForMessages
 * variants block the consuming thread on that condition until a queue is non-empty. The ID starts
 * as a preliminary one and can be replaced from a DOM configuration element, which also supplies
 * the name.
 */
package kernel.communication;

import nordetia.DOMElement;
import nordetia.iface.IDefaultConfigurable;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import kernel.identification.Category;
import kernel.identification.CategoryRegistry;
import kernel.identification.IDGenerator;

public class MessageAcceptor implements IMessageAcceptor, IDefaultConfigurable
{
	private Category category = null;
	private int id = -1;
	private String name;
	/**
	 * offer on these queues never returns false for a non-null message, so the base passMessage
	 * always reports acceptance; a refusal can come only from an override.
	 */
	protected Queue<IMessage> incomingMessages = new ConcurrentLinkedQueue<IMessage>();
	protected Queue<IMessage> incomingReturnMessages = new ConcurrentLinkedQueue<IMessage>();
	
	/**
	 * Guards only the condition, since the queues are thread-safe on their own.
	 */
	protected ReentrantLock lock = new ReentrantLock();
	protected final Condition msgQueueNotEmpty = lock.newCondition();
	
	protected DOMElement elementDOM = null;
	
	public MessageAcceptor()
	{
		id = IDGenerator.getInstance().getPreliminaryID(this, "UNKNOWN");
	}
	public int getID()
	{
		return id;
	}
	public Category getCategory()
	{
		return category;
	}
	
	public void setCategory(String name)
	{
		// The current category, null before the first call, is handed to the registry together
		// with the new name.
		category = CategoryRegistry.getInstance().newCategory(this.category, name);
	}
	
	public String getName()
	{
		return name;
	}
	public boolean passMessage(IMessage msg)
	{
		boolean result = false;
		lock.lock();
		try
		{
			result = incomingMessages.offer(msg);
			// Signalling requires holding the lock. Doing the offer under the same lock means a
			// consumer that has just found both queues empty cannot miss this wake-up.
			msgQueueNotEmpty.signal();
		} finally
		{
			lock.unlock();
		}
		return result;
	}

	public boolean passReturnMessage(IMessage msg)
	{
		boolean result = false;
		lock.lock();
		try
		{
			result = incomingReturnMessages.offer(msg);
			msgQueueNotEmpty.signal();
		} finally
		{
			lock.unlock();
		}
		return result;
	}
	
	protected boolean waitForMessages()
	{
		lock.lock();
		try
		{
			// The loop re-checks after each wake-up, because await may return without a signal.
			while(((incomingMessages.size() == 0)&&(incomingReturnMessages.size() == 0)))
				msgQueueNotEmpty.await();
		} 
		catch (InterruptedException e)
		{
			// Restores the interrupt flag so the caller's loop condition sees it.
			Thread.currentThread().interrupt();
			return true;
		}
		finally
		{
			lock.unlock();
		}
		return true;
	}

	protected boolean awakeThread()
	{
		lock.lock();
		try
		{
			msgQueueNotEmpty.signal();
		} 
		finally
		{
			lock.unlock();
		}
		return true;
	}
	
	protected boolean waitForMessages(int millis)
	{
		lock.lock();
		try
		{
			// Waits once, without a loop: it returns on a signal, on timeout or on a spurious
			// wake-up, and the caller re-checks the queues. 1000 ms becomes 1000 * 1000 * 1000 =
			// 1,000,000,000 ns.
			if(((incomingMessages.size() == 0)&&(incomingReturnMessages.size() == 0)))
				msgQueueNotEmpty.awaitNanos(millis*1000L*1000L);
		} 
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
			return true;
		}
		finally
		{
			lock.unlock();
		}
		return true;
	}
	
	public DOMElement getDOMElement()
	{
		return elementDOM;
	}

	public boolean setDOMElement(DOMElement element)
	{
		elementDOM = element;
		
		name = element.getAttributeValueEx("name", "NONE");

		String idValue = element.getAttributeValue("id");
		
		if((idValue != null)&&(!idValue.isEmpty()))
		{
			// A non-numeric id attribute makes Integer.valueOf throw NumberFormatException.
			id = Integer.valueOf(idValue);
			
		}
		else
		{
			// The fresh ID is written back so the next load of this element reuses it.
			id = IDGenerator.getInstance().getID(this,name);
			element.setAttributeValue("id", id+"");
		}
		
		return true;
	}

	public boolean makePersistentDOM(boolean complete)
	{
		if(complete)
		{
			// setDOMElement must have been called first, because this writes into elementDOM.
			elementDOM.setAttributeValue("name", name).setAttributeValue("id", id+"");
		}
		return true;
	}

	public boolean updateDOM(boolean complete)
	{
		return true;
	}
}
