/*
 * Holds named circular sectors around an owner and tests whether an agent's reference point falls
 * inside any active one. Each sector is a circle whose centre is placed by phi and rad from a
 * shared reference point and angle. The setRef methods move all sectors together. The sector faces
 * along its direction plus the reference angle and spans its angle, centred on that heading.
 * setDOMElement stores the element that makePersistentDOM and updateDOM later read, so it must be
 * called first.
 */
package kernel.geometry;

import nordetia.DOMElement;
import nordetia.iface.IDefaultConfigurable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import kernel.District;
import kernel.Entity;
import kernel.Reactive_Agent;

public class CommunicationArea implements IDefaultConfigurable {

	private DOMElement element;
	
	/**
	 * One sector: the circle gives the centre and reach, while direction and angle bound the
	 * opening.
	 */
	class CommunicationArcData extends Circle {		// 1 - Sector of a circle

		private double commDirection;	// calculated against Agent's DirectionVector
		private double commAngle;
		private boolean active = true;

		private CommunicationArcData(double phi, double rad, double radius, double dir, double angle) {
			super(phi, rad, 0.0, 0.0, 0.0, radius);				
			this.commDirection = dir;
			this.commAngle = angle;
		}
		
		/**
		 * A point counts only if it is within the radius of the sector centre, inclusive, and its
		 * bearing from the centre lies in the arc.
		 */
		private boolean isPointInCommArea(CartesianPoint pt) {
			
			if(!active) { return false; }				
			if(this.distanceToPoint(pt) <= this.radius) {	
				double ang = this.angleToPoint(pt);
				if(this.isAngleInArc(ang)) {
					return true;
				}
			}
			return false;
		}

		/**
		 * When the arc crosses ±π it is split into two ranges. Example: direction π, reference 0
		 * and angle π/2 give min 0.75π and max 1.25π. The range becomes [−π, −0.75π] plus [0.75π,
		 * π].
		 */
		private boolean isAngleInArc(double angle) {
			// angle, minScDir1, maxScDir1 in Radian
			double minScDir1 = this.commDirection + this.polRefAngle - (this.commAngle / 2);
			double minScDir2 = minScDir1;
			double maxScDir1 = this.commDirection + this.polRefAngle + (this.commAngle / 2);
			double maxScDir2 = maxScDir1; 
	
			if(minScDir1 < -Math.PI) {
				minScDir2 = -Math.PI;
				maxScDir1 = Math.PI;
				minScDir1 += 2 * Math.PI;			
			} else if(maxScDir1 > Math.PI) {
				maxScDir2 = Math.PI;
				minScDir1 = -Math.PI;
				maxScDir1 -= 2 * Math.PI;			
			}
			
			if((angle >= minScDir1 && angle <= maxScDir1)
					|| (angle >= minScDir2 && angle <= maxScDir2)) {
				return true;				
			}
			return false;
		}	
		private boolean isActive() {
			return active;
		}

		private void setActive(boolean active) {
			this.active = active;
		}

		private double getCommAngle() {
			return commAngle;
		}

		private double getCommDirection() {
			return commDirection;
		}

		private void setCommAngle(double commAngle) {
			this.commAngle = commAngle;
		}

		private void setCommDirection(double commDirection) {
			this.commDirection = commDirection;
		}
	};
	
	private Map<String, CommunicationArcData> commAreas = new HashMap<String, CommunicationArcData>();
	private Entity owner;
	private District district;

	public CommunicationArea(Entity owner, District district) {
		this.owner = owner;
		this.district = district;
	}
	
	public String addCommunicationArea(double phi, double rad, double radius, double dir, double angle) {
		// Keys are numbered by the current map size, so the first is commarea_0.
		String autoKey = "commarea_" + commAreas.size();
		return addCommunicationArea(autoKey, phi, rad, radius, dir, angle);
	}
	public String addCommunicationArea(String key, double phi, double rad, double radius, double dir, double angle) {

		CommunicationArcData newArc = new CommunicationArcData(phi, rad, radius, dir, angle);		
		// An existing sector under the same key is replaced.
		commAreas.put(key, newArc);
		return key;
	}
	/**
	 * With no keys, every sector is switched. An unknown key makes get return null, so
	 * NullPointerException is thrown after the earlier keys were already changed.
	 */
	public boolean activate(String... keys) {
		if(keys.length == 0) {
			for(CommunicationArcData cad : commAreas.values()) {
				cad.setActive(true);
			}
			return true;
		}
		for(String key : keys) {
			commAreas.get(key).setActive(true);
		}
		return true;
	}
	
	public boolean deactivate(String... keys) {
		if(keys.length == 0) {
			for(CommunicationArcData cad : commAreas.values()) {
				cad.setActive(false);
			}
			return true;
		}
		for(String key : keys) {
			commAreas.get(key).setActive(false);
		}
		return true;
	}	

	public boolean isAgentInCommArea(Reactive_Agent agent, String key) {
		
		// An unknown key yields false rather than an error.
		CommunicationArcData cad = commAreas.get(key);
		if(cad != null) {
			return cad.isPointInCommArea(agent.getReferencePoint());
		}
		return false;
	}

	/**
	 * Appends matching keys to the given collection, or to a new list when it is null. The order
	 * follows HashMap iteration, which is unspecified.
	 */
	public Collection<String> getCommAreas(Collection<String> result, Reactive_Agent agent) {
		
		if(result == null) {
			result = new ArrayList<String>();
		}

		for(Map.Entry<String, CommunicationArcData> entry : commAreas.entrySet()) {
			String key = entry.getKey();
			CommunicationArcData cad = entry.getValue();
			if(cad.isPointInCommArea(agent.getReferencePoint())) {
				result.add(key);
			}
		}
		return result;
	}

	public void setRefPoint(double refX, double refY) {
		for(Circle circle : this.commAreas.values()) {
			circle.setPolarRefPoint(refX, refY);
		}
	}
	
	public void setRefAngle(double refAng) {
		for(Circle circle : this.commAreas.values()) {
			circle.setPolarRefAngle(refAng);
		}		
	}
	
	public void setRef(double refX, double refY, double refAng) {
		for(Circle circle : this.commAreas.values()) {
			circle.setPolarRef(refX, refY, refAng);
		}
	}	

	public boolean setDOMElement(DOMElement element) {
		
		this.element = element;
		// Each child element becomes a sector named after the element. A later duplicate name
		// replaces the earlier sector.
		for(DOMElement elem : element.getElements()) {
			String name = elem.getName();
			Double x = Double.parseDouble(elem.getAttributeValueEx("info_x", "0"));
			Double y = Double.parseDouble(elem.getAttributeValueEx("info_y", "0"));
			Double phi = 0.0;
			Double rad = 0.0;
			try {
				phi = Double.parseDouble(elem.getAttributeValue("phi"));
				rad = Double.parseDouble(elem.getAttributeValue("rad"));								
			} catch(Exception e){
				// No polar data stored: derive it from the cartesian info position
				CartesianPolarPoint p = new CartesianPolarPoint(x, y);
				if(owner instanceof Reactive_Agent) {
					Reactive_Agent ownerRA = (Reactive_Agent)owner;
					p.setPolarRef(ownerRA.getReferencePoint().getX(), ownerRA.getReferencePoint().getY(), 0.0);
					p.setPoint(x, y);
				}
				phi = p.getPolarPhi();
				rad = p.getPolarRad();
				// The derived values are written back so the next load finds phi and rad.
				elem.setAttributeValue("phi", String.valueOf(phi)).setAttributeValue("rad", String.valueOf(rad));
			}
			Double dir = Double.parseDouble(elem.getAttributeValueEx("dir", "0"));
			Double angle = Double.parseDouble(elem.getAttributeValueEx("ang", "0"));
			Double radius = Double.parseDouble(elem.getAttributeValueEx("r", "0"));
			
			// name, phi, rad, radius, dir, angle
			addCommunicationArea(name, phi, rad, radius, dir, angle);
			
			// Only a case-insensitive "true" parses as true, so any other text deactivates the
			// sector.
			Boolean active = Boolean.parseBoolean(elem.getAttributeValueEx("active", "true"));
			commAreas.get(name).setActive(active);
		}
		return true;
	}
	
	public DOMElement getDOMElement() {
		return this.element;
	}

	public boolean makePersistentDOM(boolean complete) {
		
		for(Map.Entry<String, CommunicationArcData> entry : this.commAreas.entrySet()) {
			String name = entry.getKey();
			CommunicationArcData c = entry.getValue();
			DOMElement elem = this.element.getElement(name);
			// Geometry is written only when complete is true. The current cartesian position and
			// the active flag are written on every call.
			if(complete) {
				elem.setAttributeValue("phi", String.valueOf(c.getPolarPhi()))
					.setAttributeValue("rad", String.valueOf(c.getPolarRad()))
					.setAttributeValue("dir", String.valueOf(c.getCommDirection()))
					.setAttributeValue("ang", String.valueOf(c.getCommAngle()))
					.setAttributeValue("r", String.valueOf(c.getRadius()));
			}
			elem.setAttributeValue("info_x", String.valueOf(c.getX()))
				.setAttributeValue("info_y", String.valueOf(c.getY()))
				.setAttributeValue("active", String.valueOf(c.isActive()));
		}
		return true;
	}
	
	public boolean updateDOM(boolean complete) {
		
		// Elements that name no sector are skipped. A missing attribute becomes 0, so a missing r
		// sets the radius to 0.
		for(DOMElement elem : element.getElements()) {
			String name = elem.getName();
			Double phi = Double.parseDouble(elem.getAttributeValueEx("phi", "0"));
			Double rad = Double.parseDouble(elem.getAttributeValueEx("rad", "0"));			
			Double dir = Double.parseDouble(elem.getAttributeValueEx("dir", "0"));
			Double angle = Double.parseDouble(elem.getAttributeValueEx("ang", "0"));
			Double radius = Double.parseDouble(elem.getAttributeValueEx("r", "0"));
			
			CommunicationArcData ca = commAreas.get(name);
			if(ca != null) {
				ca.setPolar(phi, rad);
				ca.setCommDirection(dir);
				ca.setCommAngle(angle);
				ca.setRadius(radius);
			}
			Boolean active = Boolean.parseBoolean(elem.getAttributeValueEx("active", "true"));
			if(ca != null) {
				ca.setActive(active);
			}
		}
		return true;
	}	
	
}
