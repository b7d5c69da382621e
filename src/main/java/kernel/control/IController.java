/*
 * Exposes one query: whether the implementing controller is currently running.
 */
package kernel.control;

public interface IController {

	public boolean isRunning();
	
}
