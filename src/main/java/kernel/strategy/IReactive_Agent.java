package kernel.strategy;

import kernel.Region;
import kernel.geometry.CommunicationArea;
import kernel.geometry.GeomPoint;
import kernel.geometry.Shape;

/**
 * Interface IReactive_Agent
 *   Interface for all reactive agent implementations
 * 
 */
public interface IReactive_Agent extends IEntity {   
    // ----- Movement -----
    /** GetDirection
     * Gets the direction of the entity
     * @pre     true
     * @post    true
     * @state   none
     */
    public double getDirection();
    /** SetDirection
     * Sets the direction of the entity
     * @pre     true
     * @post    true
     * @state   none
     */  
    public void setDirection(double _dir);  
    /** GetVelocity
     * Returns the current value of the velocity.
     * @pre     true
     * @post    true
     * @state   none
     */
    public double getVelocity();
    /** SetVelocity
     * Sets the velocity to a new value.
     * @pre     true
     * @post    true
     * @state   none
     */
    public void setVelocity(double newv);
    
    /** Accelerate
     * 
     *   Changes the velocity of the entity
     *         
     * @pre true
     * @post true
     */
    public void accelerate(double amount);
    
    // Reference point of entity.
    public GeomPoint getReferencePoint();
    /**
     * Gives the region the entity currently lies in and its id. Shape and communication area
     * describe the entity's geometry.
     */
    public Region getCurrentRegion();
    public int getCurrentRegionID();
    public Shape getShape();
    public CommunicationArea getCommunicationArea();
}
