package kernel.strategy;

import nordetia.iface.IDefaultConfigurable;

import kernel.Reactive_Agent;
import kernel.communication.IMessage;

/**
 *  Interface IRole
 * 
 *  Encapsulates a system of objects that together model the agent's
 *  involvement in a certain situation, a specific task related to a
 *  certain organization or any other represented concept that involves
 *  information an agent might wittingly or unwittingly acquire during
 *  its interactions.
 *  Virtually all the Reactive_Agent functionalities defined below have to be
 *  forwarded to a role object for processing.
 * 
 */
public interface IRole extends IDefaultConfigurable  {
	/**
	 * Mirrors the agent's round cycle of init, prepare, run, external event and request. The agent
	 * forwards these calls to the role.
	 */
	public boolean role_Init(Reactive_Agent e);
	public boolean role_RoundPrepare(long round, double elapsedTime);
	public boolean role_RoundRun(long round, double elapsedTime, double timeStep);
	public boolean role_HandleExternalEvent(IMessage msg);
	public IMessage role_HandleRequest(IMessage msg);
}//IRole
