/*
 * A reactive strategy for a traffic light with several named components, one per child of the
 * "schedule" element, all sharing one cycle period. Each component moves through red,
 * yellow_green, green and yellow_red as its position within the period leaves the current phase's
 * interval. setDOMElement reads the period and builds the components, eventS_RoundRun advances
 * each component from the simulation time, and respS_HandleRequest reports a component's state.
 * makePersistentDOM writes the states back, and also the period when complete is true.
 */
package kernel.strategy;

import nordetia.DOMElement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import kernel.Reactive_Agent;
import kernel.communication.IMessage;
import kernel.geometry.CommunicationArea;

public class Behavior_ExtendedTrafficLights extends DefaultReactiveStrategy {
	
	private DOMElement config;
	private ArrayList<String> resList = new ArrayList<String>();
    private String status1 = "RED";
    private String status2 = "RED";
	
	private class TLComponent {
		String name;
		double greenBegin;
		double greenEnd;
		double yellowPreBegin;
		double yellowAfterEnd;
		double offset = 0;
		String state = "red";			
		DOMElement config;
		
		public TLComponent(DOMElement element) {
			this.config = element;
			this.name = this.config.getName();
			// intern() lets calcState compare state with == against string literals.
			this.state = this.config.getAttributeValueEx("state", "red").intern();

			this.greenBegin = Double.parseDouble(config.getAttributeValueEx("green_begin", "0.0"));
			this.greenEnd = Double.parseDouble(config.getAttributeValueEx("green_end", "0.0"));
			
			// Phase bounds wrap into the period, e.g. with period 60, green_begin 5 and yellow_pre
			// 10: 5 - 10 = -5, which becomes 55.
			this.yellowPreBegin = normalize(this.greenBegin - Double.parseDouble(config.getAttributeValueEx("yellow_pre", "0.0")));
			this.yellowAfterEnd = normalize(this.greenEnd + Double.parseDouble(config.getAttributeValueEx("yellow_after", "0.0")));
		}
		
		void makePersistent(boolean complete) {
			this.config.setAttributeValue("state", this.state);
		}

		/**
		 * @return  the value shifted by one period towards the range 0 to period
		 */
		double normalize(double value) {
			double res = value;
			if ( res < 0) {
				res += period;
			}
			if ( res > period) {
				res -= period;
			}
			return res;
			
		}

		/**
		 * Closed interval; when from > to it wraps past the period end, e.g. with period 60, from
		 * 55 and to 5, the values 58 and 3 are inside and 30 is not; from == to is always treated
		 * as empty.
		 */
		boolean inInterval( double from, double to, double value) {
			if (from < to) {
				if ( (value >= from) && (value <= to) ) {
					return true;
				} else {
					return false;
				}
			} else if (from > to) {
				if( this.inInterval(from, period, value) ||
					this.inInterval(0.0, to, value)	) {
					return true;
				} else {
					return false;
				}
				
			} else {
				return false;
			}

		}

		void calcState(double time) {
			// sec is the time within the current period, e.g. time 130 with period 60 gives d =
			// 120 and sec = 10.
			double d = ( (long) (time / period) ) * period ;
			double sec = time - d;
			if ( sec < offset) {
				sec += period;
			}
			// Each call makes at most one transition, leaving a phase once sec is outside its
			// interval. Example: period 60, green 10 to 30, yellow_pre 3 and yellow_after 3 give
			// red [33, 7], yellow_green [7, 10], green [10, 30] and yellow_red [30, 33].
			if( this.state == "red" ) {
				if (!this.inInterval(this.yellowAfterEnd, this.yellowPreBegin, sec)) {
					this.state = "yellow_green";
				}
			} else if( this.state == "green") {
				if (!this.inInterval(this.greenBegin, this.greenEnd, sec)) {
					this.state = "yellow_red";
				}
			} else if( this.state == "yellow_green") {
				if (!this.inInterval(this.yellowPreBegin, this.greenBegin, sec)) {
					this.state = "green";
					
				}
			} else if( this.state == "yellow_red") {
				if (!this.inInterval(this.greenEnd, this.yellowAfterEnd, sec)) {
					this.state = "red";
					
				}
			}
		}
	}
	
	/**
	 * Keyed by element name; these keys are matched against communication area names and
	 * TRAFFICLIGHTS_COMP values.
	 */
	private Map<String, TLComponent> components = new HashMap<String, TLComponent>();
	private double period;

	@Override
	public boolean eventS_RoundRun(long roundNumber, double simulationTime, double duration){
		for( TLComponent comp: components.values() ) {
			comp.calcState(simulationTime);
		}
		
		return super.eventS_RoundRun(roundNumber, simulationTime, duration);
	}
	
	@Override
	public IMessage respS_HandleRequest(IMessage requestMsg) {

	    if( requestMsg.existContentKey( "GET_TRAFFICLIGHTS_STATUS" ) ) { 
            
	    	// A request that names a component is answered directly from the map, without checking
	    	// communication areas.
	    	String tlComp = (String) requestMsg.getContentItem("TRAFFICLIGHTS_COMP");
	    	if ( tlComp != null) {
	    		requestMsg.addContentItem("GET_TRAFFICLIGHTS_STATUS",components.get(tlComp).state);
	    		
	    	} else {
	    	
		        CommunicationArea ca = this.agent.getCommunicationArea();
		        // On input this key holds the requesting agent; the reply overwrites it with the
		        // state string or null.
		        Reactive_Agent reqAgent = (Reactive_Agent) requestMsg.getContentItem( "GET_TRAFFICLIGHTS_STATUS" );
		        ArrayList<String> resList = (ArrayList<String>) ca.getCommAreas( null, reqAgent );
		
		        if(resList.size() > 0){
		
		            // Only the first communication area containing the agent is used; its name
		            // must equal a component name.
		            String cak = resList.get( 0 );
		            TLComponent comp = components.get(cak);
		            if (comp != null) {
			            requestMsg.addContentItem("GET_TRAFFICLIGHTS_STATUS",comp.state);
			            // Sending the component name back lets later requests use the direct
			            // lookup above.
			            requestMsg.addContentItem("TRAFFICLIGHTS_COMP",comp.name);
		            } else {
		            	requestMsg.addContentItem("GET_TRAFFICLIGHTS_STATUS",null);	            	
		            }
	
		        } else {
		
		            requestMsg.addContentItem( "GET_TRAFFICLIGHTS_STATUS", null );
	
		        }
	    	}
	    		
	    }

		return super.respS_HandleRequest( requestMsg );
		
	}
	
	@Override
	public boolean makePersistentDOM( boolean complete ) {
		
		for(TLComponent comp: components.values() ) {
			comp.makePersistent(complete);
		}
		
		if (complete) {
			// The period is written only on a complete save; component states are written on every
			// call.
			this.config.setAttributeValue("period", ""+this.period);
		}
		
		return super.makePersistentDOM( complete );

	}
	
	public boolean setDOMElement( DOMElement element ) {
		this.config = element;
		 DOMElement schedule = element.getElement("schedule");
		 // The period must be parsed before the components are built, since their constructor
		 // normalizes phase bounds against it.
		 period = Double.parseDouble(schedule.getAttributeValue("period"));
		 for(DOMElement elem : schedule.getElements() ) {
			 TLComponent comp = new TLComponent( elem );
			 // A repeated element name replaces the earlier component.
			 components.put(elem.getName(), comp);
		 }
		return super.setDOMElement( element );
	}

}
