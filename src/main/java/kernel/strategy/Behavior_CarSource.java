/*
 * A proactive strategy that checks the agent's "scanareas0" perception area on each cognition
 * step. It sends the agent a message to itself carrying the "areaisempty" flag only when the area
 * changes between empty and occupied. Because empty starts true, no message goes out until the
 * area first becomes occupied.
 */
package kernel.strategy;

import java.util.Collection;

import kernel.Entity;
import kernel.communication.IMessage;
import kernel.communication.MessageFactory;
import kernel.geometry.Distance;
import kernel.geometry.ScanArea;

public class Behavior_CarSource extends DefaultProactiveStrategy {
	
	private Collection<Distance> neighbors = null;
	boolean empty = true;


	public boolean cognS_Cognize( long roundNumber, double simulationTime ) {

		ScanArea cognitionArea = this.agent.getPerceptionArea("scanareas0");


		cognitionArea.updateAgentTargets( false, false );
		// The same collection is passed back in on every call, starting from null on the first
		// one, and is cleared at the end of the step so targets do not carry over into the next
		// round.
		neighbors = cognitionArea.getAgentTargets( neighbors );
		if (neighbors.isEmpty() )  {
			if (!empty) {
				empty = true;
				IMessage msg = MessageFactory.getInstance().newInteragentCommunicationMessage(
						this.agent.getID(),
						this.agent.getID() );
				
				msg.addContentItem("areaisempty", empty );
				msg = this.agent.inquireAgent( (Entity) this.agent, msg );
			}

		} else {
			if (empty)  {
				empty = false;
				IMessage msg = MessageFactory.getInstance().newInteragentCommunicationMessage(
						this.agent.getID(),
						this.agent.getID() );
				
				msg.addContentItem("areaisempty", empty );
				msg = this.agent.inquireAgent( (Entity) this.agent, msg );
			}
			
		}
		neighbors.clear();

		// The base step refreshes the cached velocity and direction and advances the active plan.
		return super.cognS_Cognize( roundNumber, simulationTime );
		
	}
		

}
