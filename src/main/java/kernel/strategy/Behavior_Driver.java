/*
 * Runs one simulated agent that either walks or drives a vehicle, using named plans kept in the
 * inherited plans map and swapped with changePlan. The walking plan steers with perception arcs,
 * avoids borders and other agents, and boards a car that asks for a holder. The driving plan
 * follows road direction and reacts to vehicles, pedestrians, traffic lights, sinks and
 * transporters; it hands over to a crossing plan or a lane-change plan, and both return to driving
 * when done. Plans and the timed accelerate, turn and reach actions all work on the strategy's
 * shared velocity and direction fields, plus outer fields such as container, sizeFactor,
 * homeRegion and crossingOutChoice, which other agents can also query. Vehicle or body size sets
 * sizeFactor, which scales distances and speeds throughout. An optional wrapper and traffic map
 * record perceptions and visited roads, and settings are read from and written back to DOM
 * attributes.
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
 * An implementation of a proactive strategy. 
 * 
 */
public class Behavior_Driver extends DefaultProactiveStrategy {
	
	/**
	 * Set at the end of the first round, so the switch to walking for an agent without a vehicle
	 * happens only in that round.
	 */
	boolean planInitializationDone = false;
	Region homeRegion = null;	// Region the agent is located in (if inside a region)
  Reactive_Agent container = null;  // Vehicle carrying this agent (null while walking)
  /**
   * Container ID read from the DOM; cognS_Cognize resolves it to a reference once and then resets
   * it to -1, which means nothing is pending.
   */
  int containerID = -1;
  /**
   * Exit chosen at the current crossing: 1 left, 2 right, 3 ahead, 0 if no exit matched, and -1
   * before any choice; other agents read it through get_crossingout.
   */
  int crossingOutChoice = -1;
  
  boolean reactOnAccident = false; // Flag indicating whether to react on nearby accidents 
  TrafficMap trafficMap = null;   // Traffic map collected by the agent
  boolean doNotRemove = false; // If set, exit regions are not chosen as outgoing lanes at crossings
  /**
   * ID, as a string, of the road the traffic map is currently tracing; null means no road is open.
   */
  String mapLastRoadStarted;
  
  /**
   * Suffixes appended to a crossing's name to form the categories of its outgoing and incoming
   * lanes; setDOMElement sets them again to the same values.
   */
  String outStr = "_out";
  String inStr = "_in";
  /**
   * Target cruising speed; adjustSizeFactor sets it to sizeFactor and the driving plan's planStart
   * draws it again at random.
   */
  double vmax_drive = 2.0;
  
  /**
   * Set by behaviorVehicle when an agent in front is not heading the same way while no car ahead
   * is known.
   */
  boolean collisionDetected = false;
  /**
   * Lane changes are considered only if the side scan area scanareas3 exists; the driving plan's
   * planStart decides this.
   */
  boolean changeLanes = true;
  /**
   * laneChanged is the lane picked for a change and laneChanged_old the lane where a change was
   * last possible; either being non-null blocks a new attempt until a chg_lane_done region or a
   * crossing plan start clears both.
   */
  Region laneChanged = null;
  Region laneChanged_old = null;
  /**
   * Crossing most recently handed to a crossing plan, so the driving plan does not trigger on it
   * again while leaving it.
   */
  Region lastCrossing = null;
  
  private boolean doProactiveLaneChange = true;
    
  /**
   * Scale for distances and speeds, taken from the vehicle shape when driving or from the agent's
   * own shape when walking; see adjustSizeFactor.
   */
  private double sizeFactor = 1.0;
  
  
	/**
	 * Optional wrapper that receives perceived agents and regions and may return commands; built
	 * in the first round when the DOM enables it.
	 */
	IStrategyWrapper stratWr = null;
	private boolean probabilitySweepTest = false;		// Flag indicating whether to perform a probability test
	/**
	 * Being static, this value is shared by every instance of the strategy, and each instance
	 * running the sweep adds to it once per round.
	 */
	private static double progress = 0.0;					// Counter for probability test
	/**
	 * Set from the DOM; the first round consumes it and builds either the pedestrian or the car
	 * wrapper.
	 */
	private boolean initializeEMIL;
	
	/**
	 * Speed modes: FAST maps to the full maximum, SLOW to 0.3 of it when driving and 0.6 when
	 * walking, and STOP to zero.
	 */
	private enum Speeds {STOP, SLOW, FAST}
	
	/**
	 * Perception widths: WIDE multiplies scan arc radii by a fixed factor and NARROW restores the
	 * radii saved before widening.
	 */
	private enum Perceptions {WIDE, NARROW}
	
		/**
		 * Linear change of the shared velocity toward vEnd over a set time. The setters only work
		 * while the action is idle, so callers stop it first and must call setVEnd before
		 * setDistance, because the duration uses vEnd.
		 */
		class ActionAccelerate implements IBehaviorAction {
			private double 			vEnd;			// Velocity to reach
			private double 			dv_ms;		// Velocity change per millisecond
			private double 			duration;	// Duration of acceleration
			private boolean			running = false;
			private boolean			negativeAcceleration;
			
			/** Constructor */
			public ActionAccelerate() {}
			
			/**
			 * Sets the velocity to be reached when acceleration ends
			 * 
			 * @param velocity The end velocity
			 */
			public void setVEnd(double velocity) {
				if(!running)
					vEnd = velocity;
			}
			
			/**
			 * Sets the distance to travel during acceleration
			 *
			 * @param distance The distance to travel during acceleration
			 */
			public void setDistance(double distance) {
				if(!running) {
					// The mean speed of a linear ramp is (vEnd+velocity)/2, so the time to cover
					// the distance is 2*distance/(vEnd+velocity). Example: velocity 1.0, vEnd 0.0
					// and distance 0.5 give 1.0 s. If both speeds are zero, the previous duration
					// is kept.
					double vSum = vEnd+velocity;
					if(vSum != 0.0)
						duration = Math.abs(2.0*distance/vSum);
				}
			}
			
			/**
			 * Sets the duration of acceleration
			 *
			 * @param duration The duration of acceleration
			 */
			public void setDuration(double duration) {
				if(!running)
					this.duration = duration;
			}
			
			/**
			 * Checks whether the action is done or not
			 * 
			 * @return True if the action is done, false otherwise
			 */
			public boolean actionIsDone() {return !running;}
			
			/** 
			* Runs the action. 
			*/
			public void actionStart() {
				if(!running) {
					// The sign of the change selects the end test in actionStep. Example: going
					// from 1.0 to 0.0 over 1.0 s gives dv_ms = -0.001 per millisecond. A zero
					// duration leaves dv_ms from the previous run.
					double dv = vEnd-velocity;
					negativeAcceleration = (dv < 0.0);
					if(duration != 0.0)
						dv_ms = dv/(duration*1000.0);
					running = true;
				}
			}
			
			/**
			 * Executes a simulation step for the action.
			 */
			public void actionStep() {
				// Adds the rate times the round length in milliseconds, then clamps to vEnd once
				// it is reached or passed, which ends the action. Example: dv_ms -0.001 with a
				// 0.01 s round lowers velocity by 0.01 per step.
				velocity += dv_ms*(roundDuration*1000.0);
				if((negativeAcceleration && (velocity <= vEnd)) || (!negativeAcceleration && (velocity >= vEnd))) {
					velocity = vEnd;
					running = false;
				}
			}
			
			/** Terminates the action. */
			public void actionStop() {running = false;}
			

			/** DOM persistence is not supported for this action. */
			public DOMElement getDOMElement() {return null;}
			public boolean makePersistentDOM(boolean complete) {return false;}
			public boolean setDOMElement(DOMElement element) {return false;}
			public boolean updateDOM(boolean complete) {return false;}
		}
		
		/**
		 * Timed turn of the shared direction toward phiEnd along the shorter arc, at a constant
		 * rate set from the duration.
		 */
		class ActionTurn implements IBehaviorAction {
			private double 			phiEnd;				// Direction to reach
			private double 			dphi_ms;			// Angle to turn about per millisecond
			private double 			duration;			// Duration of turn action
			private boolean			running = false;
			private double			deltaPhi;
			
			/** Constructor */
			public ActionTurn() {}
			
			/**
			 * Sets the direction to turn to
			 * 
			 * @param phi The direction to turn to 
			 */
			public void setPhiEnd(double phi) {
				if(!running)
					phiEnd = phi;
			}
			
			/**
			 * Sets the distance to travel during turn action
			 *
			 * @param distance The distance to travel during turn action
			 */
			public void setDistance(double distance) {
				if(!running) {
					// The duration is the time to cover the distance at the current speed; for
					// example 2.5 at velocity 0.5 gives 5 s. At zero speed the previous duration
					// is kept.
					if(velocity != 0.0)
						duration = Math.abs(distance/velocity);
				}
			}
			
			/**
			 * Sets the duration of turn action
			 *
			 * @param duration The duration of turn action
			 */
			public void setDuration(double duration) {
				if(!running)
					this.duration = duration;
			}
			
			/**
			 * Checks whether the action is done or not
			 * 
			 * @return True if the action is done, false otherwise
			 */
			public boolean actionIsDone() {return !running;}
			
			/** 
			* Runs the action. 
			*/
			public void actionStart() {
				if(!running) {
					// Wraps the difference into [-pi, pi] so that the turn goes the shorter way.
					// Example: direction 6.2 and phiEnd 0.1 give -6.1, which wraps to about 0.18.
					double dphi = phiEnd-direction;
					if(dphi > Math.PI) {
						dphi -= 2*Math.PI;
					}
					else if(dphi < -Math.PI) {
						dphi += 2*Math.PI;
					}
					if(duration != 0.0)
						dphi_ms = dphi/(duration*1000.0);
					// deltaPhi counts down the angle still to turn; the end test uses it rather
					// than direction, because direction need not stay within one period.
					deltaPhi = Math.abs(dphi);
					running = true;
				}
			}
			
			/**
			 * Executes a simulation step for the action.
			 */
			public void actionStep() {
				// Rotates by the rate times the round length and takes the same amount off the
				// remaining angle; when nothing remains, direction snaps exactly to phiEnd.
				direction += dphi_ms*(roundDuration*1000.0);
				deltaPhi -= Math.abs(dphi_ms*(roundDuration*1000.0));
				if(deltaPhi <= 0.0) {
					direction = phiEnd;
					running = false;
				}
			}
			
			/** Terminates the action. */
			public void actionStop() {running = false;}
			

			/** DOM persistence is not supported for this action. */
			public DOMElement getDOMElement() {return null;}
			public boolean makePersistentDOM(boolean complete) {return false;}
			public boolean setDOMElement(DOMElement element) {return false;}
			public boolean updateDOM(boolean complete) {return false;}
		}
		
		/**
		 * Steers the shared direction toward a fixed point and ends once the distance to that
		 * point starts growing, which means the agent has passed its nearest approach.
		 */
		class ActionReach implements IBehaviorAction {
			private boolean    			running = false;
			private CartesianPoint	endPoint;
			private double					newDir;
			private double					minDistance;
			private double					approxDuration;
			private double					velocitySave;
			private int							stopCnt = 0;
			
			/** Constructor */
			public ActionReach() {}
			
			/**
			 * Sets the parameters of the reach action
			 * 
			 * @param endPoint The end point (target point)
			 */
			public void setParameters(CartesianPoint endPoint) {
				if(!running)
					this.endPoint = endPoint;
			}
			
			/**
			 * Checks whether the action is done or not
			 * 
			 * @return True if the action is done, false otherwise
			 */
			public boolean actionIsDone() {return !running;}
			
			/** 
			* Runs the action. 
			*/
			public void actionStart() {
				if(!running) {
					// minDistance starts at the maximum, so the first step always records a
					// smaller distance.
					minDistance = Double.MAX_VALUE;
					double dist = agent.getReferencePoint().distanceToPoint(endPoint);
					double duration = 0.0;
					// approxDuration is the travel time at the starting speed and sets the
					// steering gain; at zero speed it stays 0 and steering is skipped.
					if(velocity != 0.0)
						duration = dist/velocity;
					approxDuration = duration;
					running = true;
					velocitySave = velocity;
					stopCnt = 0;
				}
			}
			
			/**
			 * Executes a simulation step for the action.
			 */
			public void actionStep() {
				double shortestDistance = agent.getReferencePoint().distanceToPoint(endPoint);
				minDistance = Math.min(minDistance,shortestDistance);
				// A distance above the recorded minimum means the point has been passed, so the
				// action ends.
				if(shortestDistance > minDistance) {
					running = false;
				}
				else {
					
					// Approach intermediate point
					
					double oldNewDir = newDir;
					newDir = agent.getReferencePoint().angleToPoint(endPoint);
					if(newDir-oldNewDir > Math.PI) {
						newDir -= 2*Math.PI;
					}
					else if(-newDir+oldNewDir > Math.PI) {
						newDir += 2*Math.PI;
					}
					if(direction-newDir > Math.PI) {
						direction -= 2*Math.PI;
					}
					else if(-direction+newDir > Math.PI) {
						direction += 2*Math.PI;
					}
					// Closes the fraction 3*roundDuration/approxDuration of the angle gap each
					// step. Example: 0.01 s rounds and an estimate of 2 s close 1.5% of the gap
					// per step.
					if(approxDuration != 0.0)
						direction += (newDir-direction)*(roundDuration*3.0/approxDuration);
				}
			}
			
			/** Terminates the action. */
			public void actionStop() {running = false;}
			

			/** DOM persistence is not supported for this action. */
			public DOMElement getDOMElement() {return null;}
			public boolean makePersistentDOM(boolean complete) {return false;}
			public boolean setDOMElement(DOMElement element) {return false;}
			public boolean updateDOM(boolean complete) {return false;}
		}

						
	/**
	 * Plan for crossing an intersection from a road
	 * 
	 *
	 */
	class PlanCrossing implements IBehaviorPlan {
		private ActionAccelerate acc;
		private ActionReach			 reach;
		private ActionTurn			 turn;
		
		private Random rand = new Random();
		
		/**
		 * Vehicle that was ahead when the crossing plan took over; it is left out of the
		 * right-of-way rules below.
		 */
		private Entity carAhead;
		private Region	crossing;
		private Distance	crossEntry;
		private Region lastRegion;
		private Region entryRoad;
		/**
		 * Result collections reused across steps; each step clears them before the scan area fills
		 * them again.
		 */
		private Collection<Distance> areas = null;
	  private Collection<Distance> neighbors = null; 
		private boolean decisionMade = false;
		private boolean crossingEntered = false;
		/**
		 * Exit code used for the choice and the steering target: 1 left, 2 right, 3 ahead, 0 if
		 * none was found.
		 */
		private int way;
		/**
		 * Outgoing lanes sorted by angle, each with the border line leading into it; rightIn and
		 * centerIn are incoming lanes sorted the same way.
		 */
		private Region leftOut = null;
		private Region centerOut = null;
		private Region rightOut = null;
		private GeomLine leftEntry = null; 
		private GeomLine rightEntry = null;
		private GeomLine centerEntry = null;
		private Region centerIn = null;
		private Region rightIn = null;
		/**
		 * Lane the agent will leave on; a car standing on it keeps this agent from entering.
		 */
		Region outRegion = null;
		
		/**
		 * Tracks standing still in wall-clock milliseconds; after 10 s forceGo is raised, and any
		 * movement clears both flags.
		 */
		private boolean waiting = false;
		private boolean forceGo = false;
		private long waitingStartTime;
	     
		/** Constructor */
		public PlanCrossing() {
			// Actions are registered under keys unique to this plan, so startAction can tell them
			// apart from the other plans' actions.
			acc = new ActionAccelerate();
			actions.put("acc_cross",acc);
			reach = new ActionReach();
			actions.put("reach_cross",reach);
			turn = new ActionTurn();
			actions.put("turn_cross",turn);
		}
		
		/**
		 * Starts the plan
		 */
		public void planStart() {
		  // Clears every decision so each crossing is judged afresh; resetting crossingOutChoice
		  // stops other agents from seeing a stale exit, and clearing the lane-change guards
		  // allows lane changes again afterwards.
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
			laneChanged = null;
			laneChanged_old = null;
		}
		
		/**
		 * Stops the plan
		 */
		public void planStop() {
			// Also switches off scanareas0, which this plan turns on when the agent moves into the
			// crossing.
			agent.deactivatePerceptionArea("scanareas1");
			agent.deactivatePerceptionArea("scanareas0");
		}
		
		/**
		 * Performs a single simulation step during the plan.
		 */
		public void planStep() {
      if(areas != null)
        areas.clear();
      if(neighbors != null) 
        neighbors.clear(); 
			// Uses System.currentTimeMillis, so the 10 s limit is measured in real time, not in
			// simulation time.
			if(velocity < 0.1)  {
			  if(!waiting) {
			    waiting = true;
			    waitingStartTime = System.currentTimeMillis();
			  }
			  else {
			    if(System.currentTimeMillis()-waitingStartTime > 10000) 
			      forceGo = true;
			  }
			}
			else {
			  waiting = false;
			  forceGo = false;
			}
			homeRegion = agent.getCurrentRegion();				
			// Return to driving once a road is entered right after the crossing
			if(lastRegion != homeRegion) {
				if(homeRegion != null) {
					if(homeRegion.getCategory().is("road") && lastRegion == crossing) {
						if(trafficMap != null) {
							trafficMap.addOutgoingRoad(homeRegion.getID() + "",crossing.getID() + "");
							mapLastRoadStarted = homeRegion.getID() + "";
						}
						changePlan("driving");
					}
				}
				lastRegion = homeRegion;
			}

	    // Determine outgoing lanes and lanes with right of way
               ScanArea cognitionAreaWide = agent.getPerceptionArea("scanareas1");
               // Lanes are sorted and an exit is chosen only in the first step, because
               // decisionMade is set right after the loop.
               if (!decisionMade) {
                     
                 cognitionAreaWide.updateRegionTargets(true, false);
                 areas = cognitionAreaWide.getRegionTargets(areas, "cogn");
               
                 for (Distance entry : areas) {
                     
                     // Each target is a border line between two regions; only lines with the
                     // crossing on one side and an _out or _in lane on the other are used.
                     GeomLine c = (GeomLine)entry.getTarget();
                     
                     Region r1 = c.getRegion1();
                     Region r2 = c.getRegion2();
                     Region rNext1 = null;
                     Region rROW1 = null;
                     
                     // Needs setCrossing to have been called before the first step; with a null
                     // crossing this call fails.
                     String crossingName = crossing.getName();
                     if (r1 == null || r2 == null) continue;
                     if (r1 == crossing && r2.getCategory().is(crossingName+outStr))
                         rNext1 = r2;
                     else if (r2 == crossing && r1.getCategory().is(crossingName+outStr))
                         rNext1 = r1;
                     else if (r1 == crossing && r2.getCategory().is(crossingName+inStr))
                         rROW1 = r2;
                     else if (r2 == crossing && r1.getCategory().is(crossingName+inStr))
                         rROW1 = r1;
                 
                     // Skips the lane the agent came from, and skips exit lanes while doNotRemove
                     // is set.
                     if ((rNext1 != null) && (rNext1 != entryRoad) && (!rNext1.getCategory().is("exit") || !doNotRemove)) {
                         // Both directions are brought into [0, 2pi] and their difference into [0,
                         // 2pi), which gives the lane's heading relative to the entry road. Near
                         // 3pi/2 counts as left, near pi/2 as right, and near 0 or 2pi as ahead,
                         // each within 0.75 rad. Example: entry 0.2 and lane 4.8 give 4.6, which
                         // is 0.11 from 3pi/2, so left.
                         double rNextDir = getRegionDirection(rNext1);
                         if(rNextDir < 0)
                           rNextDir += 2*Math.PI;
                         if(rNextDir > 2*Math.PI)
                           rNextDir -= 2*Math.PI;
                         double entryDir = getRegionDirection(entryRoad);
                         if(entryDir < 0)
                           entryDir += 2*Math.PI;
                         if(entryDir > 2*Math.PI)
                           entryDir -= 2*Math.PI;
                         double addDir = rNextDir-entryDir;
                         
                         if (addDir < 0)
                           addDir += 2*Math.PI;
                         if (Math.abs(addDir-3*Math.PI/2) < 0.75){
                           leftOut = rNext1;
                           leftEntry = c;
                         }  
                         else if(Math.abs(addDir-Math.PI/2) < 0.75){
                           rightOut = rNext1;
                           rightEntry = c;
                         }
                         else if(Math.abs(addDir-2*Math.PI) < 0.75 || Math.abs(addDir) < 0.75){
                           centerOut = rNext1;
                           centerEntry = c;
                         }
                     }
                     else if (rROW1 != null) {
                         // Incoming lanes use the same relative angle: about 3pi/2 marks rightIn
                         // and about pi marks centerIn; rightIn feeds the yield rule for going
                         // ahead.
                         double rROWDir = getRegionDirection(rROW1);
                         if(rROWDir < 0)
                           rROWDir += 2*Math.PI;
                         if(rROWDir > 2*Math.PI)
                           rROWDir -= 2*Math.PI;
                         double entryDir = getRegionDirection(entryRoad);
                         if(entryDir < 0)
                           entryDir += 2*Math.PI;
                         if(entryDir > 2*Math.PI)
                           entryDir -= 2*Math.PI;
                         double addDir = rROWDir-entryDir;
                         if (addDir < 0)
                           addDir += 2*Math.PI;
                         if(Math.abs(addDir-3*Math.PI/2) < 0.75)
                           rightIn = rROW1;
                         else if (Math.abs(addDir-Math.PI) < 0.75)
                             centerIn = rROW1;
                        
                     }
                 }
               
                 
                 //Randomly select an out going lane
                 if(!decisionMade) {
                   decisionMade = true;
                   boolean done = false;
                   
                   //Check for biasing from map
                   if(trafficMap != null) {
                       
                     if(leftOut != null && !trafficMap.existOutgoingRoad(leftOut.getID()+"",crossing.getID()+"")) {
                       outRegion = leftOut;
                       way = 1;
                       done = true;
                       System.out.println("MAP --------------> LEFT");
                     } else if(centerOut != null && !trafficMap.existOutgoingRoad(centerOut.getID()+"",crossing.getID()+"")) {
                       outRegion = centerOut;
                       way = 3;
                       done = true;
                       System.out.println("MAP --------------> CENTER");
                     } else if(rightOut != null && !trafficMap.existOutgoingRoad(rightOut.getID()+"",crossing.getID()+"")) {
                       outRegion = rightOut;
                       way = 2;
                       done = true;
                       System.out.println("MAP --------------> RIGHT");
                     }
                      
                   }
                   if(!done) {
                     // Random choice when the map does not decide. With all three exits present,
                     // left gets 0.34, right 0.66*0.5 = 0.33 and ahead 0.33. A single exit is
                     // always taken, and with none, way stays 0 and outRegion stays null.
                     if((leftEntry != null) && ((rand.nextDouble() < 0.34) || ((rightEntry == null) && (centerEntry == null)))) {
                       outRegion = leftOut;
                       way = 1;
                     
                       ((IDefaultConfigurable)agent).getDOMElement().setAttributeValue("info","left");
                     }
                     else if((rightEntry != null) && ((rand.nextDouble() < 0.5) || (centerEntry == null))) {
                       outRegion = rightOut;
                       way = 2;
                     
                   ((IDefaultConfigurable)agent).getDOMElement().setAttributeValue("info","right");
                     }
                     else if(centerEntry != null) {
                       outRegion = centerOut;
                       way = 3;
                     
                         ((IDefaultConfigurable)agent).getDOMElement().setAttributeValue("info","ahead");
                     }
                     
                   }
                   
                     // Published so that other agents asking get_crossingout see this choice while
                     // they decide their own right of way.
                     crossingOutChoice = way;
               }
                         
             }
	    
	    // Scan left and right for next car
			boolean stopCar = false;
			double carVel;
			
			// stopCar is false at this point in each step; once any neighbor sets it, it stays set
			// for the rest of the loop.
			if(!stopCar) {
				cognitionAreaWide.updateAgentTargets(true, false);
		    neighbors = cognitionAreaWide.getAgentTargets(neighbors);
		        
		    for (Distance entry : neighbors) {
		    	GeomCircle c = (GeomCircle)entry.getTarget();
		    	
		    	Entity neighbor = (Entity)c.getOwner();
		    	// Only agents of category driver, and cars or buses other than the own vehicle,
		    	// are considered, and only within 8*sizeFactor.
		    	if (c.getAgentCategory().is("driver") || ((c.getAgentCategory().is("car") || c.getAgentCategory().is("bus")) && neighbor != container)) {
			    	if(entry.getDistance() < 8.0*sizeFactor) {
			    		
			    	// Contact closer than 0.2*sizeFactor with accident reaction on broadcasts an
			    	// ACCIDENT event, asks the vehicle to release the agent, rescales it to
			    	// walking size and switches to walking. container is used before it is
			    	// cleared, so this path needs a vehicle.
			    	if(entry.getDistance() < 0.2*sizeFactor && reactOnAccident) {
			    	  // Collision with a nearby car --> trigger event and react on the accident
	            velocity = 0.0;
	            Category cat = CategoryRegistry.getInstance().getCategory("driver");
	            IMessage msg1 = MessageFactory.getInstance().newMessage(MessageTypes.BROADCAST_LOCAL,MessageClasses.EVENT,agent.getID(),cat,"ACCIDENT");
	            msg1.addContentItem("ACCIDENT",c.getOwner());
	            agent.getIntermediary().passMessage(msg1);
	            // Inquire container to release agent with its error...
	            stopAllActions();
	            velocity = 0.0;
	            IMessage msg2 = MessageFactory.getInstance().newInteragentCommunicationMessage(agent.getID(),container.getID());
	            msg2.addContentItem("ACTION_RELEASE",agent);
	            agent.inquireAgent(container,msg2);
	            container = null;
	            adjustSizeFactor();
	            
	            changePlan("walking");
	            return;
	          }	
		      	
			    // A single message asks for the neighbor's speed, region and exit choice; the
			    // reply replaces msg.
			    IMessage msg = MessageFactory.getInstance().newInteragentCommunicationMessage(agent.getID(),c.getAgentID());
		      msg.addContentItem("get_velocity",null);
		      msg.addContentItem("get_homeregion",null);
		      msg.addContentItem("get_crossingout",null);
		      msg = agent.inquireAgent(neighbor,msg);
		      carVel = ((Double)msg.getContentItem("get_velocity")).doubleValue();     
		      Region carHomeReg = null;
		      // If the exit choice is missing or unreadable it stays 1, the left turn, which makes
		      // an agent going ahead yield.
		      int crossingOut = 1;
		      
		      try {
		          carHomeReg = (Region)msg.getContentItem("get_homeregion");        
		      }
		      catch(Exception e) {
		          System.out.println("HOMEREGION nicht erkannt!");
		      }
		      
		      try {
		          crossingOut = (Integer)msg.getContentItem("get_crossingout");  
		      }
		      catch(Exception e) {
		          System.out.println("CROSSINGOUT nicht erkannt!");
		      }
		      
		      // Rules for a neighbor that is moving, is in the crossing, or is seen after this
		      // agent entered, unless it is the car ahead. Turning left always yields. Turning
		      // right yields only to a car in the crossing that goes ahead. Going ahead yields to
		      // a left-turner or to traffic on rightIn.
		      if(((carVel > 0.1) || (carHomeReg == crossing) || crossingEntered) && (neighbor != carAhead)) {
		          if(way == 1)
		              stopCar = true;
		          else if(way == 2) {
		                if(crossingOut == 3 && carHomeReg == crossing) {
		                    stopCar = true;
		                }
		          }
		          else if(way == 3) {
		              if((crossingOut == 1) || (carHomeReg == rightIn))
		                  stopCar = true;
		          }
		      }
			   else {
					    // In the other case (a standing neighbor outside the crossing, or the car
					    // ahead), the agent stops behind one standing in the crossing, and for one
					    // standing on the chosen exit, which also ends the scan.
					    if((carVel < 0.1*sizeFactor) && (carHomeReg == crossing)) {
                  stopCar = true;
          			}
                
                if((carHomeReg == outRegion) && (carVel < 0.1*sizeFactor)) {
                  stopCar = true;
                  break;
                }  
            }
		    	}
		      
		    }
			}
			}
			
			// With the way clear, a nearly stopped agent is given a crawl speed of 0.4*sizeFactor
			// so that it starts moving.
			if(!stopCar) {
			  // Free way
        if(velocity < 0.1*sizeFactor)
          velocity = 0.4*sizeFactor;
				// Inside the crossing with no reach running, the agent switches to the narrow scan
				// area and steers toward the middle of the chosen exit's border line. reach counts
				// as idle once finished, so it is aimed at the same point again on later steps
				// while still inside. way 0 starts no reach.
				if(decisionMade && reach.actionIsDone() && (homeRegion == crossing)) {
					crossingEntered = true;
					agent.deactivatePerceptionArea("scanareas1");
					agent.activatePerceptionArea("scanareas0");
					switch(way) {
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
			} else {
			   // Braking to zero over 0.001 gives a duration of 2*0.001/v; at v = 0.4 that is 5
			   // ms, so any step of 5 ms or more clamps velocity to zero at once.
			   stopAllActions();
			   acc.setVEnd(0.0);
			   acc.setDistance(0.001);
			   startAction("acc_cross");
			}
			
		}
		
			
		/** DOM persistence is not supported for this plan. */
		public DOMElement getDOMElement() {return null;}
		public boolean makePersistentDOM(boolean complete) {return false;}
		public boolean setDOMElement(DOMElement element) {return false;}
		public boolean updateDOM(boolean complete) {return false;}
		
		public Region getCrossing() {
			return crossing;
		}
		public void setCrossing(Region crossing) {
			// Also stored in lastCrossing, so the driving plan will not start a crossing plan for
			// it again while the agent leaves it.
			this.crossing = crossing;
			lastCrossing = crossing;
		}
		public Distance getCrossEntry() {
			return crossEntry;
		}
		public void setCrossEntry(Distance crossEntry) {
			this.crossEntry = crossEntry;
		}
		public Entity getCarAhead() {
			return carAhead;
		}
		public void setCarAhead(Entity carAhead) {
			this.carAhead = carAhead;
		}
		public Region getEntryRoad() {
			return entryRoad;
		}
		public void setEntryRoad(Region entryRoad) {
			this.entryRoad = entryRoad;
		}	
	}
					
		
	/**
	 * Plan for crossing an intersection controlled by traffic lights
	 * 
	 *
	 */
	class PlanCrossingWithTrafficLights implements IBehaviorPlan {
		private ActionAccelerate acc;
		private ActionReach			 reach;
		private ActionTurn			 turn;
		
		private Random rand = new Random();
		
		private Entity carAhead;
		private Region	crossing;
		private Distance	crossEntry;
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
		Region outRegion = null;
		/**
		 * Middle of the border line into the chosen exit; the reach action steers here.
		 */
		private CartesianPoint laneEntryPoint;
		/**
		 * Name of the last road region entered; it is sent to the guidepost to ask which lane to
		 * take.
		 */
		private String lastRoadName;
		/**
		 * Guidepost agent seen in the wide scan before the agent enters, if any.
		 */
		private Reactive_Agent guidePost;
		
	     
		/** Constructor */
		public PlanCrossingWithTrafficLights() {
			acc = new ActionAccelerate();
			actions.put("acc_crossl",acc);
			reach = new ActionReach();
			actions.put("reach_crossl",reach);
			turn = new ActionTurn();
			actions.put("turn_crossl",turn);
		}
		
		/**
		 * Starts the plan
		 * 
		 */
		public void planStart() {
		  // Resets everything for a new crossing, including the lane table crossingOutLanes, which
		  // the lane scan fills again.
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
			laneEntryPoint = null;
			crossingOutChoice = -1;
			outRegion = null;
			guidePost = null;
			crossingOutLanes.clear();
			laneChanged = null;
			laneChanged_old = null;
		}
		
		/**
		 * Stops the plan
		 * 
		 */
		public void planStop() {
			agent.deactivatePerceptionArea("scanareas1");
		}
		
		/**
		 * Performs a single simulation step during the plan.
		 *
		 */
		public void planStep() {
      if(areas != null)
        areas.clear();
      if(neighbors != null) 
        neighbors.clear(); 
			homeRegion = agent.getCurrentRegion();				
			// Return to driving once a road is entered right after the crossing
			if(lastRegion != homeRegion) {
				if(homeRegion != null) {
				  // Every road entered updates lastRoadName, so the guidepost query says where the
				  // agent came from.
				  if(homeRegion.getCategory().is("road"))
				  {
				    lastRoadName = homeRegion.getName();
				    System.out.println("LAST ROAD = " + lastRoadName);
				  }
					if(homeRegion.getCategory().is("road") && (lastRegion == crossing)) {
						if(trafficMap != null) {
							trafficMap.addOutgoingRoad(homeRegion.getID() + "",crossing.getID() + "");
							mapLastRoadStarted = homeRegion.getID() + "";
						}
						changePlan("driving");
					}
				}
				lastRegion = homeRegion;
			}

               ScanArea cognitionAreaWide = agent.getPerceptionArea("scanareas1");
                       
               // Scan left and right for next car
			boolean stopCar = false;
			
			// Cross traffic is checked only before entering; once crossingEntered is set, the
			// agent keeps going without this scan.
			if(!crossingEntered) {
				cognitionAreaWide.updateAgentTargets(true, false);
			    neighbors = cognitionAreaWide.getAgentTargets(neighbors);
			    
			    for (Distance entry : neighbors) {
			    	
			    	GeomCircle c = (GeomCircle)entry.getTarget();
			    	
			    	Entity neighbor = (Entity)c.getOwner();
			    	if (c.getAgentCategory().is("driver") || ((c.getAgentCategory().is("car") || c.getAgentCategory().is("bus")) && neighbor != container)) {
			    		
			    	IMessage msg = MessageFactory.getInstance().newInteragentCommunicationMessage(agent.getID(),c.getAgentID());
			      msg.addContentItem("get_velocity",null);
			      msg.addContentItem("get_direction","");
			      msg.addContentItem("get_homeregion",null);
			      msg.addContentItem("get_crossingout",null);
			      msg = agent.inquireAgent(neighbor,msg);
			      // The heading defaults to 0 when the reply carries none.
			      double predDir = 0.0;
            
            try{
              predDir = ((Double)msg.getContentItem("get_direction")).doubleValue();
            }
            catch(Exception e) {
              
            }
			      double carVel = ((Double)msg.getContentItem("get_velocity")).doubleValue();
			      
			      int crossingOut = 1;
		  
			      Region carHomeReg = null;
			      // Both reads share one try block, so a failed region read also leaves
			      // crossingOut at its default of 1.
			      try {
			          carHomeReg = (Region)msg.getContentItem("get_homeregion");
			          crossingOut = (Integer)msg.getContentItem("get_crossingout");  
			      }
			      catch(Exception e) {
			          System.out.println("HOMEREGION nicht erkannt!");
			      }
			      
			      // Only a neighbor that stands outside the crossing, or is the car ahead, can
			      // stop the agent here: stop behind one standing in the crossing, or for one
			      // standing on the chosen exit, which also ends the scan. Moving or in-crossing
			      // neighbors do not set stopCar.
			      if((!(carVel > 0.1*sizeFactor) && (carHomeReg != crossing)) || (neighbor == carAhead)) {
            if((carVel < 0.1*sizeFactor) && (carHomeReg == crossing)) {
                    stopCar = true;
              }
                
            if((carHomeReg == outRegion) && (carVel < 0.1*sizeFactor)) {
              stopCar = true;
              break;
            }  
			      }
			      else {
			        double diff = Math.abs(direction-predDir);
			      }
			      } else if(c.getAgentCategory().is("guidepost")) {
			        // The guidepost is kept for the lane decision below.
			        guidePost = (Reactive_Agent)neighbor;
			      }
			    }
			}
			
			// Lane scan and choice run once, in the first step; every exit that qualifies is
			// stored in crossingOutLanes under its lane name.
			if(!decisionMade) {
				
				cognitionAreaWide.updateRegionTargets(true, false);
				areas = cognitionAreaWide.getRegionTargets(areas,"cogn");
				
				for (Distance entry : areas) {
					GeomLine c = (GeomLine)entry.getTarget();
					
					Region r1 = c.getRegion1();
					Region r2 = c.getRegion2();
					Region rNext1 = null;
			        Region rROW1 = null;
			        
			        String crossingName = crossing.getName();
			        if(r1 != null && r2!= null) {
    			         if (r1 == crossing && r2.getCategory().is(crossingName+outStr))
    			             rNext1 = r2;
    			         else if (r2 == crossing && r1.getCategory().is(crossingName+outStr))
    			             rNext1 = r1;
    			         else if (r1 == crossing && r2.getCategory().is(crossingName+inStr))
    			             rROW1 = r2;
    			         else if (r2 == crossing && r1.getCategory().is(crossingName+inStr))
    			             rROW1 = r1;
			        }
					
			         
    			         if ((rNext1 != null) && (rNext1 != entryRoad) && (!rNext1.getCategory().is("exit") || !doNotRemove)) {
    			             // cd.direction stays 0 when the lane's relative heading matches none
    			             // of the three sectors.
    			             CrossingData cd = new CrossingData();
    			             
    			             cd.lane = rNext1;
    			             cd.laneEntryPoint = c.getPCenter();
    			             
    			             crossingOutLanes.put(rNext1.getName(), cd);
    			             
    			             // Same angle test as the plan for crossings without lights: a
    			             // relative heading near 3pi/2 is left, near pi/2 right, near 0 or 2pi
    			             // ahead, each within 0.75 rad.
    			             double rNextDir = getRegionDirection(rNext1);
    			             if(rNextDir < 0)
    			                 rNextDir += 2*Math.PI;
    			             if(rNextDir > 2*Math.PI)
    			                 rNextDir -= 2*Math.PI;
    			             double entryDir = getRegionDirection(entryRoad);
    			             if(entryDir < 0)
    			                 entryDir += 2*Math.PI;
    			             if(entryDir > 2*Math.PI)
    			                 entryDir -= 2*Math.PI;
    			             double addDir = rNextDir-entryDir;
    			             
    			             if (addDir < 0)
    			                 addDir += 2*Math.PI;
    			             if (Math.abs(addDir-3*Math.PI/2) < 0.75) {
    			                 leftOut = rNext1;
    			                 cd.direction = CrossingData.LEFT;
    			             }       
    			             else if(Math.abs(addDir-Math.PI/2) < 0.75) {
    			                 rightOut = rNext1;
    			                 cd.direction = CrossingData.RIGHT;
    			             }
    			             else if(Math.abs(addDir-2*Math.PI) < 0.75 || Math.abs(addDir) < 0.75){
    			                 centerOut = rNext1;
    			                 cd.direction = CrossingData.AHEAD;
    			             }
    			         }
    			         else if(rROW1 != null) {
    			            double rROWDir = getRegionDirection(rROW1);
    			             if(rROWDir < 0)
    			                 rROWDir += 2*Math.PI;
    			             if(rROWDir > 2*Math.PI)
    			                 rROWDir -= 2*Math.PI;
    			             double entryDir = getRegionDirection(entryRoad);
    			             if(entryDir < 0)
    			                 entryDir += 2*Math.PI;
    			             if(entryDir > 2*Math.PI)
    			                 entryDir -= 2*Math.PI;
    			             
    			             double addDir = rROWDir-entryDir;
    			             if (addDir < 0)
    			                 addDir += 2*Math.PI;
    			         }
					
				}
		      
				if(!decisionMade) {
				    decisionMade = true;
				    boolean done = false;
                    
	                    //Check for biasing from map
	                    if(trafficMap != null) {
	                        
	                      // The traffic map again favors an exit not yet recorded from this
	                      // crossing, checking left, then ahead, then right.
	                      if(leftOut != null && !trafficMap.existOutgoingRoad(leftOut.getID()+"",crossing.getID()+"")) {
	                        outRegion = leftOut;
	                        way = 1;
	                        done = true;
	                        System.out.println("MAP --------------> LEFT");
	                      } else if(centerOut != null && !trafficMap.existOutgoingRoad(centerOut.getID()+"",crossing.getID()+"")) {
	                        outRegion = centerOut;
	                        way = 3;
	                        done = true;
	                        System.out.println("MAP --------------> CENTER");
	                      } else if(rightOut != null && !trafficMap.existOutgoingRoad(rightOut.getID()+"",crossing.getID()+"")) {
	                        outRegion = rightOut;
	                        way = 2;
	                        done = true;
	                        System.out.println("MAP --------------> RIGHT");
	                      }
	                       
	                    }
				    
				    if(!done) {
				        // Select lane to drive on
                        boolean chosen = false;
                        // See if guidepost can help the agent
                        if(guidePost != null) {
                            //get guidepost info
                            IMessage msg1 = MessageFactory.getInstance().newInteragentCommunicationMessage(agent.getID(),guidePost.getID());
                            // The guidepost is asked for a lane, given the road the agent came
                            // from; a reply that names a stored lane fixes outRegion, way and the
                            // entry point.
                            msg1.addContentItem("GET_GUIDEPOST_INFO",agent);
                            msg1.addContentItem("GUIDEPOST_FROM_LANE",lastRoadName);
                            msg1 = agent.inquireAgent(guidePost,msg1);
                                    
                            Object status = msg1.getContentItem("GET_GUIDEPOST_INFO");
                            if(status != null) {
                                //get crossing data from name
                                CrossingData cd = crossingOutLanes.get(status);
                                if(cd != null) {
                                    chosen = true;
                                    outRegion = cd.lane;
                                    way = cd.direction;
                                    laneEntryPoint = cd.laneEntryPoint;
                                }
                            }
                        }
                        
                        if(!chosen) {
                            
                            // Otherwise one stored lane is picked uniformly, in HashMap iteration
                            // order. Example: three lanes and a draw of 0.7 give index 2, the
                            // third value iterated. With no lanes, crd stays null and way stays 0.
                            int numAlt = crossingOutLanes.size();
                            int choice = (int)(rand.nextDouble()*numAlt);
                            
                            CrossingData crd = null;
                            
                            int i = 0;
                            for(CrossingData cd : crossingOutLanes.values()) {
                                if(i == choice) {
                                    crd = cd;
                                    break;
                                }
                                
                                i++;
                            }
                            
                            if(crd != null) {
                                outRegion = crd.lane;
                                way = crd.direction;
                                laneEntryPoint = crd.laneEntryPoint;
                            }
                        }
				    }
				    
				    
	                crossingOutChoice = way;
	                // Looks the entry point up again by lane name so exits chosen by the traffic
	                // map get one too; they are in the table because every sorted exit was stored.
	                if(outRegion != null) laneEntryPoint = crossingOutLanes.get(outRegion.getName()).laneEntryPoint;
			    }
			}
			
			if(!stopCar) {
              // Free way
      if(velocity < 0.1*sizeFactor)
        velocity = 0.4*sizeFactor;
      // Inside the crossing with no reach running, the agent commits: crossingEntered stops the
      // cross-traffic scan and reach steers to laneEntryPoint. The switch has only case 1 plus
      // default, so every way value uses the same target.
      if(decisionMade && reach.actionIsDone() && (homeRegion == crossing)) {
      crossingEntered = true;
      stopAllActions();
      ((IDefaultConfigurable)agent).getDOMElement().setAttributeValue("info","GO");
      switch(way) {
        case 1:
        default:
          reach.setParameters(laneEntryPoint);
          startAction("reach_crossl");
        }
      }
			} else {
			   ((IDefaultConfigurable)agent).getDOMElement().setAttributeValue("info","STOP");
			   // Same near-instant stop as in the plan for crossings without lights: braking to
			   // zero over 0.001.
			   stopAllActions();
			   acc.setVEnd(0.0);
			   acc.setDistance(0.001);
			   startAction("acc_crossl");
			}
			
		}
		
			
		/** DOM persistence is not supported for this plan. */
		public DOMElement getDOMElement() {return null;}
		public boolean makePersistentDOM(boolean complete) {return false;}
		public boolean setDOMElement(DOMElement element) {return false;}
		public boolean updateDOM(boolean complete) {return false;}
		
		public Region getCrossing() {
			return crossing;
		}
		public void setCrossing(Region crossing) {
			this.crossing = crossing;
			lastCrossing = crossing;
		}
		public Distance getCrossEntry() {
			return crossEntry;
		}
		public void setCrossEntry(Distance crossEntry) {
			this.crossEntry = crossEntry;
		}
		public Entity getCarAhead() {
			return carAhead;
		}
		public void setCarAhead(Entity carAhead) {
			this.carAhead = carAhead;
		}
		public Region getEntryRoad() {
			return entryRoad;
		}
		public void setEntryRoad(Region entryRoad) {
			this.entryRoad = entryRoad;
		}	
	}

	
	/**
	 * Record for one exit lane at a crossing with lights: its region, the middle of its entry
	 * border, and its direction using the constants below, or 0 if not sorted.
	 */
	class CrossingData {
	    static final int LEFT = 1;
	    static final int RIGHT = 2;
	    static final int AHEAD = 3;
	    
	    public int direction;
	    public Region lane;
	    public CartesianPoint laneEntryPoint;
	}
	
	/**
	 * Exit lanes of the current crossing with lights, keyed by lane name; that plan's planStart
	 * clears it.
	 */
	Map<String,CrossingData> crossingOutLanes = new HashMap<String,CrossingData>();
	
	
	/**
	 * Each step this plan polls known lights and transporters, follows region changes, scans
	 * agents and borders ahead, lowers a target speed and stopping distance, may hand over to a
	 * crossing or lane-change plan, and finally restarts the acc action when the target has
	 * changed.
	 */
	class PlanDriving implements IBehaviorPlan
	{
		private ActionAccelerate acc;
		private ActionReach      reach;
		private ActionTurn       turn;
		private Region           lastRegion;
		private Collection<Distance> areas = null;
		private Collection<Distance> neighbors = null; 

    private Entity           carAhead;
		/**
		 * Target for the acc action, lowered with Math.min by the checks and raised only by direct
		 * assignments, such as the restart toward vmax_drive.
		 */
		private double					 newVelocity = Double.MAX_VALUE;
		private double					 changeDistance = Double.MAX_VALUE;
		private boolean					 changeVelocity = false;
		/**
		 * getOut asks for a stop; getOutStarted makes sure the braking for it is started only
		 * once.
		 */
		private boolean					 getOut = false;
		private boolean					 getOutStarted = false;
		/**
		 * True until the end of the first step after the plan starts, so a nearly stopped agent is
		 * started once.
		 */
		private boolean 				 justGotIn = true;
		/**
		 * Lights that answered a status query; once set, they are polled every step, no other
		 * lights are queried and lane changes are blocked until the plan restarts.
		 */
		private Reactive_Agent 	 trafficLights = null;
		private String           trafficLights_Name = null;
		/**
		 * Transporter seen ahead and its shape; polled each step for its lock state.
		 */
		private Reactive_Agent   transporter = null;
		private GeomCircle       transpShape = null;
		/**
		 * Last distance to the stop point at a red light, used to notice when it starts growing.
		 */
		private double					 distTrafficLight;
		private boolean					 redLight = false;
		private boolean					 agentFound = false;
		/**
		 * True in a step where the agent entered a new region; that step skips the sink,
		 * transporter and accident checks.
		 */
		private boolean						newStarted = false;
		/**
		 * Distance to the nearest agent ahead found so far in this step.
		 */
		private double					minCarAheadDistance = Double.MAX_VALUE;
		private Speeds 					speed;
		private Speeds					recentSpeed;
		/**
		 * Simulation time of the last switch to STOP; it starts at the lowest value so speed
		 * changes are allowed from the start.
		 */
		private double					stopTime = -Double.MAX_VALUE;
	
		private Perceptions     perception;
		private Perceptions     actualPerception;
		/**
		 * Radius of the cognExt arc saved before widening and restored when narrowing.
		 */
		private double 					scanArea0_r;
		/**
		 * Last road region seen ahead, so the crosswalk reactions below fire once per region.
		 */
		private Region recentlyPerceivedRegion;
		
		/** Constructor */
		public PlanDriving()
		{
			acc = new ActionAccelerate();
			actions.put("acc",acc);
			reach = new ActionReach();
			actions.put("reach",reach);
			turn = new ActionTurn();
			actions.put("turn",turn);
		}
		
		/**
		 * Starts the plan
		 * 
		 */
		public void planStart()
		{
			getOut = false;
			getOutStarted = false;
			justGotIn = true;
			//Activate forward-facing perception area
			agent.activatePerceptionArea("scanareas0");
			if(agent.getPerceptionArea("scanareas3") != null) {  		
			  agent.activatePerceptionArea("scanareas3");
			  changeLanes = true;
			 } else {
			  changeLanes = false;
		 } 
			lastRegion = null;	//Region the agent is currently located in (if inside a region)
			trafficLights = null;
			trafficLights_Name = null;
			transporter = null;
			carAhead = null;
			transpShape = null;
			redLight = false;
			distTrafficLight = Double.MAX_VALUE;
			agentFound = false;
			newStarted = false;
			minCarAheadDistance = Double.MAX_VALUE;
			// vmax_drive is drawn from [0.8, 1.0) times sizeFactor.
			vmax_drive = (0.9+(Math.random()-0.5)*0.2)*sizeFactor;
			// newVelocity starts at the current speed, so no change is wanted until a check lowers
			// it.
			newVelocity = velocity;
			speed = Speeds.FAST;
			recentSpeed = Speeds.FAST;
			actualPerception = Perceptions.NARROW;
			perception = Perceptions.NARROW;
		  
		}
		
		/**
		 * Stops the plan
		 * 
		 */
		public void planStop()
		{
			// Restores the arc radius before the area is switched off, so a widened arc is not
			// left behind.
			setNarrowPerception();
			//De-activate forward-facing perception area
			agent.deactivatePerceptionArea("scanareas0");
			if(agent.getPerceptionArea("scanareas3")!=null) {
				agent.deactivatePerceptionArea("scanareas3");
			}
		}
		
		private void setWidePerception() {
			  // actualPerception stops repeated widening, which would multiply the radius by 4
			  // again on each call; the original radius is saved only on the first widening.
			  if(actualPerception != Perceptions.WIDE) {
			    ScanArea sa = agent.getPerceptionArea("scanareas0");
			    scanArea0_r = sa.getArcRadius("cognExt");
			    sa.setArcRadius("cognExt", scanArea0_r*4.0);
			    actualPerception = Perceptions.WIDE;
			  }
			}
			
			private void setNarrowPerception() {
			  if(actualPerception != Perceptions.NARROW) {
			    ScanArea sa = agent.getPerceptionArea("scanareas0");
			    sa.setArcRadius("cognExt", scanArea0_r);
			    actualPerception = Perceptions.NARROW;
			  }
			}
			
		
		/** Scan behaviors */
		
		
		private void behaviorSink(Distance b_d, GeomCircle b_c, Entity b_e)
		{
			// Asks the sink to remove this agent and then, when driving, asks for the vehicle to
			// be removed as well, with the vehicle sending that request itself.
			IMessage msg = MessageFactory.getInstance().newInteragentCommunicationMessage(agent.getID(),b_e.getID());
			msg.addContentItem("ACTION_SINK",agent);
			msg = agent.inquireAgent(b_e,msg);
			System.out.println("---> DRIVER DESTROYED CAR=" + container);
			
			if(container != null) {
			  msg = MessageFactory.getInstance().newInteragentCommunicationMessage(container.getID(),b_e.getID());
        msg.addContentItem("ACTION_SINK",container);
        msg = container.inquireAgent(b_e,msg);
        System.out.println("---> CAR DESTROYED");
			  
			}
		}
		
		private void behaviorTransporter(Distance b_d, GeomCircle b_c, Entity b_e)
		{
			IMessage msg;
			// Keeps the transporter so later steps can poll it. The lock query is sent with the
			// vehicle's ID, so this needs a vehicle.
			transporter = (Reactive_Agent)b_e;
      transpShape = b_c;
      // Inquire transporter if it is locked...
      msg = MessageFactory.getInstance().newInteragentCommunicationMessage(container.getID(),b_e.getID());
      msg.addContentItem("IS_LOCKED",false);
      msg = agent.inquireAgent(b_e,msg);
      Boolean transpLocked = (Boolean)msg.getContentItem("IS_LOCKED");
      // While it is locked, the agent stops 0.38*sizeFactor short of it, but never less than 0.001
      // ahead.
      if(transpLocked) {
        redLight = true;
        newVelocity = Math.min(newVelocity,0.0);
        double d = b_d.getDistance()-0.38*sizeFactor;
        if(d < 0.0)
          d = 0.001;
        changeDistance = Math.min(changeDistance,d);
        if(newVelocity < velocity)
          changeVelocity = true;
      }
		}
		
		private void behaviorPedestrian(Distance b_d, GeomCircle b_c, Entity b_e)
		{
			IMessage msg = MessageFactory.getInstance().newInteragentCommunicationMessage(agent.getID(),b_c.getAgentID());
			msg.addContentItem("get_velocity","");
			msg.addContentItem("get_homeregion",null);
			msg = agent.inquireAgent(b_e,msg);
			// Missing replies leave the speed at 0 and the region at null.
			double pedVel = 0.0;
			Region pedHomeReg = null;
			try {
			  pedVel = ((Double)msg.getContentItem("get_velocity")).doubleValue();
			  pedHomeReg = (Region)msg.getContentItem("get_homeregion");
			} catch(Exception e) {
			  e.printStackTrace();
			}
			 
			String regType = "";
			
			if(pedHomeReg != null)
			  regType = CategoryRegistry.getInstance().getCategoryNames(pedHomeReg.getCategory()).toString();
			
			double stopProbability = 0.0;
			
			// The stop chance per step depends on where the pedestrian stands and on progress:
			// 0.0002+0.03*progress on lawn after a crosswalk came into view,
			// 0.0001+0.0004*progress on other lawn if moving and 0 if standing,
			// 0.0002+0.05*progress on a crosswalk, 0.0002+0.0005*progress on a road. Example:
			// progress 0 on a crosswalk gives 0.0002.
			if(pedHomeReg != null) {
    		  if(pedHomeReg.getCategory().is("lawn")) {
    		    if(recentlyPerceivedRegion != null && recentlyPerceivedRegion.getCategory().is("crosswalk")) {
              if(pedVel > 0.01) {
                stopProbability = 0.0002+progress*0.03;
              }
              else {
                stopProbability = 0.0002+progress*0.03;
              }
    		    }
    		    else { 
    		      if(pedVel > 0.01) {
                stopProbability = 0.0001+progress*0.0004;
              }
              else {
                stopProbability = 0.0;
              }
    		    }
          }
          else if(pedHomeReg.getCategory().is("crosswalk")) {
            if(pedVel > 0.01) {
              stopProbability = 0.0002+progress*0.05;
            }
            else {
              stopProbability = 0.0002+progress*0.05;
            }
          }
          else if(pedHomeReg.getCategory().is("road")) {
            if(pedVel > 0.01) {
              stopProbability = 0.0002+progress*0.0005;
            }
            else {
              stopProbability = 0.0002+progress*0.0005;
            }
          }
          if(Math.random() < stopProbability) {
            speed = Speeds.STOP;
          }
    		}
			
			String motionState = "STANDING";
			
			if(pedVel > 0.001)
			  motionState = "MOVING";
			 String cmd = "";
			// The pedestrian is reported to the wrapper, and again as a COLLISION within 1.6 while
			// driving; the later reply overwrites cmd.
			if(stratWr != null){
          cmd = stratWr.addAgentPerceived(simulationTime,b_d.getRefInformation(),"APPEAR", b_e.getID(), "PED", pedVel, 0.0, regType);
      }
			
			if(b_d.getDistance() < 1.6 && container != null && stratWr != null) {
          cmd = stratWr.addAgentPerceived(simulationTime,b_d.getRefInformation(),"COLLISION", b_e.getID(), "PED", pedVel, 0.0, regType);
      }
				
			// Without a wrapper every pedestrian seen stops the car; with one, only the STOP mode
			// or a command containing STOP does. The stop point is 0.28*sizeFactor short of the
			// pedestrian, but at least 0.001*sizeFactor ahead.
			if(speed == Speeds.STOP || stratWr==null || cmd.contains("STOP")) {
			    agentFound = true;
			    // Stop car
			    newVelocity = 0.0;
			    double d = b_d.getDistance()-0.28*sizeFactor;
			    if(d < 0.0)
			      d = 0.001*sizeFactor;
			    changeDistance = Math.min(changeDistance,d);
			    if(newVelocity < velocity)
			      changeVelocity = true;
			}
		}
		
		private void behaviorVehicle(Distance b_d, GeomCircle b_c, Entity b_e)
		{
			// Contact closer than 0.16*sizeFactor, while driving and not in a region-entry step,
			// broadcasts an ACCIDENT event; with accident reaction on, the agent leaves its
			// vehicle and walks. Either way that vehicle is not treated as a car ahead.
			if(b_d.getDistance() < 0.16*sizeFactor && (container != null) && !newStarted) {
        Category cat = CategoryRegistry.getInstance().getCategory("driver");
        IMessage msg = MessageFactory.getInstance().newMessage(MessageTypes.BROADCAST_LOCAL,MessageClasses.EVENT,agent.getID(),cat,"ACCIDENT");
        msg.addContentItem("ACCIDENT",b_e);
        agent.getIntermediary().passMessage(msg);
        if(reactOnAccident) {
          // Inquire container to release agent with its error...
          stopAllActions();
          velocity = 0.0;
          IMessage msg2 = MessageFactory.getInstance().newInteragentCommunicationMessage(agent.getID(),container.getID());
          msg2.addContentItem("ACTION_RELEASE",agent);
          agent.inquireAgent(container,msg2);
          container = null;
          adjustSizeFactor();
          changePlan("walking"); 
        }
        return;
      }
      else {  
        // Check front
        double diff;
				IMessage msg = MessageFactory.getInstance().newInteragentCommunicationMessage(agent.getID(),b_c.getAgentID());
				msg.addContentItem("get_velocity","");
				msg.addContentItem("get_direction","");
				msg = agent.inquireAgent(b_e,msg);
				double predDir = 0.0;
				try {
				  predDir = ((Double)msg.getContentItem("get_direction")).doubleValue();
				
				} catch(Exception e) {}
				
				// The heading difference is folded into [0, pi]. Example: headings 0.2 and 6.1
				// differ by 5.9, which folds to about 0.38.
				diff = Math.abs(predDir-direction);
				
				if(diff > Math.PI)
				  diff = 2*Math.PI - diff;
				
				String str = diff+"";
				
				// Agents within pi/2 of this heading, and any player or trailer, count as ahead;
				// the nearest of them in this step becomes carAhead. If it is slower, the target
				// drops to its speed with a stop point 0.28*sizeFactor short of it.
				if(((diff <= Math.PI/2) || (b_c.getAgentCategory().is("player") || b_c.getAgentCategory().is("trailer"))) && (b_d.getDistance() < minCarAheadDistance)) {
				    agentFound = true;
				    ((IDefaultConfigurable)agent).getDOMElement().setAttributeValue("info",str.substring(0,3));
				    carAhead = b_e;
				    minCarAheadDistance = b_d.getDistance();
    				// The speed defaults to 0.0 when it cannot be read, which counts as a stopped
    				// car ahead.
    				Double predVel = 0.0;
    				try {
    				 predVel = (Double)msg.getContentItem("get_velocity");
    				 } catch(Exception e) {
    				
    				 }
    				 if(predVel < velocity) {
    		                newVelocity = Math.min(newVelocity,predVel);
    		                double d = b_d.getDistance()-0.28*sizeFactor;
    		                if(d < 0.0)
    		                  d = 0.001*sizeFactor;
    		                changeDistance = Math.min(changeDistance,d);
    		                  if(newVelocity < velocity)
    		                    changeVelocity = true;
    		         }
        } else {
          // Otherwise, while no car ahead has been recorded, a collision course is flagged.
          if(diff < (3*Math.PI)/2 && carAhead == null)
            collisionDetected = true;
           
        }
    }
		}
		
		private void behaviorTrafficlights(Distance b_d, GeomCircle b_c, Entity b_e)
		{
			// Only lights that answer with a status are kept, together with any component name
			// they report; a RED answer marks this step as red.
			IMessage	 msg = MessageFactory.getInstance().newInteragentCommunicationMessage(agent.getID(),b_c.getAgentID());
			msg.addContentItem("GET_TRAFFICLIGHTS_STATUS",agent);
			msg = agent.inquireAgent(b_e,msg);
			Object status = msg.getContentItem("GET_TRAFFICLIGHTS_STATUS");
			if(status != null) {
			  trafficLights = (Reactive_Agent)b_e;
			  if(msg.existContentKey("TRAFFICLIGHTS_COMP"))
			    trafficLights_Name = (String)msg.getContentItem("TRAFFICLIGHTS_COMP");
			  if(status instanceof String) {
  				if(((String)status).equalsIgnoreCase("RED"))
  				  redLight = true;
			  }
			  ((IDefaultConfigurable)agent).getDOMElement().setAttributeValue("info","Driving --> " + status.toString());
			 }
		}  
			
	
		/**
		 * Performs a single simulation step during the plan.
		 */
		public void planStep()
		{
		  DecimalFormat df = new DecimalFormat("0.00");
		  // Shows the speed in km/h by multiplying velocity by 3.6.
		  String outputInfo = "v=" + df.format(velocity*3.6) + "km/h";
		  
		  
			((IDefaultConfigurable)agent).getDOMElement().setAttributeValue("info",outputInfo);
		  // Whether to apply the target is decided afresh in each step.
		  changeVelocity = false;
			if(areas != null)
				areas.clear();
			if(neighbors != null)
				neighbors.clear();
				
			// In the first step after the plan starts, a nearly stopped agent heads for vmax_drive
			// over 0.4*sizeFactor.
			if(justGotIn && velocity < 0.1) {
				newVelocity = vmax_drive;
				changeDistance = 0.4*sizeFactor;
				changeVelocity = true;
			}
			justGotIn = false;
				
			// Indicates whether an agent has been found in front of the car
			agentFound = false;
			newStarted = false;
			// Indicates whether a traffic lights has shown RED aspect (stop!)
			redLight = false;
			
			// For deciding whether to find lanchange or not
			boolean crossingAhead = false;
			boolean bendAhead = false;
			
			// Stop if transporter is locked...
      if(transporter != null) {
        // A known transporter is polled each step: locked means red, while unlocked and within
        // 0.38*sizeFactor of the vehicle, the vehicle asks to be carried. This uses container, so
        // it needs a vehicle.
        IMessage msg = MessageFactory.getInstance().newInteragentCommunicationMessage(container.getID(),transporter.getID());
        msg.addContentItem("IS_LOCKED",false);
        msg = agent.inquireAgent(transporter,msg);
        Boolean transpLocked = (Boolean)msg.getContentItem("IS_LOCKED");
        if(transpLocked) {
          redLight = true;
    	  }
    	  else {
    	    if(transpShape != null) {
    	      if(transpShape.distanceToPoint(container.getReferencePoint()) < 0.38*sizeFactor) {
    	        msg = MessageFactory.getInstance().newInteragentCommunicationMessage(container.getID(),transporter.getID());
    	        msg.addContentItem("ACTION_TRANSPORT",container);
    	        msg = container.inquireAgent(transporter,msg);  
    	      }
    	    } 
    	  }

    	}
			
			// Stop if next traffic lights shows red aspect
			if(trafficLights != null) {
			        ((IDefaultConfigurable)agent).getDOMElement().setAttributeValue("info", "lights=" + trafficLights_Name);
					// The lights are asked again each step, naming the component they reported, so
					// the status refers to the same signal.
					IMessage	 msg = MessageFactory.getInstance().newInteragentCommunicationMessage(agent.getID(),trafficLights.getID());
					msg.addContentItem("GET_TRAFFICLIGHTS_STATUS",agent);
					if(trafficLights_Name != null)
					  msg.addContentItem("TRAFFICLIGHTS_COMP",trafficLights_Name);
					msg = agent.inquireAgent(trafficLights,msg);
					// Check if status is RED...
					Object status = msg.getContentItem("GET_TRAFFICLIGHTS_STATUS");
					if(status != null) {
				    	if((status instanceof String && ((String)status).equalsIgnoreCase("RED"))){
					    	redLight = true;
					    	((IDefaultConfigurable)agent).getDOMElement().setAttributeValue("info", "REDlights=" + trafficLights_Name);
					    }
    				}
			}
				
			// See if current region has changed
			homeRegion = agent.getCurrentRegion();
			// Entering a region marks newStarted, reports ENTER to the wrapper, clears the
			// lane-change guards on a chg_lane_done region and snaps direction to the road's
			// direction when that is valid.
			if (lastRegion != homeRegion) {
							lastRegion = homeRegion;
							if(homeRegion != null) {
							  newStarted = true;
							  if(stratWr != null) {
							    stratWr.addRegionPerceived(simulationTime,"","ENTER",homeRegion.getID(),CategoryRegistry.getInstance().getCategoryNames(homeRegion.getCategory()).toString());
					      }
		            if(homeRegion.getCategory().is("chg_lane_done")) {
                    laneChanged = null;
                    laneChanged_old = null;
		            }
					if(homeRegion.getCategory().is(CategoryRegistry.getInstance().getCategory("road"))) {
						if(homeRegion.isDirectionValid()) {
							double dir = getRegionDirection(homeRegion);
							if (Math.abs(direction-dir) > 0.01)
							  direction = dir;
						}
						// On a marked road the traffic map gets a node at the region centre in
						// district coordinates; an open road is closed into this region and a new
						// road is started here.
						if(homeRegion.getCategory().is("marked_road") && trafficMap != null) {
						   CartesianPoint distrRefPt = agent.getDistrict().getReferencePoint();
						   trafficMap.addNode(homeRegion.getID()+"",homeRegion.getRegionCenterX()+distrRefPt.getX(),homeRegion.getRegionCenterY()+distrRefPt.getY(),"marking");
							if(mapLastRoadStarted != null) {
							  trafficMap.addIncomingRoad(mapLastRoadStarted,lastRegion.getID()+"");
							  mapLastRoadStarted = homeRegion.getID()+"";
							  trafficMap.addOutgoingRoad(homeRegion.getID()+"",homeRegion.getID()+"");
							}
						}
					}
				}
				else {
					// Outside every region the agent brakes to a stop within 0.1*sizeFactor.
					newVelocity = Math.min(newVelocity,0.0);
					changeDistance = Math.min(changeDistance,0.1*sizeFactor);
					if(newVelocity < velocity)
		      	changeVelocity = true;
				}
			} else {
				// While it stays on the same road, direction is kept aligned with the road.
				if(homeRegion != null) {
					if(homeRegion.getCategory().is(CategoryRegistry.getInstance().getCategory("road"))) {
						if (homeRegion.isDirectionValid()) {
							double dir = getRegionDirection(homeRegion);
							if (Math.abs(direction-dir) > 0.000001)
								direction = dir;
						}
					}
				}
			}
			
			
			// Reset each step so the nearest agent ahead is found anew.
			minCarAheadDistance = Double.MAX_VALUE;
      // Look interactively for objects in front
			ScanArea cognitionArea = agent.getPerceptionArea("scanareas0");
			cognitionArea.updateAgentTargets(true, false);
			
		   neighbors = cognitionArea.getAgentTargets(neighbors);
		   for (Distance entry : neighbors) {
        GeomCircle c = (GeomCircle)entry.getTarget();
    
        Entity neighbor = (Entity)c.getOwner();
        // Sorting by category, first match wins: a sink closer than 0.3*sizeFactor, outside a
        // region-entry step and once distance exceeds 2.0*sizeFactor; a transporter while no red
        // light is known this step; pedestrians of category driver; vehicles other than the own
        // one; and lights while none are known.
        if(c.getAgentCategory().is("sink") && entry.getDistance() < 0.3*sizeFactor && !newStarted && distance > 2.0*sizeFactor) {
          // Destroy car and self as well...  
          behaviorSink(entry, c, neighbor);
        } else if(c.getAgentCategory().is("transporter") && !redLight && !newStarted) {
          behaviorTransporter(entry, c, neighbor);
        } else if(c.getAgentCategory().is("driver")){
          behaviorPedestrian(entry, c, neighbor);
    		} else if(c.getAgentCategory().is("trailer") || ((c.getAgentCategory().is("car") || c.getAgentCategory().is("bus")) && (neighbor != container))) {
    		  
    			behaviorVehicle(entry, c, neighbor);
    		
    		} else if(c.getAgentCategory().is("trafficlights") && trafficLights == null) {
    		  behaviorTrafficlights(entry, c, neighbor);
    		}  
    	}
    	
    	cognitionArea.updateRegionTargets(true, false);
    	areas = cognitionArea.getRegionTargets(areas);
			Region rNext;
			for (Distance entry : areas) {
				GeomLine c = (GeomLine)entry.getTarget();
				Region r1 = c.getRegion1();
				Region r2 = c.getRegion2();
				rNext = null;
				boolean borderLine = false;
				
				// For each border line, rNext is the side that is not the current region, and
				// borderLine tells whether the current region is the other side; only such lines
				// lead to a next region.
				if((r1 != null) && (homeRegion != null)) {
				if (r1.getID() != homeRegion.getID())
					rNext = r1;
				else
					borderLine = true;
				}
				if((r2 != null) && (homeRegion != null)) {
				if (r2.getID() != homeRegion.getID())
					rNext = r2;
				else
					borderLine = true;
				}
				
				// At red, the stop distance is the distance from the vehicle to the lights' named
				// circle; if it is larger than the last value, the stop is forced to 0.001 at
				// once. Example: 1.2 and then 1.3 gives 0.001. If the lookup throws, the border
				// distance less 0.25*sizeFactor is used instead.
				if(redLight) {
					newVelocity = Math.min(newVelocity,0.0);
					try {
					double d = container.getReferencePoint().distanceToPoint(trafficLights.getShape().getCircle(trafficLights_Name));
					if(d > distTrafficLight) {
					  d = 0.001;
					}
					distTrafficLight = d;
					changeDistance = Math.min(changeDistance,d);
					} catch(Exception e) {
					changeDistance = Math.min(changeDistance,entry.getDistance()-0.25*sizeFactor);}
				} else {
					distTrafficLight = Double.MAX_VALUE;
				}
				
				
				// Every region seen on a border line, except walls and lawns, is reported to the
				// wrapper as APPEAR.
				if(stratWr != null) {
				    if(r1 != null && !r1.getCategory().is("wall") && !r1.getCategory().is("lawn"))
				      stratWr.addRegionPerceived(simulationTime,entry.getRefInformation(),"APPEAR",r1.getID(),CategoryRegistry.getInstance().getCategoryNames(r1.getCategory()).toString());
				    if(r2 != null && !r2.getCategory().is("wall") && !r2.getCategory().is("lawn"))
              stratWr.addRegionPerceived(simulationTime,entry.getRefInformation(),"APPEAR",r2.getID(),CategoryRegistry.getInstance().getCategoryNames(r2.getCategory()).toString());
        }
				
				if (borderLine && (rNext != null)) {	
				  // A newly seen road region ahead can change behaviour: approaching a crosswalk
				  // from elsewhere gives wide perception with chance 0.95 and a slow speed with
				  // chance 0.8, and leaving one gives narrow perception with chance 0.95 and slow
				  // speed with chance 0.5. A STOP mode is never overridden.
				  if(rNext.getCategory().is("road") && (rNext != recentlyPerceivedRegion)) {
				    recentlyPerceivedRegion = rNext;
	    				if(rNext.getCategory().is("crosswalk")) {
	    				  if(!homeRegion.getCategory().is("crosswalk")) {
	    				    if(Math.random() < 0.95) {
	    				      perception = Perceptions.WIDE;
	    				    } else {
	    				      perception = Perceptions.NARROW;
	    				    }
	    				    if(speed != Speeds.STOP) {
    	    				    if(Math.random() < 0.8) {
    	    				      speed = Speeds.SLOW;
    	    				    } else {
    	    				      speed = Speeds.FAST;
    	    				    }
	    				    }
	    				  }
	    				} else {
	    				  if(homeRegion.getCategory().is("crosswalk")) {
	    				    if(Math.random() < 0.95) {
                  perception = Perceptions.NARROW;
                } else {
                  perception = Perceptions.WIDE;
                }
                if(speed != Speeds.STOP) {
                  if(Math.random() < 0.5) {
                    speed = Speeds.SLOW;
                  } else {
                    speed = Speeds.FAST;
                  }
                }
	    				  }
	    				}
				  }
					// The first crossing ahead, other than the one just left, caps the speed: a
					// stop at the lights when red, otherwise 0.4 with a stop point 0.15*sizeFactor
					// before its border.
					if(rNext.getCategory().is("crossing") && (rNext != lastCrossing)) {
					  if(redLight) {
							newVelocity = Math.min(newVelocity,0.0);
							try {
							double d = container.getReferencePoint().distanceToPoint(trafficLights.getShape().getCircle(trafficLights_Name));
							if(d > distTrafficLight) {
							  d = 0.001;
							}
							distTrafficLight = d;
							changeDistance = Math.min(changeDistance,d);
							} catch(Exception e) {
							changeDistance = Math.min(changeDistance,entry.getDistance()-0.25*sizeFactor);}
						} else {
						  distTrafficLight = Double.MAX_VALUE;
							newVelocity = Math.min(newVelocity,0.4);
							changeDistance = Math.min(changeDistance,entry.getDistance()-0.15*sizeFactor);
						}
						if(newVelocity < velocity)
		      		changeVelocity = true;
		    		// A crossing within 6.0 blocks lane changes in this step.
		    		if(entry.getDistance() < 6.0)
		    			crossingAhead = true;
						// Within 0.15*sizeFactor and not red, the agent records the crossing in
						// the traffic map, closes the traced road into it, starts braking and
						// switches to the plan matching whether lights were seen, handing over the
						// crossing, entry line, car ahead and entry road.
						if(entry.getDistance() < 0.15*sizeFactor && !redLight) {
							if(trafficMap != null) {
								CartesianPoint distrRefPt = agent.getDistrict().getReferencePoint();
								trafficMap.addNode(rNext.getID()+"",rNext.getRegionCenterX()+distrRefPt.getX(),rNext.getRegionCenterY()+distrRefPt.getY(),"crossing");
								if(mapLastRoadStarted != null) {
									trafficMap.addIncomingRoad(mapLastRoadStarted,rNext.getID()+"");
									mapLastRoadStarted = null;
								}
							}
							// Start deceleration
							stopAction("acc");
							acc.setVEnd(newVelocity);
							acc.setDistance(changeDistance);
							startAction("acc");
							// Change to appropriate crossing plan
							
							if(trafficLights == null) {
							  // activePlan is cast to the plan just selected by name, so the
							  // setters reach the new plan before its first step.
							  changePlan("crossing");		
    							((PlanCrossing)activePlan).setCrossing(rNext);
    							((PlanCrossing)activePlan).setCrossEntry(entry);
    							((PlanCrossing)activePlan).setCarAhead(carAhead);
    							((PlanCrossing)activePlan).setEntryRoad(homeRegion);
							} else {
							  changePlan("crossing_trafficlights");		
                ((PlanCrossingWithTrafficLights)activePlan).setCrossing(rNext);
                ((PlanCrossingWithTrafficLights)activePlan).setCrossEntry(entry);
                ((PlanCrossingWithTrafficLights)activePlan).setCarAhead(carAhead);
                ((PlanCrossingWithTrafficLights)activePlan).setEntryRoad(homeRegion);
							}
							return;
						}
						// Only the first crossing ahead is considered
						break;
					}
				// Check if bend is in scanArea
				
					else if(rNext.getCategory().is("bend")) {
						// A bend within 2.0 blocks lane changes, and any bend border caps speed at
						// 0.4*sizeFactor with a stop point 0.15*sizeFactor short of it.
						if(entry.getDistance() < 2.0)
							bendAhead = true;
						newVelocity = Math.min(newVelocity,0.4*sizeFactor);
						changeDistance = Math.min(changeDistance,entry.getDistance()-0.15*sizeFactor);
						if(newVelocity < velocity)
		      			changeVelocity = true;
					}
				}
			}
			
      // Try to initiate lane change if sensible...
	    if(changeLanes && velocity > 0.1 && trafficLights == null && !crossingAhead && !bendAhead && laneChanged == null && laneChanged_old == null)  {
        // Consider to change lane
      Region leftLane = null;
      // A lane change is tried only while moving, with no lights known, no crossing or bend close
      // ahead and no change pending. Side lines of scanareas3 whose far region is a chg_lane road
      // heading the same way add 0.333 each, or 0.666 for chg_lane_extra, with at most one lane
      // per side. Example: one of each gives p_change 0.999.
      Region rightLane = null;
      double p_change = 0.0;
      areas.clear();
      ScanArea cognitionArea_Side = agent.getPerceptionArea("scanareas3");
      cognitionArea_Side.updateRegionTargets(true, false);
      areas = cognitionArea_Side.getRegionTargets(areas,"cognSideLeft","cognSideRight");
      for (Distance entry : areas) {
        GeomLine c2 = (GeomLine)entry.getTarget();
        Region r1 = c2.getRegion1();
        Region r2 = c2.getRegion2();
        Region r_other = null;
        if(r1 == homeRegion)
          r_other = r2;
        else if(r2 == homeRegion)
          r_other = r1;
        if(homeRegion != null) {
          // Allow merging only if the lane to merge on is going into the same direction
          double od = Math.abs(c2.getOrthoDirection() - homeRegion.getDirection());
          // Lines whose normal lies along the lane's direction run across the lane instead of
          // beside it, so they are left out.
          boolean orth = od < 0.1 || Math.abs(od-Math.PI) < 0.1;
          boolean changeLane = (r_other != null) && (r_other.getCategory().is("chg_lane") || r_other.getCategory().is("chg_lane_extra"));
          double pv = 0.333;
          if((r_other != null) && r_other.getCategory().is("chg_lane_extra"))
            pv = 0.666; 
          if(r_other != null && r_other.getCategory().is("road") && !orth && changeLane) {
            // The other lane must head within pi/4 of the current one.
            double o_dir = r_other.getDirection();
            // Check if r_other has got same direction as agent (and its region)
            if(Math.abs(o_dir - homeRegion.getDirection()) < (Math.PI/4)) {
              if(entry.getRefInformation().equalsIgnoreCase("cognSideLeft")) {
                if(leftLane == null) {
                  leftLane = r_other;
                  p_change += pv;
                }
              }
              else {
                if(rightLane == null) {
                  rightLane = r_other;
                  p_change += pv;
                }
              }
            }
          }
        }
      }
      ((IDefaultConfigurable)agent).getDOMElement().setAttributeValue("info", "ll=" + leftLane + " rl=" + rightLane);
      // laneChanged_old blocks further tries on this lane as soon as a change was possible,
      // whether or not it is made.
      if(p_change != 0.0)
        laneChanged_old = homeRegion;
      if(Math.random() < p_change) {
        // Initiate lane change
        boolean right = true;
        boolean dochg = false;
        // With lanes on both sides, a coin decides; otherwise the only side available is used.
        if(leftLane != null && rightLane != null) {
          right = (Math.random() > 0.5);
          dochg = true;
        }
        else if(leftLane != null) {
          right = false;
          dochg = true;
        }
        else if(rightLane != null) {
          right = true;
          dochg = true;
        }
        if(right)
          laneChanged = rightLane;
        else
          laneChanged = leftLane;
        if(dochg) {
          // setChangeDirection is called on the plan just selected, so it can switch on the scan
          // area for the chosen side.
          changePlan("change_lane");
          ((PlanChangingLane)activePlan).setChangeDirection(right);
        }
      }
    }
			// The wrapper decides after all perceptions of this step have been reported.
			if(stratWr != null) {
			  stratWr.determineAction(simulationTime);
			}
			
			
			
			
			// Nothing ahead, no red and slower than 0.3*sizeFactor: accelerate back to vmax_drive
			// over 0.1*sizeFactor.
			if(velocity < 0.3*sizeFactor && !agentFound && !redLight) {
				newVelocity = vmax_drive;
				changeDistance = 0.1*sizeFactor;
				changeVelocity = true;
			}
			if(getOut) {
			  	newVelocity = 0.0;
					changeDistance = 0.5*sizeFactor;
					changeVelocity = true;
			}
			// A new speed mode sets the target: vmax_drive for FAST, 0.3 of it for SLOW, 0 for
			// STOP with the time noted, each reached within at most 6.0. Otherwise a change is
			// needed only when the target differs by more than 1% of vmax_drive, for example 0.01
			// at vmax_drive 1.0.
			if(speed != recentSpeed) {
			  changeVelocity = true;
			  double vnew = 0.0;
			  if(speed == Speeds.FAST) {
			    vnew = vmax_drive;
			  } else if(speed == Speeds.SLOW) {
			    vnew = vmax_drive*0.3;
			  } else {
			    stopTime = simulationTime;
			  }
			  newVelocity = Math.min(newVelocity,vnew);
			  changeDistance = Math.min(changeDistance,6.0);
			  recentSpeed = speed;
			} else {
	            if(Math.abs(newVelocity-velocity) > vmax_drive/100) {
	              changeVelocity = true;
	            }
	      }
			// Changes apply unless braking for getting out has begun. While STOP is active they
			// apply; after leaving STOP they wait until more than 5 simulated seconds have passed
			// since it began.
			if(changeVelocity && !getOutStarted && (speed == Speeds.STOP || (simulationTime - stopTime) > 5)) {
				if(getOut)
					getOutStarted = true;
			  stopAction("acc");
				acc.setVEnd(newVelocity);
				acc.setDistance(changeDistance);
				startAction("acc");
			}
			
			// The perception mode chosen during the step is applied at its end, and only when it
			// differs from the one in effect.
			if(perception != actualPerception) {
			    if(perception == Perceptions.WIDE) {
			      setWidePerception();
			    } else {
			      setNarrowPerception();
			    }
			  }
			
		}
			
		/** DOM persistence is not supported for this plan. */
		public DOMElement getDOMElement() {return null;}
		public boolean makePersistentDOM(boolean complete) {return false;}
		public boolean setDOMElement(DOMElement element) {return false;}
		public boolean updateDOM(boolean complete) {return false;}
	}
	

	/**
	 * Changes lane in states: turn a quarter circle toward the chosen side, keep going until
	 * another region is entered, turn back to that region's direction, then return to driving.
	 * Before starting, a free-space check on the side scan area cancels the change if any relevant
	 * agent is seen.
	 */
	class PlanChangingLane implements IBehaviorPlan
  	{
  		private ActionAccelerate acc;
  		private ActionReach      reach;
  		private ActionTurn       turn;
  		private Region           lastRegion;
  		private Collection<Distance> areas = null;
		private Collection<Distance> neighbors = null; 
		
  		private double					 newVelocity = Double.MAX_VALUE;
  		private double					 changeDistance = Double.MAX_VALUE;
  		private boolean					 changeVelocity = false;
  		private boolean          directionRight = false;
      private double           oldDirection;

  		private final int STATE_START = 0;
      private final int STATE_REACHING_BORDER = 1;
      private final int STATE_BORDER_REACHED = 2;
      /**
       * The state moves only forward, from STATE_START to STATE_REACHING_BORDER to
       * STATE_BORDER_REACHED.
       */
      private int               state = STATE_START;

      private double						startPtX;
      private double						startPtY;
  		private double						newDist;
  		
  		/**
  		 * Name of the side scan area switched on by setChangeDirection; null if the agent has
  		 * none, which skips the free-space check.
  		 */
  		private String 						scanName;
      
  		
  		
  		/** Constructor */
  		public PlanChangingLane()
  		{
  			acc = new ActionAccelerate();
  			actions.put("acc_chglane",acc);
  			reach = new ActionReach();
  			actions.put("reach_chglane",reach);
  			turn = new ActionTurn();
  			actions.put("turn_chglane",turn);
  		}
  		
  		/**
  		 * Starts the plan
  		 * 
  		 */
  		public void planStart()
  		{
  			agent.activatePerceptionArea("scanareas0");
  			lastRegion = null;	//Region the agent is currently located in (if inside a region)
  			// Heading before the change, used as the target of the turn back when the new lane has
  			// no valid direction.
  			oldDirection = agent.getDirection();
  			state = STATE_START;
  		}
  		
  		/**
  		 * Stops the plan
  		 * 
  		 */
  		public void planStop()
  		{
        agent.deactivatePerceptionArea("scanareas0");
        if(agent.getPerceptionArea("scanareas4") != null) {
          agent.deactivatePerceptionArea("scanareas4");
          scanName = "scanareas4";
        }
        if(agent.getPerceptionArea("scanareas5") != null) {
          agent.deactivatePerceptionArea("scanareas5");
          scanName = "scanareas5";
        }		  
  		}
  		
  		/**
  		 * Performs a single simulation step during the plan.
  		 */
  		public void planStep()
  		{
  		  ((IDefaultConfigurable)agent).getDOMElement().setAttributeValue("info", "Changing Lane");
  		  changeVelocity = false;
  			if(areas != null)
  				areas.clear();
  		  if(neighbors != null)
        neighbors.clear();
  			
  			// See if maneuver has finished
  			if((state == STATE_BORDER_REACHED) && turn.actionIsDone()) {
  			  // Both turns are done, so control returns to driving.
  			  changePlan("driving");
        }
  			
  			
  			
  			// See if current region has changed
  			homeRegion = agent.getCurrentRegion();
  			if (lastRegion != homeRegion) {
  				lastRegion = homeRegion;
  				if(homeRegion != null) {
  					// The first region change after the sideways turn means the neighbouring lane
  					// has been reached; the agent turns back to that lane's direction, or to its
  					// old heading if the lane has none, over distance 2.5.
  					if(state == STATE_REACHING_BORDER) {
  					    state = STATE_BORDER_REACHED;
                  newDist = agent.getReferencePoint().distanceToPoint(startPtX,startPtY);
                  double turndist = 2.5;
                  stopAllActions();
  			          turn.setDistance(turndist);
  			          
  			          double newDirection = oldDirection;
                    if(homeRegion.isDirectionValid()) {
                      newDirection = getRegionDirection(homeRegion);
                  }
                    if(directionRight == true) {
                    turn.setPhiEnd(newDirection);
                    }
                  else {
                    
                    turn.setPhiEnd(newDirection);
                  }
  			      startAction("turn_chglane");
           
  					}
  				}
  				else {
  					// Outside every region the agent brakes to a stop within 0.1*sizeFactor.
  					newVelocity = Math.min(newVelocity,0.0);
  					changeDistance = Math.min(changeDistance,0.1*sizeFactor);
  					if(newVelocity < velocity)
      				changeVelocity = true;
  				}
  			}
  			
  			// Any driver, or any car or bus other than the own one, in the side area cancels the
  			// change before it starts.
  			if((scanName != null) && (state == STATE_START)) {
  			  // Check for free space...
  			  ScanArea cognitionArea = agent.getPerceptionArea(scanName);
  			
          cognitionArea.updateAgentTargets(true, false);
          neighbors = cognitionArea.getAgentTargets(neighbors);
          for (Distance entry : neighbors) { 
            GeomCircle c = (GeomCircle)entry.getTarget();
    
            Entity neighbor = (Entity)c.getOwner();
            if(c.getAgentCategory().is("driver") || ((c.getAgentCategory().is("car") || c.getAgentCategory().is("bus")) && (neighbor != container))) {
              changePlan("driving");
              return;
      		  }
      	}
  			}
  			
  			// Start: the agent slows to 0.1*sizeFactor and turns by pi/2 over distance 2.5, adding
  			// it for right and subtracting it for left.
  			if(state == STATE_START) {
  			  // Start maneuver
  			  state = STATE_REACHING_BORDER;
          startPtX = agent.getReferencePoint().getX();
  			  startPtY = agent.getReferencePoint().getY();
  			
  			  agent.setVelocity(0.1*sizeFactor);
          stopAllActions();
  			  turn.setDistance(2.5);
  			  if(directionRight == true) {
  			    turn.setPhiEnd(agent.getDirection()+Math.PI/2);
  			  }
  			  else {
  			    turn.setPhiEnd(agent.getDirection()-Math.PI/2);
  			  }
  			  startAction("turn_chglane");
   			}
  				
  		}
  		
  		// true if right
		public void setChangeDirection(boolean right) {
			// Must be called right after the plan is selected; it sets the side and switches on
			// scanareas4 for left or scanareas5 for right when present.
			directionRight = right;
			scanName = null;
			if((!right) && (agent.getPerceptionArea("scanareas4") != null)) {
				agent.activatePerceptionArea("scanareas4");
				scanName = "scanareas4";
			}
			if(right && (agent.getPerceptionArea("scanareas5") != null)) {
				agent.activatePerceptionArea("scanareas5");
				scanName = "scanareas5";
			}
		}
  		
  		/** DOM persistence is not supported for this plan. */
  		public DOMElement getDOMElement() {return null;}
  		public boolean makePersistentDOM(boolean complete) {return false;}
  		public boolean setDOMElement(DOMElement element) {return false;}
  		public boolean updateDOM(boolean complete) {return false;}
  	}
  	
  	/**
	 * Plan for walking
	 * 
	 *
	 */
	class PlanWalking implements IBehaviorPlan
	{
			private ActionAccelerate acc;
			private ActionReach			 reach;
			private ActionTurn			 turn;
		
			private Random rand = new Random();

			private Region lastRegion;
		
			private Collection<Distance> areas = null;
		  private Collection<Distance> neighbors = null; 
		
			/**
			 * borderEvasion keeps the evasion side fixed while a border stays in view, and
			 * borderLeft holds that side.
			 */
			private boolean borderEvasion = false;
			private boolean borderLeft = false;
			
			/**
			 * Set once the walker heads for a car that asks for a holder; it stops the
			 * return-to-start walk and agent avoidance.
			 */
			private boolean getInCar = false;
		
	  	/**
	  	 * Start time and point of the current wander; the walker is sent back to startPoint from
	  	 * time to time.
	  	 */
	  	private double startTime  = Double.MAX_VALUE;
	  	private CartesianPoint startPoint;
	  	private double	vmax;
	  	private double	vmin; 
	  	private boolean wideView;
	  	/**
	  	 * Target agent tracked by the wide view; actTargetBelief is a separate point object
	  	 * updated from it and still used to aim the arc after the target is out of sight.
	  	 */
	  	private String actTargetName;
	  	private CartesianPoint actTarget;
	  	private CartesianPoint actTargetBelief = new CartesianPoint(0.0,0.0);
	  	private boolean actTargetReached = false;
	  	private double  desiredDirection;
	  	/**
	  	 * Arc settings of scanareas_wide saved at plan start and restored when a target is lost.
	  	 */
	  	private double  widearc0_r;
	  	private double	widearc0_d;
	  	private double 	widearc0_a;
	  	private double  widearc1_r;
      private double  widearc1_d;
      private double  widearc1_a;
	  	
	  	private double  scanArea20_r;
      private double  scanArea21_r;
	  	
	  	/**
	  	 * roadAhead and roadCrossDirection make the walker cross a road at right angles; the two
	  	 * centres are crosswalk borders with lawn01 and lawn02.
	  	 */
	  	private boolean roadAhead = false;
      private double roadCrossDirection;
      private CartesianPoint pedCrossCenter1;
      private CartesianPoint pedCrossCenter2;
	  	/**
	  	 * When set, a walker on a lawn heads for that lawn's crosswalk instead of straight at a
	  	 * target in another region.
	  	 */
	  	private boolean makePedCrossDetour;
	  	private Region actTargetRegion;
	  	private Speeds speed;
			private double   stopTime;
			private Perceptions      perception;
      private Perceptions      actualPerception;
	  	
      /**
       * Reset whenever a road or lawn is entered, and set once a border line gives a nonzero
       * chance of wide perception.
       */
      private boolean percSet;
      
	  	
	  	/**
	  	 * Must run before restoreWideViewParameters, which writes these saved values back.
	  	 */
	  	private void saveWideViewParameters() {
	  	  ScanArea sa = agent.getPerceptionArea("scanareas_wide");
        widearc0_r = sa.getArcRadius("cognRight");
        widearc0_d = sa.getArcDirection("cognRight");
        widearc0_a = sa.getArcAngle("cognRight");
        widearc1_r = sa.getArcRadius("cognLeft");
        widearc1_d = sa.getArcDirection("cognLeft");
        widearc1_a = sa.getArcAngle("cognLeft");
	  	}
	  	
	  
	  	
	  	private void restoreWideViewParameters() {
	  	  ScanArea sa = agent.getPerceptionArea("scanareas_wide");
        sa.setArcRadius("cognRight", widearc0_r);
        sa.setArcDirection("cognRight", widearc0_d);
        sa.setArcAngle("cognRight", widearc0_a);
        sa.setArcRadius("cognLeft", widearc1_r);
        sa.setArcDirection("cognLeft", widearc1_d);
        sa.setArcAngle("cognLeft", widearc1_a);
	  	}
	  	
	  	/**
	  	 * Triples both scanareas2 arc radii once and saves the originals; actualPerception stops
	  	 * the factor from being applied again.
	  	 */
	  	private void setWidePerception() {
	  	  if(actualPerception != Perceptions.WIDE) {
          ScanArea sa = agent.getPerceptionArea("scanareas2");
          scanArea20_r = sa.getArcRadius("cognRight");
          scanArea21_r = sa.getArcRadius("cognLeft");
          sa.setArcRadius("cognRight", scanArea20_r*3.0);
          sa.setArcRadius("cognLeft", scanArea21_r*3.0);
          actualPerception = Perceptions.WIDE;
        }
      }
      
      private void setNarrowPerception() {
        if(actualPerception != Perceptions.NARROW) {
          ScanArea sa = agent.getPerceptionArea("scanareas2");
          sa.setArcRadius("cognRight", scanArea20_r);
          sa.setArcRadius("cognLeft", scanArea21_r);
          actualPerception = Perceptions.NARROW;
        }
      }
	  	
		/** Constructor */
		public PlanWalking()
		{
			acc = new ActionAccelerate();
			actions.put("acc_walk",acc);
			reach = new ActionReach();
			actions.put("reach_walk",reach);
			turn = new ActionTurn();
			actions.put("turn_walk",turn);
		}
		
		/**
		 * Starts the plan
		 */
		public void planStart() {
			// wideView is true only when the agent has a scanareas_wide area.
			wideView = false;
		  agent.activatePerceptionArea("scanareas2");
		  if(agent.getPerceptionArea("scanareas_wide") != null) {
        agent.activatePerceptionArea("scanareas_wide");
        wideView = true;
        saveWideViewParameters();
      }
		  startTime = simulationTime;
		  // Caps the speed at 0.2 on leaving a vehicle or starting.
		  if(velocity > 0.2) {
		    velocity = 0.2;
		  }
		  // vmax lies from 4.5 to 5.5 divided by 3.6, about 1.25 to 1.53; vmin is 1/36.
		  vmax = (5.0+Math.random()-0.5)/3.6;
			vmin = 1.0/36.0;
			startPoint = new CartesianPoint(agent.getReferencePoint());
  		if(Math.random() < 0.5) {
  		  speed = Speeds.FAST;
  		} else {
  		  speed = Speeds.SLOW;
  		}
  		// About 15% of walks plan a detour via the crosswalk.
  		makePedCrossDetour = Math.random() < 0.15;
  		actualPerception = Perceptions.NARROW;
  		perception = Perceptions.NARROW;
  		percSet = false;
		}
		
		/**
		 * Stops the plan
		 */
		public void planStop() {
		  setNarrowPerception();
	    agent.deactivatePerceptionArea("scanareas2");
	    if(agent.getPerceptionArea("scanareas_wide") != null) {
        agent.deactivatePerceptionArea("scanareas_wide");
      }
		}
		
		/**
		 * Performs a single simulation step during the plan.
		 */
		public void planStep() {
		  
		  // Shows the target position; with no target the null access throws and the text reads
		  // NULL.
		  try {
  		    ((IDefaultConfigurable)agent).getDOMElement().setAttributeValue("info","ACTTARGET=" + actTarget.getIntX() + ";" + actTarget.getIntY());
  		  } catch(Exception e) {
  		    ((IDefaultConfigurable)agent).getDOMElement().setAttributeValue("info","NULL");
  		  }
  		  
  		  
			
			if(areas != null)
				areas.clear();
			if(neighbors != null)
				neighbors.clear();
				
			
			
			// The left wide arc is aimed at the believed target and reaches 2/sizeFactor beyond
			// it; a visible target then shrinks the right arc to nothing and the left arc to a 0.1
			// rad beam on the target.
			if(wideView) {
			  boolean foundTarget = false;
			  if(actTarget != null) {
			    desiredDirection = agent.getReferencePoint().angleToPoint(actTargetBelief);
			    ScanArea sa = agent.getPerceptionArea("scanareas_wide");
          sa.setArcRadius("cognLeft", agent.getReferencePoint().distanceToPoint(actTargetBelief)+2.0/sizeFactor);
          sa.setArcDirection("cognLeft",agent.getReferencePoint().angleToPoint(actTargetBelief)-direction);
			  }
			  
        ScanArea cognitionArea = agent.getPerceptionArea("scanareas_wide");
  			
        cognitionArea.updateAgentTargets(true, false);
        neighbors = cognitionArea.getAgentTargets(neighbors,"cognLeft","cognRight");
        for (Distance entry : neighbors) { 
          GeomCircle c = (GeomCircle)entry.getTarget();
  
          Entity neighbor = (Entity)c.getOwner();
          if(c.getAgentCategory().is("target")) {
            desiredDirection = agent.getReferencePoint().angleToPoint(c);
            ScanArea sa = agent.getPerceptionArea("scanareas_wide");
            sa.setArcRadius("cognRight", 0.0);
            sa.setArcAngle("cognRight",0.0); 
            sa.setArcRadius("cognLeft", agent.getReferencePoint().distanceToPoint(c)+2.0/sizeFactor);
            sa.setArcDirection("cognLeft",desiredDirection-direction);
            sa.setArcAngle("cognLeft",0.1); 
            // The target counts as reached within 1.6, which is also reported to the wrapper as a
            // COLLISION.
            actTargetReached = entry.getDistance() <= 1.6;
            actTarget = c;
            actTargetName = neighbor.getName();
            actTargetBelief.setPoint(actTarget);
            
            IMessage msg = MessageFactory.getInstance().newInteragentCommunicationMessage(agent.getID(),c.getAgentID());
            msg.addContentItem("get_homeregion", null);
            msg = agent.inquireAgent(neighbor,msg);
            
            Region homeReg = null;
            try {
              homeReg = (Region)msg.getContentItem("get_homeregion");
            } catch(Exception e) {
              e.printStackTrace();
            }
            
            String regType = "";
			
            if(homeReg != null) 
              regType = homeReg.getName() + "=" + CategoryRegistry.getInstance().getCategoryNames(homeReg.getCategory()).toString();
            
            if(stratWr != null) {
              stratWr.addAgentPerceived(simulationTime,entry.getRefInformation(),"APPEAR", neighbor.getID(), "TARGET", 0.0, 0.0, regType);
              if(actTargetReached) {
                stratWr.addAgentPerceived(simulationTime,entry.getRefInformation(),"COLLISION", neighbor.getID(), "TARGET", 0.0, 0.0, regType);
              }  
            }
            actTargetRegion = homeReg;
            
            foundTarget = true;
            
            break;
          }
        }  
        // With no target in view there is a 1% chance per step of a random heading shift of up to
        // 0.25 rad either way; a target just lost draws the detour choice again with chance
        // 0.15+0.6*progress and restores the arcs.
        if(!foundTarget) {
          if(Math.random() < 0.01) {
            desiredDirection += Math.random()/2.0-0.25;
          }
          if(actTarget != null) {
            makePedCrossDetour = Math.random() < (0.15+progress*0.60);
            actTarget = null;
            restoreWideViewParameters();
          }
        }
			}
				
			if(neighbors != null)
        neighbors.clear();
			 
			// Unless boarding, the walker is sent back toward its start point after 2.5 s plus a
			// random amount up to 2.0 s; the random part is drawn anew each step, and resetting
			// startTime starts the count again.
			if((simulationTime-startTime > (2.5+rand.nextDouble()*2.0)) && !getInCar) {
			  stopAction("reach_walk");
			  startTime = simulationTime;
			  reach.setParameters(startPoint);
			  startAction("reach_walk");
			}
			
			// See if current region has changed
			homeRegion = agent.getCurrentRegion();
			// Entering a road sets a heading at right angles to it, minus pi/2 when coming from
			// lawn01 and plus pi/2 otherwise; entering lawn from a road gives wide perception with
			// chance 0.05.
			if (lastRegion != homeRegion) {
			  if(homeRegion != null) {
			    if(homeRegion.getCategory().is("road")) {
			      roadAhead = true;
			      percSet = false;
			      if(lastRegion != null && lastRegion.getName().equals("lawn01")) {
			        roadCrossDirection = homeRegion.getDirection()-Math.PI/2;
			      } else {
              roadCrossDirection = homeRegion.getDirection()+Math.PI/2;
            }
			    } else if(homeRegion.getCategory().is("lawn")) {
			      roadAhead = false;
			      percSet = false;
			      if(lastRegion != null && lastRegion.getCategory().is("road")) {
			        if(Math.random() < 0.05) {
  			        perception = Perceptions.WIDE;
  			      } else {
  			        perception = Perceptions.NARROW;
  			      }          
			      }
			    } 
			    if(stratWr != null && actTarget != null) {
            stratWr.addRegionPerceived(simulationTime,"","ENTER",homeRegion.getID(),CategoryRegistry.getInstance().getCategoryNames(homeRegion.getCategory()).toString());
          }
			  }
				lastRegion = homeRegion;
			}
			
			// Agents counted on each side decide which way avoidance turns.
			int leftCnt = 0;
		  int rightCnt = 0;
		
		  boolean runAway = false;
		  boolean avoidAgent = false;
			ScanArea cognitionArea = agent.getPerceptionArea("scanareas2");
			cognitionArea.updateAgentTargets(true, false);
		  neighbors = cognitionArea.getAgentTargets(neighbors,"cognLeft","cognRight");
		  for (Distance entry : neighbors) { 
		  	GeomCircle c = (GeomCircle)entry.getTarget();

		  	Entity neighbor = (Entity)c.getOwner();
		  	// Other walkers count as obstacles only while no target is tracked.
		  	if(c.getAgentCategory().is("driver") && actTarget == null) {
		  			avoidAgent = true;
		  			if(entry.getRefInformation().equalsIgnoreCase("cognLeft"))
			  			leftCnt++;
			  		else
			  			rightCnt++;
		  	} else if(c.getAgentCategory().is("car") || c.getAgentCategory().is("bus")) {
          // Asks the car for heading, speed, region and whether it wants a holder; the heading and
          // speed casts need both replies to be present.
          IMessage msg = MessageFactory.getInstance().newInteragentCommunicationMessage(agent.getID(),c.getAgentID());
          msg.addContentItem("get_velocity","");
          msg.addContentItem("get_direction","");
          msg.addContentItem("get_homeregion",null);
          msg.addContentItem("REQ_HOLDER","");
          msg = agent.inquireAgent(neighbor,msg);
          
          double dir = ((Double)msg.getContentItem("get_direction")).doubleValue();
          double vel = ((Double)msg.getContentItem("get_velocity")).doubleValue();
          
          Region homeReg = null;
          
          try {
            homeReg = (Region)msg.getContentItem("get_homeregion");
          } catch(Exception e) {
            e.printStackTrace();
          }
          
          String cmd = "";
          String regType = "";
          
          if(homeReg != null)
            regType = CategoryRegistry.getInstance().getCategoryNames(homeReg.getCategory()).toString();
          if(stratWr != null && actTarget != null) {
            cmd = stratWr.addAgentPerceived(simulationTime,entry.getRefInformation(),"APPEAR", neighbor.getID(), "CAR", vel, 0.0, regType);
          }
          
          // The chance to stop for a car faster than 0.8 falls with progress on a detour, from 0.4
          // to 0.05, and rises otherwise, from 0.4 to 0.95; any car that causes no stop sets FAST
          // again.
          double stopProbability = 0.0;
          
          if(makePedCrossDetour) {
            stopProbability = 0.4-progress*0.35;
          } else {
            stopProbability = 0.4+progress*0.55;
          }
          
          if((vel > 0.8) && (Math.random() < stopProbability)) {
              speed = Speeds.STOP;
              stopTime = simulationTime;
          }
          else {
            speed = Speeds.FAST;
          }
          
  				// A car asking for a holder, after 2 s of walking or once boarding has begun,
  				// draws the walker: within 0.1 it stops, takes the car's heading, is admitted,
  				// becomes the driver and rescales; otherwise it walks toward the car.
  				boolean holderWanted = ((Boolean)msg.getContentItem("REQ_HOLDER")).booleanValue();
  				
  				if(holderWanted && (simulationTime-startTime > 2 || getInCar)) {
  				  getInCar = true;
					if(entry.getDistance() < 0.1) {
	    				stopAllActions();
	    				velocity = 0.0;
	    				direction = dir;
	    				msg.addContentItem("ACTION_ADMIT",agent);
	    				msg.addContentItem("REQ_HOLDER","");
	    				msg = agent.inquireAgent(neighbor,msg);
	    				changePlan("driving");
	    				container = (Reactive_Agent)neighbor;
	    				adjustSizeFactor();
	    				return;
					}
					else {				
	    				reach.setParameters(c);
	    				startAction("reach_walk");
					}
				}
  				// Cars faster than 0.4 trigger a turn away; slower ones are avoided by side count
  				// unless the walker is boarding.
  				if(vel > 0.4) {
  					runAway = true;
  				} else {
  				  if(!getInCar)
  				    avoidAgent = true;
  					if(entry.getRefInformation().equalsIgnoreCase("cognLeft"))
  			  		leftCnt++;
  			    else
  			  		rightCnt++;
  				}
			  }
			}
			
			boolean foundBorder = false;
			cognitionArea.updateRegionTargets(true, false);
			areas = cognitionArea.getRegionTargets(areas,"cognLeft","cognRight");
			for (Distance entry : areas) {
				GeomLine c = (GeomLine)entry.getTarget();
				Region r1 = c.getRegion1();
				Region r2 = c.getRegion2();
				// A border within 3.0 is a wall, a side with no region, or, with no target and not
				// on a road, any line that is not between two lawns. The side is chosen when
				// evasion begins and then kept.
				if((entry.getDistance() < 3.0) && ((r1 == null) || (r2 == null) || r1.getCategory().is("wall") || (r2.getCategory().is("wall")) || (actTarget == null && (!r1.getCategory().is("lawn") || !r2.getCategory().is("lawn")) && !homeRegion.getCategory().is("road")))) {
					foundBorder = true;
					roadAhead = false;
					if(!borderEvasion)
						borderLeft = entry.getRefInformation().equalsIgnoreCase("cognLeft");
				}
				// Lines next to crosswalks or roads set the perception width: chance 0.05 of wide
				// near a crosswalk and 0.05+0.95*progress near a road, with r2's category taking
				// precedence over r1's.
				if(pedCrossCenter1 != null && pedCrossCenter2 != null) {
  				double widePerceptionProbability = 0.0;
          if(r1 != null) {
            if(r1.getCategory().is("crosswalk")) {
              widePerceptionProbability = 0.05;
            } else if(r1.getCategory().is("road")) {
              widePerceptionProbability = 0.05+progress*0.95;
            }
          }
          if(r2 != null) {
            if(r2.getCategory().is("crosswalk")) {
              widePerceptionProbability = 0.05;
            } else if(r2.getCategory().is("road")) {
              widePerceptionProbability = 0.05+progress*0.95;
            }
          }
          if(Math.random() < widePerceptionProbability) {
            perception = Perceptions.WIDE;
          } else {
            perception = Perceptions.NARROW;
          }
    			if(widePerceptionProbability > 0.0)
            percSet = true;
  				} else {  				
            // Until both crosswalk centres are known, lines between a crosswalk and lawn01 or
            // lawn02 record them, and this branch leaves percSet unchanged.
            double widePerceptionProbability = 0.0;
            if(r1 != null) {
              if(r1.getCategory().is("crosswalk")) {
                widePerceptionProbability = 0.05;
                if(r2 != null && r2.getName().equals("lawn01")) {
                  pedCrossCenter1 = c.getPCenter();
                } else if(r2 != null && r2.getName().equals("lawn02")) {
                  pedCrossCenter2 = c.getPCenter();
                }
              } else if(r1.getCategory().is("road")) {
                widePerceptionProbability = 0.05+progress*0.95;
              }
            }
            if(r2 != null) {
              if(r2.getCategory().is("crosswalk")) {
                widePerceptionProbability = 0.05;
                if(r1 != null && r1.getName().equals("lawn01")) {
                  pedCrossCenter1 = c.getPCenter();
                } else if(r1 != null && r1.getName().equals("lawn02")) {
                  pedCrossCenter2 = c.getPCenter();
                }
              } else if(r2.getCategory().is("road")) {
                widePerceptionProbability = 0.05+progress*0.95;
              }
            }
            if(Math.random() < widePerceptionProbability) {
              perception = Perceptions.WIDE;
            } else {
              perception = Perceptions.NARROW;
            }
  				}
  			if(stratWr != null && actTarget != null) {
				    if(r1 != null && !r1.getCategory().is("wall"))
				      stratWr.addRegionPerceived(simulationTime,entry.getRefInformation(),"APPEAR",r1.getID(),CategoryRegistry.getInstance().getCategoryNames(r1.getCategory()).toString());
				    if(r2 != null && !r2.getCategory().is("wall"))
              stratWr.addRegionPerceived(simulationTime,entry.getRefInformation(),"APPEAR",r2.getID(),CategoryRegistry.getInstance().getCategoryNames(r2.getCategory()).toString());
        }
			}
			// The wrapper decides after all agents and regions of this step have been reported.
			if(stratWr != null) {
          stratWr.determineAction(simulationTime);
			}
			
			if(!foundBorder)
				borderEvasion = false;
			
			// Steering priority: border evasion, then agent avoidance, then free walking. Each
			// turn step is pi/64, about 2.8 degrees, positive for a border on the left or more
			// agents on the left.
			if(foundBorder) {
				borderEvasion = true;
				if(borderLeft)
					direction += Math.PI/64.0;
				else
					direction -= Math.PI/64.0;
			}
			else if(avoidAgent || runAway) {
				if(leftCnt > rightCnt)
					direction += Math.PI/64.0;
				else
					direction -= Math.PI/64.0;
			} else {
			  				
				// Free way
				if(speed == Speeds.FAST) {
					// Free walking: speed comes from the mode, then the heading is eased toward
					// the road crossing direction, the crosswalk of the current lawn under a
					// detour, or the target.
					velocity = vmax;
				} else if(speed == Speeds.SLOW) {
					velocity = vmax*0.6;
				} else {
				  velocity = 0.0;
				}
				double chgspeed = 1.0;
				if(roadAhead) {
					desiredDirection = roadCrossDirection;
					chgspeed = 5.0;
				} else if(actTarget != null) {
				  if(makePedCrossDetour && actTargetRegion != homeRegion && homeRegion.getCategory().is("lawn")) {
				    chgspeed = 5.0;
				    if(homeRegion.getName().equals("lawn01") && pedCrossCenter1 != null) {
				      desiredDirection = agent.getReferencePoint().angleToPoint(pedCrossCenter1);
				    } else if(homeRegion.getName().equals("lawn02") && pedCrossCenter2 != null) {
              desiredDirection = agent.getReferencePoint().angleToPoint(pedCrossCenter2);
            }
				  } else {
          desiredDirection = agent.getReferencePoint().angleToPoint(actTarget);
				  }
				}
				// direction is wrapped into [-pi, pi] and desiredDirection brought within pi of it
				// before blending. The gain is 0.004*chgspeed per 0.01 s of round; for example, a
				// 1 rad error in a 0.01 s round turns 0.004 rad, or 0.02 rad with chgspeed 5.
				if(direction > Math.PI)
				  direction -= 2*Math.PI;
			  if(direction < -Math.PI) 
			    direction += 2*Math.PI;
			  if(desiredDirection-direction > Math.PI)
			    desiredDirection -= 2*Math.PI;
			  if(desiredDirection-direction < -Math.PI)
          desiredDirection += 2*Math.PI;
				direction += (desiredDirection-direction)*0.004*chgspeed*(roundDuration/0.01);
			} 
			
			
			if(perception != actualPerception) {
  		    if(perception == Perceptions.WIDE) {
  		      setWidePerception();
  		    } else {
  		      setNarrowPerception();
  		    }
  		  }
			
			// STOP lasts 5 simulated seconds before walking resumes at FAST.
			if(speed == Speeds.STOP && (simulationTime - stopTime) > 5) {
				speed = Speeds.FAST;
			}
		}
			
		/** DOM persistence is not supported for this plan. */
		public DOMElement getDOMElement() {return null;}
		public boolean makePersistentDOM(boolean complete) {return false;}
		public boolean setDOMElement(DOMElement element) {return false;}
		public boolean updateDOM(boolean complete) {return false;}
	}
	

private double getRegionDirection(Region region)
{
    // Returns the region's direction unchanged; callers wrap it into the range they need.
    double dir = region.getDirection();
    return dir;
}

	/**
	 * Creates a new driver proactive strategy
	 * 
	 * 
	 */
	public Behavior_Driver()
	{
		// Each plan registers its actions in its constructor; the plan names here are the keys
		// that changePlan uses throughout.
		IBehaviorPlan driving = new PlanDriving();
		IBehaviorPlan changingLane = new PlanChangingLane();
		IBehaviorPlan crossing = new PlanCrossing();
		IBehaviorPlan crossingLights = new PlanCrossingWithTrafficLights();
		IBehaviorPlan walking = new PlanWalking();
		
		plans.put("driving",driving);
		plans.put("change_lane",changingLane);
		plans.put("crossing",crossing);
		plans.put("crossing_trafficlights",crossingLights);
		plans.put("walking",walking);
	}
	
	
	/**
	 * Responds to a query interagent communication message by providing some parameters
	 * 
	 * @param requestMsg The incoming interagent communication message
	 * 
	 * @return The response message with some parameter values injected
	 */
	public IMessage respS_HandleRequest(IMessage requestMsg)
	{
		// Answers other agents' questions with the current region and exit choice, which the
		// crossing plans use for right of way.
		requestMsg.addContentItemCond("get_homeregion",homeRegion);
		requestMsg.addContentItemCond("get_crossingout",crossingOutChoice);
		// SET_CONTAINER assigns the vehicle and rescales sizeFactor and vmax_drive to it.
		if(requestMsg.existContentKey("SET_CONTAINER")) {
      container = (Reactive_Agent)requestMsg.getContentItem("SET_CONTAINER");
      adjustSizeFactor();
    }
		return super.respS_HandleRequest(requestMsg);
	}


	/**
	 * Handles an incoming event
	 * 
	 * @param eventMsg The incoming interagent event message
	 * 
	 * @return True if the message was handled, false otherwise
	 */
	public boolean eventS_HandleExternalEvent(IMessage eventMsg)
  {
    // An ACCIDENT event is reported to the wrapper; with accident reaction on and the own vehicle
    // involved, the agent is released, rescaled to walking size and starts walking.
    if(eventMsg.existContentKey("ACCIDENT")) {
      Entity car =(Entity)eventMsg.getContentItem("ACCIDENT");
      // React on received event
      if(stratWr != null) {
        stratWr.addAgentPerceived(simulationTime,"","COLLISION",car.getID(),"CAR",0.0,0.0,"");
      }
      if(reactOnAccident) {
        if(car == container) {
          // Release agent with its errors
          stopAllActions();
          velocity = 0.0;
          IMessage msg = MessageFactory.getInstance().newInteragentCommunicationMessage(agent.getID(),container.getID());
          msg.addContentItem("ACTION_RELEASE",agent);
          agent.inquireAgent(container,msg);
          container = null;
          adjustSizeFactor();
          changePlan("walking");
        }  
      } 
    }
    
      
    // Invoke parent method
    return super.eventS_HandleExternalEvent(eventMsg);
  }
	
	/**
	 * Executes a new round
	 * 
	 * @param roundNumber The number of the actual simulation round
	 * @param simulationTime The actual simulation time
	 * @param duration Duration of the round
	 * 
	 * @return True if the round was executed successfully, false otherwise
	 */
	public boolean eventS_RoundRun(long roundNumber, double simulationTime, double duration)
	{
	  // The sweep raises the shared progress by 1e-7 per call until it reaches 1.0, which takes
	  // about 10 million calls; with several instances it rises correspondingly faster.
	  if(probabilitySweepTest) {
	    if(progress < 1.0)
	      progress += 1.0e-7;
	    else progress = 1.0;
	  }
	  
	  boolean isPed = false;
		// Start walking if no vehicle is assigned
		if(!planInitializationDone && (container == null)) {
			changePlan("walking");
			isPed = true;
		}
		
		// The wrapper is built once: for a pedestrian if the first round found no vehicle, else
		// for a car; isPed can only be true in that first round.
		if(initializeEMIL) {
		  initializeEMIL = false;
		  
		  System.out.println("................INIT WRAPPER");
		  
		  if(isPed)
        stratWr = new EMILS_Wrapper_Ped();
		  else
  	    stratWr = new EMILS_Wrapper_Car();
  	    
        stratWr.init(agent);
        stratWr.createHighLevelAgent();
		}
		
		planInitializationDone = true;
		
		
		//Invoke parent method
		return super.eventS_RoundRun(roundNumber,simulationTime,duration);
	}
	
	public boolean cognS_Cognize(long roundNumber, double simulationTime)
	{
		// A container ID restored from the DOM becomes a live reference once the intermediary can
		// supply it; the agent is then rescaled.
		if(containerID >= 0 && container == null) {
			container = (Reactive_Agent)agent.getIntermediary().getReference(containerID);
			containerID = -1;
			adjustSizeFactor();
		}
		
	
		return super.cognS_Cognize(roundNumber,simulationTime);
	}
	
	/**
	 * Performs cognition initialization by obtaining a reference to the agent running this strategy
	 * and passing this reference to the active plan
	 * 
	 * @param proactiveAgent Reference to the agent running this strategy
	 * 
	 * @return True if the agent has been obtained succesfully, false otherwise
	 */
	public boolean cognS_Init(Proactive_Agent proactiveAgent) {
    boolean result = super.cognS_Init(proactiveAgent);

    // Every scan area is switched off so that each plan turns on only what it needs; the info
    // attribute holds the plans' status texts.
    adjustSizeFactor();
    proactiveAgent.getDOMElement().addAttribute("info","0");
    proactiveAgent.deactivatePerceptionArea("scanareas0");
    proactiveAgent.deactivatePerceptionArea("scanareas1");
    proactiveAgent.deactivatePerceptionArea("scanareas2");
    if(proactiveAgent.getPerceptionArea("scanareas3")!=null) {
      proactiveAgent.deactivatePerceptionArea("scanareas3");
    }
    if(proactiveAgent.getPerceptionArea("scanareas4")!=null) {
      proactiveAgent.deactivatePerceptionArea("scanareas4");
    }
    if(proactiveAgent.getPerceptionArea("scanareas5")!=null) {
      proactiveAgent.deactivatePerceptionArea("scanareas5");
    }
    if(proactiveAgent.getPerceptionArea("scanareas_wide")!=null) {
      proactiveAgent.deactivatePerceptionArea("scanareas_wide");
    }

    changePlan("driving");

    return result;
  }

	/**
	 * Scale from shape circles: with a vehicle, (polarRad+radius of shape0+polarRad+radius of
	 * shape2)/0.3, for example (0.1+0.05+0.1+0.05)/0.3 = 1.0; walking, the radius of shape1
	 * divided by 0.03, for example 0.03 gives 1.0. vmax_drive then equals sizeFactor.
	 */
	private void adjustSizeFactor() {
    // Accomodate agent sizes
    if(container != null) {
      double c0rad = container.getShape().getCircle("shape0").getPolarRad(); 
      double c0r = container.getShape().getCircle("shape0").getRadius();
      double c2rad = container.getShape().getCircle("shape2").getPolarRad(); 
      double c2r = container.getShape().getCircle("shape2").getRadius();
      
      sizeFactor = (c0rad+c0r+c2rad+c2r)/0.3;
    } else {
      sizeFactor = agent.getShape().getCircle("shape1").getRadius()/0.03;
    }
    vmax_drive = 1.0*sizeFactor;
  }
  
  /**
   * Creates a DOMElement for this object and attaches it to this agent.
   * 
   * @param complete If true the whole content of this instance is serialzed, otherwise only the
   * serialzation of an instance shared by multiple instances is initiated
   * 
   * @return True if the DOM object was created successfully, false otherwise
   */
  public boolean makePersistentDOM(boolean complete)
  {
    // The vehicle ID, or -1 for none, is written only for complete saves; the accident and exit
    // flags and the traced road, written as an empty string when none, follow every time.
    if(complete) {
      if(container != null)
        element.setAttributeValue("container", container.getID()+"");
      else
        element.setAttributeValue("container", "-1");
    }
    element.setAttributeValue("react_on_accident", reactOnAccident+"");
    element.setAttributeValue("do_not_remove", doNotRemove+"");
    if(trafficMap != null) {
      trafficMap.makePersistentDOM(complete);
      if(mapLastRoadStarted != null)
        element.setAttributeValue("last_road", mapLastRoadStarted);
      else
        element.setAttributeValue("last_road", "");
    } 
    return super.makePersistentDOM(complete);
  }
  
  /**
   * Updates an existing representation of this object that has been created using getDOMElement(),
   * or sets the data in case of a 'readonly' element
   * 
   * @param complete If true the whole content of this instance is serialzed, otherwise only the
   * serialzation of an instance shared by multiple instances is initiated
   * 
   * @return True if the DOM object was updated successfully, false otherwise
   */
  public boolean updateDOM(boolean complete)
  {
    // Reads back the flags and the traced road; an empty road string becomes null again.
    reactOnAccident = Boolean.parseBoolean(element.getAttributeValue("react_on_accident"));
    doNotRemove = Boolean.parseBoolean(element.getAttributeValue("do_not_remove"));
    mapLastRoadStarted = element.getAttributeValue("last_road");
    if("".equals(mapLastRoadStarted))
      mapLastRoadStarted = null;
    return super.updateDOM(complete);
  }
  
  /**
   * Initializes an instance of this class and binds it to a DOM object
   * that already exists (treenode mode).
   * 
   * @param element The DOM element to use
   * 
   * @return True if the object was set successfully, false otherwise 
   */
  public boolean setDOMElement(DOMElement element)
  {
    // A missing container attribute means no vehicle; a value is parsed as an integer and resolved
    // later in cognS_Cognize, so a non-numeric value throws here.
    String cont = element.getAttributeValue("container");
    if(cont == null)
      containerID = -1;
    else
      containerID = Integer.parseInt(cont);
    reactOnAccident = Boolean.parseBoolean(element.getAttributeValueEx("react_on_accident", "false"));
    doNotRemove = Boolean.parseBoolean(element.getAttributeValueEx("do_not_remove", "false"));
    // The traffic map is built only when its enabled setting reads true, and the traced road is
    // then restored, with an empty string meaning none.
    if(Boolean.parseBoolean(element.getAttributeValueEx("traffic_map","enabled", "false"))) {
      trafficMap = new TrafficMap();
      trafficMap.setDOMElement(element.getElement("traffic_map"));
      mapLastRoadStarted = element.getAttributeValueEx("last_road", "");
      if("".equals(mapLastRoadStarted))
        mapLastRoadStarted = null;
    }
    
    outStr = "_out";
    inStr = "_in";
    
    // When enabled, the wrapper is built in the first round rather than here.
    if(Boolean.parseBoolean(element.getAttributeValueEx("emil-a_agent", "enabled", "false"))) {
      this.initializeEMIL = true;
    }
      // Invoke parent method
    return super.setDOMElement(element);
  }
	
	
}
