/*
 * Marker type with no members, implemented by Timer.
 */
package kernel.control;

public interface ITimer {
}
