/*
 * Tests a reference circle against a target line through the shared circle-line intersection
 * helper.
 */
package kernel.geometry;

public class DistanceCircleLine extends Distance {

	public DistanceCircleLine(IGeomReference reference, IGeomTarget target) {
		super(reference, target);
	}

	@Override
	public void calculate() {
		this.status = NONE;
		// Reset first, so no intersection, or the same owner, reports the largest double.
		this.distance = Double.MAX_VALUE;
		if (this.reference.getOwner() != this.target.getOwner()) {
			GeomCircle refCirc = ((GeomCircle) this.reference);
			GeomLine targetLine = ((GeomLine) this.target);
			if (this.getInterCL().intersect(refCirc, refCirc.getRadius(), targetLine)) {
				// A hit sets all three flags at once, giving status 7.
				this.status |= REFCENT_IN_TARGET | TARGETCENT_IN_REF | INTERSECT;
				this.distance = this.getInterCL().getDistance();
			}
		}
	}
}
