/*
 * Keeps a target on one lawn region until enough distinct driver agents have reached it, then
 * moves it to a random point on the next lawn. On the first cognS_Cognize it collects the bounding
 * box of every lawn from the region border lines it scans, then shrinks each box. cognS_Cognize
 * records visiting drivers by name and sets changePos once agentCount of them have arrived.
 * eventS_RoundPrepare then picks the next lawn in map order, samples a point inside it and sets
 * moved, which makes the next cognS_Cognize skip scanning and clear the visitor set.
 * respS_HandleRequest also stores and returns the party that last touched it, under the
 * set_lastParty and get_lastParty keys.
 */
package kernel.strategy;

import nordetia.DOMElement;
import nordetia.iface.IDefaultConfigurable;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import kernel.Entity;
import kernel.Proactive_Agent;
import kernel.Reactive_Agent;
import kernel.Region;
import kernel.communication.IMessage;
import kernel.geometry.CartesianPoint;
import kernel.geometry.Distance;
import kernel.geometry.GeomCircle;
import kernel.geometry.GeomLine;
import kernel.geometry.ScanArea;
import kernel.identification.Category;

public class DemoStrategy_Target implements ICognitive_Strategy, IEvent_Strategy, IResponse_Strategy
{
//*** Kernel Members ***********************************************************
  private IProactive_Agent proactiveAgent;

//*** Data Members *************************************************************
  private Collection<Distance> areas = null;
  /**
   * Both collections are passed back to the scan area to be refilled, and eventS_RoundPrepare
   * empties them each round.
   */
  private Collection<Distance> neighbors = null;
  
  private Random rand = new Random();
  private boolean resetBall = false;
  /**
   * Party reported by the last set_lastParty request; it stays null until one arrives.
   */
  private Category lastParty = null;

/**
 * Number of distinct visiting drivers needed before the target moves, from the agent-count
 * attribute with a default of 20.
 */
private int agentCount;
  
//*** Member Functions **********************************************************
  @Override
  public boolean cognS_Init(Proactive_Agent proactiveAgent)
  {
    this.proactiveAgent = proactiveAgent;
    proactiveAgent.getReferencePoint().setPoint(0.0, 0.0);
    return true;
  }
  
  /**
   * Axis-aligned bounding box of one lawn, widened by every border line endpoint seen.
   */
  private class Rect {
	  double x1;
	  double y1;
	  double x2;
	  double y2;
	  double width() { return x2-x1; }
	  double height() { return y2-y1; }
  }
  /**
   * The two maps share lawn names as keys; activeLawn and activeLawnRegion are the current entries
   * of each.
   */
  private Map<String,Rect> lawns = new HashMap<String,Rect>();
  private Rect activeLawn;
  private Map<String,Region> lawnRegions = new HashMap<String,Region>();
  private Region activeLawnRegion;

  /**
   * Names of drivers seen since the last move; a duplicate name is counted once.
   */
  private Set<String> visitors = new HashSet<String>();
  /**
   * Starts true so the first eventS_RoundPrepare after the lawns are known places the target.
   */
  private boolean changePos = true;
  private boolean moved;
  @Override
  public boolean cognS_Cognize(long roundNumber, double simulationTime) {
    int currentAreaID = proactiveAgent.getCurrentRegionID();
	if (currentAreaID == -1)
	    resetBall = !rescueAgent;
    // Cogn Areas
    ScanArea cognitionArea = proactiveAgent.getPerceptionArea("scanareas0");
    // In the round after a move the scan is skipped and visitors are cleared, so drivers seen
    // before the move do not count.
    if (!moved) {
      // Agents
      cognitionArea.updateAgentTargets(true, false);
      neighbors = cognitionArea.getAgentTargets(neighbors, "cognl", "cognr");
      for (Distance entry : neighbors) {
        GeomCircle c = (GeomCircle) entry.getTarget();
        Entity visitor = (Entity) c.getOwner();
        if (visitor.getCategory().is("driver")) {
          String name = visitor.getName();
          if (!visitors.contains(name)) {
        	visitors.add(name);
    		System.out.println("TARGET: NAME ADDED="+name);
          }
          // Reaching agentCount distinct names requests a move in the next eventS_RoundPrepare.
          if (visitors.size() >= agentCount)
            changePos = true;
        }
      }
    } else {
      moved = false;
      visitors.clear();
    }
    // get the play lawns
    if (!initialized)
    {
      cognitionArea.updateRegionTargets(true, true);
      areas = cognitionArea.getRegionTargets(areas, "cogn");
      for (Distance entry:areas)
      {
    	  GeomLine c = (GeomLine) entry.getTarget();
    	  Region r1 = c.getRegion1();
    	  Region r2 = c.getRegion2();
    	  // Region 1
    	  if (r1 != null && r1.getCategory().is("lawn"))
    	  {
    		  String name = r1.getName();
    		  Rect r = null;
    		  // The first border line of a new lawn seeds its box from the extreme starting
    		  // values, so any endpoint replaces them.
    		  if (!lawns.containsKey(name)) {
    			  r = new Rect();
    			  r.x1 = Double.MAX_VALUE;
    			  r.y1 = Double.MAX_VALUE;
    			  r.x2 = -Double.MAX_VALUE;
    			  r.y2 = -Double.MAX_VALUE;
    			  lawns.put(name, r);
    			  lawnRegions.put(name, r1);
    		  } else {
    			  r = lawns.get(name);
    		  }
    		 if (c.getP1X()<r.x1) r.x1 = c.getP1X();
    		 if (c.getP1X()>r.x2) r.x2 = c.getP1X();
    		 if (c.getP1Y()<r.y1) r.y1 = c.getP1Y();
    		 if (c.getP1Y()>r.y2) r.y2 = c.getP1Y();
    		 if (c.getP2X()<r.x1) r.x1 = c.getP2X();
    		 if (c.getP2X()>r.x2) r.x2 = c.getP2X();
    		 if (c.getP2Y()<r.y1) r.y1 = c.getP2Y();
    		 if (c.getP2Y()>r.y2) r.y2 = c.getP2Y();
    	  }
    	  // Region 2
    	  if (r2 != null && r2.getCategory().is("lawn"))
    	  {
    		  String name = r2.getName();
    		  Rect r = null;
    		  if (!lawns.containsKey(name)) {
    			  r = new Rect();
    			  r.x1 = Double.MAX_VALUE;
    			  r.y1 = Double.MAX_VALUE;
    			  r.x2 = -Double.MAX_VALUE;
    			  r.y2 = -Double.MAX_VALUE;
    			  lawns.put(name, r);
    			  lawnRegions.put(name, r2);
    		  } else {
    			  r = lawns.get(name);
    		  }
	   		 if (c.getP1X()<r.x1) r.x1 = c.getP1X();
			 if (c.getP1X()>r.x2) r.x2 = c.getP1X();
			 if (c.getP1Y()<r.y1) r.y1 = c.getP1Y();
			 if (c.getP1Y()>r.y2) r.y2 = c.getP1Y();
			 if (c.getP2X()<r.x1) r.x1 = c.getP2X();
			 if (c.getP2X()>r.x2) r.x2 = c.getP2X();
			 if (c.getP2Y()<r.y1) r.y1 = c.getP2Y();
			 if (c.getP2Y()>r.y2) r.y2 = c.getP2Y();
    	      System.out.println("TARGET: LAWN '"+name+"':"+r.x1+";"+r.y1+" / "+r.x2+";"+r.y2);
    	  }
      }
      // Each box is shrunk by 6 in x and 3 in y on every side. For example, a lawn spanning 0..20
      // by 0..10 becomes 6..14 by 3..7.
      for (Rect r:lawns.values()) {
    	  r.x1 += 6.0;
    	  r.y1 += 3.0;
    	  r.x2 -= 6.0;
    	  r.y2 -= 3.0;
      }
      // Lawn boxes are built once; lawns added later are not seen.
      initialized = true;
    }
    ((IDefaultConfigurable)proactiveAgent).getDOMElement().setAttributeValue("info", "size="+visitors.size());
    return true;
  }

  @Override
  public boolean eventS_Init(Entity entity) {
    return false;
  }
private boolean initialized = false;
  @Override
  public boolean eventS_RoundPrepare(long roundNumber, double simulationTime) {
  // reset our or others area refs
    if (areas != null)
      areas.clear();
    if (neighbors != null)
      neighbors.clear();
    if (resetBall)
    {
    	resetBall = false;
    	// Places the target at one of the grid points x in {1, 2, 3, 4} and y in {0.8, 1.8, 2.8}.
    	proactiveAgent.getReferencePoint().setPoint(1+Math.abs(rand.nextInt())%4, 0.8+Math.abs(rand.nextInt())%3);
    }
    if (changePos) {
      visitors.clear();
      // move to another lawn
      Rect firstLawn = null;
      Rect nextLawn = null;
      String key = "";
      String firstKey = "";
      boolean next = false;
      // Walks the lawns in map order to find the entry after the active one. When no lawn is
      // active yet, the first entry is taken at once.
      for (Map.Entry<String,Rect> r:lawns.entrySet())
      {
    	if (firstLawn == null) { 
    		firstLawn = r.getValue();
    		firstKey = r.getKey();
    	    if (activeLawn == null) {
    	    	nextLawn = r.getValue();
    	    	key = r.getKey();
    	    	break;
    	    }
    	}
    	if (r.getValue() == activeLawn)
    	{
    		next = true; continue;
    	}
        if (next) {
        	nextLawn = r.getValue();
        	key = r.getKey();
        	next = false;
        	break;
        }
      }
      // If the active lawn was the last entry, the search wraps around to the first one.
      if (next) { 
    	  nextLawn = firstLawn;
    	  key = firstKey;
      }
      activeLawn = nextLawn;
      activeLawnRegion = lawnRegions.get(key);
      // With no lawns found yet, activeLawn stays null and changePos stays true, so the move is
      // retried in later rounds.
      if (activeLawn != null) {
        // randomly select a point in the area
        double x=0.0,y=0.0;
        boolean foundValidPoint=false;
        // the shrunken rectangle may miss the lawn: then no point is found and the target stays where it is
        for (int tries = 0; !foundValidPoint && tries < 1000; tries++) {
            x = activeLawn.x1+Math.random()*activeLawn.width();
            y = activeLawn.y1+Math.random()*activeLawn.height();
            // The box is only a bound, so each sampled point must also lie inside the lawn region
            // itself.
            if (activeLawnRegion.isInArea(new CartesianPoint(x, y)))
                foundValidPoint = true;
         }
        if (foundValidPoint)
            proactiveAgent.getReferencePoint().setPoint(x,y);
        System.out.println("TARGET MOVED TO "+x+";"+y);
        changePos = false;
        moved = true;
      }
    }    
    return false;
  }

@Override
public boolean eventS_RoundRun(long roundNumber, double simulationTime, double duration)
{
    return false;
}

  @Override
  public boolean eventS_HandleExternalEvent(IMessage eventMsg)
  {
    return false;
  }

@Override
public IMessage respS_HandleRequest(IMessage requestMsg) {
	// Both answers are added only under the condition applied by addContentItemCond. A
	// set_lastParty item replaces the stored party, which later get_lastParty requests return.
	requestMsg.addContentItemCond("get_homeregion", proactiveAgent.getCurrentRegion());
	requestMsg.addContentItemCond("get_lastParty", lastParty);
	if (requestMsg.existContentKey("set_lastParty"))
		lastParty = (Category) requestMsg.getContentItem("set_lastParty");
return requestMsg;
}

@Override
public boolean respS_Init(Reactive_Agent reactiveAgent) {
	return false;
}
  
  @Override
  public DOMElement getDOMElement() {
    return null;
  }
  
  private boolean rescueAgent = true;
  @Override
  public boolean setDOMElement(DOMElement element) {
	  // A non-numeric agent-count makes parseInt throw NumberFormatException.
	  agentCount = Integer.parseInt(element.getAttributeValueEx("agent-count", "20"));
	  return true;
  }

  @Override
  public boolean makePersistentDOM(boolean complete) {
    return false;
  }

  @Override
  public boolean updateDOM(boolean complete) {
    return false;
  }
}
