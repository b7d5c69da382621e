/*
 * Contract for output adaptors: message acceptors with default configuration support that can also
 * take a root DOM element.
 */
package kernel.output;

import nordetia.DOMElement;
import nordetia.iface.IDefaultConfigurable;

import kernel.communication.IMessageAcceptor;

public interface IOutputAdaptor extends IMessageAcceptor, IDefaultConfigurable {

	public void setRootElement( DOMElement rootElement );

}
