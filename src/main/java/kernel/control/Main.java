package kernel.control;

/**
 * Start class of the Traffic Simulator: the Controller builds its window on its own thread.
 */
public class Main
{
	public static void main(String[] args)
	{
		Controller.getInstance();
	}
}
