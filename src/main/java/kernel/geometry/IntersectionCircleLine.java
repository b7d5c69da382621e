package kernel.geometry;

import java.util.ArrayList;
import java.util.List;

/**
 * Solves |P1 + u(P2-P1) - cm|^2 = cr^2, i.e. a*u^2 + b*u + cc = 0. A root u in [0,1] lies on the
 * segment.
 */
public class IntersectionCircleLine extends Intersection {
    private Line l = null;
    private double a = 0.0;
    private double b = 0.0;
    private double cc = 0.0;
    private double deter = 0.0;
    private double e = 0.0;
    private double u1 = -1.0;
    private double u2 = -1.0;
    private CartesianPoint cm = null;
    
    /**
     * Testet, ob ein Kreis eine Linie schneiden wird. Dabei wird die eigentliche Intersect-Funktion noch nicht
     * aufgerufen, sondern nur ein ueberschlaegiges Ergebnis zurueckgegeben. Dies kann bei mehreren Linien im Umfeld
     * eine gewisse Leistungssteigerung bringen, da keine genauen Schnittpunkte berechnet werden.
     * 
     * Danch sollte man entweder ueber intersect() den genauen Wert errechnen lassen oder man bricht vollstaendig ab.
     * @param cm
     * @param cr
     * @param l
     * @return true: es wird einen Schnitt geben, ansonsten: es gibt keinen Schnitt.
     */
    public boolean preIntersect(CartesianPoint cm, double cr, Line l) {
        this.cm = cm;
        setStatus(_PRECALCULATED);
        this.l = l;
        // a is the squared segment length, b and cc the remaining quadratic coefficients.
        a = (l.getP2().getX()-l.getP1().getX())*(l.getP2().getX()-l.getP1().getX())+
        (l.getP2().getY()-l.getP1().getY())*(l.getP2().getY()-l.getP1().getY());
        b = 2*((l.getP2().getX()-l.getP1().getX())*(l.getP1().getX()-cm.getX())+
        (l.getP2().getY()-l.getP1().getY())*(l.getP1().getY()-cm.getY()));
        cc = (cm.getX()*cm.getX()+cm.getY()*cm.getY()+l.getP1().getX()*l.getP1().getX()+
        l.getP1().getY()*l.getP1().getY()-2*(cm.getX()*l.getP1().getX()+
        cm.getY()*l.getP1().getY())-cr*cr);
        deter = b*b-4*a*cc;
        // Only a positive discriminant counts. A tangent (discriminant 0) returns false here.
        if (deter > 0.0) {
            return true;
        } else {
            return false;
        }
    }
    /**
     * Bestimmung der Schnittpunkte einer Kreisgeometrie mit einem Linienobjekt.
     * @param cm Mittelpunkt des Kreises
     * @param cr Radius des Kreises
     * @param l Linie
     * @return true wenn es Schnittpunkte gibt oder die Linie ganz im Kreis liegt
     */
    public boolean intersect(CartesianPoint cm, double cr, Line l) {
        this.cm = cm;
        // Resets the status so that flags from an earlier call, including _PRECALCULATED, are
        // dropped.
        setStatus(UNDEFINED);
        this.l = l;

        a = (l.getP2().getX()-l.getP1().getX())*(l.getP2().getX()-l.getP1().getX())
        		+ (l.getP2().getY()-l.getP1().getY())*(l.getP2().getY()-l.getP1().getY());
        b = 2*((l.getP2().getX()-l.getP1().getX())*(l.getP1().getX()-cm.getX())
        		+ (l.getP2().getY()-l.getP1().getY())*(l.getP1().getY()-cm.getY()));
        cc = (cm.getX()*cm.getX()+cm.getY()*cm.getY()+l.getP1().getX()*l.getP1().getX()
        		+ l.getP1().getY()*l.getP1().getY()-2*(cm.getX()*l.getP1().getX()
        		+ cm.getY()*l.getP1().getY())-cr*cr);
        // Example: segment (0,0)-(2,0) and circle at (1,0) with radius 1 give a=4, b=-4, cc=0,
        // deter=16, so u1=1 and u2=0.
        deter = b*b-4*a*cc;

        if (deter < 0.0) {
            setStatus(getStatus() | OUTSIDE);
        } else if (deter == 0.0) {
            /* Tangent intersection  */
            setStatus(getStatus() | TANGENT);
        } else {
            e = Math.sqrt(deter);
            u1 = (-b+e)/(2*a);
            u2 = (-b-e)/(2*a);

            // Both roots are off the segment. If they are on the same side, the segment is wholly
            // outside. If they straddle it, the segment is wholly inside the circle, which also
            // returns true.
            if (((u1 < 0) || (u1 > 1.0)) && ((u2 < 0) || (u2 > 1.0))) {
                if (((u1 < 0.0) && (u2 < 0.0)) || ((u1 > 1.0) && (u2 > 1.0))) {
                    setStatus(getStatus() | OUTSIDE);
                } else {
                    setStatus(getStatus() | INSIDE);
                    return true;
                }
            } else {
                setStatus(getStatus() | INTERSECTION);
                return true;
            }
        }
        return false;
    }
    @Override
    public int getIntersectionStatus() {
        // After preIntersect the flags are derived on every call. _PRECALCULATED stays set, so the
        // same flags are OR-ed in again.
        if ((getStatus() & _PRECALCULATED) != 0) {
            if (deter < 0.0) {
                setStatus(getStatus() | OUTSIDE);
            } else if (deter == 0.0) {
                /* Tangent intersection  */
                setStatus(getStatus() | TANGENT);
            } else {
                e = Math.sqrt(deter);
                u1 = (-b+e)/(2*a);
                u2 = (-b-e)/(2*a);

                if (((u1 < 0) || (u1 > 1.0)) && ((u2 < 0) || (u2 > 1.0))) {
                    if (((u1 < 0.0) && (u2 < 0.0)) || ((u1 > 1.0) && (u2 > 1.0))) {
                        setStatus(getStatus() | OUTSIDE);
                    } else {
                        setStatus(getStatus() | INSIDE);
                    }
                } else {
                    setStatus(getStatus() | INTERSECTION);
                }
            }        	
        }
        return getStatus();
    }    

    @Override
    public List<CartesianPoint> getPoints(List<CartesianPoint> resultList) {
        List<CartesianPoint> result = resultList;
    	if (result == null) {
    		result = new ArrayList<>();
    	}
        // Only roots within [0,1] are added, so a segment ending inside the circle yields a single
        // point.
        if ((getIntersectionStatus() & INTERSECTION) != 0) {
            if ((0<=u1) && (u1<=1.0))
            	result.add(l.getP1().getLerp(l.getP2(), u1));
            if ((0<=u2) && (u2<=1.0))
            	result.add(l.getP1().getLerp(l.getP2(), u2));
        }
        return result;
    }
    
    /**
     * Liefert die minimale Distanz zur Linie, sie es auch eventuell nicht geschnitten wurde 
     * (um eine Entfernung zur Linie außerhalb der Strecke zu bestimmen)
     * @return Wert
     */
    public double getDistance() {
        if ((getIntersectionStatus() & INTERSECTION) != 0) {
            // The midpoint of the two roots is the point of the infinite line nearest the centre;
            // it may lie beyond the segment ends. For u1=1 and u2=0 it is u=0.5.
            double u = u1+(u2-u1)/2;
            CartesianPoint pnext = l.getP1().getLerp(l.getP2(), u);
            return cm.distanceToPoint(pnext);
        // Line liegt im Kreis
        } else if ((getIntersectionStatus() & INSIDE) != 0) {
            return cm.distanceToPoint(l.getPCenter());
        } else {
            // Double.MAX_VALUE for outside, tangent, or before any computation.
            return Double.MAX_VALUE;
        }
    }
}
