/*
 * Declares a region entity with a direction that can be read, set, and flagged valid or invalid.
 */
package kernel.strategy;

/**
 * Interface IRegion.
 * 
 */
public interface IRegion extends IEntity {
	public double getDirection();
	public void setDirection(double _dir);
	public boolean isDirectionValid();
	public void setDirectionValidity(boolean isValid);

}
