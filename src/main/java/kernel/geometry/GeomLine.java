package kernel.geometry;

import kernel.Region;
import kernel.identification.Category;

/**
 * A segment that can only be a target, never a reference. It records up to two regions that it
 * connects.
 */
public class GeomLine extends Line implements IGeomTarget {
	private Object owner = null;
	/**
	 * Starts active. setActive(false) excludes the line from DistanceSubTable.calculate and
	 * getTargets.
	 */
	private boolean active = true;
	private Region region1 = null;
	private Region region2 = null;

	/**
	 * Konstruktor für ein GeomLine
	 * @param owner Besitzer
	 * @param p1x X-Koordinate von Punkt 1
	 * @param p1y Y-Koordinate von Punkt 1
	 * @param p2x X-Koordinate von Punkt 2
	 * @param p2y Y-Koordinate von Punkt 2
	 */
	public GeomLine(Object owner, double p1x, double p1y, double p2x, double p2y) {
		super(p1x, p1y, p2x, p2y);
		this.owner = owner;
	}
	
	/**
	 * Konstruktor für ein GeomLine
	 * @param owner Besitzer
	 * @param p1 Punkt 1 (CartesianPoint)
	 * @param p2 Punkt 2 (CartesianPoint)
	 */
	public GeomLine(Object owner, CartesianPoint p1, CartesianPoint p2) {
		super(p1, p2);
		this.owner = owner;
	}

	/* (non-Javadoc)
	 * @see kernel.geometry.IGeomObject#getOwner()
	 */
	public Object getOwner() {
		return owner;
	}

	/* (non-Javadoc)
	 * @see kernel.geometry.IGeomObject#isActive()
	 */
	@Override
	public boolean isActive() {
		return active;
	}

	/**
	 * Fuegt eine Region hinzu, die diese Linie verbindet
	 * @param region
	 * @return false wenn bereits zwei Regionen zugeordnet sind, da die
	 * 			Linie nur zwei verbinden kann
	 */
	public boolean addRegion(Region region) {
		// Fills region1 first, then region2. A third call changes nothing and returns false.
		// Adding the same region twice fills both slots with it.
		if (this.region1 == null) {
			this.region1 = region;
			return true;
		} else if (this.region2 == null) {
			this.region2 = region;
			return true;
		}
		return false;
	}
	
	/**
	 * ID von der ersten verbundenen Region
	 * @return int
	 */
	public int getRegion1ID() {
		// -1 when no region has been added yet.
		if (this.region1 != null)
			return region1.getID();
		return -1;
	}
	
	/**
	 * ID von der zweiten verbundenen Region
	 * @return int
	 */
	public int getRegion2ID() {
		if (this.region2 != null)
			return region2.getID();
		return -1;
	}
	
	/**
	 * Kategorie/Label des ersten verbundenen Regionsobjektes
	 * @return Label
	 */
	public Category getRegion1Category() {
		// null when no region has been added yet.
		if (this.region1 != null)
			return region1.getCategory();
		return null;
	}
	
	/**
	 * Kategorie/Label des zweiten verbundenen Regionsobjektes
	 * @return Label
	 */
	public Category getRegion2Category() {
		if (this.region2 != null)
			return region2.getCategory();
		return null;
	}
	
	/**
	 * Gibt das erste Regionsobjekt zurück
	 * @return Region
	 */
	public Region getRegion1() {
		return region1;
	}
	
	/**
	 * Gibt das zweite Regionsobjekt zurück
	 * @return Region
	 */
	public Region getRegion2() {
		return region2;
	}	
	
	/**
	 * Setzt die Linie auf aktiv oder inaktiv
	 * @param active
	 */
	public void setActive(boolean active) {
		this.active = active;
	}
}
