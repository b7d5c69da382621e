package kernel.geometry;

/**
 * Common base of references and targets. DistanceSubTable skips every object whose isActive()
 * returns false.
 */
public interface IGeomObject {
	/**
	 * Liefert den Besitzer des geometrischen Objektes
	 * Dies kann einer Region, einem Agenten oder Point of Interest zugeordnet werden
	 * @return Besitzer
	 */
	public Object getOwner(); 

	/**
	 * Liefert true wenn das Objekt noch benutzt wird oder false wenn es nicht 
	 * mehr benutzt wird und aus der Liste entfernt werden kann
	 * @return Aktivitaetsstatus
	 */
	public boolean isActive();
}
