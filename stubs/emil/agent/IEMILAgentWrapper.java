package emil.agent;

import emil.message.IEMILMessage;

/** Stand-in for the EMIL-S agent engine (emil.*), which cannot be had and is not rebuilt: only the members that TRASS calls. */
public interface IEMILAgentWrapper {

	IEMILAgent getEMILAgent();

	default void setEMILAgent(IEMILAgent agent) {
	}

	boolean sendMessage(IEMILMessage message);

	boolean createHighLevelAgent();
}
