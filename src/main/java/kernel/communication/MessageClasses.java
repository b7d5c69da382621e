package kernel.communication;

/**
 * 
 * Enumeration of common constants to determine a Messages purpose. 
 * Some classes are already reserved for internal usage. 
 *
 */
public enum MessageClasses
{
	UNSPECIFIED,
	ERROR,
	/**
	 * An intermediary stops its worker thread after routing a message of this class.
	 */
	TERMINATE,
	TIMER,
	TIMER_CONTROL,
	CONTROL, 
	COMMUNICATION,
	EVENT,
	OUTPUT
}
