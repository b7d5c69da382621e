package kernel.geometry;

/**
 * Marker interface for objects that may occupy a row of a DistanceSubTable.
 */
public interface IGeomReference extends IGeomObject {
	// Kein Code!
}
