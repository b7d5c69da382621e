/*
 * Adds a radius to a polar-aware point, inheriting all position logic. The radius is stored as
 * given, with no check on zero or negative values.
 */
package kernel.geometry;

public class Circle extends CartesianPolarPoint {
	
	protected double radius = 0.0;
	
	public Circle(double x, double y, double radius) {
		super(x, y);
		this.radius = radius;
	}
	
	public Circle(CartesianPoint p, double radius) {
		super(p);
		this.radius = radius;
	}
	
	public Circle(double phi, double rad, double refX, double refY, double refAng, double radius) {
		super(phi, rad, refX, refY, refAng);
		this.radius = radius;
	}

	
	public double getRadius() {
		return this.radius;
	}
	
	public int getIntRadius() {
		// Rounds halves upward, as getIntX does.
		return (int)Math.round(this.radius);
	}
	
	public void setRadius(double radius) {
		this.radius = radius;
	}
}
