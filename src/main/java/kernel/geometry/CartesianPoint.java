/*
 * A mutable 2D point whose setters and moves change it in place and return it for chaining. The
 * angle and distance helpers measure from this point to another one. The angles come from
 * Math.atan2 in radians, in the range −π to π; for example, from (0,0) to (0,1) the angle is π/2.
 */
package kernel.geometry;

public class CartesianPoint {

	private double x = 0.0;
	private double y = 0.0;
	
	public CartesianPoint(double x, double y) {
		this.x = x;
		this.y = y;		
	}
	
	public CartesianPoint(CartesianPoint p) {
		this.x = p.getX();
		this.y = p.getY();		
	}
	
	public double getX() {
		return this.x;
	}
	public double getY() {
		return this.y;
	}	
	public int getIntX() {
		// Math.round rounds halves upward: 2.5 becomes 3 and −2.5 becomes −2.
		return (int)Math.round(this.x);
	}
	public int getIntY() {
		return (int)Math.round(this.y);
	}
	public CartesianPoint setX(double x) {
		this.x = x;
		return this;
	}
	public CartesianPoint setY(double y) {
		this.y = y;
		return this;
	}
	
	public CartesianPoint setPoint(double x, double y) {
		this.x = x;
		this.y = y;
		return this;
	}
	
	public CartesianPoint setPoint(CartesianPoint p) {
		return setPoint(p.getX(), p.getY());
	}
	
	public CartesianPoint moveX(double dx) {
		this.x += dx;
		return this;
	}

	public CartesianPoint moveY(double dy) {
		this.y += dy;
		return this;
	}
	
	public CartesianPoint move(double dx, double dy) {
		this.x += dx;
		this.y += dy;
		return this;
	}
	
	public double angleToPoint(double x, double y) {
		double xx = x - this.x;
		double yy = y - this.y;
		return Math.atan2(yy, xx);
	}
	
	public double angleToPoint(CartesianPoint p) {
		double xx = p.getX() - this.x;
		double yy = p.getY() - this.y;
		return Math.atan2(yy, xx);
	}	

	public double distanceToPoint(double x, double y) {
		double xx = x - this.x;
		double yy = y - this.y;
		return Math.sqrt(xx * xx + yy * yy);
	}
	
	public double distanceToPoint(CartesianPoint p) {
		double xx = p.getX() - this.x;
		double yy = p.getY() - this.y;
		return Math.sqrt(xx * xx + yy * yy);
	}	
	
	/**
	 * Changes this point in place through setPoint, so a subclass override of setPoint also runs.
	 * Example: from (0,0) toward (2,4) with t = 0.5 the point becomes (1,2).
	 */
	public void lerp(CartesianPoint p, double t) {
		setPoint(this.x + (p.x - this.x) * t, this.y + (p.y - this.y) * t);
	}

	/**
	 * Builds a new point and leaves this one untouched. A t outside 0 to 1 extrapolates beyond
	 * either end.
	 */
	public CartesianPoint getLerp(CartesianPoint p, double t) {
		return new CartesianPoint(this.x + (p.x - this.x) * t, this.y + (p.y - this.y) * t);
	}	
}
