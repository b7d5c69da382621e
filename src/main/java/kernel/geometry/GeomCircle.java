package kernel.geometry;

import kernel.identification.Category;

/**
 * A circle that can occupy a row as a reference or a column as a target in a DistanceSubTable.
 */
public class GeomCircle extends Circle implements IGeomReference, IGeomTarget {
	protected Object owner = null; // Besitzer dieses Objektes
	/**
	 * -1 and null mean the circle has not been assigned to an agent through setAgent.
	 */
	private int agentID = -1;
	private Category agentCategory = null;
	/**
	 * New circles start active. Inactive ones are skipped by DistanceSubTable.calculate and
	 * getTargets.
	 */
	private boolean active = true; // Aktivitaetsstatus des Kreises

	/**
	 * Konstruktor um einen Kreis zu erstellen
	 * @param owner Besitzer
	 * @param x X-Positon
	 * @param y Y-Position
	 * @param radius Radius des Kreises
	 */
	public GeomCircle(Object owner, double x, double y, double radius) {
		super(x, y, radius);
		this.owner = owner;
	}
	
	/**
	 * Konstruktor zum Erzeugen eines Kreises relativ zu einer absoluten Position
	 * @param owner Besitzer
	 * @param phi Winkel zur Referenz
	 * @param rad Radius
	 * @param refX X-Position der Referenz
	 * @param refY Y-Position der Referenz
	 * @param refAng Richtung der Referenz
	 * @param radius Radius des Kreises
	 */
	public GeomCircle(Object owner, double phi, double rad, double refX, double refY, double refAng, double radius) {
		super(phi, rad, refX, refY, refAng, radius);
		this.owner = owner;
	}

	/**
	 * Zuordnung des Kreises zu einem Agenten.
	 * In der Regel werden nur Agenten mit einem GeomCircle an den Simulationsthread
	 * gemeldet, um die Verwaltung zu erleichtern / Performance zu erhöhen.
	 * @param agentID
	 * @param agentCategory
	 */
	public void setAgent(int agentID, Category agentCategory) {
		this.agentID = agentID;
		this.agentCategory = agentCategory;
	}
	
	/**
	 * Liefert die Category des Agenten (siehe setAgent)
	 * @return Category des Agenten
	 */
	public Category getAgentCategory() {
		return agentCategory;
	}

	/**
	 * Liefert die AgentID (siehe setAgent)
	 * @return AgentID
	 */
	public int getAgentID() {
		return agentID;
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
	 * Setzt den Kreis auf aktiv oder inaktiv
	 * @param active
	 */
	public void setActive(boolean active) {
		this.active = active;
	}
}
