/*
 * Pairs a reference shape with a target shape, and subclasses fill in a distance and status flags
 * in calculate. The flags are bits that can be ORed together; for example, INTERSECT with
 * REFCENT_IN_TARGET gives 3. Instances order by distance but compare equal by the identity of
 * their target.
 */
package kernel.geometry;

public abstract class Distance implements Comparable {

	public static final int NONE = 0;
	public static final int INTERSECT = 1;	
	public static final int REFCENT_IN_TARGET = 2; // Reference Point is within Target
	public static final int TARGETCENT_IN_REF = 4; // Target Point is within Reference

	protected IGeomReference reference = null;
	protected IGeomTarget target = null;
	protected double distance = 0.0;
	protected int status = 0;
	private IntersectionLineLine interLL = new IntersectionLineLine();
	private IntersectionCircleLine interCL = new IntersectionCircleLine();
	private String refInformation;
	
	
	public Distance(IGeomReference reference, IGeomTarget target) {
		this.reference = reference;
		this.target = target;
	}

	/**
	 * Compares to other Ressources by distance
	 */
	public int compareTo(Object other) {
		// The argument must be a Distance, or the cast throws ClassCastException.
		if (this.distance < ((Distance) other).distance)
			return -1;
		if (this.distance > ((Distance) other).distance)
			return 1;
		return 0;
	}

	@Override
	public boolean equals(Object obj) {
		// Matches on target identity alone, consistent with hashCode. A null or non-Distance
		// argument throws.
		if (this.target == ((Distance) obj).getTarget())
			return true;
		return false;
	}

	@Override
	public int hashCode() {
		return System.identityHashCode(this.target);
	}

	public abstract void calculate();
	
	public IGeomReference getReference() {
		return this.reference;
	}

	public IGeomTarget getTarget() {
		return this.target;
	}

	public double getDistance() {
		return this.distance;
	}

	public int getStatus() {
		return this.status;
	}	
	
	public IntersectionCircleLine getInterCL() {
		return interCL;
	}
	
	public IntersectionLineLine getInterLL() {
		return interLL;
	}
	
	public String getRefInformation() {
		return refInformation;
	}
	
	protected void setRefInformation(String refInformation) {
		this.refInformation = refInformation;
	}	

}
