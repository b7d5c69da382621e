package kernel.communication;

/**
 * 
 * Enumeration of different Message types defining how the targets of a
 * message are addressed.
 * 
 */
public enum MessageTypes
{
	/**
	 * The intermediaries route UNICAST, MULTICAST and BROADCAST types; any other type is dequeued
	 * without being forwarded.
	 */
	INVALID, // Default type
	UNICAST, // Normal message to a specified target
	ANYCAST_LOCAL, // Message to any single one of multiple possible targets in this world
	ANYCAST_GLOBAL, // Message to any single one of multiple possible targets everywhere
	MULTICAST_LOCAL, // Send message to group of multiple targets specified in a category, all restricted to this world
	MULTICAST_GLOBAL, // Send message to group of multiple targets specified in a category, also beyond this world
	BROADCAST_LOCAL, // Send message to all targets within a world
	BROADCAST_GLOBAL, // Send message to all targets, also beyond this world
	
	//Special Type meant for return messages via Intermediaries
	RETURN
}
