package emil.agent;

import emil.message.IEMILMessage;

/** Stand-in for the EMIL-S agent engine (emil.*), which cannot be had and is not rebuilt: only the members that TRASS calls. */
public interface IEMILAgent {

	void processMessage(IEMILMessage message);
}
