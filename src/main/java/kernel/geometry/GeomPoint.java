package kernel.geometry;

public class GeomPoint extends CartesianPoint implements IGeomReference, IGeomTarget {
	private Object owner = null; // Besitzer dieses Objektes
	private boolean active = true; // Aktivitaetsstatus des Punktes

	/**
	 * Konstruktor um einen Punkt zu erstellen (Referenzpunkt eines Agenten)
	 * @param owner Besitzer
	 * @param x X-Positon
	 * @param y Y-Position
	 */
	public GeomPoint(Object owner, double x, double y) {
		super(x, y);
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
	public boolean isActive() {
		return active;
	}

	/**
	 * Setzt den Punkt auf aktiv oder inaktiv
	 * @param active
	 */
	public void setActive(boolean active) {
		this.active = active;
	}
}
