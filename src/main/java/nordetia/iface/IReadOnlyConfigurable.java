package nordetia.iface;

import nordetia.DOMElement;

/**
 * Stellt Konfigurationsdaten abfrage zur Verfügung
 */
public interface IReadOnlyConfigurable {

	public boolean setDOMElement(DOMElement element);
	public boolean updateDOM(boolean complete);	
}
