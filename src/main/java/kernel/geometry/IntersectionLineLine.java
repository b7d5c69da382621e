package kernel.geometry;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * Schnitt zweier Liniensegmente in 2D.<br>
 * Hiermit kann zu jedem beliebigen Zeitpunkt nach der Berechnung der Schnittätze der Schnittpunkt oder das Objekt am Schnittpunkt ausgegeben werden.
 *
 */
public class IntersectionLineLine extends Intersection {
	/**
	 * Parametric form: ua and ub are positions along la and lb, both in [0,1] when the point lies
	 * on both segments.
	 */
	private Line la = null;
	private double ua_t = 0.0;
	private double ub_t = 0.0;
	private double u_b = 0.0;
	private double ua = 0.0;
	private double ub = 0.0;
	
	/**
	 * Bestimmung der Schnittpunkte einer Linienobjekts mit einem Linienobjekt.
	 * @param la Linie a
	 * @param lb Linie b
	 * @return true wenn es Schnittpunkte gibt
	 */
	public boolean intersect(Line la, Line lb) {
		setStatus(UNDEFINED);
		this.la = la;
		ua_t = (lb.getP2().getX()-lb.getP1().getX())*(la.getP1().getY()-lb.getP1().getY())-
		       (lb.getP2().getY()-lb.getP1().getY())*(la.getP1().getX()-lb.getP1().getX());
		ub_t = (la.getP2().getX()-la.getP1().getX())*(la.getP1().getY()-lb.getP1().getY())-
			   (la.getP2().getY()-la.getP1().getY())*(la.getP1().getX()-lb.getP1().getX());
		u_b  = (lb.getP2().getY()-lb.getP1().getY())*(la.getP2().getX()-la.getP1().getX())-
			   (lb.getP2().getX()-lb.getP1().getX())*(la.getP2().getY()-la.getP1().getY());
		// u_b is the shared denominator. Zero means the lines have the same direction. Example:
		// (0,0)-(2,2) and (0,2)-(2,0) give ua_t=-4, u_b=-8, so ua=ub=0.5 and the point is (1,1).
		if (u_b != 0){
		    ua = ua_t / u_b;
			ub = ub_t / u_b;
			if (0 <= ua && ua <= 1 && 0 <= ub && ub <= 1){
		        // Intersection
				setStatus(getStatus() | INTERSECTION);
				return true;
		    } else {
		        // No Intersection
				setStatus(getStatus() | NO_INTERSECTION);
		    }
		} else {
		    // With a zero denominator the result is PARALLEL only when both numerators are
		    // nonzero. Otherwise it is COINCIDENT, even when the segments do not overlap.
		    if (ua_t != 0 && ub_t != 0){
		        // The two line segements are parallel
		    	setStatus(getStatus() | PARALLEL);
		    } else {
		        // The two line segments are coincident
		    	setStatus(getStatus() | COINCIDENT);
		    }
		}
		return false;
	}
	
	@Override
	public int getIntersectionStatus() {
		return getStatus();
	}

	
	@Override
	public List<CartesianPoint> getPoints(List<CartesianPoint> resultList) {
        // Without the INTERSECTION flag the caller's list is returned unchanged, or null if none
        // was passed.
        if ((getIntersectionStatus() & INTERSECTION) != 0) {
        	List<CartesianPoint> result = resultList;
        	if (result == null) {
        		result = new ArrayList<CartesianPoint>();
        	}
        	result.add(new CartesianPoint(la.getP1().getX() + ua*(la.getP2().getX()-la.getP1().getX()),
        			la.getP1().getY() + ua*(la.getP2().getY()-la.getP1().getY())));
        	return result;
        } else {
        	return resultList;
        }
	}

}
