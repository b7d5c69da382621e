/*
 * A reactive strategy that acts as a guide post, choosing a random target lane for a given source
 * lane. setDOMElement builds one AltData per child of "distributions", keyed by its "from_lane",
 * from a "to_lanes" string of lane:probability pairs separated by "|". respS_HandleRequest answers
 * GET_GUIDEPOST_INFO by drawing a target for the request's GUIDEPOST_FROM_LANE. The file also
 * holds a time-based light component whose phases come from green and yellow durations.
 */
package kernel.strategy;

import nordetia.DOMElement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;

import kernel.communication.IMessage;

public class Behavior_GuidePost extends DefaultReactiveStrategy {
	
	private DOMElement config;
	private ArrayList<String> resList = new ArrayList<String>();
    private String status1 = "RED";
    private String status2 = "RED";
	
	class AltData {
		private String tgs;
		private Map<Double, String> targets = new TreeMap<Double, String>();

		/**
		 * Keys are cumulative probabilities, e.g. "L1:0.3|L2:0.7" gives 0.3 for L1 and 1.0 for L2;
		 * a lane with probability 0 gets the same key as the one before it and replaces it.
		 */
		public AltData(String string) {
			tgs = string;
			StringTokenizer st = new StringTokenizer(string, "|");
			
			double v = 0.0;
			while (st.hasMoreTokens()) {
				String token = st.nextToken();
				StringTokenizer sti = new StringTokenizer(token, ":");
				String lane = sti.nextToken();
				double prob = Double.parseDouble(sti.nextToken()); 
				targets.put( v+prob, lane );
				v += prob;
				System.out.println("EINORDNEN lane="+lane+"  key="+v);
			}
		}
		
		public String getTarget() {
			// Keys are scanned in ascending order and the first one above rnd wins: with keys 0.3
			// and 1.0, rnd 0.25 gives L1 and 0.6 gives L2; if the probabilities add up to less
			// than 1, a high rnd gives null.
			double rnd = Math.random();
			
			Iterator<Map.Entry<Double, String>> iterator = targets.entrySet().iterator();
			Map.Entry<Double, String> me;
			while(iterator.hasNext()) {
				me = iterator.next();
				if (rnd < me.getKey() ) {
					System.out.println("VERGLEICH rnd="+rnd+"  key="+me.getKey()+" target="+me.getValue());
					return me.getValue();
				}
			}
			return null;
		}
		
	}
	
	private Map<String, AltData> alts = new HashMap<String, AltData>();

	private class TLComponent {
		String name;
		double greenBegin;
		double greenEnd;
		double yellowPre;
		double yellowAfter;
		double offset = 0;
		String state = "red";			
		DOMElement config;
		
		public TLComponent(DOMElement element) {
			this.config = element;
			this.name = this.config.getName();
			this.state = this.config.getAttributeValueEx("state", "red");

			this.greenBegin = Double.parseDouble(config.getAttributeValueEx("green_begin", "0.0"));
			this.greenEnd = Double.parseDouble(config.getAttributeValueEx("green_end", "0.0"));
			this.yellowPre = Double.parseDouble(config.getAttributeValueEx("yellow_pre", "0.0"));
			this.yellowAfter = Double.parseDouble(config.getAttributeValueEx("yellow_after", "0.0"));
			
			double begin = this.greenBegin-this.yellowPre;
			double end = this.greenEnd+this.yellowAfter;

			// A phase span that crosses the period end is moved later: with period 60, green_begin
			// 55, yellow_pre 5, green_end 10 and yellow_after 5, begin is 50 and end is 15, so
			// offset becomes 16 and greenEnd becomes 70.
			if (begin > end) {
				this.offset = end+1;
				this.greenEnd += period;
			}

		}
		
		void makePersistent(boolean complete) {
			this.config.setAttributeValue("state", this.state);
		}

		void calcState(double time) {
			double d = ( (long) (time / period) ) * period ;
			double sec = time - d;
			// Times before offset count as the end of the previous period, so in the example above
			// sec 5 becomes 65 and green runs from 55 to 70 without a break.
			if ( sec < offset) {
				sec += period;
			}
			// Moves to the next state only inside the next phase's window, e.g. red becomes
			// yellow_green only for greenBegin - yellowPre <= sec < greenBegin.
			if( this.state == "red" ) {
				if ( (sec >= (this.greenBegin- this.yellowPre))&&(sec < this.greenBegin)	) {
					this.state = "yellow_green";
				}
			} else if( this.state == "green") {
				if ( (sec >= this.greenEnd)&&(sec < (this.greenEnd+ this.yellowAfter))	) {
					this.state = "yellow_red";
				}
			} else if( this.state == "yellow_green") {
				if (sec >= this.greenBegin ) {
					this.state = "green";
					
				}
			} else if( this.state == "yellow_red") {
				if (sec >= (this.greenEnd+this.yellowAfter) ) {
					this.state = "red";
					
				}
			}
		}
	}
	
	private Map<String, TLComponent> components = new HashMap<String, TLComponent>();
	private double period;

	@Override
	public boolean eventS_RoundRun(long roundNumber, double simulationTime, double duration){
		
		return super.eventS_RoundRun(roundNumber, simulationTime, duration);
	}
	
	@Override
	public IMessage respS_HandleRequest(IMessage requestMsg) {

	    if( requestMsg.existContentKey( "GET_GUIDEPOST_INFO" ) ) { 
            
	    	// An unknown source lane leaves the request unchanged, so GET_GUIDEPOST_INFO keeps
	    	// whatever the requester put there.
	    	AltData alt = alts.get(requestMsg.getContentItem("GUIDEPOST_FROM_LANE"));
    		if (alt != null) {
		        String target = alt.getTarget();
		        requestMsg.addContentItem("GET_GUIDEPOST_INFO",target);
    		}
	    		
	    }
	    

   		return super.respS_HandleRequest( requestMsg );
		
	}
	
	@Override
	public boolean makePersistentDOM( boolean complete ) {
		
		return super.makePersistentDOM( complete );

	}
	
	public boolean setDOMElement( DOMElement element ) {
		this.config = element;
		 
		DOMElement dist = element.getElement("distributions");
		for(DOMElement elem : dist.getElements() ) {
			AltData alt = new AltData( elem.getAttributeValue("to_lanes") );
			// A repeated from_lane replaces the earlier distribution.
			alts.put(elem.getAttributeValue("from_lane"),  alt);
		}
		 return super.setDOMElement(element);
	}

}
