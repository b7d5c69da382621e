/*
 * Shared, lazily created factory that turns a configuration element's "strategy" and "role"
 * attribute names into objects and wires them into an entity. Names are matched ignoring case
 * against fixed lists, and a missing or unknown name gives null. addStrategyToEntity first
 * configures each found object from its strategy_data or role_data child. It then attaches the
 * strategy under every interface it implements that fits the entity's type, so one strategy object
 * can serve as event, region, response and cognitive strategy at once.
 */
package kernel.strategy;

import nordetia.DOMElement;
import nordetia.iface.IDefaultConfigurable;

import kernel.Entity;
import kernel.Proactive_Agent;
import kernel.Reactive_Agent;
import kernel.Region;

public class StrategyFactory implements IDefaultConfigurable {

	/**
	 * Created on the first getInstance call and reused afterwards.
	 */
	private static StrategyFactory _instance = null;

	private DOMElement element;

	public static StrategyFactory getInstance() {
		if (_instance == null) {
			_instance = new StrategyFactory();
		}
		return _instance;
	}

	/**
	 * Try to find a strategy which is correspondently to the strategyName and
	 * returns it. If no strategy can be found no strategy will be returned.
	 * 
	 * @param strategyName
	 * @return the matching strategy or null
	 */
	private IStrategy findStrategy(String strategyName) {
		// A missing attribute gives no strategy rather than an exception.
		if (strategyName == null) {
			return null;
		}
		
		// Every call builds a new instance, so no two entities share a strategy object.
		if (strategyName.equalsIgnoreCase("player")) {
			return new DemoStrategy_Player();
		} else if (strategyName.equalsIgnoreCase("vehicle")) {
			return new DemoStrategy_Vehicle();
		} else if (strategyName.equalsIgnoreCase("ball")) {
			return new DemoStrategy_Ball();
		} else if (strategyName.equalsIgnoreCase("target")) {
			return new DemoStrategy_Target();
		} else if (strategyName.equalsIgnoreCase("goal")) {
			return new DemoStrategy_Goal();
		} else if (strategyName.equalsIgnoreCase("trailer")) {
			return new DemoStrategy_Trailer();
		} else if (strategyName.equalsIgnoreCase("driver")) {
			return new Behavior_Driver();
		} else if (strategyName.equalsIgnoreCase("driver_wh")) {
			return new Behavior_Driver_WH();
		} else if (strategyName.equalsIgnoreCase("source_car")) {
			return new Behavior_CarSource();
		} else if (strategyName.equalsIgnoreCase("trafficlights")) {
			return new Behavior_TrafficLights();
		} else if (strategyName.equalsIgnoreCase("prog_trafficlights")) {
			return new Behavior_ExtendedTrafficLights();
		} else if (strategyName.equalsIgnoreCase("guidepost")) {
			return new Behavior_GuidePost();
		}else if(strategyName.equalsIgnoreCase("weidlich-haag_macro")){
			return new WeidlichHaagMacro();
		} else {
			return null;
		}
	}
	
	/**
	 * Matches role names the same way findStrategy matches strategy names; a null or unknown name
	 * gives null.
	 */
	private IRole findRole(String roleName) {
		if (roleName == null) {
			return null;
		}
		if (roleName.equalsIgnoreCase("source_car")) {
			return new RoleAgentSource_Car();
		} else  if (roleName.equalsIgnoreCase("source_ped")) {
			return new RoleAgentSource_Pedestrian();
		} else  if (roleName.equalsIgnoreCase("source_vehicle")) {
			return new RoleAgentSource_Vehicle();
		}else  if (roleName.equalsIgnoreCase("sink")) {
			return new RoleAgentSink();
		} else if (roleName.equalsIgnoreCase("transporter")) {
			return new RoleAgentTransporter();
		} else if (roleName.equalsIgnoreCase("container")) {
			return new RoleAgentContainer();
		} else {
			return null;
		}
	}

	/**
	 * Initialise given entity with the strategy and role named by the strategy
	 * and role attributes, configured from strategy_data and role_data.
	 * 
	 * @param entity
	 * @param configData
	 * @return always true
	 */
	public boolean addStrategyToEntity(Entity entity, DOMElement configData) {
		IStrategy strategy = findStrategy(configData.getAttributeValue("strategy"));
		IRole role = findRole(configData.getAttributeValue("role"));

		if (strategy != null) { // Initialise local attributes
			// Configures the strategy from its own child element before it is attached to the
			// entity.
			strategy.setDOMElement(configData.getElement("strategy_data"));
		}
		if (role != null) {
			role.setDOMElement(configData.getElement("role_data"));
		}
		
		// The event strategy is set for every kind of entity, not only agents.
		if (strategy instanceof IEvent_Strategy) {
			IEvent_Strategy eventStrategy = (IEvent_Strategy) strategy;
			entity.setEventStrategy(eventStrategy);
		}
		if (entity instanceof Region) {
			Region region = (Region) entity;
			if (strategy instanceof IRegion_Strategy) { // Adapt correspondently
				IRegion_Strategy regionStrategy = (IRegion_Strategy) strategy;
				region.setRegionStrategy(regionStrategy);
			}
		}
		if (entity instanceof Reactive_Agent) {
			Reactive_Agent agent = (Reactive_Agent) entity;
			// Set response strategy
			if (strategy instanceof IResponse_Strategy) {
				IResponse_Strategy responseStrategy = (IResponse_Strategy) strategy;
				agent.setResponseStrategy(responseStrategy);
			}
			// Runs even when role is null, so the agent is handed null when no role or an unknown
			// role is named.
			agent.setRole(role);
		}
		
		// This check is independent of the one above, so an entity that passes both checks
		// receives both settings.
		if (entity instanceof Proactive_Agent) {
			Proactive_Agent agent = (Proactive_Agent) entity;
			if (strategy instanceof ICognitive_Strategy) {
				ICognitive_Strategy cognitiveStrategy = (ICognitive_Strategy) strategy;
				agent.setCognitiveStrategy(cognitiveStrategy);
			}
		}

		return true;
	}

	@Override
	public DOMElement getDOMElement() {
		return this.element;
	}

	@Override
	public boolean setDOMElement(DOMElement element) {
		// Only stores the element; addStrategyToEntity reads its configuration from its configData
		// argument instead.
		this.element = element;
		return true;
	}

	@Override
	public boolean makePersistentDOM(boolean complete) {
		return true;
	}

	@Override
	public boolean updateDOM(boolean complete) {
		return false;
	}
}
