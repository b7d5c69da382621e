/*
 * Contract for routers: acceptors register under an ID, possibly one other than their own, and can
 * be looked up by that ID.
 */
package kernel.communication;

public interface IIntermediary extends IMessageAcceptor
{
	public boolean registerTarget(IMessageAcceptor target);
	public boolean registerTarget(int targetID, IMessageAcceptor target);
	public boolean unregisterTarget(int targetID);
	
	public boolean lockIntermediary(int source);
	public boolean unlockIntermediary(int source);
	
	public IMessageAcceptor getReference(int id);
}
