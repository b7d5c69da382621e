/*
 * Routes messages between registered acceptors on a background thread that the constructor starts,
 * and acts as the hub above the local intermediaries. Registration fills one ID-to-acceptor map
 * and two fan-out sets: one holds local intermediaries and the other holds every other acceptor. A
 * local intermediary registers each of its hosted acceptors' IDs here, pointing at itself, so a
 * lookup by agent ID yields the intermediary that hosts the agent. passMessage and
 * passReturnMessage queue a message and wake the thread. run then takes one message from each
 * queue per pass: it sends unicasts by target ID, fans out multicasts and broadcasts, and routes
 * return messages back to their source ID. A TERMINATE message stops the thread and clears the
 * shared instance.
 */
package kernel.communication;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kernel.identification.Category;
import kernel.identification.CategoryRegistry;

public class GlobalIntermediary extends MessageAcceptor implements Runnable, IIntermediary
{
	/**
	 * Set by getInstance and cleared by run or by a TERMINATE message; after that, getInstance
	 * builds a fresh hub with its own thread.
	 */
	private static GlobalIntermediary _instance = null;
	
	private Category localIntermediaryCategory = null;
	
	private Set<IIntermediary> localIntermediaries = ConcurrentHashMap.newKeySet();
	private Set<IMessageAcceptor> localTargets = ConcurrentHashMap.newKeySet();
	private Map<Integer, IMessageAcceptor> targets = new ConcurrentHashMap<Integer, IMessageAcceptor>();
	
	int messageCounter;

	private GlobalIntermediary()
	{
		this.setCategory("KERNEL_GLOBAL_INTERMEDIARY");
		
		localIntermediaryCategory = CategoryRegistry.getInstance().getCategory("KERNEL_LOCAL_INTERMEDIARY");
		
		// Starting the thread here means the hub routes as soon as it exists, with no separate
		// start call.
		Thread thread = new Thread(this);
		thread.start();
		
	}
	
	// true until the current instance has received TERMINATE
	public static boolean hasInstance()
	{
		return _instance != null;
	}

	public static IIntermediary getInstance()
	{
		if(_instance == null)
		{
			System.out.println("CREATING NEW GLOBAL INTERMEDIARY");
			_instance = new GlobalIntermediary();
		}
		return _instance;
	}

	public boolean lockIntermediary(int id)
	{
		return false;
	}

	public boolean unlockIntermediary(int id)
	{
		return false;
	}

	/**
	 * A target in the local-intermediary category joins the intermediary fan-out set, and any
	 * other target joins the direct-target set; both are also reachable by ID for unicast.
	 */
	public synchronized boolean registerTarget(IMessageAcceptor target)
	{
		
		targets.put(target.getID(), target);
		if(target.getCategory().is(localIntermediaryCategory))
		{
			localIntermediaries.add((IIntermediary)target);
		}
		else
		{
			localTargets.add(target);
		}
		
		return true;
	}

	/**
	 * A local intermediary uses this form to map each hosted acceptor's ID to itself. Adding to a
	 * set is idempotent, so one intermediary registered under many IDs still receives each fan-out
	 * once.
	 */
	public synchronized boolean registerTarget(int targetID, IMessageAcceptor target)
	{
		targets.put(targetID, target);
		if(target.getCategory().is(localIntermediaryCategory))
		{
			localIntermediaries.add((IIntermediary)target);
		}
		else
		{
			localTargets.add(target);
		}
		
		return true;
	}

	public synchronized boolean unregisterTarget(int targetID)
	{
		
		IMessageAcceptor target = targets.get(targetID);
		// An intermediary stays in the fan-out set when one of its IDs is removed, because it may
		// still be mapped under other IDs.
		if(target != null && !target.getCategory().is(localIntermediaryCategory))
		{
			localTargets.remove(target);
		}
		targets.remove(targetID);
		return true;
	}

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
			IMessage msg = incomingMessages.poll();
			if(msg.getMessageType() == MessageTypes.UNICAST)
			{
				// For an acceptor hosted by a local intermediary, this lookup returns that
				// intermediary, which finishes the delivery; an ID with no entry is reported and
				// the message is dropped.
				IMessageAcceptor target = targets.get(msg.getTargetID());
				
				if(target != null)
				{
					tryPassMessage(target, msg);
				}
				else
				{
					System.out.println("GLOBAL_INTERMEDIARY: Target does not exist!");
				}
			}
			else if((msg.getMessageType() == MessageTypes.MULTICAST_LOCAL)||(msg.getMessageType() == MessageTypes.MULTICAST_GLOBAL))
			{
				// Source and last hop are resolved to objects so they can be skipped by identity.
				// For example, agent 7 hosted by local intermediary L is stored as 7 → L, so a
				// multicast from 7 is never sent back to L.
				IMessageAcceptor source = targets.get(msg.getSourceID());
				IMessageAcceptor lastHop = targets.get(msg.getLastHop());
				// Intermediaries receive every multicast whatever its category and filter it
				// themselves; only direct targets are checked against the target category here.
				for(IMessageAcceptor target: localIntermediaries)
				{
					if((target != source)&&(target != lastHop))
					{
						tryPassMessage(target, msg);
					}
				}
				for(IMessageAcceptor target: localTargets)
				{
					if((target != source)&&(target != lastHop)&&(target.getCategory().is(msg.getTargetCategory())))
					{
					
						tryPassMessage(target, msg);
					}
				}
			}
			else if((msg.getMessageType() == MessageTypes.BROADCAST_LOCAL)||(msg.getMessageType() == MessageTypes.BROADCAST_GLOBAL))
			{
				IMessageAcceptor source = targets.get(msg.getSourceID());
				IMessageAcceptor lastHop = targets.get(msg.getLastHop());
				
				for(IMessageAcceptor target: localIntermediaries)
				{
					if((target != source)&&(target != lastHop))
					{
						
						tryPassMessage(target, msg);
					}
				}
				for(IMessageAcceptor target: localTargets)
				{
					if((target != source)&&(target != lastHop))
					{
						
						tryPassMessage(target, msg);
					}
				}
			}
			// Messages of a type with no branch above, such as ANYCAST or RETURN, are only removed
			// from the queue. TERMINATE is delivered before the hub stops: the interrupt ends the
			// run loop after this pass, and clearing _instance lets the next getInstance create a
			// new hub.
			if(msg.getMessageClass() == MessageClasses.TERMINATE)
			{
				Thread.currentThread().interrupt();
				if(_instance == this) _instance = null;
			}
		}
		// The remaining queue size tells run whether it may sleep.
		return incomingMessages.size();
	}

	private void tryPassReturnMessage(IMessageAcceptor target, IMessage msg)
	{
		int saveID = msg.getLastHop();
		msg.setLastHop(getID());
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
			// Return messages travel back to the original sender, so they are routed by source ID;
			// with no entry for that ID the message is dropped without notice.
			IMessageAcceptor target = targets.get(msg.getSourceID());
		
			if(target != null)
			{
				tryPassReturnMessage(target, msg);
			}
		}
		return incomingReturnMessages.size();
	}
	
	public void run()
	{
		int messageCount = 0;
		
		while(!Thread.currentThread().isInterrupted())
		{
			// Each pass takes at most one message from each queue, return messages first. The
			// thread sleeps only when both queues are empty afterwards, for at most one second or
			// until a pass method signals.
			messageCount = processIncomingReturnMessages();
			messageCount += processIncomingMessages();
			if(messageCount <= 0)
			{
				waitForMessages(1000);
			}
		}
		// Also clears the shared instance when the loop ends through an interrupt from outside
		// rather than through TERMINATE.
		if(_instance == this) _instance = null;
	}
	
	public IMessageAcceptor getReference(int id)
	{
		return targets.get(id);
	}
	@Override
	public boolean passMessage(IMessage msg)
	{
		// The argument must be a Message, since the cast throws ClassCastException for any other
		// IMessage implementation.
		Message sendMsg = (Message)msg;
		if(msg.getMessageType() != MessageTypes.UNICAST)
		{
			// During fan-out a sender passes one message object to every recipient and changes its
			// lastHop around each pass. Queuing a private copy keeps this hub's later setLastHop
			// calls from changing what the other recipients see; the copy still shares the content
			// map.
			IMessageAcceptor lastHop = targets.get(msg.getLastHop());
			
			if(lastHop instanceof IIntermediary)
			{
				sendMsg = sendMsg.copyMessage();
			}
		}
		return super.passMessage(sendMsg);
	}
}
