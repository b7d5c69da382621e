/*
 * Delivers messages among the acceptors registered with it and forwards whatever it cannot deliver
 * locally to the global intermediary. Registering any other acceptor also registers that
 * acceptor's ID at the hub, pointing at this object, so the hub sends that ID's traffic here.
 * Messages and return messages wait in the queues inherited from MessageAcceptor. run takes one of
 * each per pass on whatever thread executes it, because the constructor starts none. Local
 * multicasts and broadcasts stay among local targets, while the GLOBAL variants also go to the
 * hub.
 */
package kernel.communication;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kernel.identification.Category;
import kernel.identification.CategoryRegistry;

public class LocalIntermediary extends MessageAcceptor implements Runnable, IIntermediary
{
	private Category globalIntermediaryCategory = null;
	
	/**
	 * Set when the hub registers; registering, unregistering and forwarding to unknown targets all
	 * dereference it, so the hub must be registered before any other acceptor.
	 */
	private IIntermediary globalIntermediary = null;
	/**
	 * Also holds the hub itself, which is why the fan-out loops test for it explicitly.
	 */
	private Map<Integer, IMessageAcceptor> targets = new ConcurrentHashMap<Integer, IMessageAcceptor>();

	public LocalIntermediary()
	{
		super();
		
		this.setCategory("KERNEL_LOCAL_INTERMEDIARY");
		globalIntermediaryCategory = CategoryRegistry.getInstance().getCategory("KERNEL_GLOBAL_INTERMEDIARY");
	}

	public boolean lockIntermediary(int id)
	{
		return false;
	}

	public boolean unlockIntermediary(int id)
	{
		return false;
	}

	public synchronized boolean registerTarget(IMessageAcceptor target)
	{
		targets.put(target.getID(), target);
		if(target.getCategory().is(globalIntermediaryCategory))
		{
			globalIntermediary = (IIntermediary)target;
		}
		else
		{
			// The hub now maps this acceptor's ID to this intermediary; registering agent 7 here
			// stores 7 → this at the hub.
			globalIntermediary.registerTarget(target.getID(), this);
		}
		return true;
	}

	public synchronized boolean registerTarget(int targetID, IMessageAcceptor target)
	{
		targets.put(targetID, target);
		if(target.getCategory().is(globalIntermediaryCategory))
		{
			globalIntermediary = (IIntermediary)target;
		}
		else
		{
			globalIntermediary.registerTarget(targetID, this);
		}
		return true;
	}

	public synchronized boolean unregisterTarget(int targetID)
	{
		targets.remove(targetID);
		// Removes the ID at the hub too, while the hub keeps this intermediary in its fan-out set.
		globalIntermediary.unregisterTarget(targetID);
		return true;
	}

	// Pass message, but first set the LastHop to the own ID.
	private void tryPassMessage(IMessageAcceptor target, IMessage msg)
	{
		int saveID = msg.getLastHop();
		msg.setLastHop(getID());
		if(!target.passMessage(msg))
		{
			msg.setLastHop(saveID);
			// a refused multicast or broadcast is not sent again: the other recipients have it already
			if(msg.getMessageType() == MessageTypes.UNICAST)
				incomingMessages.offer(msg);
		}
	}

	private int processIncomingMessages()
	{
		if(incomingMessages.size() > 0)
		{
			// Get the message
			IMessage msg = incomingMessages.poll();

			if(msg.getMessageType() == MessageTypes.UNICAST)
			{
				IMessageAcceptor target = targets.get(msg.getTargetID());
				
				// If the target is not local, pass the message to the global intermediary.
				if(target != null)
				{
					tryPassMessage(target, msg);
				}
				else
				{
					// The hub resolves the ID to whichever intermediary registered it there.
					tryPassMessage(globalIntermediary, msg);
				}
			}
			else if((msg.getMessageType() == MessageTypes.MULTICAST_LOCAL)||(msg.getMessageType() == MessageTypes.MULTICAST_GLOBAL))
			{
				// When the hub is registered under its own ID, a multicast relayed by the hub has
				// the hub as last hop and is not sent back to it.
				IMessageAcceptor source = targets.get(msg.getSourceID());
				IMessageAcceptor lastHop = targets.get(msg.getLastHop());
				
				for(IMessageAcceptor target: targets.values())
				{
					if((target != null)&&(target != source)&&(target != lastHop))
					{
						// The hub is let through for MULTICAST_GLOBAL even when its category does
						// not match, which carries the multicast to the other intermediaries'
						// targets.
						if((target.getCategory().is(msg.getTargetCategory()))||((target == globalIntermediary)&&(msg.getMessageType() == MessageTypes.MULTICAST_GLOBAL)))
						{
						
							tryPassMessage(target, msg);
						}
					}
				}
			}
			else if((msg.getMessageType() == MessageTypes.BROADCAST_LOCAL)||(msg.getMessageType() == MessageTypes.BROADCAST_GLOBAL))
			{
				IMessageAcceptor source = targets.get(msg.getSourceID());
				IMessageAcceptor lastHop = targets.get(msg.getLastHop());
				
				for(IMessageAcceptor target: targets.values())
				{
					// Every local target except the sender and the previous hop gets the
					// broadcast; the hub gets it only for BROADCAST_GLOBAL.
					if((target != null)&&(target != source)&&(target != lastHop)&&((target != globalIntermediary)||(msg.getMessageType() == MessageTypes.BROADCAST_GLOBAL)))
					{
						
						tryPassMessage(target, msg);
					}
				}
			}
			if(msg.getMessageClass() == MessageClasses.TERMINATE)
			{
				// TERMINATE is delivered first and then ends this intermediary's loop; there is no
				// shared instance to clear here.
				Thread.currentThread().interrupt();
			}
		}
		return incomingMessages.size();
	}

	// Pass return message, but first set the LastHop to the own ID.
	private void tryPassReturnMessage(IMessageAcceptor target, IMessage msg)
	{
		int saveID = msg.getLastHop();
		msg.setLastHop(this.getID());
		if(!target.passReturnMessage(msg))
		{
			msg.setLastHop(saveID);
			incomingReturnMessages.offer(msg);
		}
	}

	private int processIncomingReturnMessages()
	{
		if((incomingReturnMessages.size() > 0))
		{
			IMessage msg = incomingReturnMessages.poll();
			IMessageAcceptor target = targets.get(msg.getSourceID());
			// If the target is not local, pass the message to the global intermediary.
			if(target != null)
			{
				tryPassReturnMessage(target, msg);
			}
			else
			{
				// Example: a reply for agent 7 hosted on intermediary L2 has no entry here, so it
				// goes to the hub, whose map holds 7 → L2, and L2 then delivers it.
				tryPassReturnMessage(globalIntermediary, msg);
			}
		}
		return incomingReturnMessages.size();
	}

	public void run()
	{
		int messageCount = 0;
		while(!Thread.currentThread().isInterrupted())
		{
			// Takes at most one message from each queue per pass and sleeps for up to 1000 ms only
			// when both queues are empty.
			messageCount = processIncomingReturnMessages();
			messageCount += processIncomingMessages();
			if(messageCount <= 0)
			{
				waitForMessages(1000);
			}
		}
	}
	public IMessageAcceptor getReference(int id)
	{
		return targets.get(id);
	}
	// Non-unicast messages arriving from an intermediary are copied before queueing.
	@Override
	public boolean passMessage(IMessage msg)
	{
		Message sendMsg = (Message)msg;
		if(msg.getMessageType() != MessageTypes.UNICAST)
		{
			// A fan-out elsewhere hands the same object to several intermediaries, so this one
			// queues a copy whose lastHop edits stay its own.
			IMessageAcceptor lastHop = targets.get(msg.getLastHop());
			if(lastHop instanceof IIntermediary)
			{
				sendMsg = sendMsg.copyMessage();
			}
		}
		return super.passMessage(sendMsg);
	}
}
