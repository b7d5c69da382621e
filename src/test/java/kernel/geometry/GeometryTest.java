package kernel.geometry;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** The polar points that shapes, sensors and communication areas are made of: they keep their place when their reference moves. */
class GeometryTest {

	@Test
	void aPolarPointKeepsItsPlaceRelativeToItsReference() {
		// given by x/y, then its reference is set where it already is
		CartesianPolarPoint p = new CartesianPolarPoint(3, 4);
		// A reference set at the origin, where the point already is, leaves x/y at (3, 4).
		p.setPolarRefPoint(0, 0);
		assertEquals(3, p.getX(), 1e-9);
		assertEquals(4, p.getY(), 1e-9);

		// moved under a turned reference, then the reference is set again
		CartesianPolarPoint q = new CartesianPolarPoint(0, 1, 0, 0, Math.PI / 2);
		// The move is taken in x/y, not along the turned reference: (0, 1) + (1, 0) = (1, 1).
		q.move(1, 0);
		q.setPolarRefPoint(0, 0);
		assertEquals(1, q.getX(), 1e-9);
		assertEquals(1, q.getY(), 1e-9);

		// set from another point, then its reference moves
		CartesianPolarPoint r = new CartesianPolarPoint(0, 1, 0, 0, 0);
		r.setPoint(new CartesianPoint(2, 0));
		// Moving the reference from (0, 0) to (1, 0) carries the point from (2, 0) to (3, 0).
		r.setPolarRefPoint(1, 0);
		assertEquals(3, r.getX(), 1e-9);
		assertEquals(0, r.getY(), 1e-9);
	}
}
