/*
 * Receives ordinary and return messages; intermediaries treat false as a refusal.
 */
package kernel.communication;

public interface IMessageAcceptor extends IMessageAcceptorInfo
{
	public boolean passMessage(IMessage msg);
	public boolean passReturnMessage(IMessage msg);
}
