/*
 * A reactive strategy for a fixed two-way traffic light. eventS_RoundRun sets status1, for areas
 * comm1 and comm3, and status2, for comm2 and comm4, from the simulation time on a 60-step cycle.
 * respS_HandleRequest answers GET_TRAFFICLIGHTS_STATUS from the first communication area that
 * contains the requesting agent. makePersistentDOM writes both statuses into the "lights_param"
 * element.
 */
package kernel.strategy;

import nordetia.DOMElement;

import java.util.ArrayList;

import kernel.Reactive_Agent;
import kernel.communication.IMessage;
import kernel.geometry.CommunicationArea;

public class Behavior_TrafficLights extends DefaultReactiveStrategy {
	
	private ArrayList<String> resList = new ArrayList<String>();
    private String status1 = "RED";
    private String status2 = "RED";
	
	@Override
	public boolean eventS_RoundRun(long roundNumber, double simulationTime, double duration){

		// The time is scaled by 1.2, rounded and taken mod 60, e.g. time 30 gives 36, so status1
		// is GREEN; time 50 gives 60, which becomes 0, so status2 is GREEN.
		long sec = ( Math.round( simulationTime *1.2 ) % 60 );
        
		// Cycle: 0 to 24 green for 2/4, 25 to 29 all red, 30 to 54 green for 1/3, 55 to 59 all
		// red.
		if ( sec < 25 ) {
			status1 = "RED";
			status2 = "GREEN";
		} else if ( sec < 30 ) {
			status1 = "RED";
			status2 = "RED";
		} else if ( sec < 55 ) {
			status1 = "GREEN";
			status2 = "RED";
		} else if ( sec < 60 ) {
			status1 = "RED";
			status2 = "RED";
		} 

		return super.eventS_RoundRun(roundNumber, simulationTime, duration);
		
	}
	
	@Override
	public IMessage respS_HandleRequest(IMessage requestMsg) {

	    if( requestMsg.existContentKey( "GET_TRAFFICLIGHTS_STATUS" ) ) { 
            
	        CommunicationArea ca = this.agent.getCommunicationArea();
	        Reactive_Agent reqAgent = (Reactive_Agent) requestMsg.getContentItem( "GET_TRAFFICLIGHTS_STATUS" );
	        // Cleared to null first, so an agent outside every communication area gets null back.
	        requestMsg.addContentItem( "GET_TRAFFICLIGHTS_STATUS", null );
	        ArrayList<String> resList = (ArrayList<String>) ca.getCommAreas( null, reqAgent );

	        if(resList.size() > 0){

	            String cak = resList.get( 0 );
	            // Area names are compared case-insensitively; any other name gets null.
	            if( cak.equalsIgnoreCase( "comm1" ) || cak.equalsIgnoreCase( "comm3" )){
	                requestMsg.addContentItem( "GET_TRAFFICLIGHTS_STATUS", this.status1);
	            } else if ( cak.equalsIgnoreCase( "comm2" ) || cak.equalsIgnoreCase( "comm4" )){
	                requestMsg.addContentItem( "GET_TRAFFICLIGHTS_STATUS", this.status2);

	            } else {

	                requestMsg.addContentItem( "GET_TRAFFICLIGHTS_STATUS", null );

	            }
	        }

	    }

		return super.respS_HandleRequest( requestMsg );
		
	}
	
	@Override
	public boolean makePersistentDOM( boolean complete ) {
		
		this.getDOMElement().getElement("lights_param")
			.setAttributeValue( "status_1_3", this.status1)
			.setAttributeValue( "status_2_4", this.status2);

		return super.makePersistentDOM( complete );

	}
	
	public boolean setDOMElement( DOMElement element ) {

		return super.setDOMElement( element );

		
	}

}
