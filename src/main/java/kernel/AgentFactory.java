package kernel;

import nordetia.DOMElement;
import nordetia.iface.IDefaultConfigurable;

import java.util.Iterator;

import kernel.communication.IIntermediary;
import kernel.strategy.StrategyFactory;

/**
 * Singleton Objekt
 * Baut Agent Objekte entsprechend einem Konfigurationselement
 * 
 * die Factory baut die Agent Objektinstanz, setzt die Konfig, fügt die Strategien hinzu
 * und startet den Agenten in einem eigenen Thread
 */
public class AgentFactory implements IDefaultConfigurable {
	// Attributes
	private static AgentFactory _instance = null;
	
	private DOMElement element;
	// Methoden
	private AgentFactory() {}
	
	public static AgentFactory getInstance() {
		if (_instance == null)
			_instance = new AgentFactory();
		return _instance;
	}
	
	// testet ob ein DOMElement mit entsprechendem Agent Type existiert
	private DOMElement findAgentTemplate(String type) {
		DOMElement template;
		for (Iterator<DOMElement> iterator = element.getElements().iterator(); iterator.hasNext();) {
			template = iterator.next();
			if (template.getAttributeValue("type").equalsIgnoreCase(type))
				return template;
		}
		return null;
	}
	// liest die Konfiguration eines Agenten aus
	// es ist möglich den Namen des Agenten mit einem Parameter vom Name: Parameter überzustueren
	// Der Agent wird anschließend in einem eigenen Thread gestartet
	public Entity newAgent(District district, IIntermediary intermediary, String agentType,
			String agentName, DOMElement parentElement) {
		// Erzeuge eine Agent-Objektinstanz entsprechend der Konfig "class" des Agenten
		Entity entity = null;
		DOMElement templateData = findAgentTemplate(agentType);
		if (templateData == null)
			return null;
		DOMElement configData = templateData.createCopy(parentElement);
		if (agentName != null && !agentName.isEmpty())
			configData.setAttributeValue("name", agentName);
		String agentClass = configData.getAttributeValue("class"); 
		if (agentClass.equalsIgnoreCase("region"))
			entity = new Region(intermediary, district);
		else if (agentClass.equalsIgnoreCase("reactive"))
			entity = new Reactive_Agent(intermediary, district);
		else if (agentClass.equalsIgnoreCase("proactive"))
			entity = new Proactive_Agent(intermediary, district);
				
		// Konfiguration setzen
		if (entity != null) {
			entity.setDOMElement(configData);
			// read (Sub-)Strategies
			StrategyFactory.getInstance().addStrategyToEntity(entity, configData);
			
			Thread thread = new Thread(entity);
			thread.start();
		}
		return entity;
	}
	// Version für einen vollständigen Agent im Parameter
	public Entity newAgent(District district, IIntermediary intermediary, DOMElement configData) {
		// Erzeuge eine Agent-Objektinstanz entsprechend der Konfig "class" des Agenten
		Entity entity = null;
		String agentType = configData.getAttributeValue("type");
		configData.getAttributeValueEx("name", agentType + "_agent");
		DOMElement templateData = findAgentTemplate(agentType);
		if (templateData != null) // merge if agent type was found
			configData.merge(templateData);
		String agentClass = configData.getAttributeValue("class"); 
		if (agentClass.equalsIgnoreCase("region"))
			entity = new Region(intermediary, district);
		else if (agentClass.equalsIgnoreCase("reactive"))
			entity = new Reactive_Agent(intermediary, district);
		else if (agentClass.equalsIgnoreCase("proactive"))
			entity = new Proactive_Agent(intermediary, district);
				
		// Konfiguration setzen
		if (entity != null) {
			entity.setDOMElement(configData);
			// read (Sub-)Strategies
			StrategyFactory.getInstance().addStrategyToEntity(entity, configData);
			
			Thread thread = new Thread(entity);
			thread.start();
		}
		return entity;
	}
	
	public DOMElement getDOMElement() {
		return element;
	}
	// anm: Overwrites the configuration node
	public boolean setDOMElement(DOMElement element) {
		this.element = element;
		return true;
	}
	
	public boolean makePersistentDOM(boolean complete) {
		return true;
	}

	public boolean updateDOM(boolean complete) {
		return true;
	}
}
