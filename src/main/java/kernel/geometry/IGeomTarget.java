package kernel.geometry;

/**
 * Marker interface for objects that may occupy a column of a DistanceSubTable.
 */
public interface IGeomTarget extends IGeomObject {
	// Kein Code!
}
