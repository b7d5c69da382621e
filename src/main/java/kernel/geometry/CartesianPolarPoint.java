/*
 * Keeps a point's cartesian x,y in step with polar coordinates (phi, rad), measured from a
 * reference point and a rotation angle. Changing x,y recomputes the polar values. Changing the
 * polar values or the reference recomputes x,y, so moving the reference drags the point along.
 * Example: point (1,1) with reference (0,0) and angle π/2 gives phi −π/4 and rad √2.
 */
package kernel.geometry;

public class CartesianPolarPoint extends CartesianPoint {

	protected double polarPhi = 0.0; // Radians
	protected double polarRad = 0.0; // Distance
	// Polar -> Cartesian
	protected double polRefX = 0.0; // X-Ref Coordinate  	-> 0 => Absolut Cartesian
	protected double polRefY = 0.0; // Y-Ref Coordinate  	-> 0 => Absolut Cartesian
	protected double polRefAngle = 0.0; // Radians -> Rotate polarcoordinate-system
	
	public CartesianPolarPoint(double x, double y) {
		super(x, y);
		this.calcPolar();
	}
	
	public CartesianPolarPoint(CartesianPoint p) {
		super(p);
		this.calcPolar();		
	}

	/**
	 * Takes the polar values as given, without normalising, and derives x,y from them.
	 */
	public CartesianPolarPoint(double phi, double rad, double refX, double refY, double refAng) {
		super(0, 0);
		this.polarPhi = phi;
		this.polarRad = rad;
		this.polRefX = refX;
		this.polRefY = refY;
		this.polRefAngle = refAng;
		this.calcCartesian();
	}
	
	private void calcPolar() {	
		double xx = this.getX() - this.polRefX;
		double yy = this.getY() - this.polRefY;		    
		// The result is not wrapped back into −π to π after subtracting the reference angle.
		this.polarPhi  = Math.atan2(yy, xx) - this.polRefAngle;
		this.polarRad = Math.sqrt(xx * xx + yy * yy);
	}

	private void calcCartesian() {			
		// Calls the base setPoint on purpose. The override would recompute phi and rad from the
		// result and replace the given ones; for example, a negative rad would come back positive.
		super.setPoint(
			this.polRefX + this.polarRad * Math.cos(this.polarPhi + this.polRefAngle),
			this.polRefY + this.polarRad * Math.sin(this.polarPhi + this.polRefAngle)
		);	
	}
	
	/**
	 * Each cartesian setter and move keeps the reference fixed and recomputes phi and rad.
	 */
	@Override
	public CartesianPolarPoint setX(double px) {
		super.setX(px);
		this.calcPolar();
		return this;
	}
	@Override
	public CartesianPolarPoint setY(double py) {
		super.setY(py);
		this.calcPolar();
		return this;
	}	
	
	@Override
	public CartesianPolarPoint setPoint(double px, double py) {
		super.setPoint(px, py);
		this.calcPolar();
		return this;
	}
	
	@Override
	public CartesianPolarPoint moveX(double dx) {
		super.moveX(dx);
		this.calcPolar();
		return this;
	}
	
	@Override
	public CartesianPolarPoint moveY(double dy) {
		super.moveY(dy);
		this.calcPolar();
		return this;
	}	
	
	@Override
	public CartesianPolarPoint move(double dx, double dy) {
		super.move(dx, dy);
		this.calcPolar();
		return this;
	}	
	
	public CartesianPolarPoint setPolar(double phi, double rad) {
		this.polarPhi = phi;
		this.polarRad = rad;
		this.calcCartesian();
		return this;
	}
	
	/**
	 * Keeps phi and rad and moves x,y. To keep a cartesian position while changing the reference,
	 * call setPoint afterwards.
	 */
	public CartesianPolarPoint setPolarRefPoint(double refX, double refY) {
		this.polRefX = refX;
		this.polRefY = refY;
		this.calcCartesian();
		return this;
	}	
	
	public CartesianPolarPoint setPolarRefAngle(double refAng) {
		this.polRefAngle = refAng;
		this.calcCartesian();
		return this;
	}

	public CartesianPolarPoint setPolarRef(double refX, double refY, double refAng) {
		this.polRefX = refX;
		this.polRefY = refY;
		this.polRefAngle = refAng;
		this.calcCartesian();
		return this;
	}	
	
	public double getPolarPhi() {
		return this.polarPhi;
	}

	public double getPolarRad() {
		return this.polarRad;
	}
	
}
