/*
 * Mirrors the circle-to-point case with roles swapped. A reference point inside the target circle,
 * inclusive, yields REFCENT_IN_TARGET with INTERSECT, which is status 3.
 */
package kernel.geometry;

public class DistancePointCircle extends Distance {

	public DistancePointCircle(IGeomReference reference, IGeomTarget target) {
		super(reference, target);
	}

	@Override
	public void calculate() {
		this.status = NONE;
		if (this.reference.getOwner() != this.target.getOwner()) {
			this.distance = ((GeomPoint) this.reference)
					.distanceToPoint((GeomCircle) this.target);
			if (this.distance <= ((GeomCircle) this.target).getRadius()) {
				this.status |= REFCENT_IN_TARGET;
				this.status |= INTERSECT;
			}
		}
	}
}
