package nordetia;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.dom4j.Attribute;
import org.dom4j.Element;

/*
 * DOM Datenstruktur die ihre DomNodes mit verwaltet
 * Getter und Setter Funktionen
 */
public class DOMElement {
	// use org.dom4j lib
	private Element element;
	private DOMElement parent;
	private List<DOMElement> childList = new ArrayList<DOMElement>();
	private Map<String, DOMElement> childMap = new ConcurrentHashMap<String, DOMElement>(); 
	// DOM construction
	protected DOMElement(DOMElement parent, Element element) {
		this.parent = parent;
		this.element = element;
		// construct a node list & a node map
		Element celem;
		DOMElement newElem;
		Iterator<Element> iterator = element.elementIterator();
		while (iterator.hasNext()) {
			celem = iterator.next();
			newElem = new DOMElement(this, celem);
			childMap.put(celem.getName(), newElem);
			childList.add(newElem);
		}
	}
	// the name of the element
	public String getName() {
		return element.getName();
	}
	// text content
	public String getText() {
		return element.getText();
	}
	public synchronized void setText(String text) {
		element.setText(text);
	}
	// access to attributes of this or sub elements
	public String getAttributeValue(String attrName) {
		return element.attributeValue(attrName);
	}
	public String getAttributeValue(String elemName, String attrName) {
		return element.element(elemName).attributeValue(attrName);
	}
	// missing attributes / sub elements are added with the default value
	public synchronized String getAttributeValueEx(String attrName, String defaultValue) {
		String attr = element.attributeValue(attrName);
		if (attr == null) {
			attr = defaultValue;
			element.addAttribute(attrName, attr);
		}
		return attr;
	}
	public synchronized String getAttributeValueEx(String elemName, String attrName, String defaultValue) {
		Element elem = element.element(elemName);
		if (elem == null) {
			elem = element.addElement(elemName);
			DOMElement newElem = new DOMElement(this, elem);
			childMap.put(elemName, newElem);
			childList.add(newElem);
		}
		String attr = elem.attributeValue(attrName);
		if (attr == null) {
			attr = defaultValue;
			element.element(elemName).addAttribute(attrName, attr);
		}
		return attr;
	}
	// attribute modification
	public DOMElement setAttributeValue(String attrName, String value) {
		Attribute attr = element.attribute(attrName);
		if (attr == null)
			element.addAttribute(attrName, value);
		else
			attr.setValue(value);
		return this;
	}
	public DOMElement setAttributeValue(String elemName, String attrName, String value) {
		Element elem = element.element(elemName);
		if (elem == null) {
			elem = element.addElement(elemName).addAttribute(attrName, value);
			DOMElement newElem = new DOMElement(this, elem);
			childMap.put(elemName, newElem);
			childList.add(newElem);
		}
		else {
			Attribute attr = elem.attribute(attrName);
			if (attr == null)
				elem.addAttribute(attrName, value);
			else
				attr.setValue(value);
		}
		return this;
	}
	// getter for sub element and attribute access	
	public synchronized Collection<DOMElement> getElements() {
		return new ArrayList<DOMElement>(childList);
	}
	public int getElementCount() {
		return childList.size();
	}
	public synchronized Collection<String> getAttributeNames() {
		Collection<String> result = new ArrayList<String>();
		for (Attribute attr : element.attributes())
			result.add(attr.getName());
		return result;
	}
	public synchronized int getAttributeCount() {
		return element.attributeCount();
	}
	//DOM element - configuration modification
	public DOMElement addAttribute(String attrName, String attrValue) {
		element.addAttribute(attrName, attrValue);
		return this;
	}
	public synchronized DOMElement addElement(String elemName) {
		DOMElement newElem = new DOMElement(this, element.addElement(elemName));
		childMap.put(elemName, newElem);
		childList.add(newElem);
		return newElem;
	}
	// ensure the existence of the element
	public DOMElement getElement(String elemName) {
		DOMElement result = childMap.get(elemName);
		if (result == null)
			result = addElement(elemName);
		return result;
	}
	// test the existence of a named attribute
	public boolean existAttribute(String attrName) {
		Attribute attr = element.attribute(attrName);
		if (attr == null)
			return false;
		return true;		
	}
	// test the existence of a named sub element
	public boolean existElement(String elemName) {
		Element elem = element.element(elemName);
		if (elem == null)
			return false;
		return true;		
	}
	// merge another dom element
	// will replace empty content and add not existing attribute / sub element
	public boolean merge(DOMElement other) {
		if (getText() == null || getText().isEmpty())
			element.setText(other.element.getText());
		Iterator<Attribute> iterator = other.element.attributeIterator();
		Attribute attrib;
		while (iterator.hasNext()) {
			attrib = iterator.next();
			if (!existAttribute(attrib.getName()))
				element.addAttribute(attrib.getName(), attrib.getValue());
		}
		String name;
		for (DOMElement elem : other.getElements()) {
			name = elem.getName();
			if (!existElement(name))
				addElement(name);
			getElement(name).merge(elem);
		}
		return true;
	}
	public DOMElement getParent() {
		return parent;
	}
	// copy this DOMNode and attach the copy to the given parent
	public synchronized DOMElement createCopy(DOMElement parent) {
		Element copy = element.createCopy();
		DOMElement copyDOM = new DOMElement(parent, copy);
		parent.element.add(copy);
		parent.childMap.put(copy.getName(), copyDOM);
		parent.childList.add(copyDOM);
		return copyDOM;
	}
	// modifiy the structure of the DOM
	// remove a sub DOMElement - identity check		
	public synchronized boolean removeElement(DOMElement elem) {
		childList.remove(elem);
		childMap.remove(elem.getName());
		element.remove(elem.element);
		return true;
	}
	// add a 'free' dom element as child
	public synchronized boolean addElement(DOMElement elem) {
		element.add(elem.element);
		childList.add(elem);
		childMap.put(elem.getName(), elem);
		elem.parent = this;
		return true;
	}
	public String getXML() {
		return element.asXML();
	}
	public String getPath() {
		return element.getPath();
	}
 }
