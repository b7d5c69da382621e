/*
 * Measures from a circle's centre to a target point. A point within the radius, inclusive, yields
 * TARGETCENT_IN_REF with INTERSECT, which is status 5.
 */
package kernel.geometry;

public class DistanceCirclePoint extends Distance {

	public DistanceCirclePoint(IGeomReference reference, IGeomTarget target) {
		super(reference, target);
	}

	@Override
	public void calculate() {
		this.status = NONE;
		if (this.reference.getOwner() != this.target.getOwner()) {
			this.distance = ((GeomCircle) this.reference)
					.distanceToPoint((GeomPoint) this.target);
			if (this.distance <= ((GeomCircle) this.reference).getRadius()) {
				this.status |= TARGETCENT_IN_REF;
				this.status |= INTERSECT;
			}
		}
	}
}
