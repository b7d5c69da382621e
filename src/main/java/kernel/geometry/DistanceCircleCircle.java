/*
 * Compares two circles owned by different owners by the distance between their centres, and sets
 * flags from the two radii.
 */
package kernel.geometry;

public class DistanceCircleCircle extends Distance {

	public DistanceCircleCircle(IGeomReference reference, IGeomTarget target) {
		super(reference, target);
	}

	public void calculate() {
		this.status = NONE;
		// The distance between oneself is not legal.
		if (this.reference.getOwner() != this.target.getOwner()) {
			this.distance = ((GeomCircle) this.reference)
					.distanceToPoint((GeomCircle) this.target);
			// Example: reference radius 2, target radius 3 and distance 2.5 give INTERSECT and
			// REFCENT_IN_TARGET, which is status 3.
			if (this.distance <= ((GeomCircle) this.reference).getRadius() + ((GeomCircle) this.target).getRadius()) {
				this.status |= INTERSECT;
			}
			if (this.distance <= ((GeomCircle) this.target).getRadius()) {
				this.status |= REFCENT_IN_TARGET;
			}
			if (this.distance <= ((GeomCircle) this.reference).getRadius()) {
				this.status |= TARGETCENT_IN_REF;
			}
		}
	}
}
