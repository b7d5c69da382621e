/*
 * Identity data every acceptor exposes: numeric ID, category and name.
 */
package kernel.communication;

import kernel.identification.Category;

public interface IMessageAcceptorInfo
{
	public int getID();
	public Category getCategory();
	public String getName();
}
