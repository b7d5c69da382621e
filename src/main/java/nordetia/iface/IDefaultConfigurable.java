package nordetia.iface;

import nordetia.DOMElement;

/**
 * Erbt von IReadOnlyConfigurable 
 * Stellt zus. dann auch noch Funktionen zum Extrahieren der persistenten DOMParts zur Verfügung
 */
public interface IDefaultConfigurable extends IReadOnlyConfigurable {
	public DOMElement getDOMElement();
	public boolean makePersistentDOM(boolean complete);
}
