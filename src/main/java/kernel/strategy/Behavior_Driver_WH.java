/*
 * Drives a simulated driver agent through a state machine of named plans: road driving, lane
 * change, plain crossing, crossing with traffic lights, and walking after leaving a car. Each
 * round the active plan's planStep reads perception areas, questions nearby agents with
 * synchronous inquireAgent messages, and starts or stops named actions that change the inherited
 * velocity and direction. respS_HandleRequest answers neighbours' queries and settles which of two
 * conflicting cars changes lane, comparing rates computed from the wh_ fields. sizeFactor scales
 * distances and speeds to the car's shape, and an optional TrafficMap records roads and crossings
 * and steers crossing choices toward unrecorded exits.
 */
package kernel.strategy;

import nordetia.DOMElement;
import nordetia.iface.IDefaultConfigurable;

import java.text.DecimalFormat;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import kernel.Entity;
import kernel.Proactive_Agent;
import kernel.Reactive_Agent;
import kernel.Region;
import kernel.communication.IMessage;
import kernel.communication.MessageClasses;
import kernel.communication.MessageFactory;
import kernel.communication.MessageTypes;
import kernel.geometry.CartesianPoint;
import kernel.geometry.Distance;
import kernel.geometry.GeomCircle;
import kernel.geometry.GeomLine;
import kernel.geometry.ScanArea;
import kernel.identification.Category;
import kernel.identification.CategoryRegistry;

/**
 * State here is shared by every inner plan and action. velocity, direction, agent, roundDuration,
 * simulationTime, distance, element, actions, plans, activePlan and the
 * changePlan/startAction/stopAction helpers are not declared in this class, so they come from
 * DefaultProactiveStrategy. The inner classes read and write them directly.
 */
public class Behavior_Driver_WH extends DefaultProactiveStrategy
{
		// MOVEMENT DATA
		Region homeRegion;
		
		// CONTAINER
		Reactive_Agent container = null;
		/**
		 * The value -1 means no car. setDOMElement loads it from the "container" attribute, and
		 * cognS_Cognize turns it into the container reference on the first round in which
		 * container is still null.
		 */
		int containerID = -1;
		
		// CROSSING OUT
		int crossingOutChoice = -1;
		
		// ACCIDENT REACTION
		boolean reactOnAccident = true;
		
		// TRAFFIC MAP
		TrafficMap trafficMap = null;
		/**
		 * When true, both crossing plans skip out-lanes whose category is "exit". It is stored as
		 * the do_not_remove attribute.
		 */
		boolean doNotRemove = false;
		/**
		 * Holds the id, as a string, of the road whose start was last recorded in the traffic map,
		 * or null when there is none. In the DOM it is written as an empty string and read back as
		 * null.
		 */
		String mapLastRoadStarted;
		
		// RIGHT/LEFT HAND TRAFFIC
		boolean rightHandTraffic = true;
		/**
		 * outStr and inStr are suffixes added to a crossing's name to find the categories of its
		 * outgoing and incoming lanes. They are swapped whenever rightHandTraffic flips, so the
		 * lanes tagged "_in" then count as exits.
		 */
		String outStr = "_out";
		String inStr = "_in";
		/**
		 * Set once the one-time lane change for a driver whose initial attitude is 1 has been
		 * triggered. It is persisted, so a reloaded agent does not repeat that change.
		 */
		boolean leftHandInitDone = false;
		
		// VELOCITY MAX
		double vmax_drive = 2.0;
		
		// CHANGE LANES
		boolean	changeLaneNow = false;
		/**
		 * Records the source of the last lane-change exchange request accepted in
		 * respS_HandleRequest.
		 */
		int changeReqID;
		/**
		 * actualCollisionID and actualCollisionAgent identify the peer in an ongoing exchange.
		 * PlanChangingLane sends it xchg_done when the manoeuvre finishes.
		 */
		int actualCollisionID;
		Entity actualCollisionAgent;
		/**
		 * True while an exchange with a peer is in progress. It blocks the per-step proactive lane
		 * change and a second exchange being accepted.
		 */
		boolean actualCollision = false;
		/**
		 * Set when this driver detects an oncoming car and sends its own xchg values, or when it
		 * replies to a peer's values. The request handler checks it so those values are not sent a
		 * second time.
		 */
		boolean collisionDetected = false;
		/**
		 * These are overwritten with Math.random() values in [0, 1) at each exchange. When both
		 * cars report equal rates, the larger random number decides which one changes lane.
		 */
		double collisionMyRandom = 100.0;
		double collisionOtherRandom = 101.0;

	
		// INITIALISATION
		boolean initLeftHandTraffic = false;
		boolean changeLanes = true;
		
		// INTERNAL ACTIONS
		
		class ActionAccelerate implements IBehaviorAction
		{
				// CONSTRUCTOR
				public ActionAccelerate()
				{
				}
				
				// EXTERNAL SETTINGS
				public void	setVEnd(double v)			{if(!running) vEnd = v;}
				/**
				 * This assumes constant acceleration from the current velocity to vEnd, so
				 * duration = 2d/(v0+vEnd). For example, v0=1 and vEnd=0 over d=0.5 give 1.0 s.
				 * setVEnd must therefore be called first. If both speeds sum to zero, the previous
				 * duration is kept.
				 */
				public void	setDistance(double d)		{if(!running){double vSum = vEnd+velocity; if(vSum!=0.0) duration = Math.abs(2.0*d/vSum);}}
				public void	setDuration(double t)		{if(!running) duration = t;}
				
				// ACTION DATA			
				private double vEnd;
				/**
				 * Holds the velocity change per millisecond, fixed when the action starts.
				 */
				private double dv_ms;
				private double duration;
	
				// ACTION CONTROL
				private boolean running = false;
				public boolean actionIsDone() {return !running;}
				/**
				 * The change in speed is spread over duration in milliseconds: v=0, vEnd=2 and
				 * duration=1 give dv_ms=0.002. The direction of the change is recorded so
				 * actionStep knows which side of vEnd ends it. A zero duration leaves dv_ms at its
				 * previous value.
				 */
				public void actionStart() {if(!running){double dv = vEnd-velocity; negativeAcceleration = dv<0.0; if(duration!=0.0) dv_ms = dv/(duration*1000.0); running = true;}}
				/**
				 * Each step adds dv_ms times the round length in ms; a 0.1 s round adds 0.2 in the
				 * example above. Once velocity reaches or passes vEnd it is clamped there and the
				 * action stops. If vEnd already equals velocity, the first step ends it.
				 */
				public void actionStep() {velocity += dv_ms*(roundDuration*1000.0); if((negativeAcceleration && velocity<=vEnd) || (!negativeAcceleration && velocity>=vEnd)){velocity = vEnd; running = false;}}
				public void actionStop() {running = false;}
				private boolean negativeAcceleration;
				
				/**
				 * Actions hold no persistent state, so these DOM methods return null or false.
				 */
				public DOMElement getDOMElement(){return null;}
				public boolean makePersistentDOM(boolean complete){return false;}
				public boolean setDOMElement(DOMElement element){return false;}
				public boolean updateDOM(boolean force){return false;}
		}
	
	
		class ActionTurn implements IBehaviorAction
		{
				// CONSTRUCTOR
				public ActionTurn()
				{
				}
				
				// EXTERNAL SETTINGS
				public void	setPhiEnd(double phi)		{if(!running) phiEnd = phi;}
				/**
				 * The turn is spread over the given travel distance at the current speed: distance
				 * 0.4 at velocity 0.1 gives 4 s. At zero velocity the call is ignored and the old
				 * duration stays.
				 */
				public void	setDistance(double d)		{if(!running && velocity!=0.0) duration = Math.abs(d/velocity);}
				public void	setDuration(double t)		{if(!running) duration = t;}
				
				// ACTION DATA			
				private double phiEnd;
				private double dphi_ms;
				private double duration;
	
				// ACTION CONTROL
				private boolean running = false;
				public boolean actionIsDone() {return !running;}
				/**
				 * dphi is wrapped into [-π, π] so the turn takes the shorter way round. For
				 * example, direction 0.1 and phiEnd 6.0 give dphi 5.9, which wraps to about
				 * -0.383. deltaPhi keeps the remaining magnitude for actionStep.
				 */
				public void actionStart() {if(!running){double dphi = phiEnd-direction; if(dphi>Math.PI) dphi = dphi - 2.0*Math.PI; else if(dphi<-Math.PI) dphi = dphi + 2.0*Math.PI; if(duration!=0.0) dphi_ms = dphi/(duration*1000.0); deltaPhi = Math.abs(dphi); running = true;}}
				/**
				 * Each step rotates by the rate times the round length and subtracts that amount
				 * from deltaPhi. When nothing remains, direction snaps exactly to phiEnd, which
				 * may differ by 2π from the accumulated value but points the same way.
				 */
				public void actionStep() {direction += dphi_ms*(roundDuration*1000.0); deltaPhi -= Math.abs(dphi_ms*(roundDuration*1000.0)); if(deltaPhi<=0.0) {direction = phiEnd; running = false;}}
				public void actionStop() {running = false;}
				private double deltaPhi;
				
				public DOMElement getDOMElement(){return null;}
				public boolean makePersistentDOM(boolean complete){return false;}
				public boolean setDOMElement(DOMElement element){return false;}
				public boolean updateDOM(boolean force){return false;}
		}
		
		
		class ActionReach implements IBehaviorAction
		{
				// CONSTRUCTOR
				public ActionReach()
				{
				}
				
				// EXTERNAL SETTINGS
				public void	setParameters(CartesianPoint endPoint){if(!running) this.endPoint = endPoint; }
				
				// ACTION DATA			
				private CartesianPoint endPoint;
				/**
				 * newDir is the last bearing to the target, minDistance the closest approach so
				 * far, and approxDuration the estimated travel time, which sets how hard
				 * actionStep steers.
				 */
				private double newDir;
				private double minDistance;
				private double approxDuration;
				private double velocitySave;
				private int stopCnt = 0;
	
				// ACTION CONTROL
				private boolean running = false;
				public boolean actionIsDone() {return !running;}
				/**
				 * approxDuration is the straight-line distance divided by the current speed, or 0
				 * when stopped. In that case actionStep never changes the heading.
				 */
				public void actionStart() {if(!running) {minDistance = Double.MAX_VALUE; double dist = agent.getReferencePoint().distanceToPoint(endPoint); double duration=0.0; if(velocity!=0.0) duration = dist/velocity; approxDuration = duration; running = true; velocitySave=velocity; stopCnt=0;}}
				public void actionStep()
				{
					// Approx. distance
					double shortestDistance = agent.getReferencePoint().distanceToPoint(endPoint);
					
					// Compare with shortest distance
					minDistance = Math.min(minDistance, shortestDistance);
					// There is no arrival radius. The action ends on the first step where the
					// distance grows again, that is, once the closest approach has passed.
					if(shortestDistance > minDistance)
						running = false;
					else
					{
						// Steer towards the end point
						double oldNewDir = newDir;
						newDir = agent.getReferencePoint().angleToPoint(endPoint);
						// newDir is unwrapped against its previous value so a bearing crossing ±π
						// does not jump by 2π between steps.
						if(newDir-oldNewDir>Math.PI) newDir = newDir - 2.0*Math.PI; else if(-newDir+oldNewDir>Math.PI) newDir = newDir + 2.0*Math.PI;
						// direction is shifted by 2π when needed so its difference to newDir lies
						// within π. The proportional step below then turns the short way.
						if(direction-newDir>Math.PI) direction = direction - 2.0*Math.PI; else if(-direction+newDir>Math.PI) direction = direction + 2.0*Math.PI;
						// Each step turns by a fraction roundDuration*3/approxDuration of the
						// remaining angle. For example, a 0.05 s round and an approxDuration of
						// 1.5 s close 10% of the gap per step.
						if(approxDuration!=0.0) direction += (newDir-direction)*(roundDuration*3.0/approxDuration);
					}
					
				}
				public void actionStop() {running = false;}
				
				public DOMElement getDOMElement(){return null;}
				public boolean makePersistentDOM(boolean complete){return false;}
				public boolean setDOMElement(DOMElement element){return false;}
				public boolean updateDOM(boolean force){return false;}
		}
	
	
		
		// INTERNAL PLANS
		
		class PlanDriving implements IBehaviorPlan
		{
			// CONSTRUCTOR
			public PlanDriving()
			{
					// Every plan registers its own action instances under distinct keys in the
					// shared actions map. startAction and stopAction find them by these keys, so
					// keys must not repeat across plans.
					acc = new ActionAccelerate();
					actions.put("acc", acc);
					reach = new ActionReach();		
					actions.put("reach", reach);
					turn = new ActionTurn();
					actions.put("turn", turn);			
			}
			
			private ActionAccelerate acc;
			private ActionReach reach;
			private ActionTurn turn;
			private Region lastRegion;
			/**
			 * These collections are handed back into getRegionTargets and getAgentTargets for
			 * reuse and are cleared at the start of each step.
			 */
			private Collection<Distance> areas = null;
			private Collection<Distance> neighbors = null;
			/**
			 * Records the nearest neighbour heading within 90° of this car. It is reset only in
			 * planStart and is passed to the crossing plans, which ignore it when judging
			 * conflicts.
			 */
			private Entity carAhead;
			/**
			 * newVelocity and changeDistance are the target speed and the distance over which to
			 * reach it. Obstacles lower them with Math.min, so the strictest limit wins; only
			 * explicit assignments raise them.
			 */
			private double newVelocity = Double.MAX_VALUE;
			private double changeDistance = Double.MAX_VALUE;
			private boolean changeVelocity = false;
			/**
			 * While getOut is set, the plan brakes to 0 over 0.5*sizeFactor. getOutStarted latches
			 * after the first brake command so it is not restarted every step.
			 */
			private boolean	getOut = false;
			private boolean	getOutStarted = false;
			/**
			 * True only for the first step after planStart. A car that is nearly stopped then gets
			 * a start-up target speed.
			 */
			private boolean justGotIn = true;
			/**
			 * The first traffic lights seen are kept, with the name of their component, until the
			 * plan restarts. While kept, they are polled every step instead of being looked up in
			 * the scan.
			 */
			private Reactive_Agent trafficLights = null;
			private String trafficLights_Name = null;
			private Reactive_Agent transporter = null;
			/**
			 * The transporter's circle is kept so its distance to the car's reference point can be
			 * checked on later steps.
			 */
			private GeomCircle	transpShape = null;
			/**
			 * Holds the last measured distance to the lights' circle. A larger value on the next
			 * step means the car has passed it.
			 */
			private double distTrafficLight;
	
			/**
			 * Resets the per-visit state and turns on the forward scan area. scanareas3 is
			 * optional and is only activated if the agent defines it.
			 */
			public void	planStart()
			{
				getOut = false;
				getOutStarted = false;
				justGotIn = true;
				
				agent.activatePerceptionArea("scanareas0");
				if(agent.getPerceptionArea("scanareas3")!=null) agent.activatePerceptionArea("scanareas3");
				lastRegion = null;
				trafficLights = null;
				trafficLights_Name = null;
				transporter = null;
				carAhead = null;
				transpShape = null;
				distTrafficLight = Double.MAX_VALUE;
				// Gives each driving session a slightly different top speed: (0.9 ± 0.1) times
				// sizeFactor, so within [0.8, 1.0) at sizeFactor 1.
				vmax_drive = (0.9+(Math.random()-0.5)*0.2)*sizeFactor;
			}
			
			/**
			 * Turns off the scan areas that planStart enabled. scanareas3 again only if the agent
			 * defines it.
			 */
			public void	planStop()
			{
				agent.deactivatePerceptionArea("scanareas0");
				if(agent.getPerceptionArea("scanareas3")!=null) agent.deactivatePerceptionArea("scanareas3");
			}
			
			
			// DECISION MAKING
			public void	planStep()
			{
				// The info attribute shows speed in km/h, which reads velocity as m/s. Later steps
				// in planStep may overwrite this attribute within the same round.
				DecimalFormat df =new DecimalFormat("0.00");
				String outputInfo = new String("v="+df.format(velocity*3.6)+"km/h");
				((IDefaultConfigurable)agent).getDOMElement().setAttributeValue("info", outputInfo);
				// Cleared each step so the accelerator is only restarted when some rule below asks
				// for a new speed. Otherwise a running acceleration would be restarted every
				// round.
				changeVelocity = false;
				if(areas!=null) areas.clear();
				if(neighbors!=null) neighbors.clear();
				
				// after change of lane have velocity
				if(justGotIn && velocity<0.1)
				{
					// Just after the plan starts and while below 0.1, the car heads for vmax_drive
					// over 0.4*sizeFactor.
					newVelocity = vmax_drive;
					changeDistance = 0.4*sizeFactor;
					changeVelocity = true;
				}
				justGotIn = false;
				// These step-local flags collect what the perception loops found and are read by
				// the rules near the end of the step.
				boolean agentFound = false;
				boolean newStarted = false;
				boolean redLight = false;
				boolean doEvade = false;
				int collissionAgentID = 0;
				Entity collisionAgent = null;
				
				
			// WEIDLICH/HAAG
						
				// Signal Macro-Level available init request at beginning - needed for calc of my and attitude in service agent
				if(wh_init_done)
				{
					// Once the init response has arrived, the driver sends a "weidlich-haag-req"
					// to wh_agentID every step, reporting its side. Right-hand traffic is attitude
					// 0 and left-hand is 1, and wh_att is reset from the current side here.
					IMessage wh_msg = MessageFactory.getInstance().newMessage(MessageTypes.UNICAST, MessageClasses.COMMUNICATION, agent.getID(), wh_agentID, "weidlich-haag-req");
					wh_msg.addContentItem("agentID" , agent.getID());
					if(rightHandTraffic)
					{
						wh_msg.addContentItem("actual_mode" , "right");
						wh_att = 0;
					}
					else
					{
						wh_msg.addContentItem("actual_mode" , "left");
						wh_att = 1;
					}
					wh_msg.addContentItem("attitude" , new Integer(wh_att));
					// The reply content is read from wh_msg afterward. Its "x" replaces wh_x
					// unless the driver computes x itself from its neighbours.
					agent.inquireAgent((Entity) agent.getIntermediary().getReference(wh_agentID),wh_msg);
					if(!wh_individualMacroState)
						wh_x = (Double) wh_msg.getContentItem("x");
					
					// Calculate my (change of state probability depending on attitude (side) and x)					
					double my = calcWHMy();
					
					// This is a random trial each step with probability my; my=0.02 succeeds on
					// average once in 50 steps. Values of 1 or more succeed every step. It is
					// skipped while a collision exchange is running.
					if(Math.random()<my && !actualCollision && !collisionDetected)
					{
							changeLaneNow = doProactiveLaneChange;
					}
					
				}
				else
				{
					// Before any init response, one "weidlich-haag-init" is multicast to the
					// macro-level category. wh_init prevents repeats, and the reply
					// "weidlich-haag-init-resp" is handled in respS_HandleRequest, which sets
					// wh_init_done.
					if(!wh_init)
					{
						Category wh_cat =  CategoryRegistry.getInstance().getCategory("weidlich-haag-macrolevel");
						IMessage wh_msg = MessageFactory.getInstance().newMessage(MessageTypes.MULTICAST_LOCAL, MessageClasses.EVENT, agent.getID(), wh_cat, "weidlich-haag-init");
						agent.getIntermediary().passMessage(wh_msg);
						wh_init = true;
					}						
				}
				
				
					
				// Change of Lanes now by user directly or automatically
				if(changeLaneNow)
				{
					// The flag is cleared before switching so the change is not triggered again on
					// return. changePlan must come first, because the cast reads the new
					// activePlan. The turn side is the opposite of the current traffic side, and
					// the return ends this step.
					changeLaneNow = false;
					changePlan("change_lane");
					((PlanChangingLane)activePlan).setChangeDirection(!rightHandTraffic);
					return;
				}
				
				
			
				
		// TRANSPORTER			
				if(transporter!=null)
				{
					// A known transporter is polled for IS_LOCKED every step, and a locked one
					// acts as a red light. If it is unlocked and the car is within 0.38*sizeFactor
					// of its circle, the container asks to be transported.
					IMessage msg = MessageFactory.getInstance().newInteragentCommunicationMessage(container.getID(), transporter.getID());
					msg.addContentItem("IS_LOCKED" , false);
					msg = agent.inquireAgent(transporter, msg);
					Boolean transpLocked = (Boolean) msg.getContentItem("IS_LOCKED");
					if(transpLocked) redLight = true;		// take transporter as stop light...
					else if(transpShape!=null && transpShape.distanceToPoint(container.getReferencePoint())<0.38*sizeFactor)
   				 	{
   				 		msg = MessageFactory.getInstance().newInteragentCommunicationMessage(container.getID(), transporter.getID());
   				 		msg.addContentItem("ACTION_TRANSPORT", container);
   				 		container.inquireAgent(transporter, msg);
   				 	}
				}
				
			
		// TRAFFICLIGHTS			
				if(trafficLights!=null)
				{
					((IDefaultConfigurable)agent).getDOMElement().setAttributeValue("info", "lights=" + trafficLights_Name);
					// The lights are polled every step, naming the component when known. Only a
					// String status equal to "RED", ignoring case, counts as a red light.
					IMessage msg = MessageFactory.getInstance().newInteragentCommunicationMessage(agent.getID(), trafficLights.getID());
					msg.addContentItem("GET_TRAFFICLIGHTS_STATUS" , agent);
					if(trafficLights_Name!=null) msg.addContentItem("TRAFFICLIGHTS_COMP", trafficLights_Name);
					msg = agent.inquireAgent(trafficLights, msg);
					Object status = msg.getContentItem("GET_TRAFFICLIGHTS_STATUS");
					if(status!=null)
					{
						if(status instanceof String)
						{
							if(((String)status).equalsIgnoreCase("RED"))
							{
								redLight = true;
								((IDefaultConfigurable)agent).getDOMElement().setAttributeValue("info", "REDlights=" + trafficLights_Name);
							}
						}
					}
				}
				
				// ======================================================================================
				
		// NEW REGION
				// map enabled and on marked road -> add node
				
				homeRegion = agent.getCurrentRegion();
				// On entering a new region: a road resets the heading to the road's side-adjusted
				// direction, and a marked road with a map adds a node. The speed target becomes
				// vmax_drive, applied only if faster. Leaving into no region brakes to 0 within
				// 0.1*sizeFactor.
				if(lastRegion!=homeRegion)
				{
					lastRegion = homeRegion;
					if(homeRegion!=null)
					{
						newStarted = true;
						if(homeRegion.getCategory().is(CategoryRegistry.getInstance().getCategory("road")))
						{
							if(homeRegion.isDirectionValid())
							{
								double dir = getRegionDirection(homeRegion);
								// On region change a tolerance of 0.01 rad is used. While staying
								// on the road the tolerance below is much tighter.
								if(Math.abs(direction-dir)>0.01) direction = dir;
							}
							if(homeRegion.getCategory().is("marked_road") && trafficMap!=null)
							{
								CartesianPoint distrRefPt = agent.getDistrict().getReferencePoint();
								// Node coordinates are the region centre plus the district
								// reference point, so the map holds positions in the district's
								// parent frame rather than local ones.
								trafficMap.addNode(""+homeRegion.getID(), homeRegion.getRegionCenterX()+distrRefPt.getX(), homeRegion.getRegionCenterY()+distrRefPt.getY(), "marking");
								if(mapLastRoadStarted!=null)
								{
									trafficMap.addIncomingRoad(mapLastRoadStarted, ""+lastRegion.getID());
									mapLastRoadStarted = ""+homeRegion.getID();
									trafficMap.addOutgoingRoad(""+homeRegion.getID(), ""+homeRegion.getID());
								}
							}
							newVelocity = vmax_drive;
							changeDistance = 0.4*sizeFactor;
							if(newVelocity>velocity)
									changeVelocity = true;
						}
					}
					else
					{
							newVelocity = Math.min(newVelocity, 0.0);
							changeDistance = Math.min(changeDistance, 0.1*sizeFactor);
							if(newVelocity<velocity)
									changeVelocity = true;
					}
				}
				else
				{	
					// While on the same road with a valid direction, the heading is re-snapped
					// every step. Any drift left by turn or reach actions is removed.
					if(homeRegion!=null && homeRegion.getCategory().is(CategoryRegistry.getInstance().getCategory("road")))
					{
						if(homeRegion.isDirectionValid())
						{
							double dir = getRegionDirection(homeRegion);
							if(Math.abs(direction-dir)>0.000001) direction = dir;
						}
					}
				}
				
				// ======================================================================================
				

		// GET MACRO STATUS
				
				if(wh_individualMacroState)
				{
					// Blend the actual states of the surrounding drivers into x
					int one_cnt = 0;
					// When the driver keeps its own macro state, it samples the neighbours in
					// scanareas3 that are drivers, or cars and buses other than its own container.
					// It counts how many report state 1.
					int cnt = 0;
                    ScanArea cognitionArea = agent.getPerceptionArea("scanareas3");
                    cognitionArea.updateAgentTargets(false, false);
                    neighbors = cognitionArea.getAgentTargets(neighbors, "cogn");
                    for (Distance entry : neighbors)
                    {
                            GeomCircle c = (GeomCircle)entry.getTarget();
                            Entity neighbor = (Entity)c.getOwner();
                            if(c.getAgentCategory().is("driver") || ((c.getAgentCategory().is("car") || c.getAgentCategory().is("bus")) && neighbor!=container))
                            {
                            	IMessage msg = MessageFactory.getInstance().newInteragentCommunicationMessage(agent.getID(), c.getAgentID());
								msg.addContentItem("wh_get_actual_state" , "");
								msg = agent.inquireAgent(neighbor, msg);
								try
		                    	{
		                            // A neighbour whose reply is not an Integer is skipped by the
		                            // catch and does not count toward cnt.
		                            int actState = (Integer)msg.getContentItem("wh_get_actual_state");
		        					cnt++;
	                            	if(actState==1) one_cnt++;
		                    	}
		                    	catch(Exception ex)
		                   		{
		                    	}
							}
                    }
                    // The shared collection is emptied here because it is refilled from scanareas0
                    // in the next section.
                    neighbors.clear();
                    if(cnt>0)
                    {
                    	// This is exponential smoothing that moves x 0.1% toward the sample mapped
                    	// onto [-1, 1]. For example, x=0 with 3 of 4 neighbours in state 1 gives a
                    	// sample of 2*0.75-1=0.5, so x becomes 0.0005.
                    	wh_x = (999.0*wh_x+((1.0*(2.0*one_cnt/cnt)-1.0)))/1000.0;
                    }
				}
				
				
						
				
		// NEIGHBOR CAR
				
				/* Agent Category
		 		BUS 	"bus"
			 	CAR 	"car"
			 	DRIVER 	"driver"
			 	GUIDEPOST "guidepost"
				PLAYER 	"player"
				SINK 	"sink"
			 	TRANSPORTER "transporter"
			 	TRAFFICLIGHTS "trafficlights"
				 */
				double minCarAheadDistance = Double.MAX_VALUE;
				// scanareas0 is split into cognLeft and cognRight sectors. The else-if chain below
				// gives a sink priority over a transporter, a player, cars and lights for each
				// target.
				ScanArea cognitionArea = agent.getPerceptionArea("scanareas0");
				cognitionArea.updateAgentTargets(true, false);
				neighbors = cognitionArea.getAgentTargets(neighbors, "cognLeft", "cognRight");
				for(Distance entry : neighbors)
				{
					GeomCircle c = (GeomCircle)entry.getTarget();
                    Entity neighbor = (Entity)c.getOwner();
                    
        // DESTROYER
            		if(c.getAgentCategory().is("sink") && entry.getDistance()<0.3*sizeFactor && !newStarted && distance>2.0*sizeFactor) 	// Sink reached
            		{
			    		 // Hand driver and car over to the sink
                         IMessage msg = MessageFactory.getInstance().newInteragentCommunicationMessage(agent.getID(), ((Entity)c.getOwner()).getID());
                         // A sink counts only after more than 2*sizeFactor has been travelled and
                         // not on a region-change step. The driver, then its car, is handed to the
                         // sink, and its final wh_ parameters are multicast as
                         // "weidlich-haag-remove". The loop continues afterward.
                         msg.addContentItem("ACTION_SINK", agent);
    					 msg = agent.inquireAgent((Entity)c.getOwner(), msg);
    					 System.out.println("---> DRIVER DESTROYED CAR="+container);
                         if(container!=null)
                         {
                        	 msg = MessageFactory.getInstance().newInteragentCommunicationMessage(container.getID(), ((Entity)c.getOwner()).getID());
	                         msg.addContentItem("ACTION_SINK", container);
	                         container.inquireAgent((Entity)c.getOwner(), msg);
	                         System.out.println("---> CAR DESTROYED");
                         }
                         
                         // The attitude, parameters and collision counts go with the remove
                         // message, so the macro level receives this driver's last values.
                         Category wh_cat = CategoryRegistry.getInstance().getCategory("weidlich-haag-macrolevel");
						 IMessage wh_msg = MessageFactory.getInstance().newMessage(MessageTypes.MULTICAST_LOCAL, MessageClasses.EVENT, agent.getID(), wh_cat, "weidlich-haag-remove");
						 wh_msg.addContentItem("attitude", new Integer(wh_att));
						 wh_msg.addContentItem("pi", new Double(wh_pi));
						 wh_msg.addContentItem("kappa", new Double(wh_kappa));
						 wh_msg.addContentItem("ny", new Double(wh_ny));
						 wh_msg.addContentItem("individual_macro_state", new Boolean(wh_individualMacroState));
						 wh_msg.addContentItem("num_col_left", new Integer(wh_numLeftCollisions));
						 wh_msg.addContentItem("num_col_right", new Integer(wh_numRightCollision));
						 agent.getIntermediary().passMessage(wh_msg);
            		}
            		
            		
           // TRANSPORTER
					else if(c.getAgentCategory().is("transporter") && !redLight && !newStarted)
					{
						// The transporter is remembered for the polling at the top of later steps,
						// but only when no red light is set and the region did not just change. If
						// it is locked, the car stops 0.38*sizeFactor before it, or within 0.001
						// if already closer.
						transporter = (Reactive_Agent)c.getOwner();
						transpShape = c;
						IMessage msg = MessageFactory.getInstance().newInteragentCommunicationMessage(container.getID(), ((Entity)c.getOwner()).getID());
						msg.addContentItem("IS_LOCKED" , false);
						msg = agent.inquireAgent((Entity)c.getOwner(), msg);
						Boolean transpLocked = (Boolean) msg.getContentItem("IS_LOCKED");
						if(transpLocked)
						{
							redLight = true;		// take transporter as stop light...
							newVelocity = Math.min(newVelocity, 0.0);
							double d = entry.getDistance()-0.38*sizeFactor;
							if(d<0.0)d= 0.001;
							changeDistance = Math.min(changeDistance, d);
							if(newVelocity<velocity) changeVelocity = true;
						}
					}
               // PEDESTRIAN
           			else if(c.getAgentCategory().is("player"))
            		{
            			// A player in the sectors forces a full stop 0.28*sizeFactor short of it.
            			// agentFound keeps the "too slow" rule from accelerating again.
            			agentFound = true;
            			newVelocity = 0.0;
            			double d = entry.getDistance()-0.28*sizeFactor;
            			if(d<0.0)d= 0.001*sizeFactor;
						changeDistance = Math.min(changeDistance, d);
						if(newVelocity<velocity) changeVelocity = true;
						System.out.println("MSG FROM DRIVER " + agent.getID() + " TO EMIL-A: PED " + neighbor.getID() + " AHEAD");
            		}
            		
               // CAR
            		else if(c.getAgentCategory().is("driver") || ((c.getAgentCategory().is("car") || c.getAgentCategory().is("bus")) && neighbor!=container))
                    {
                    	
                    	// NORMAL MOVING CARS 
                    	if(entry.getDistance()<0.16*sizeFactor && container!=null && !newStarted && reactOnAccident) 	// Destroy Myself
                    	{
                         // Closer than 0.16*sizeFactor counts as an accident. An ACCIDENT naming
                         // the other car is broadcast to drivers, this driver releases its car and
                         // switches to walking, and the step returns. Drivers whose container is
                         // that car leave it too, in eventS_HandleExternalEvent.
                         Category cat = CategoryRegistry.getInstance().getCategory("driver");
     					 IMessage msg = MessageFactory.getInstance().newMessage(MessageTypes.BROADCAST_LOCAL, MessageClasses.EVENT, agent.getID(), cat, "ACCIDENT");
                         msg.addContentItem("ACCIDENT", c.getOwner());
         				 agent.getIntermediary().passMessage(msg);
         				 stopAllActions();
                    	 velocity = 0.0;
                    	 // try to free container
                         msg = MessageFactory.getInstance().newInteragentCommunicationMessage(agent.getID(), container.getID());
                         msg.addContentItem("ACTION_RELEASE", agent);
    					 agent.inquireAgent(container, msg);
    					 container = null;
                    	 adjustSizeFactor();
                    	 changePlan("walking");
                    	 return;
                    	}    
                    	
	                	// The neighbour is asked for velocity and direction. If the direction is
	                	// missing or not a Double, predDir stays 0.
	                	IMessage msg = MessageFactory.getInstance().newInteragentCommunicationMessage(agent.getID(), c.getAgentID());
	    				msg.addContentItem("get_velocity" , "");
	    				msg.addContentItem("get_direction" , "");
	    				msg = agent.inquireAgent(neighbor, msg);
	    				double predDir = 0.0;
	        			try
	                	{
	        				predDir = (Double) msg.getContentItem("get_direction");
	                	}
	                	catch(Exception ex)
	                	{
	                	}
	        			// The heading difference is folded into [0, π]. For example, 0.2 and 6.1
	        			// differ by 5.9, which folds to about 0.383.
	        			double diff = Math.abs(predDir-direction);
	        			if(diff>Math.PI) diff = 2.0*Math.PI-diff;
	        			String str = ""+diff;
	        			// A neighbour heading within 90° that is the nearest so far becomes
	        			// carAhead. If it is slower, the target drops to its speed, reached
	        			// 0.28*sizeFactor behind it.
	        			if ((diff<=Math.PI/2.0 || c.getAgentCategory().is("player")) && entry.getDistance()<minCarAheadDistance)
                    	{
        						agentFound = true;
		                    	((IDefaultConfigurable)agent).getDOMElement().setAttributeValue("info", ""+str.substring(0, 3));
		                    	carAhead = neighbor;
		                    	minCarAheadDistance = entry.getDistance();
		                    	Double predVel = 0.0;
		        				try
			                	{
		        					predVel = (Double) msg.getContentItem("get_velocity");
			                	}
			                	catch(Exception ex)
			                	{
			                	}
						    	if(predVel<velocity)
						    	{
	    							newVelocity = Math.min(newVelocity, predVel);
	    							double d = entry.getDistance()-0.28*sizeFactor;
	    							if(d<0.0)d= 0.001*sizeFactor;
	    							changeDistance = Math.min(changeDistance, d);
	    							if(newVelocity<velocity) changeVelocity = true;
						    	}
	            		}
                    	// OtherCar
	        			else if(diff<3.0*Math.PI/2.0 && !changeLaneNow)
	        			{
	        				if(carAhead==null) // Only if no car ahead, we can evade...
	        				{
	        					doEvade = true;
	        					collissionAgentID = neighbor.getID();
	        					collisionAgent = neighbor;
	        					collisionDetected = true;
	        				}
	        			}
						
                    }
               // TRAFFICLIGHTS
            		else if(c.getAgentCategory().is("trafficlights") && trafficLights==null)
            		{
            			// The first lights that answer with any status are adopted for later
            			// steps, together with their component name if they report one.
            			IMessage msg = MessageFactory.getInstance().newInteragentCommunicationMessage(agent.getID(), c.getAgentID());
            			msg.addContentItem("GET_TRAFFICLIGHTS_STATUS" , agent);
            			msg = agent.inquireAgent(neighbor, msg);
            			Object status = msg.getContentItem("GET_TRAFFICLIGHTS_STATUS");
            			if(status!=null)
            			{
            				trafficLights = (Reactive_Agent)neighbor;
            				if(msg.existContentKey("TRAFFICLIGHTS_COMP")) trafficLights_Name = (String) msg.getContentItem("TRAFFICLIGHTS_COMP");
            				if(status instanceof String && ((String)status).equalsIgnoreCase("RED")) redLight = true;
            				((IDefaultConfigurable)agent).getDOMElement().setAttributeValue("info", "Driving --> " + status.toString());
            			}
            		}
					
				}
				
				
				// ======================================================================================
				
		// TEST CROSSING, OBSTACLES OR REGION END
				// Find crossing
				cognitionArea.updateRegionTargets(true, false);
				// Region targets are boundary lines, each separating region1 from region2. A null
				// side means the line is an outer edge.
				areas = cognitionArea.getRegionTargets(areas, "cognLeft","cognRight");
				for(Distance entry : areas)
                {
					GeomLine c	= (GeomLine)entry.getTarget();
                    Region r1 = c.getRegion1();
                    Region r2 = c.getRegion2();
                    Region rNext = null;
                    boolean borderLine = false;
        // region to drive to
                    if(r1!=null && homeRegion!=null)
                    {
                    	// rNext is the region across a line that touches the home region, and
                    	// borderLine records that one side is home. With both sides foreign, rNext
                    	// is set but the line is ignored below.
                    	if(r1.getID() != homeRegion.getID()) rNext = r1;
                    	else borderLine = true;
                    }
                    if(r2!=null && homeRegion!=null)
                    {
                    	if(r2.getID() != homeRegion.getID()) rNext = r2;
                    	else borderLine = true;
                    }
    		
        // red light ?	
                    if(redLight)
    				{
    					// On red, the car stops at the lights' circle for the named component. If
    					// that distance grew since last step, it is set to 0.001 to stop at once.
    					// Any exception, including missing lights when the red comes from a
    					// transporter, falls back to 0.25*sizeFactor before the boundary.
    					newVelocity = Math.min(newVelocity, 0.0);
    					try
    					{
    						double d = container.getReferencePoint().distanceToPoint(trafficLights.getShape().getCircle(trafficLights_Name));
    						if(d>distTrafficLight) d = 0.001;
    						distTrafficLight = d;
    						changeDistance = Math.min(changeDistance, d);
    					}
    					catch(Exception ex)			// if no bounding circle exists, only minimal distance from crossing is possible
    					{
    						changeDistance = Math.min(changeDistance, entry.getDistance()-0.25*sizeFactor);
    					}
    				}
    				else 
    				{
    					// The distance is reset when there is no red, so the growth check above
    					// starts fresh at the next red.
    					distTrafficLight = Double.MAX_VALUE;
    				}

        // region end
                    if(borderLine && rNext!=null)
                    {
        						
        				// crossing ?
        				if(rNext.getCategory().is("crossing") && rNext != lastCrossing)
        				{
        					// This handles a crossing just ahead other than lastCrossing, which
        					// setCrossing sets so the crossing just left is not re-entered. On
        					// red, the same stop rules apply; otherwise the car slows to 0.4 at
        					// 0.15*sizeFactor before the line.
        					if(redLight)
        					{
        						newVelocity = Math.min(newVelocity, 0.0);
        						try
        						{
        							double d = container.getReferencePoint().distanceToPoint(trafficLights.getShape().getCircle(trafficLights_Name));
        							if(d>distTrafficLight) d = 0.001;
        							distTrafficLight = d;
        							changeDistance = Math.min(changeDistance, d);
        						}
        						catch(Exception ex)			// if no bounding circle exists, only minimal distance from crossing is possible
        						{
        							changeDistance = Math.min(changeDistance, entry.getDistance()-0.25*sizeFactor);
        						}
        					}
        					else 
        					{
        						distTrafficLight = Double.MAX_VALUE;
            					newVelocity = Math.min(newVelocity, 0.4);
                                changeDistance = Math.min(changeDistance, entry.getDistance()-0.15*sizeFactor);
        					}
        					if(newVelocity<velocity) changeVelocity = true;
        					// Within 0.15*sizeFactor of the line, the crossing is mapped and the
        					// accelerator restarted with the current targets. The plan then
        					// switches to the crossing plan, or the lights version if lights are
        					// known. changePlan must run before the setters, which cast
        					// activePlan.
        					if(entry.getDistance()<0.15*sizeFactor)
        					{
        						
        						if(trafficMap!=null)
        						{
        							CartesianPoint distrRefPt = agent.getDistrict().getReferencePoint();
        							trafficMap.addNode(""+rNext.getID(), rNext.getRegionCenterX()+distrRefPt.getX(), rNext.getRegionCenterY()+distrRefPt.getY(), "crossing");
        							if(mapLastRoadStarted!=null)
        	        				{
        	        					trafficMap.addIncomingRoad(mapLastRoadStarted, ""+rNext.getID());
        	        					mapLastRoadStarted = null;
        	        				}
        						}
        						
        						stopAction("acc");
        						acc.setVEnd(newVelocity);
        						acc.setDistance(changeDistance);
        						startAction("acc");
        						if(trafficLights==null)
        						{
        							changePlan("crossing");
        							((PlanCrossing)activePlan).setCrossing(rNext);
        							((PlanCrossing)activePlan).setCrossEntry(entry);
        							((PlanCrossing)activePlan).setCarAhead(carAhead);
        							((PlanCrossing)activePlan).setEntryRoad(homeRegion);
        						}
        						else
        						{
        							changePlan("crossing_trafficlights");
        							((PlanCrossingWithTrafficLights)activePlan).setCrossing(rNext);
        							((PlanCrossingWithTrafficLights)activePlan).setCrossEntry(entry);
        							((PlanCrossingWithTrafficLights)activePlan).setCarAhead(carAhead);
        							((PlanCrossingWithTrafficLights)activePlan).setEntryRoad(homeRegion);
        						}
        						return;
        					}
        					// Once a crossing ahead is found but is still farther than
        					// 0.15*sizeFactor, the remaining boundary lines are not examined this
        					// step.
        					break;
        				}
        				
        				// driving bend ?
        				if(rNext.getCategory().is("bend"))
        				{
        					
        					// A bend ahead caps the speed at 0.4*sizeFactor, reached
        					// 0.15*sizeFactor before the line.
        					newVelocity = Math.min(newVelocity, 0.4*sizeFactor);
                            changeDistance = Math.min(changeDistance, entry.getDistance()-0.15*sizeFactor);
        					if(newVelocity<velocity) changeVelocity = true;
        				}
        					
                    }
                    
                }
				
				
		// Change lane check
				
				if(wh_init_done && !changeVelocity && (doEvade || initLeftHandTraffic && !leftHandInitDone))
				{
					// A lane change is considered only after the wh init and only when no speed
					// change was requested this step. It happens either to evade or for the
					// pending left-hand start. The flag is set in both cases, so the initial
					// change is tried once.
					leftHandInitDone = true;
					
					// Do changeLane if left hand was initialized and doEvade is currently tested
					// if doEvade - enlarge the car's shape and exchange my with the colliding car
					if(doEvade || initLeftHandTraffic)
					{
						if(!doEvade)			// initLeftHandTraffic
							{
								changePlan("change_lane");
								((PlanChangingLane)activePlan).setChangeDirection(!rightHandTraffic);
								return;
							}
							else
							{
									// To evade, the container's shape0 radius grows to 1.5*0.08
									// and a fresh random number and rate are sent from the
									// container's ID to the colliding agent. Its
									// respS_HandleRequest replies with its own values, and each
									// side decides there whether it changes lane.
									container.getShape().getCircle("shape0").setRadius(1.5*0.08);
									container.makePersistentDOM(true);
									collisionMyRandom = Math.random();
									// Calc my for changes on both sides
									collision_wh_MyMy = calcWHMy();  		// calculate for your side
									IMessage msg = MessageFactory.getInstance().newInteragentCommunicationMessage(container.getID(), collissionAgentID);
									msg.addContentItem("xchg_wh_my" , collision_wh_MyMy);
									msg.addContentItem("xchg_rnd" , collisionMyRandom);
									msg = agent.inquireAgent(collisionAgent, msg);
							}
					}
				}
				
				
		// Too slow, go faster
				
				if(velocity<0.3*sizeFactor && !agentFound && !redLight)
				{	
					// When the car is slower than 0.3*sizeFactor with no agent ahead and no red
					// light, it accelerates to vmax_drive over 0.1*sizeFactor.
					newVelocity = vmax_drive; 
                    changeDistance = 0.1*sizeFactor;
					changeVelocity = true;
				}
				
				
		// Get Out of car in case of breakdown
				
				if(getOut)
				{
					// getOut overrides the earlier targets and brakes to 0 over 0.5*sizeFactor.
					newVelocity = 0.0;
			        changeDistance = 0.5*sizeFactor;
					changeVelocity =true;
				}
				
				
		// Start Accelerator
				
				if(changeVelocity && !getOutStarted)
				{
					// getOutStarted is latched so the braking for getting out is not restarted on
					// later steps.
					if(getOut) getOutStarted = true;
					// The action is stopped before the setters because they ignore calls while it
					// is running. setVEnd must precede setDistance, which uses vEnd.
					stopAction("acc");
					acc.setVEnd(newVelocity);
					acc.setDistance(changeDistance);
					startAction("acc");
				}
			}
	    		
			public DOMElement getDOMElement(){return null;}
			public boolean makePersistentDOM(boolean complete){return false;}
			public boolean setDOMElement(DOMElement element){return false;}
			public boolean updateDOM(boolean force){return false;}
		}			
	
	
	
		class PlanChangingLane implements IBehaviorPlan
		{
			// CONSTRUCTOR
			public PlanChangingLane()
			{
					// This plan uses its own key set, suffixed _chglane, in the shared actions
					// map.
					acc = new ActionAccelerate();
					actions.put("acc_chglane", acc);
					reach = new ActionReach();		
					actions.put("reach_chglane", reach);
					turn = new ActionTurn();			
					actions.put("turn_chglane", turn);			
			}
			
			private ActionAccelerate acc;
			private ActionReach reach;
			private ActionTurn turn;
			private Region lastRegion;
			private Collection<Distance> areas = null;
			private Collection<Distance> neighbors = null;
			private Entity carAhead;
			private double newVelocity = Double.MAX_VALUE;
			private double changeDistance = Double.MAX_VALUE;
			private boolean changeVelocity = false;
			private boolean	getOut = false;
			private boolean	getOutStarted = false;
			private boolean justGotIn = true;
			private Reactive_Agent trafficLights = null;
			private Reactive_Agent transporter = null;
			/**
			 * Set through setChangeDirection: true turns the car by +π/2 and false by −π/2 when
			 * the manoeuvre starts.
			 */
			private boolean directionRight = false;
			private double oldDirection;
			/**
			 * The manoeuvre goes START → REACHING_BORDER (turned across, creeping toward the other
			 * lane) → BORDER_REACHED (new lane entered, side flipped, turning back) → driving,
			 * once that turn is done.
			 */
			private final int STATE_START = 0;
			private final int STATE_REACHING_BORDER = 1;
			private final int STATE_BORDER_REACHED = 2;
			private int state = STATE_START;
			private double startPtX;
			private double startPtY;
			private double newDist;
	
			public void	planStart()
			{
				getOut = false;
				getOutStarted = false;
				justGotIn = true;
				
				agent.activatePerceptionArea("scanareas0");
				lastRegion = null;
				trafficLights = null;
				transporter = null;
				carAhead = null;
				// The heading at start is kept as the final heading in case the new lane has no
				// valid direction.
				oldDirection = agent.getDirection();
				state = STATE_START;
			}
			
			public void	planStop()
			{
				agent.deactivatePerceptionArea("scanareas0");
			}
			
			
			// DECISION MAKING
			public void	planStep()
			{
				((IDefaultConfigurable)agent).getDOMElement().setAttributeValue("info", "Changing Lane");
				changeVelocity = false;
				if(areas!=null) areas.clear();
				if(neighbors!=null) neighbors.clear();
				
				justGotIn = false;
				boolean agentFound = false;
				boolean newStarted = false;
				boolean redLight = false;
				
				// test for end of lane change
				if(state == STATE_BORDER_REACHED && turn.actionIsDone())
				{
						// Reset collision detection and send finish message to other collider
                        if(actualCollision)
                        {            
                           // When the final turn is done, any running collision exchange is
                           // closed. The peer gets xchg_done and this car's shape0 radius returns
                           // to 0.08. Control then returns to the driving plan.
                           actualCollision = false;
                           collisionDetected = false;
                           IMessage msg = MessageFactory.getInstance().newInteragentCommunicationMessage(container.getID(), actualCollisionID);
                           msg.addContentItem("xchg_done" , true);
                           msg = agent.inquireAgent(actualCollisionAgent, msg);
						   container.getShape().getCircle("shape0").setRadius(0.08);
						   container.makePersistentDOM(true);
                        }
                        changePlan("driving");
				}
				
				// New region
				homeRegion = agent.getCurrentRegion();
				if(lastRegion!=homeRegion)
				{
					lastRegion = homeRegion;
					if(homeRegion!=null)
					{
						newStarted = true;
	// Enter region:
						// Start move
						if(state == STATE_REACHING_BORDER)
						{
							// Entering the other lane flips rightHandTraffic and swaps outStr and
							// inStr. This must happen before getRegionDirection is called, so the
							// new lane's direction is read for the new side. newDist records how
							// far the car moved sideways.
							state = STATE_BORDER_REACHED;
							newDist = agent.getReferencePoint().distanceToPoint(startPtX, startPtY);
							if(rightHandTraffic)
							{
								  rightHandTraffic = false;
								  outStr = "_in";
								  inStr = "_out";
							}
							else
							{
								  rightHandTraffic = true;
								  outStr = "_out";
								  inStr = "_in";
							}
							// Running actions are stopped first, because the turn's setters ignore
							// calls while it runs.
							stopAllActions();
							turn.setDistance(0.32);
							double newDirection = oldDirection;
							if(homeRegion.isDirectionValid())
							{
								 newDirection = getRegionDirection(homeRegion);
							}
							if(directionRight)
								 turn.setPhiEnd(newDirection);
							else
								 turn.setPhiEnd(newDirection);
							startAction("turn_chglane");
						}
					}
					else
					{
						// With no region underfoot the car brakes to 0 within 0.1.
						newVelocity = Math.min(newVelocity, 0.0);
		                changeDistance = Math.min(changeDistance, 0.1);
						if(newVelocity<velocity) changeVelocity = true;
					}
				}
				
// REACHING BORDER
				if(state == STATE_START)
				{
						// On the first step the start point is recorded, speed is set to 0.1, and
						// a quarter turn runs over a distance of 0.4. Because velocity is set
						// first, setDistance yields 0.4/0.1 = 4 s.
						state = STATE_REACHING_BORDER;
						startPtX = agent.getReferencePoint().getX();
						startPtY = agent.getReferencePoint().getY();
						velocity = 0.1;
						stopAllActions();
						turn.setDistance(0.4);
						if(directionRight)
							 turn.setPhiEnd(agent.getDirection()+Math.PI/2.0);
						else
							 turn.setPhiEnd(agent.getDirection()-Math.PI/2.0);
						startAction("turn_chglane");
				}
				
			}
			
			/**
			 * Must be called after changePlan("change_lane"), since the first planStep reads it.
			 * planStart does not reset it, so a stale value would otherwise remain.
			 */
			public void setChangeDirection(boolean direction)
			{
				directionRight = direction;
			}
			
	    		
			public DOMElement getDOMElement(){return null;}
			public boolean makePersistentDOM(boolean complete){return false;}
			public boolean setDOMElement(DOMElement element){return false;}
			public boolean updateDOM(boolean force){return false;}
		}			
	
	
	
		class PlanCrossing implements IBehaviorPlan
		{
				// CONSTRUCTOR
				public PlanCrossing()
				{
						// This plan uses its own key set, suffixed _cross, in the shared actions
						// map.
						acc = new ActionAccelerate();
						actions.put("acc_cross", acc);
						reach = new ActionReach();		
						actions.put("reach_cross", reach);
						turn = new ActionTurn();
						actions.put("turn_cross", turn);			
				}
				
				private Random rand; 
			    {rand = new Random();};
				
				// PLAN DATA			
				private ActionAccelerate acc;
				private ActionReach reach;
				private ActionTurn turn;
				private Entity carAhead;
				private Region crossing;
				private Distance crossEntry;
				private Region lastRegion;
				private Region entryRoad;
				private Collection<Distance> areas = null;
				private Collection<Distance> neighbors = null;
				/**
				 * The exit is chosen once per crossing, on the first step.
				 */
				private boolean decisionMade = false;
				/**
				 * Set once the car is inside the crossing and heading for its exit. From then on,
				 * moving cars nearby count as conflicts.
				 */
				private boolean crossingEntered = false;
				/**
				 * The chosen exit: 1 left, 2 right, 3 center, or 0 when none was found. It is
				 * published through crossingOutChoice so other drivers can ask for it with
				 * get_crossingout.
				 */
				private int way;
				private Region leftOut = null;
				private Region centerOut = null;
				private Region rightOut = null;
				private GeomLine leftEntry = null;
				private GeomLine rightEntry = null;
				private GeomLine centerEntry = null;
				/**
				 * These are incoming lanes opposite and to the side of the entry road. rightIn
				 * decides priority when driving straight on.
				 */
				private Region centerIn =  null;
				private Region rightIn = null;
				Region outRegion = null;
				/**
				 * waiting starts a wall-clock timer when speed drops below 0.1, and forceGo is set
				 * after more than 10000 ms of it.
				 */
				private boolean	waiting=false;
				private boolean	forceGo=false;
				private long waitingStartTime;
	
				/**
				 * Everything, including crossing and entryRoad, is cleared here. The caller must
				 * set them through the setters after changePlan and before the first step.
				 */
				public void	planStart()
				{
					agent.activatePerceptionArea("scanareas1");
					carAhead = null;
					crossing = null;
					crossEntry = null;
					lastRegion = null;
					entryRoad = null;
					decisionMade = false;
					crossingEntered = false;
					way = 0;	
					leftOut = null;
					centerOut = null;
					rightOut = null;
					leftEntry = null;
					rightEntry = null;
					centerEntry = null;
					centerIn = null;
					rightIn = null;
					crossingOutChoice = -1;
					outRegion = null;
					waiting = false;
					forceGo = false;
				}
				
				public void	planStop()
				{
					// Both areas are turned off because the step switches from scanareas1 to
					// scanareas0 once the car is inside the crossing.
					agent.deactivatePerceptionArea("scanareas1");
					agent.deactivatePerceptionArea("scanareas0");
				}
				
				// DECISION MAKING
				public void	planStep()
				{
					// Car ahead ?
					if(areas!=null) areas.clear();
					if(neighbors!=null) neighbors.clear();
					// The timer uses System.currentTimeMillis, so it counts real time, not
					// simulation time.
					if(velocity<0.1)
					{
						if(!waiting)
						{
							waiting = true;
							waitingStartTime = System.currentTimeMillis();
						}
						else
						{
							if(System.currentTimeMillis()-waitingStartTime > 10000)
								forceGo = true;
						}
					}
					else
					{
						waiting = false;
						forceGo = false;
					}
					
					homeRegion = agent.getCurrentRegion();
					// Leaving the crossing onto a road records that road as an outgoing road of
					// this crossing and as the last road started, then returns to driving.
					// lastCrossing stops the driving plan from turning straight back in.
					if(lastRegion!=homeRegion)
					{
						if(homeRegion!=null && homeRegion.getCategory().is("road") && lastRegion==crossing)		// Back onto road ?
						{
							if(trafficMap!=null)
							{
								trafficMap.addOutgoingRoad(""+homeRegion.getID(), ""+crossing.getID());
								mapLastRoadStarted =  ""+homeRegion.getID();
							}
							changePlan("driving");
						}
						lastRegion = homeRegion;
					}
					ScanArea cognitionAreaWide = agent.getPerceptionArea("scanareas1");
					// On the first step, boundary lines seen in the wide area are sorted. Lines
					// between the crossing and a region in category crossingName+outStr are exits,
					// and those with crossingName+inStr are incoming lanes.
					if(!decisionMade)
					{
						cognitionAreaWide.updateRegionTargets(true, false);
						areas = cognitionAreaWide.getRegionTargets(areas, "cogn");
						for(Distance entry : areas)
		                {
							GeomLine c	= (GeomLine)entry.getTarget();
		                    Region r1 = c.getRegion1();
		                    Region r2 = c.getRegion2();
		                    Region rNext = null;
		                    Region rROW = null;
		                    // crossing.getName() needs setCrossing to have run. Lines with a null
		                    // side are skipped.
		                    String crossingName = crossing.getName();
		                    if(r1==null || r2==null) continue;
			        		if(r1==crossing && r2.getCategory().is(crossingName+outStr))
		                    	rNext = r2;
		        			else if(r2==crossing && r1.getCategory().is(crossingName+outStr))
		        				rNext = r1;
		        			else if(r1==crossing && r2.getCategory().is(crossingName+inStr))
		        				rROW = r2;
		        			else if(r2==crossing && r1.getCategory().is(crossingName+inStr))
		        				rROW = r1;
		                    // The entry road is never an exit, and lanes in category "exit" are
		                    // skipped when doNotRemove is set.
		                    if(rNext!=null && rNext!=entryRoad && (!rNext.getCategory().is("exit") || !doNotRemove))
		                    {
		            			double rNextDir = getRegionDirection(rNext);
		            			// Both directions are normalised into [0, 2π] and their difference
		            			// into [0, 2π). Within 0.75 rad of 3π/2 is left, of π/2 right, and
		            			// of 0 or 2π center. For example, entry 0 and exit 4.71 give
		            			// addDir 4.71, which is left. Other angles are not classified.
		            			if(rNextDir<0.0) rNextDir += 2.0*Math.PI;
		                        if(rNextDir>2.0*Math.PI) rNextDir -= 2.0*Math.PI;
		            			double entryDir = getRegionDirection(entryRoad);
		            			if(entryDir<0.0) entryDir += 2.0*Math.PI;
		                        if(entryDir>2.0*Math.PI) entryDir -= 2.0*Math.PI;	
		                        double addDir = rNextDir-entryDir;
		                        if(addDir<0.0) addDir += 2.0*Math.PI;
		                        if(Math.abs(addDir-3.0*Math.PI/2.0)<0.75) {leftOut = rNext; leftEntry = c;}
		                        else if(Math.abs(addDir-Math.PI/2.0)<0.75) {rightOut = rNext; rightEntry = c;}
		                        else if(Math.abs(addDir-2.0*Math.PI)<0.75 || Math.abs(addDir)<0.75) {centerOut = rNext; centerEntry = c;}
		    				}
		        			else if(rROW!=null)
		        			{
		        				double rROWDir = getRegionDirection(rROW);
		            			if(rROWDir<0.0) rROWDir += 2.0*Math.PI;
		                        if(rROWDir>2.0*Math.PI) rROWDir -= 2.0*Math.PI;
		            			double entryDir = getRegionDirection(entryRoad);
		            			if(entryDir<0.0) entryDir += 2.0*Math.PI;
		                        if(entryDir>2.0*Math.PI) entryDir -= 2.0*Math.PI;	
		                        double addDir = rROWDir-entryDir;
		                        if(addDir<0.0) addDir += 2.0*Math.PI;
		                        // Incoming lanes use the same turn angle: near 3π/2 is rightIn,
		                        // near π is centerIn.
		                        if(Math.abs(addDir-3.0*Math.PI/2.0)<0.75) rightIn = rROW;
		                        else if(Math.abs(addDir-Math.PI)<0.75) centerIn = rROW;
		         			}
		                }
						// With a map, the first exit whose outgoing road from this crossing is not
						// yet recorded is chosen, checked in the order left, center, right. This
						// way repeated visits explore every exit.
						if(!decisionMade)
						{
							decisionMade = true;
							
							// Mapping information
							boolean done = false;
							if(trafficMap!=null)
							{
								if(leftOut!=null && !trafficMap.existOutgoingRoad(""+leftOut.getID(), ""+crossing.getID()))
								{
									outRegion = leftOut;
									way = 1;
									done = true;
									System.out.println("MAP --------------> LEFT");
								}
								else if(centerOut!=null && !trafficMap.existOutgoingRoad(""+centerOut.getID(), ""+crossing.getID()))
								{
									outRegion = centerOut;
									way = 3;
									done = true;
									System.out.println("MAP --------------> CENTER");
								}
								else if(rightOut!=null && !trafficMap.existOutgoingRoad(""+rightOut.getID(), ""+crossing.getID()))
								{
									outRegion = rightOut;
									way = 2;
									done = true;
									System.out.println("MAP --------------> RIGHT");
								}
							}
							
							// Continue with random decision if no map found
							if(!done)
							{
								// Without a map choice: left with probability 0.34 or if it is the
								// only exit, then right with 0.5 or if there is no center, else
								// center. With all three present this gives 0.34, 0.33 and 0.33.
								// With no exit, way stays 0 and nothing is reached.
								if(leftEntry != null && (rand.nextDouble()<0.34 || (rightEntry==null && centerEntry==null)))
								{
									outRegion = leftOut;
									way = 1;
									((IDefaultConfigurable)agent).getDOMElement().setAttributeValue("info", "left");
								}
								else if(rightEntry != null && (rand.nextDouble()<0.5 || centerEntry==null))
								{
									outRegion = rightOut;
									way = 2;
									((IDefaultConfigurable)agent).getDOMElement().setAttributeValue("info", "right");
								}
								else if(centerEntry != null)
								{
									outRegion = centerOut;
									way = 3;
									((IDefaultConfigurable)agent).getDOMElement().setAttributeValue("info", "ahead");
								}
							}
							
							// The choice is published for other drivers' get_crossingout queries.
							crossingOutChoice = way;
						}
					}				
					
					// look for stopping car
					boolean stopCar = false; 
					if(!stopCar)
					{
							// Drivers, plus cars and buses other than this driver's own car, are
							// checked within 8*sizeFactor. Closer than 0.2*sizeFactor triggers the
							// same accident handling as in driving.
							cognitionAreaWide.updateAgentTargets(true, false);
							neighbors = cognitionAreaWide.getAgentTargets(neighbors);
							for(Distance entry : neighbors)
		                	{
								GeomCircle c = (GeomCircle)entry.getTarget();
		                		Entity neighbor = (Entity)c.getOwner();
		                		if(c.getAgentCategory().is("driver") || ((c.getAgentCategory().is("car") || c.getAgentCategory().is("bus")) && neighbor!=container))
		                		{
		                			// Crossing Driver
		                			if(entry.getDistance()<8.0*sizeFactor)
									{
		        						if(entry.getDistance()<0.2*sizeFactor && reactOnAccident)
		        						{
		        							// Stop this car to prevent disaster
		        							velocity = 0.0;
		        							Category cat = CategoryRegistry.getInstance().getCategory("driver");
		         							IMessage msg = MessageFactory.getInstance().newMessage(MessageTypes.BROADCAST_LOCAL, MessageClasses.EVENT, agent.getID(), cat, "ACCIDENT");
		        					        msg.addContentItem("ACCIDENT", c.getOwner());
		        					        agent.getIntermediary().passMessage(msg);
		        					        stopAllActions();
		        							velocity = 0.0;
		        							msg = MessageFactory.getInstance().newInteragentCommunicationMessage(agent.getID(), container.getID());
		        			                msg.addContentItem("ACTION_RELEASE", agent);
		        							agent.inquireAgent(container, msg);
		        							container = null;
		        					   	 	adjustSizeFactor();
		        							changePlan("walking");
		        							return;
		        						}
		        						// The neighbour is asked for its velocity, home region and
		        						// crossing choice. If the last two are missing, the home
		        						// region stays null and the choice defaults to 1.
		        						IMessage msg = MessageFactory.getInstance().newInteragentCommunicationMessage(agent.getID(), c.getAgentID());
		        						msg.addContentItem("get_velocity" , null);
		        						msg.addContentItem("get_homeregion" , null);
		        						msg.addContentItem("get_crossingout", null);
		        						msg = agent.inquireAgent(neighbor, msg);
		        						double carVel = (Double) msg.getContentItem("get_velocity");
		        						Region carHomeReg = null;
		        						int crossingOut = 1;
		        						try
		        	                	{
		        							carHomeReg = (Region) msg.getContentItem("get_homeregion");
		        	                	}
		        	                	catch(Exception ex)
		        	                	{
		        	                		System.out.println("HOMEREGION nicht erkannt!");
		        	                	}
		        						try
		        	                	{
		        							crossingOut = (Integer) msg.getContentItem("get_crossingout");
		        	                	}
		        	                	catch(Exception ex)
		        	                	{
		        	                		System.out.println("CROSSINGOUT nicht erkannt!");
		        	                	}
		        						
		        						// God Communication
		        						if((carVel>0.1 || carHomeReg==crossing || crossingEntered) && neighbor!=carAhead)
		        						{
		        							if(way==1) stopCar = true;
		        							else if(way==2)
		        							{
		        								if(crossingOut==3 && carHomeReg==crossing) stopCar = true;
		        							}
		        							else if(way==3)
		        							{
		        								if(crossingOut==1 || carHomeReg==rightIn) stopCar = true;
		        							}
		        						}
		        						else if(carVel<0.1*sizeFactor && carHomeReg==crossing) stopCar = true;
		        						else if((carHomeReg==outRegion && carVel<0.1*sizeFactor)) {stopCar = true; break;}
									}
		                			
		                		}
		                		
							}
					}
					
					// STOP
	    			if(stopCar)
	    			{
	    				// Braking to 0 over 0.001 gives a tiny duration: at 0.4 it is 2*0.001/0.4
	    				// = 0.005 s, so the car stops within one round.
	    				stopAllActions();
	    				acc.setVEnd(0.0);
	    				acc.setDistance(0.001);
	    				startAction("acc_cross");
	    			}
	    			
	    			// START
	    			else
	    			{
	    				// With no conflict, a nearly stopped car is nudged to 0.4*sizeFactor.
	    				// Inside the crossing, a reach toward the centre of the chosen exit's
	    				// boundary line starts. It restarts whenever it finishes while the car is
	    				// still inside, and perception narrows to scanareas0.
	    				if(velocity<0.1*sizeFactor) velocity = 0.4*sizeFactor;
	    				if(decisionMade)
	    				{
			    			if(reach.actionIsDone() && homeRegion==crossing)
			    			{
								crossingEntered = true;
								agent.deactivatePerceptionArea("scanareas1");
								agent.activatePerceptionArea("scanareas0");
			                    switch(way)
			                    {
			                        case 1:
			                                reach.setParameters(leftEntry.getPCenter());
			                                startAction("reach_cross");
			                                break;
			                        case 2:
			                                reach.setParameters(rightEntry.getPCenter());
			                                startAction("reach_cross");
			                                break;
			                        case 3:
			                                reach.setParameters(centerEntry.getPCenter());
			                                startAction("reach_cross");
			                                break;
			                    }
			                }
	    				}
	    			}
	    					
				}
		    		
				public DOMElement getDOMElement(){return null;}
				public boolean makePersistentDOM(boolean complete){return false;}
				public boolean setDOMElement(DOMElement element){return false;}
				public boolean updateDOM(boolean force){return false;}
				// GETTERS, SETTERS
				public Region getCrossing() {return crossing;}
				/**
				 * Also records the crossing in the outer lastCrossing, which the driving plan
				 * checks so it does not re-enter this crossing on the way out.
				 */
				public void setCrossing(Region crossing) {this.crossing = crossing; lastCrossing=crossing;}
				public Distance getCrossEntry() {return crossEntry;}
				public void setCrossEntry(Distance crossEntry) {this.crossEntry = crossEntry;}
				public Entity getCarAhead() {return carAhead;}
				public void setCarAhead(Entity carAhead) {this.carAhead = carAhead;}
				public Region getEntryRoad() {return entryRoad;}
				public void setEntryRoad(Region entryRoad) {this.entryRoad = entryRoad;}
		}
	
	
				
	class PlanCrossingWithTrafficLights implements IBehaviorPlan
	{
			// CONSTRUCTOR
			public PlanCrossingWithTrafficLights()
			{
					acc = new ActionAccelerate();
					actions.put("acc_crossl", acc);
					reach = new ActionReach();		
					actions.put("reach_crossl", reach);
					turn = new ActionTurn();
					actions.put("turn_crossl", turn);			
			}
			
			private Random rand; 
		    {rand = new Random();};
			
			// PLAN DATA			
			private ActionAccelerate acc;
			private ActionReach reach;
			private ActionTurn turn;
			private Entity carAhead;
			private Region crossing;
			private Distance crossEntry;
			private Region lastRegion;
			private Region entryRoad;
			private Collection<Distance> areas = null;
			private Collection<Distance> neighbors = null;
			private boolean decisionMade = false;
			private boolean crossingEntered = false;
			private int way;
			private Region leftOut = null;
			private Region centerOut = null;
			private Region rightOut = null;
			private GeomLine leftEntry = null;
			private GeomLine rightEntry = null;
			private GeomLine centerEntry = null;
			private Region centerIn =  null;
			private Region rightIn = null;
			Region outRegion = null;
			/**
			 * Holds the point the car reaches for inside the crossing: the centre of the chosen
			 * exit's boundary line.
			 */
			private CartesianPoint laneEntryPoint;
			/**
			 * Holds the name of the last road driven, sent to a guide post to ask which lane to
			 * take.
			 */
			private String lastRoadName;
			/**
			 * Holds the last guide post seen before entering the crossing.
			 */
			private Reactive_Agent guidePost;

			public void	planStart()
			{
				agent.activatePerceptionArea("scanareas1");
				carAhead = null;
				crossing = null;
				crossEntry = null;
				lastRegion = null;
				entryRoad = null;
				decisionMade = false;
				crossingEntered = false;
				way = 0;	
				leftOut = null;
				centerOut = null;
				rightOut = null;
				leftEntry = null;
				laneEntryPoint = null;
				rightEntry = null;
				centerEntry = null;
				centerIn = null;
				rightIn = null;
				crossingOutChoice = -1;
				outRegion = null;
				guidePost = null;
				// The shared exit table is emptied so only this crossing's lanes are chosen from.
				crossingOutLanes.clear();
			}
			
			public void	planStop()
			{
				agent.deactivatePerceptionArea("scanareas1");
			}
			
			// DECISION MAKING
			public void	planStep()
			{
				if(areas!=null) areas.clear();
				if(neighbors!=null) neighbors.clear();
				
				homeRegion = agent.getCurrentRegion();
				if(lastRegion!=homeRegion)
				{
					// Every road entered updates lastRoadName, which includes the entry road
					// before the crossing.
					if(homeRegion!=null)
					{
						if(homeRegion.getCategory().is("road"))
						{
							lastRoadName = homeRegion.getName();
							System.out.println("LAST ROAD = "+lastRoadName );
						}
						if(homeRegion.getCategory().is("road") && lastRegion==crossing)		// Back onto road ?
						{
							if(trafficMap!=null)
							{
								trafficMap.addOutgoingRoad(""+homeRegion.getID(), ""+crossing.getID());
								mapLastRoadStarted =  ""+homeRegion.getID();
							}
							changePlan("driving");
						}
					}
					lastRegion = homeRegion;
				}
				ScanArea cognitionAreaWide = agent.getPerceptionArea("scanareas1");
				boolean stopCar = false; 
				// Before entering, neighbours are scanned. A stopped car inside the crossing or in
				// the chosen exit lane holds this car back; moving cars do not. Guide posts are
				// remembered.
				if(!crossingEntered)
				{
						cognitionAreaWide.updateAgentTargets(true, false);
						neighbors = cognitionAreaWide.getAgentTargets(neighbors);
						for(Distance entry : neighbors)
	                	{
							GeomCircle c = (GeomCircle)entry.getTarget();
	                		Entity neighbor = (Entity)c.getOwner();
	                		if(c.getAgentCategory().is("driver") || ((c.getAgentCategory().is("car") || c.getAgentCategory().is("bus")) && neighbor!=container)) 	// DRIVER OR OTHER CAR/BUS
	                		{
	                			// Crossing Driver
	                			IMessage msg = MessageFactory.getInstance().newInteragentCommunicationMessage(agent.getID(), c.getAgentID());
        						msg.addContentItem("get_velocity" , null);
        						msg.addContentItem("get_direction" , "");
        						msg.addContentItem("get_homeregion" , null);
        						msg.addContentItem("get_crossingout", null);
        						msg = agent.inquireAgent(neighbor, msg);
        						double predDir = 0.0;
	        	            	try
	        	            	{
	        	            		predDir = (Double) msg.getContentItem("get_direction");
	        	            	}
	        	            	catch(Exception ex)
	        	            	{
	        	            	}
        						double carVel = (Double) msg.getContentItem("get_velocity");
        						int crossingOut = 1;
        						Region carHomeReg = null;
        						// The home region and the crossing choice are read together, so a
        						// failed home-region cast also leaves crossingOut at 1.
        						try
        	                	{
        							carHomeReg = (Region) msg.getContentItem("get_homeregion");
        							crossingOut = (Integer) msg.getContentItem("get_crossingout");
        	                	}
        	                	catch(Exception ex)
        	                	{
        	                		System.out.println("HOMEREGION nicht erkannt!");
        	                	}
        						
        						// God Communication
        						if((carVel>0.1*sizeFactor || carHomeReg==crossing) && neighbor!=carAhead)
        						{
        							Math.abs(direction-predDir);
        						}
        						else if(carVel<0.1*sizeFactor && carHomeReg==crossing) stopCar = true;
        						else if((carHomeReg==outRegion && carVel<0.1*sizeFactor)) {stopCar = true; break;}
	                		}
	                		// Guide post
	                		else if(c.getAgentCategory().is("guidepost"))
	                		{
	        					guidePost = (Reactive_Agent)neighbor;
	                		}
						}
				}
				
				
				if(!decisionMade)
				{
					// Exits and incoming lanes are classified as in PlanCrossing. In addition,
					// each exit is stored in crossingOutLanes with its entry point and direction
					// code.
					cognitionAreaWide.updateRegionTargets(true, false);
					areas = cognitionAreaWide.getRegionTargets(areas, "cogn");
					for(Distance entry : areas)
	                {
						GeomLine c	= (GeomLine)entry.getTarget();
	                    Region r1 = c.getRegion1();
	                    Region r2 = c.getRegion2();
	                    Region rNext = null;
	                    Region rROW = null;
	                    if(r1!=null && r2!=null)
	                    {
	                    	String crossingName = crossing.getName();
		      	        		if		(r1==crossing && r2.getCategory().is(crossingName+outStr))
		                    		rNext = r2;
		        				else if	(r2==crossing && r1.getCategory().is(crossingName+outStr))
		        					rNext = r1;
		        				else if	(r1==crossing && r2.getCategory().is(crossingName+inStr))
		        					rROW = r2;
		        				else if	(r2==crossing && r1.getCategory().is(crossingName+inStr))
		        					rROW = r1;
	                    }
	                    if(rNext!=null && rNext!=entryRoad && (!rNext.getCategory().is("exit") || !doNotRemove))
	                    {
	                    	
	            	        // The entry is stored under the lane's name before its direction is
	            	        // known. An exit outside every angle sector keeps direction 0.
	            	        CrossingData cd = new CrossingData();
	            	        cd.lane = rNext;
	            	        cd.laneEntryPoint = c.getPCenter();
	            	        crossingOutLanes.put(rNext.getName(), cd);

	            			double rNextDir = getRegionDirection(rNext);
	            			if(rNextDir<0.0) rNextDir += 2.0*Math.PI;
	                        if(rNextDir>2.0*Math.PI) rNextDir -= 2.0*Math.PI;
	            			double entryDir = getRegionDirection(entryRoad);
	            			if(entryDir<0.0) entryDir += 2.0*Math.PI;
	                        if(entryDir>2.0*Math.PI) entryDir -= 2.0*Math.PI;	
	                        double addDir = rNextDir-entryDir;
	                        if(addDir<0.0) addDir += 2.0*Math.PI;
	                        if(Math.abs(addDir-3.0*Math.PI/2.0)<0.75) {leftOut = rNext; leftEntry = c; cd.direction= CrossingData.LEFT;}
	                        else if(Math.abs(addDir-Math.PI/2.0)<0.75) {rightOut = rNext; rightEntry = c;cd.direction= CrossingData.RIGHT;}
	                        else if(Math.abs(addDir-2.0*Math.PI)<0.75 || Math.abs(addDir)<0.75) {centerOut = rNext; centerEntry = c; cd.direction= CrossingData.AHEAD;}
	    				}
	        			else if(rROW!=null)
	        			{
	        				double rROWDir = getRegionDirection(rROW);
	            			if(rROWDir<0.0) rROWDir += 2.0*Math.PI;
	                        if(rROWDir>2.0*Math.PI) rROWDir -= 2.0*Math.PI;
	            			double entryDir = getRegionDirection(entryRoad);
	            			if(entryDir<0.0) entryDir += 2.0*Math.PI;
	                        if(entryDir>2.0*Math.PI) entryDir -= 2.0*Math.PI;	
	                        double addDir = rROWDir-entryDir;
	                        if(addDir<0.0) addDir += 2.0*Math.PI;
	                        if(Math.abs(addDir-3.0*Math.PI/2.0)<0.75) rightIn = rROW;
	                        else if(Math.abs(addDir-Math.PI)<0.75) centerIn = rROW;
	         			}
	                }
					if(!decisionMade)
					{
						decisionMade = true;
						
						// Mapping information
						boolean done = false;
						// With a map, the first unrecorded exit in the order left, center, right
						// is chosen, as in PlanCrossing.
						if(trafficMap!=null)
						{
							if(leftOut!=null && !trafficMap.existOutgoingRoad(""+leftOut.getID(), ""+crossing.getID()))
							{
								outRegion = leftOut;
								way = 1;
								laneEntryPoint = leftEntry.getPCenter();
								done = true;
								System.out.println("MAP --------------> LEFT");
							}
							else if(centerOut!=null && !trafficMap.existOutgoingRoad(""+centerOut.getID(), ""+crossing.getID()))
							{
								outRegion = centerOut;
								way = 3;
								laneEntryPoint = centerEntry.getPCenter();
								done = true;
								System.out.println("MAP --------------> CENTER");
							}
							else if(rightOut!=null && !trafficMap.existOutgoingRoad(""+rightOut.getID(), ""+crossing.getID()))
							{
								outRegion = rightOut;
								way = 2;
								laneEntryPoint = rightEntry.getPCenter();
								done = true;
								System.out.println("MAP --------------> RIGHT");
							}
						}
						
						// Continue with guide post or random decision if no map found
						if(!done)
						{
							boolean chosen = false;
							
							// Without a map choice, a known guide post is asked with the last road
							// name. A reply naming a lane in crossingOutLanes selects that lane.
							if(guidePost!=null)
							{
								IMessage msg = MessageFactory.getInstance().newInteragentCommunicationMessage(agent.getID(), guidePost.getID());
								msg.addContentItem("GET_GUIDEPOST_INFO" , agent);
								msg.addContentItem("GUIDEPOST_FROM_LANE" , lastRoadName );
								msg = agent.inquireAgent(guidePost, msg);
								Object status = msg.getContentItem("GET_GUIDEPOST_INFO");
								if(status!=null)
								{
									CrossingData cd = crossingOutLanes.get(status);
									if(cd!=null)
									{
										chosen = true;
										outRegion = cd.lane;
										way = cd.direction;
										laneEntryPoint = cd.laneEntryPoint;
									}
								}
							}
							
							if(!chosen)
							{
								// Otherwise a uniform random lane is chosen by iteration index.
								// With 3 lanes, a draw of 0.7 gives index 2. An empty table gives
								// numAlt 0, crd stays null, and way stays 0.
								int numAlt = crossingOutLanes.size();
								int choice = (int)(rand.nextDouble()*numAlt);
								CrossingData crd = null;
								int i = 0;
								for ( CrossingData cd : crossingOutLanes.values() ) 
								{
									if(i == choice)
									{
										crd = cd;
										break;
									}
									i++;
								}
								
								if(crd!=null)
								{
									outRegion = crd.lane;
									way = crd.direction;
									laneEntryPoint = crd.laneEntryPoint;
								}
							}
						}
						
						// The choice is published for other drivers' get_crossingout queries.
						crossingOutChoice = way;
					}
				}				
				
				// STOP
    			if(stopCar)
    			{
    				((IDefaultConfigurable)agent).getDOMElement().setAttributeValue("info", "STOP");
    				// Brakes to a stop within about one round, as in PlanCrossing.
    				stopAllActions();
    				acc.setVEnd(0.0);
    				acc.setDistance(0.001);
    				startAction("acc_crossl");
    			}
    			
    			// START
    			else
    			{
    				// Inside the crossing, every way code, including 0, reaches for
    				// laneEntryPoint. Setting crossingEntered ends the neighbour scan, and the
    				// reach restarts whenever it finishes while still inside.
    				if(velocity<0.1*sizeFactor) velocity = 0.4*sizeFactor;
    				if(decisionMade)
    				{
		    			if(reach.actionIsDone() && homeRegion==crossing)
		    			{
							crossingEntered = true;
		    				stopAllActions();
		                    ((IDefaultConfigurable)agent).getDOMElement().setAttributeValue("info", "GO");

		                    switch(way)
		                    {
		                        case 1:
		                        	reach.setParameters(laneEntryPoint);
		                            startAction("reach_crossl");
		                            break;
		                        case 2:
		                        	reach.setParameters(laneEntryPoint);
		                            startAction("reach_crossl");
		                            break;
		                        case 3:
		                        	reach.setParameters(laneEntryPoint);
		                            startAction("reach_crossl");
		                            break;
		                        default:
		                        	reach.setParameters(laneEntryPoint);
		                            startAction("reach_crossl");
		                            break;
		                    }
		                }
    				}
    			}
	    					
			}
	    		
			public DOMElement getDOMElement(){return null;}
			public boolean makePersistentDOM(boolean complete){return false;}
			public boolean setDOMElement(DOMElement element){return false;}
			public boolean updateDOM(boolean force){return false;}
			// GETTERS, SETTERS
			public Region getCrossing() {return crossing;}
			/**
			 * Also records lastCrossing, so the driving plan does not re-enter this crossing on
			 * the way out.
			 */
			public void setCrossing(Region crossing) {this.crossing = crossing; lastCrossing=crossing;}
			public Distance getCrossEntry() {return crossEntry;}
			public void setCrossEntry(Distance crossEntry) {this.crossEntry = crossEntry;}
			public Entity getCarAhead() {return carAhead;}
			public void setCarAhead(Entity carAhead) {this.carAhead = carAhead;}
			public Region getEntryRoad() {return entryRoad;}
			public void setEntryRoad(Region entryRoad) {this.entryRoad = entryRoad;}
	}
	
		class PlanWalking implements IBehaviorPlan
		{
			// CONSTRUCTOR
			public PlanWalking()
			{
					acc = new ActionAccelerate();
					actions.put("acc_walk", acc);
					reach = new ActionReach();		
					actions.put("reach_walk", reach);
					turn = new ActionTurn();			
					actions.put("turn_walk", turn);			
			}
			
			/**
			 * Holds the random source for return times, walking speeds and random turns.
			 */
			private Random rand; 
			{
				rand = new Random();
			};
			private ActionAccelerate acc;
			private ActionReach reach;
			private ActionTurn turn;
			private Collection<Distance> areas = null;
			private Collection<Distance> neighbors = null;
			/**
			 * While evading a border, borderLeft stays frozen, so the turning side does not flip
			 * between steps.
			 */
			private boolean borderEvasion = false;						// Evasion in action
			private boolean borderLeft = false;
			private boolean	getInCar = false;
			/**
			 * Holds the simulation time of plan start or of the last return to startPoint. It also
			 * gates boarding a car after 2 s.
			 */
			private double startTime = Double.MAX_VALUE;
			/**
			 * A copy of the position at plan start, where the walker returns from time to time.
			 */
			private CartesianPoint startPoint;
			
			public void	planStart()
			{
				agent.activatePerceptionArea("scanareas2");
				// Walking caps speed at 0.2, so a driver leaving a moving car slows at once.
				startTime = simulationTime;
				if(velocity>0.2) velocity = 0.2;
				startPoint = new CartesianPoint(agent.getReferencePoint());
				
			}
			
			public void	planStop()
			{
				agent.deactivatePerceptionArea("scanareas2");
			}
			
			
			// DECISION MAKING
			public void	planStep()
			{
				((IDefaultConfigurable)agent).getDOMElement().setAttributeValue("info", "Walking");
				if(areas!=null) areas.clear();
				if(neighbors!=null) neighbors.clear();
				
		// Return to the start point from time to time
				
				if(simulationTime-startTime>2.5+rand.nextDouble()*2.0 && !getInCar)
				{
					// Every 2.5 to 4.5 s of simulation time, with the threshold redrawn each step,
					// the walker heads back to startPoint, unless it is already heading for a car.
					stopAction("reach_walk");
					startTime = simulationTime;
					reach.setParameters(startPoint);
					startAction("reach_walk");
				}
				
				// Max velocity in case of start of cars
				if(velocity>0.2) velocity = 0.2;
				// Counts of agents per sector decide which way to turn when avoiding them.
				int leftCnt = 0;
				int rightCnt = 0;
				boolean runAway = false;
				boolean avoidAgent = false;
				
				ScanArea cognitionArea = agent.getPerceptionArea("scanareas2");
				cognitionArea.updateAgentTargets(true, false);
				neighbors = cognitionArea.getAgentTargets(neighbors, "cognLeft","cognRight");
				for(Distance entry : neighbors)
                {
					GeomCircle c = (GeomCircle)entry.getTarget();
                    Entity neighbor = (Entity)c.getOwner();
                    if(c.getAgentCategory().is("driver"))
                    {
                    	// Any driver in the sectors causes avoidance and is counted by sector
                    	// name.
                    	avoidAgent = true;
                    	if(entry.getRefInformation().equalsIgnoreCase("cognLeft")) leftCnt++;
                    	else rightCnt++;
                    }
                    else if(c.getAgentCategory().is("car") || c.getAgentCategory().is("bus"))
                    {
                    	// Cars and buses are asked for velocity, direction and whether they want a
                    	// holder. If one does and 2 s have passed, the walker heads for it. Within
                    	// 0.1 it stops, adopts the car's direction, asks to be admitted, switches
                    	// to driving, and resizes to the new container.
                    	IMessage msg = MessageFactory.getInstance().newInteragentCommunicationMessage(agent.getID(), c.getAgentID());
        				msg.addContentItem("get_velocity" , "");
        				msg.addContentItem("get_direction" , "");
        				msg.addContentItem("REQ_HOLDER" , "");
        				msg = agent.inquireAgent(neighbor, msg);
        				double dir = (Double) msg.getContentItem("get_direction");
        				boolean holderWanted = (Boolean) msg.getContentItem("REQ_HOLDER");
        				if(holderWanted)
        				{
	        				if((simulationTime-startTime>2.0 || getInCar))
	        				{
	        	            	getInCar = true;
		                    	if(entry.getDistance()<0.1)
		                    	{
		                    		stopAllActions();
		                    		velocity = 0.0;
		                    		direction = dir;
	        						msg.addContentItem("ACTION_ADMIT", agent);
	        						msg.addContentItem("REQ_HOLDER" , "");
		        					msg = agent.inquireAgent(neighbor, msg);
	        						changePlan("driving");
	        						container = (Reactive_Agent)neighbor;
	        						adjustSizeFactor();
	        						return;
		                    	}
		                    	// The car's circle is used directly as the reach target.
		                    	reach.setParameters(c);
		                    	startAction("reach_walk");
	        				}
        				}
        				// A car faster than 0.4 makes the walker flee. A slower one is avoided,
        				// unless the walker is boarding, and counted by sector.
        				double vel = (Double) msg.getContentItem("get_velocity");
                    	if(vel>0.4) runAway = true;
                    	else
                    	{
                    		if(!getInCar) avoidAgent = true;
                    		if(entry.getRefInformation().equalsIgnoreCase("cognLeft")) leftCnt++;
	                    	else rightCnt++;
                    	}
                    }
                    
                    
                }
				
				
				
				// ======================================================================================
				
		// TEST MOVE
				
			// step for avoiding border
				boolean foundBorder = false;
				// Boundary lines with a null side are outer borders of the walkable area.
				cognitionArea.updateRegionTargets(true, false);
				areas = cognitionArea.getRegionTargets(areas, "cognLeft","cognRight");
				for(Distance entry : areas)
                {
					GeomLine c	= (GeomLine)entry.getTarget();
                    Region r1 = c.getRegion1();
                    Region r2 = c.getRegion2();
                    if(r1==null || r2==null)
                    {
                    	foundBorder = true;
                    	if(!borderEvasion)
                    	{
                    		// The side is taken from the sector that saw the border, but only when
                    		// a new evasion starts.
                    		borderLeft = entry.getRefInformation().equalsIgnoreCase("cognLeft");
                    	}
                    	continue;
                    }
                    
                    
                }
				if(!foundBorder) borderEvasion = false;
				if(foundBorder)
				{
					// At a border the walker moves at 0.2 and turns π/64 per step, positive when
					// the border was seen in cognLeft.
					borderEvasion = true;
					velocity = 0.2;
					if(borderLeft) direction += 0.04908738521234052;  		// PI/64
					else direction -= 0.04908738521234052; 
				}
				else if(!avoidAgent && !runAway)
				{
					// With nothing to avoid, a standing walker accelerates to 0.05 to 0.55 over
					// 0.3 s. Speed is capped at 1.0, and a random turn of up to ±0.5 rad over 1 s
					// is requested each step.
					if(velocity<0.02)
					{
						acc.setVEnd(0.3+(rand.nextDouble()/2.0-0.25));
						acc.setDuration(0.3);
						startAction("acc_walk");
					}
					else if(velocity>1.0)  velocity = 1.0;
					turn.setPhiEnd(direction+(rand.nextDouble()-0.5));
					turn.setDuration(1.0);
					startAction("turn_walk");
				}
				else
				{
					// While avoiding, it turns π/64 per step, positive when more agents were
					// counted in cognLeft than in cognRight.
					if(leftCnt>rightCnt) direction += 0.04908738521234052; 
					else direction -= 0.04908738521234052; 
				}
			}
					
			public DOMElement getDOMElement(){return null;}
			public boolean makePersistentDOM(boolean complete){return false;}
			public boolean setDOMElement(DOMElement element){return false;}
			public boolean updateDOM(boolean force){return false;}
		}


		/**
		 * Holds the crossing handled most recently. The driving plan will not enter it again.
		 */
		Region lastCrossing = null;
		
		// WEIDLICH HAAG
    	private boolean wh_init = false;
    	/**
    	 * Set by the init response, after which the driver queries wh_agentID every step.
    	 */
    	private boolean wh_init_done = false;
    	private int wh_agentID;
    	private int wh_id;
    	/**
    	 * 0 for right-hand and 1 for left-hand. It picks the sign in calcWHMy and is reported to
    	 * neighbours through wh_get_actual_state.
    	 */
    	private int	wh_att;
    	private double wh_pi;
    	private double wh_kappa;
    	private double wh_ny;
    	/**
    	 * The macro state in [-1, 1] used by calcWHMy. It comes from the service agent's reply, or
    	 * from neighbour sampling when wh_individualMacroState is set.
    	 */
    	private double wh_x;
    	private boolean wh_individualMacroState;
    	private int wh_numLeftCollisions;
    	private int wh_numRightCollision;
    	/**
    	 * Hold this car's and the peer's rates in a lane-change exchange. The larger one changes
    	 * lane.
    	 */
    	private double collision_wh_MyMy = 0.0;
    	private double collision_wh_OtherMy = 1.0;
		/**
		 * When false, the per-step random trial never starts a lane change.
		 */
		private boolean doProactiveLaneChange = true;
    	
    	/**
    	 * For attitude 1 the rate is ny·exp(−(pi+kappa·x)); otherwise it is ny·exp(pi+kappa·x).
    	 * With ny=0.1, pi=0, kappa=1 and x=0.5, attitude 0 gives about 0.165 and attitude 1 about
    	 * 0.061. So drivers on the side that x favours are less likely to switch.
    	 */
    	private double calcWHMy()
    	{
    		double my = 0.0;
            try 
            {
            	if(wh_att==1)
            		my = wh_ny*Math.exp(-(wh_pi+wh_kappa*wh_x));
            	else
            		my = wh_ny*Math.exp(wh_pi+wh_kappa*wh_x);
            } 
            catch (Exception e) 
            {
            }
            return my;
    	}
    	    	
    	//SizeFactor
    	private double sizeFactor = 1.0;
    	
		/**
		 * Registers the five plans under the names changePlan uses. Each plan's constructor also
		 * adds its actions to the shared actions map.
		 */
		public Behavior_Driver_WH()
		{
			// State Plans
			
			IBehaviorPlan driving = new PlanDriving();
			IBehaviorPlan changingLane = new PlanChangingLane();
			IBehaviorPlan crossing = new PlanCrossing();
			IBehaviorPlan crossingLights = new PlanCrossingWithTrafficLights();
			IBehaviorPlan walking = new PlanWalking();

			plans.put("driving", driving);
			plans.put("change_lane", changingLane);
			plans.put("crossing", crossing);
			plans.put("crossing_trafficlights", crossingLights);
			plans.put("walking", walking);
		}
		
		/**
		 * Records one exit lane of a lights crossing: its region, its way code (LEFT 1, RIGHT 2,
		 * AHEAD 3, the same codes used for way), and the point to reach.
		 */
		class CrossingData 
		{
	        static final int LEFT = 1;
	        static final int RIGHT = 2;
	        static final int AHEAD = 3;
	        
			public Region lane;
			public int direction;
			public CartesianPoint laneEntryPoint;
		} 
		
		/**
		 * Keyed by lane name, so several boundary lines to the same lane keep only the last entry.
		 */
		Map<String, CrossingData> crossingOutLanes = new HashMap<String, CrossingData>();
		
		
		// EVENTS COMM ... 
	
		
	// Proactive agent responder
		
		public IMessage respS_HandleRequest(IMessage requestMsg)
		{	
			
			
		// WEIDLICH/HAAG	
			
		if(requestMsg.getMessage().equalsIgnoreCase("weidlich-haag-init-resp"))
			{
				// The init response supplies the service agent's ID, the model parameters and the
				// starting attitude. Attitude 1 requests a one-time move to the left side, and
				// wh_init_done starts the per-step queries.
				wh_agentID = requestMsg.getSourceID();
				wh_id = (Integer) requestMsg.getContentItem("wh_id");
				wh_pi =  (Double) requestMsg.getContentItem("pi");
				wh_kappa =  (Double) requestMsg.getContentItem("kappa");
				wh_ny =  (Double) requestMsg.getContentItem("ny");
				wh_att = (Integer) requestMsg.getContentItem("attitude");
				wh_numLeftCollisions = (Integer) requestMsg.getContentItem("num_col_left");
				wh_numRightCollision = (Integer) requestMsg.getContentItem("num_col_right");
				wh_individualMacroState = (Boolean) requestMsg.getContentItem("individual_macro_state");
				initLeftHandTraffic = wh_att==1;
				wh_init_done = true;
			}
			
			// Supplies the values other drivers request under these keys: this driver's attitude,
			// home region and crossing choice.
			requestMsg.addContentItemCond("wh_get_actual_state" , wh_att);
			requestMsg.addContentItemCond("get_homeregion" , homeRegion);
			requestMsg.addContentItemCond("get_crossingout", crossingOutChoice);
			
		// Collision detected (xchg_rnd present) ?
			
			// Wir wollen wechseln - wer wechselt?
			if(requestMsg.existContentKey("xchg_rnd") && container!=null)
            {
            	// On a peer's first xchg values, the peer and its values are recorded. If this
            	// driver has not sent its own yet, it sends them and abandons the exchange when no
            	// "ack" returns. Each side then compares the same pair of values from opposite
            	// ends, so unless both rate and random tie exactly, only one side changes lane.
            	if(!actualCollision)
            	{
            		actualCollision = true;
            		actualCollisionID = requestMsg.getSourceID();
            		actualCollisionAgent = (Entity) agent.getIntermediary().getReference(actualCollisionID);
    				changeReqID =  requestMsg.getSourceID();
    				collisionOtherRandom = (Double) requestMsg.getContentItem("xchg_rnd");
    				collision_wh_OtherMy = (Double) requestMsg.getContentItem("xchg_wh_my");
                	if(!collisionDetected)
                	{
            			collisionDetected = true;
                    	collisionMyRandom = Math.random();
                    	collision_wh_MyMy = calcWHMy();
                    	// Send Inquire to exchange my !!!
                    	IMessage msg = MessageFactory.getInstance().newInteragentCommunicationMessage(container.getID(), actualCollisionID);
						msg.addContentItem("xchg_rnd" , collisionMyRandom);
						msg.addContentItem("xchg_wh_my" , collision_wh_MyMy);
						msg = agent.inquireAgent(actualCollisionAgent, msg);
						//Reset my car if the other one did not acknowledge
						if(!msg.existContentKey("ack"))
						{
				            // Reset collision detection
							collisionDetected = false;
	                        actualCollision = false;
			            	container.getShape().getCircle("shape0").setRadius(0.08);
			            	container.makePersistentDOM(true);
			            	// The exchange is dropped when the peer did not acknowledge, and the
			            	// base handler still processes the request.
			            	return super.respS_HandleRequest(requestMsg);
						}
					}
            		
            		// Raise sensing radius
            		container.getShape().getCircle("shape0").setRadius(1.5*0.08);
                	container.makePersistentDOM(true);
                	if(collision_wh_MyMy>collision_wh_OtherMy)
                	{
                		// Larger my - I change the lane
                		changeLaneNow = true;
									
                	}
                	else if(collision_wh_MyMy==collision_wh_OtherMy)
                	{
                		if(collisionMyRandom>collisionOtherRandom)		// Larger random number - I change the lane
                		{
                			changeLaneNow = true;
                		}
                	}
                	// "ack" tells the sender its values were accepted and it may decide in turn.
                	requestMsg.addContentItem("ack" , null);
                }
            }
            else if(requestMsg.existContentKey("xchg_done") && container!=null)
            {
                // Reset collision detection
                actualCollision = false;
                // The peer finished its lane change, so this side clears its exchange state and
                // restores the normal radius.
                collisionDetected = false;
            	container.getShape().getCircle("shape0").setRadius(0.08);
            	container.makePersistentDOM(true);
            }
			

			
			if(requestMsg.existContentKey("SET_CONTAINER"))
			{
				// A car handing itself over sets the container, and sizes and speeds rescale to
				// it.
				container = (Reactive_Agent) requestMsg.getContentItem("SET_CONTAINER");
				adjustSizeFactor();
			}
		
			return super.respS_HandleRequest(requestMsg);
		}
		
		
		// Proactive agent event handler
		
		public boolean eventS_HandleExternalEvent(IMessage eventMsg)
		{
		// BYSTANDER HELP
						
			if(eventMsg.existContentKey("ACCIDENT"))
			{
				// The ACCIDENT event names one car involved. A driver sitting in that car stops,
				// releases it and starts walking.
				Entity car = (Entity)eventMsg.getContentItem("ACCIDENT");
				if(car == container)
				{
					stopAllActions();
			    	velocity = 0.0;
					IMessage msg = MessageFactory.getInstance().newInteragentCommunicationMessage(agent.getID(), container.getID());
					msg.addContentItem("ACTION_RELEASE", agent);
					agent.inquireAgent(container, msg);
					container = null;
			   	 	adjustSizeFactor();
					changePlan("walking");
				}
			}
			
			return super.eventS_HandleExternalEvent(eventMsg);			
		}

		public boolean eventS_RoundRun(long roundNumber, double simulationTime, double duration)
		{
			
			// Adds nothing per round and leaves round handling to the base class.
			return super.eventS_RoundRun(roundNumber, simulationTime, duration);
		}
		

		
		
	// Proactive agent cognizer

        
		public boolean cognS_Cognize(long roundNumber, double simulationTime) 
		{
			if(containerID>=0 && container==null)
			{
       			// After loading, containerID is resolved to the car on the first cognize round
       			// where the container is still unset.
       			container = (Reactive_Agent) agent.getIntermediary().getReference(containerID);
       			adjustSizeFactor();
			}
			
			return super.cognS_Cognize(roundNumber, simulationTime);
		}
		

		
	// Proactive agent initializer

		public boolean cognS_Init(Proactive_Agent proactiveAgent)
		{
			// The base init runs first so agent is available. Then size is set, all scan areas are
			// turned off until a plan enables its own, and driving starts.
			boolean result = super.cognS_Init(proactiveAgent);
			
			adjustSizeFactor();
			
			// DEBUG
			proactiveAgent.getDOMElement().addAttribute("info", "0");
			
			// Deactivate perception areas until a plan activates them
			proactiveAgent.deactivatePerceptionArea("scanareas0");
			proactiveAgent.deactivatePerceptionArea("scanareas1");
			proactiveAgent.deactivatePerceptionArea("scanareas2");
			if(proactiveAgent.getPerceptionArea("scanareas3")!=null) proactiveAgent.deactivatePerceptionArea("scanareas3");
				
			changePlan("driving");
			return result;
		}
		
		
		private void adjustSizeFactor()
		{
			// Change size if container 
			if(container!=null)
			{
				// With a car, sizeFactor is the sum of polar radius and radius of shape0 and
				// shape2, divided by 0.3. Values of 0.1 and 0.05 for each shape sum to 0.3, giving
				// 1.0. Without a car, shape1's radius is divided by 0.03.
				double c0rad = container.getShape().getCircle("shape0").getPolarRad();
				double c0r = container.getShape().getCircle("shape0").getRadius();
				double c2rad = container.getShape().getCircle("shape2").getPolarRad();
				double c2r = container.getShape().getCircle("shape2").getRadius();
				sizeFactor = (c0rad+c0r+c2rad+c2r)/0.3;
			}
			// no container - use own shape
			else
			{
				sizeFactor = agent.getShape().getCircle("shape1").getRadius()/0.03;
			}
			// Top speed is reset to sizeFactor on every resize, replacing any randomised value
			// until the driving plan restarts.
			vmax_drive = 1.0*sizeFactor;
		}
		
		// Proactive agent persistence methods

		public boolean makePersistentDOM(boolean complete)
		{
			// The container ID is written only on a complete save, with -1 for none.
			if(complete)
			{
				if(container!=null)
					element.setAttributeValue("container", ""+container.getID());
				else
					element.setAttributeValue("container", "-1");
			}
				
			// These flags are saved on every call, so updateDOM can read them back.
			element.setAttributeValue("react_on_accident", ""+reactOnAccident);
			element.setAttributeValue("do_not_remove", ""+doNotRemove);
			element.setAttributeValue("right-hand", ""+rightHandTraffic);
			element.setAttributeValue("left-hand_init_done", ""+leftHandInitDone);
			element.setAttributeValue("wh_individual_macrostate", ""+wh_individualMacroState);
				
			// Map data and the last road are written only when a map exists.
			if(trafficMap!=null)
			{
				trafficMap.makePersistentDOM(complete);
				if(mapLastRoadStarted!=null)
				{
					element.setAttributeValue("last_road", mapLastRoadStarted);
				}
				else
				{
					element.setAttributeValue("last_road", "");
				}
			}
			return super.makePersistentDOM(complete);
		}

		public boolean updateDOM(boolean complete)
		{
			// Reads the flags back from the element. Unlike setDOMElement there are no defaults,
			// so a missing attribute parses as false.
			reactOnAccident = Boolean.parseBoolean(element.getAttributeValue("react_on_accident"));
			doNotRemove = Boolean.parseBoolean(element.getAttributeValue("do_not_remove"));
			rightHandTraffic = Boolean.parseBoolean(element.getAttributeValue("right-hand"));
			leftHandInitDone = Boolean.parseBoolean(element.getAttributeValue("left-hand_init_done"));
			wh_individualMacroState = Boolean.parseBoolean(element.getAttributeValue("wh_individual_macrostate"));
			mapLastRoadStarted = element.getAttributeValue("last_road");
			if("".equals(mapLastRoadStarted)) mapLastRoadStarted = null;
			return super.updateDOM(complete);
		}

		public boolean setDOMElement(DOMElement element)
		{
			// A missing container attribute means no car. Other attributes fall back to the
			// defaults given here.
			String cont = element.getAttributeValue("container");
			if(cont==null)
				containerID = -1;
			else
				containerID = Integer.parseInt(cont);				
			reactOnAccident = Boolean.parseBoolean(element.getAttributeValueEx("react_on_accident", "true"));
			doNotRemove = Boolean.parseBoolean(element.getAttributeValueEx("do_not_remove", "false"));
			rightHandTraffic = Boolean.parseBoolean(element.getAttributeValueEx("right-hand", "true"));
			leftHandInitDone = Boolean.parseBoolean(element.getAttributeValueEx("left-hand_init_done", "false"));
			wh_individualMacroState = Boolean.parseBoolean(element.getAttributeValueEx("wh_individual_macrostate", "false"));
			// A TrafficMap is created only when the traffic_map "enabled" attribute reads true,
			// and it loads from that child element.
			if(Boolean.parseBoolean(element.getAttributeValueEx("traffic_map", "enabled", "false")))
			{
				trafficMap = new TrafficMap();
				trafficMap.setDOMElement(element.getElement("traffic_map"));
				mapLastRoadStarted = element.getAttributeValueEx("last_road", "");
				if("".equals(mapLastRoadStarted)) mapLastRoadStarted = null;
			}
			
			// Actualize outLane mathematics
			if(!rightHandTraffic)
			{
				// The lane suffixes are derived from the restored side, so crossing plans read
				// lanes in the right direction.
				outStr = "_in";
				inStr = "_out";
			}
			else
			{
				outStr = "_out";
				inStr = "_in";
				}
			return super.setDOMElement(element);
		}
		

		private double getRegionDirection(Region region)
		{
			// In left-hand traffic a road is driven against its stored direction, so π is added
			// and the result wrapped to at most π. For example, 2.0 becomes 5.14 and then about
			// −1.14.
			double dir = region.getDirection();
			if(!rightHandTraffic)
			{
				dir = dir + Math.PI;
				if(dir>Math.PI) dir = dir-2.0*Math.PI;
			}
			return dir;
		}
		
}
