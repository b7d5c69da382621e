package kernel.geometry;

import java.util.List;

/**
 * Status values are single bits so they can be combined with | and tested with &.
 */
public abstract class Intersection {
	public static final int UNDEFINED 		= 0; // Nichts gemacht...
	public static final int NO_INTERSECTION = 1; // Normal: kein Schnittpunkt im Segment
	public static final int INTERSECTION 	= 2; // Es gibt Schnittpunkte im Segment
	public static final int OUTSIDE 		= 4; // Spezialfall: Kreis außerhalb des Linienobjektes
	public static final int INSIDE			= 8; // Spezialfall: Kreis ganz auf dem Linienobjekt
	public static final int TANGENT			= 16; // Linie tangiert nur Kreis
	public static final int COINCIDENT		= 32; // Linie liegt in Kreis
	public static final int PARALLEL		= 64; // Linie verlaufen parallel
	/**
	 * Set by preIntersect. getIntersectionStatus then derives the remaining flags on demand.
	 */
	public static final int _PRECALCULATED  = 32768; // nur für interne Verwendung; Ergebnis noch nicht berechnet
	
	/**
	 * Liefert zurück, ob und wenn ja wie sich die beiden Geraden schneiden
	 * @return int (s.o.)
	 */
	public abstract int getIntersectionStatus();
	
	/**
	 * Liefert alle Schnittpunkte zwischen einer Linie und einem Kreis
	 * @return Punkt mit den Schnittpunkten
	 */
	public List<CartesianPoint> getPoints() {
		return getPoints(null);
	}
	
	/**
	 * Liefert die Schnittpunkte in einem geliefertem List-Objekt zurück
	 * @param resultList Liste in dem das Ergebnis gespeichert wird (kann auch null sein)
	 * @return Liste mit den Punkten
	 */
	public abstract List<CartesianPoint> getPoints(List<CartesianPoint> resultList);
	
	/**
	 * Stays UNDEFINED (0) until a subclass stores a result.
	 */
	private int status = UNDEFINED;
	/**
	 * Liefert den Status zurück 
	 * @return Status
	 */
	protected int getStatus() {
		return status;
	}
	
	/**
	 * Setzt den Status neu
	 * @param status
	 */
	protected void setStatus(int status) {
		this.status = status;
	}
}
