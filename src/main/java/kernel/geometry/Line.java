/*
 * Holds a segment from p1 to p2 and computes its midpoint, a point perpendicular to it at p1, and
 * that point's direction once at construction; isRightHandSide uses the perpendicular to tell
 * which side of the line a point lies on.
 */
package kernel.geometry;

public class Line {
	private CartesianPoint p1, p2;
	private CartesianPoint pCenter;
	private CartesianPoint pOrtho;
	private double orthoDirection;
	
	public Line(double p1x, double p1y, double p2x, double p2y) {
		p1 = new CartesianPoint(p1x, p1y);
		p2 = new CartesianPoint(p2x, p2y);
		initData();
	}
	
	public Line(CartesianPoint p1, CartesianPoint p2) {
		this.p1 = new CartesianPoint(p1);
		this.p2 = new CartesianPoint(p2);
		initData();
	}
	
	private void initData() {
		pCenter = p1.getLerp(p2, 0.5);
		
		// p2 um 90 Grad um p1 drehen, um einen orthogonalen Punkt zu erhalten
		double s = Math.sin(Math.PI/2);
		double c = Math.cos(Math.PI/2);
		
		// With s = 1 and c near 0, this rotates p2 by 90 degrees counterclockwise about p1: p1 =
		// (0,0), p2 = (1,0) gives pOrtho ≈ (0,1).
		double x = p2.getX()*c - p2.getY()*s - c*p1.getX() + s*p1.getY() + p1.getX();
		double y = p2.getX()*s + c*p2.getY() - s*p1.getX() + c*p1.getY() + p1.getY();
		pOrtho = new CartesianPoint(x, y);
		
		orthoDirection = p1.angleToPoint(pOrtho);
	}
	
	public CartesianPoint getP1() {
		return p1;
	}

	public CartesianPoint getP2() {
		return p2;
	}
	
	public double getP1X() {
		return p1.getX();
	}
	
	public double getP2X() {
		return p2.getX();
	}
	
	public double getP1Y() {
		return p1.getY();
	}
	
	public double getP2Y() {
		return p2.getY();
	}
	
	public double getDirection() {
		return p1.angleToPoint(p2);
	}
	
	public CartesianPoint getPCenter() {
		return new CartesianPoint(pCenter);
	}
	
	public CartesianPoint getPOrtho() {
		return new CartesianPoint(pOrtho);
	}
	
	public double getOrthoDirection() {
		return orthoDirection;
	}
	
	public boolean isRightHandSide(CartesianPoint p) {
		try {	
			double wx = p.getX() - p1.getX();
			double wy = p.getY() - p1.getY();
			
			double vx = pOrtho.getX() - p1.getX();
			double vy = pOrtho.getY() - p1.getY();
			
			// Cosine between p − p1 and the perpendicular; only its sign matters: p1 = (0,0), p2 =
			// (1,0), p = (0,-1) gives -1, so false.
			double help = (wx*vx + wy*vy)/(Math.sqrt(wx*wx+wy*wy)*Math.sqrt(vx*vx+vy*vy));

			if (help < 0) {
				return false;
			} else {
				return true;
			}
		} catch (Exception e) {
			return false;
		}
	}
}
