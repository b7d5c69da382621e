/*
 * Steers one player agent each round, chasing the ball, kicking it toward its own party's goal or
 * passing it to a teammate. cognS_Cognize reads the wall scan area and the main scan area. From
 * them it sets fields for desired heading, turn rate, speed and blocking state. eventS_RoundRun
 * then uses those fields either to turn toward the desired heading or to evade, and writes
 * direction and velocity to the agent. eventS_RoundPrepare clears the reused target collections
 * and moves a flagged agent back onto the field. setDOMElement supplies ball size, speed factor,
 * rescue mode and the placement rectangle read by the other methods.
 */
package kernel.strategy;

import nordetia.DOMElement;
import nordetia.iface.IDefaultConfigurable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Random;

import kernel.Entity;
import kernel.Proactive_Agent;
import kernel.Reactive_Agent;
import kernel.communication.IMessage;
import kernel.communication.MessageFactory;
import kernel.geometry.Distance;
import kernel.geometry.GeomCircle;
import kernel.geometry.GeomLine;
import kernel.geometry.GeomPoint;
import kernel.geometry.ScanArea;
import kernel.identification.Category;
import kernel.identification.CategoryRegistry;

public class DemoStrategy_Player implements ICognitive_Strategy, IEvent_Strategy, IResponse_Strategy
{
//*** Kernel Members ***********************************************************
  private IProactive_Agent proactiveAgent;

//*** Data Members *************************************************************
  private Collection<Distance> areas     = null;
  /**
   * Both collections are handed back to the scan area as containers to fill, and
   * eventS_RoundPrepare empties them each round.
   */
  private Collection<Distance> neighbors = null;

  /**
   * Heading the agent is turning toward, in radians; eventS_RoundRun moves direction a fraction
   * changeSpeed of the way to it.
   */
  private double desDirection;
  private double direction;
  private double velocity;
  private Random rand = new Random();
  private boolean goForward = true;
  private boolean foundBorder = false;
  /**
   * Sign of the random evasion turn: -1 when more blockers were seen on the right, otherwise 1.
   */
  private int evadeDir = 1;
  /**
   * Consecutive rounds spent blocked; after more than 20 the evasion turn is forced back to sign
   * 1.
   */
  private int notForwardCount = 0;
  /**
   * Fraction of the heading gap closed per round: 0.02 by default, 0.1 while chasing a ball, 0.002
   * while heading for the goal.
   */
  private double changeSpeed;
  private boolean resetAgent = false;
  private Category partyCategory = null;
  private GeomPoint goalRef;
  /**
   * Distance within which the ball counts as in reach for a kick or pass.
   */
  private double ballSize = 0.16;
  private double speedFactor = 1.0;
  private double vmax = 0.0;
  private boolean slowDown = false;
  public DemoStrategy_Player()
  {
	  // Per-player top speed drawn uniformly from [1.0, 2.5), later scaled by speedFactor.
	  vmax = rand.nextDouble()*1.5+1.0;
  }
  
//*** Member Functions **********************************************************
  @Override
  public boolean cognS_Init(Proactive_Agent proactiveAgent)
  {
    this.proactiveAgent = proactiveAgent;
    direction = proactiveAgent.getDirection();
    velocity = proactiveAgent.getVelocity();
	// The agent's configured category also defines its party, which is compared against teammates,
	// goals and the ball's last party.
	String category = proactiveAgent.getDOMElement().getAttributeValue("category");
	System.out.println("PLAYER - CATEGORY = "+category);
    if (category != null) {
      partyCategory = CategoryRegistry.getInstance().getCategory(category);
      proactiveAgent.setCategory(category);
    }
	proactiveAgent.getDOMElement().addAttribute("act_area", "0");
	  proactiveAgent.getDOMElement().addAttribute("info", "0");
	  // In rescue mode the agent starts at a random point in the configured rectangle, by default
	  // [1.5, 6.5) on both axes; this reads fields set in setDOMElement.
	  if (rescueAgent)
		 proactiveAgent.getReferencePoint().setPoint(Math.random()*(crX2-crX1)+crX1, Math.random()*(crY2-crY1)+crY1);
    return false;
  }
  
  @Override
  public boolean cognS_Cognize(long roundNumber, double simulationTime) {
    boolean foundAgent = false;
	String infoString = "";
    
    // Blocking flags start clear each round and are set only by the scans below, so a blocker seen
    // in one round does not carry over to the next.
    goForward = true;
    foundBorder = false;
	changeSpeed = 0.02;
    
    int currentAreaID = proactiveAgent.getCurrentRegionID();
	// A region ID of -1 means the agent is outside every region; outside rescue mode this flags it
	// to be moved back in the next eventS_RoundPrepare.
	if (currentAreaID == -1)
	    resetAgent = !rescueAgent;
    ScanArea cognitionArea = proactiveAgent.getPerceptionArea("scanareas0");
    ScanArea cognitionAreaWall = proactiveAgent.getPerceptionArea("scanareas1");
    // Obstacles
    cognitionAreaWall.updateRegionTargets(false, true);
    areas = cognitionAreaWall.getRegionTargets(areas, "cognWRight", "cognWLeft");
    
    int leftCnt = 0;
    int rightCnt = 0;
    Distance wallDist = null;
    for (Distance entry : areas) {
      GeomLine c = (GeomLine) entry.getTarget();
      // A scanned line counts as a border when one of its sides has no region or is a wall. The
      // scan key tells which side of the agent it lies on.
      if (c.getRegion1ID() == -1 || c.getRegion2ID() == -1 || c.getRegion1Category().is("wall") || c.getRegion2Category().is("wall")) {
          goForward = false;
          foundBorder = true;
          wallDist = entry;
          if (entry.getRefInformation().equalsIgnoreCase("cognWRight"))
            rightCnt ++;
          else
            leftCnt ++;
      }
    }
    // Agents
    cognitionAreaWall.updateAgentTargets(true, false);
    neighbors = cognitionAreaWall.getAgentTargets(neighbors, "cognWRight", "cognWLeft");
    for (Distance entry : neighbors) {
      GeomCircle c = (GeomCircle) entry.getTarget();
      // balls have a lower priority
      if (!c.getAgentCategory().getName().equalsIgnoreCase("ball")) {
        // A sink in range is sent an ACTION_SINK message carrying this agent.
        if (c.getAgentCategory().is(CategoryRegistry.getInstance().getCategory("sink")))
        {
        	IMessage msg = MessageFactory.getInstance().newInteragentCommunicationMessage(proactiveAgent.getID(), ((Entity)(c.getOwner())).getID());
    		msg.addContentItem("ACTION_SINK", proactiveAgent);
    		proactiveAgent.inquireAgent(((Entity)(c.getOwner())), msg);
        }
    	// Agents closer than 0.25 block forward motion. Blocking by anything other than a player
    	// also sets slowDown, which stops the agent in eventS_RoundRun.
    	if (entry.getDistance()<0.25)
    	{
  	      if (!c.getAgentCategory().is("player"))
  	    	  slowDown = true;
          goForward = false;
          foundAgent = true;
          if (entry.getRefInformation().equalsIgnoreCase("cognWRight"))
            rightCnt ++;
          else
            leftCnt ++;
    	}
      }
    }
    // Ties turn with sign 1. For example, left 2 and right 1 gives 1, while left 0 and right 2
    // gives -1.
    if (leftCnt<rightCnt)
    	evadeDir = -1;
    else
    	evadeDir = 1;  
    
	Proactive_Agent nextBall = null;
	ArrayList<Proactive_Agent> nextPlayerList = new ArrayList<Proactive_Agent>();
    Reactive_Agent nextGoal = null;
    cognitionArea.updateAgentTargets(true, false);
    neighbors = cognitionArea.getAgentTargets(null, "cognBackLeft", "cognLeft", "cognBackRight", "cognRight");
    for (Distance entry : neighbors) {
      GeomCircle c = (GeomCircle) entry.getTarget();
     	infoString += "A"+c.getAgentID()+",";
      if (c.getAgentCategory().getName().equalsIgnoreCase("ball")) {
        // A ball is only chased when nothing blocks, or when only walls block; the first
        // qualifying ball in scan order is taken.
        if (((foundBorder && !foundAgent) || goForward) && nextBall==null)
            nextBall = ((Proactive_Agent)(c.getOwner()));
      } else 
      if (c.getAgentCategory().getName().equalsIgnoreCase("player")) {
          // Only players and goals of this agent's own party are kept as pass targets or as the
          // goal.
          if (((Proactive_Agent)(c.getOwner())).getCategory().is(partyCategory))
        	  nextPlayerList.add(((Proactive_Agent)(c.getOwner())));
      } else
      if (c.getAgentCategory().getName().equalsIgnoreCase("goal")) {
          if (((Reactive_Agent)(c.getOwner())).getCategory().is(partyCategory)) {
              nextGoal = ((Reactive_Agent)(c.getOwner()));
              // goalRef is a field, so the last seen goal is still used in later rounds when the
              // goal is out of view.
              goalRef = nextGoal.getReferencePoint();
          }
       }
    }
    if (nextBall != null) {
      desDirection = proactiveAgent.getReferencePoint().angleToPoint(nextBall.getReferencePoint());
	  // Chasing the ball overrides blocking, except in rescue mode when a wall lies closer than
	  // 0.3.
	  if (!rescueAgent || wallDist == null || !(wallDist.getDistance()<0.3))
	  {
	    slowDown = false;
		changeSpeed = 0.1;
	    goForward = true;
	    foundBorder = false;
	  }
	  // Outside rescue mode, a ball within ballSize is played. If the own goal is seen it is
	  // kicked toward the goal, else it is passed to a random visible teammate, else it is nudged
	  // along this agent's heading.
	  if (!rescueAgent && (proactiveAgent.getReferencePoint().distanceToPoint(nextBall.getReferencePoint()) < ballSize)) {
        if (nextGoal != null) {
          nextBall.setDirection(nextBall.getReferencePoint().angleToPoint(nextGoal.getReferencePoint()));
          // Kick speed is max(|velocity|, 1) * 2.25, so a player at 0.4 kicks at 2.25 and one at
          // 1.6 kicks at 3.6; the kicker then stops.
          nextBall.setVelocity(Math.max(Math.abs(velocity), 1.0)*3.0*0.75);
          velocity = 0.0;
        } else {
        	 if (!nextPlayerList.isEmpty())
        	 {
        		 Proactive_Agent nextPlayer = nextPlayerList.get(Math.abs(rand.nextInt())%nextPlayerList.size());
        	      // The receiving teammate is turned to face the ball so it can pick it up.
        	      nextPlayer.setDirection(nextPlayer.getReferencePoint().angleToPoint(nextBall.getReferencePoint())); 
        	      nextBall.setDirection(proactiveAgent.getReferencePoint().angleToPoint(nextPlayer.getReferencePoint()));
        	      nextBall.setVelocity(Math.max(Math.abs(velocity), 1.0)*3.0*0.75);
        	      velocity = 0.0;
        	 }
        	 else
        	 {
	          IMessage msg = MessageFactory.getInstance().newInteragentCommunicationMessage(proactiveAgent.getID(), nextBall.getID());
	          msg.addContentItem("set_direction", direction);
	          // Nudge speed is max(|velocity|, 0.5) * 1.5, for example 0.75 at a velocity of 0.3.
	          msg.addContentItem("set_velocity", Math.max(Math.abs(velocity), 0.5)*2.0*0.75);
	          proactiveAgent.inquireAgent(nextBall, msg);
	          velocity -= 0.1;
        	 }
        }
        // After any touch the ball is told this party played it last; the set_lastParty key
        // matches the one DemoStrategy_Target stores.
        IMessage msg = MessageFactory.getInstance().newInteragentCommunicationMessage(proactiveAgent.getID(), nextBall.getID());
        msg.addContentItem("set_lastParty", partyCategory);
        proactiveAgent.inquireAgent(nextBall, msg);
	  } else {
	        IMessage msg = MessageFactory.getInstance().newInteragentCommunicationMessage(proactiveAgent.getID(), nextBall.getID());
	        msg.addContentItem("get_lastParty", partyCategory);
	        // The ball is asked which party touched it last. If it was this party and a goal is
	        // known, the player turns slowly toward the goal from a standstill.
	        Category lastParty = (Category) proactiveAgent.inquireAgent(nextBall, msg).getContentItem("get_lastParty");
	        if (lastParty != null && lastParty.is(partyCategory) && goalRef!=null) {
	          desDirection = proactiveAgent.getReferencePoint().angleToPoint(goalRef);
		      changeSpeed = 0.002;
		      velocity = 0.0;
	        }
	        // Speed grows by 0.01 to 0.03 per round, times speedFactor, while the ball is out of
	        // reach.
	        velocity += 0.02*(rand.nextDouble()+0.5)*speedFactor;
	  }
    }
    ((IDefaultConfigurable)proactiveAgent).getDOMElement().setAttributeValue("info", infoString);
    return false;
  }

  @Override
  public boolean eventS_Init(Entity entity) {
    return false;
  }

  /**
   * Clears the collections that cognS_Cognize refills, so old targets are not mixed into the next
   * scan.
   */
  @Override
  public boolean eventS_RoundPrepare(long roundNumber, double simulationTime) {
  // reset our or others area refs
    if (areas != null)
      areas.clear();
    if (neighbors != null)
      neighbors.clear();
    if (resetAgent)
    {
    	resetAgent = false;
    	// Places the agent near (0.4, 0.4) after it left all regions.
    	proactiveAgent.getReferencePoint().setPoint(0.4+Math.abs(rand.nextInt())%0.15, 0.4+Math.abs(rand.nextInt())%0.15);
    }
    return false;
  }

  @Override
  public boolean eventS_RoundRun(long roundNumber, double simulationTime, double duration) {
    // Forward motion clamps the speed into [0.2, vmax] * speedFactor, adds occasional random
    // jitter to speed and heading, and then closes part of the heading gap.
    if (goForward) {
      notForwardCount = 0;
      if (velocity > vmax*speedFactor) 
        velocity = vmax*speedFactor;
      else 
        if (velocity < 0.2*speedFactor) velocity = 0.2*speedFactor;
      int q = Math.abs(rand.nextInt()) % 5;
      // Each jitter has a 1 in 5 chance per round; the speed jitter is at most ±0.05 *
      // speedFactor.
      if (q==1)
        velocity += (rand.nextDouble()-0.5)*0.1*speedFactor;
      q = Math.abs(rand.nextInt()) % 5;
      if (q==1)
    	  desDirection += (rand.nextDouble()-0.5)*(Math.PI/10.0)*(duration*100);
      // Both angles are wrapped by a single 2π step so the turn takes the short way round. For
      // example, direction 3.0 and desDirection -3.0 give desDirection 3.283, and with changeSpeed
      // 0.1 direction becomes 3.028.
      if (direction>Math.PI) direction -= 2*Math.PI;
      if (direction<-Math.PI) direction += 2*Math.PI;
      if (desDirection-direction>Math.PI) desDirection -= 2*Math.PI;
      if (desDirection-direction<-Math.PI) desDirection += 2*Math.PI;
      direction += (desDirection-direction)*changeSpeed;
    } else {
      // When blocked, the agent turns randomly by up to π/20 per round in evadeDir's sense; this
      // step is scaled by duration * 100 in rescue mode, where speed is also capped at 1.
      if (slowDown)
    	  velocity = 0.0;
      notForwardCount ++;
      if (notForwardCount > 20) {
        evadeDir = 1;
        if (direction<-Math.PI) direction += 2*Math.PI;
        if (direction>Math.PI) direction -= 2*Math.PI;
      }
	  if (rescueAgent)
	  {
          direction += evadeDir * rand.nextDouble()*(Math.PI/20.0)*(duration*100);   
		  if (velocity>1.0) velocity = 1.0;
      } 
	  else
	  {
          direction += evadeDir * rand.nextDouble()*(Math.PI/20.0);   
	  }
      // At a border, the desired heading follows the evasion turn so the agent does not steer back
      // into the wall next round.
      if (foundBorder)
        {
          if (direction<-Math.PI) direction += 2*Math.PI;
          if (direction>Math.PI) direction -= 2*Math.PI;
          desDirection = direction;
        }
    }
    proactiveAgent.setDirection(direction);
    // In rescue mode the applied speed scales with the round duration times 10.
    if (rescueAgent)
    	proactiveAgent.setVelocity(velocity*(duration*10));
    else
    	proactiveAgent.setVelocity(velocity);
    return false;
  }

  @Override
  public boolean eventS_HandleExternalEvent(IMessage eventMsg)
  {
    return false;
  }

@Override
public boolean respS_Init(Reactive_Agent reactiveAgent) {
    return false;
}

@Override
public IMessage respS_HandleRequest(IMessage requestMsg) {
	  // Answers a get_homeregion request with the agent's current region.
	  requestMsg.addContentItemCond("get_homeregion", proactiveAgent.getCurrentRegion());
	  return requestMsg;
}

  @Override
  public DOMElement getDOMElement() {
    return null;
  }

  private double crX1;
  private double crY1;
  private double crX2;
  private double crY2;
  private boolean rescueAgent = true;
  @Override
  public boolean setDOMElement(DOMElement element) {
	// Each attribute falls back to the default given here when absent; a value that is not a
	// number makes parseDouble throw NumberFormatException.
	ballSize = Double.parseDouble(element.getAttributeValueEx("ball_size", "0.16"));
	speedFactor = Double.parseDouble(element.getAttributeValueEx("speed_factor", "1"));
	rescueAgent = Boolean.parseBoolean(element.getAttributeValueEx("rescue", "false"));
    crX1 = Double.parseDouble(element.getAttributeValueEx("create_rect_x1", "1.5"));
    crY1 = Double.parseDouble(element.getAttributeValueEx("create_rect_y1", "1.5"));
    crX2 = Double.parseDouble(element.getAttributeValueEx("create_rect_x2", "6.5"));
    crY2 = Double.parseDouble(element.getAttributeValueEx("create_rect_y2", "6.5"));
    return false;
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
