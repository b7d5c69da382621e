/*
 * Represents a circular scan region around an owner, placed by polar angle and distance from a
 * reference, that holds named arcs, each with its own radius, direction and opening angle. On
 * construction it registers itself as a reference in two district distance tables: one pairs it
 * with agent shape circles, the other with region lines. Callers first refresh a raw candidate
 * list with updateAgentTargets or updateRegionTargets, then filter it by arc with getAgentTargets
 * or getRegionTargets. Arc values are loaded from, re-read from and written back to a DOM element,
 * and cleanUp drops both table registrations.
 */
package kernel.geometry;

import nordetia.DOMElement;
import nordetia.iface.IDefaultConfigurable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kernel.District;
import kernel.strategy.IEntity;

public class ScanArea extends GeomCircle implements IDefaultConfigurable{

	private DOMElement element;
	
	/**
	 * Angles are in radians, as they feed Math.cos and Math.sin; scanDirection is measured from
	 * polRefAngle, and scanAngle is the full opening width centred on that direction.
	 */
	class ArcData {
		double scanRadius;
		double scanDirection;
		double scanAngle;
		
		public ArcData(double scanRadius, double scanDirection, double scanAngle){
			this.scanRadius = scanRadius;
			this.scanDirection = scanDirection;
			this.scanAngle = scanAngle;
		}
	}
	
	private Map<String,ArcData> arcs = new HashMap<String,ArcData>();
	/**
	 * Holds agent owners or region line objects already accepted. It is cleared at the start of a
	 * filter call only when duplicates are off, and is consulted only then.
	 */
	private Set<Object> duplicateTest = new HashSet<Object>();

	private District district;
	
	private int referenceAgentIndex;
	private int referenceAreaIndex;
	
	/**
	 * Set by whichever update call ran last, and used by both filter methods.
	 */
	private boolean duplicateTargets = false;
	
	private List<Distance> rawScanResult_Agents = new ArrayList<Distance>();
	private List<Distance> rawScanResult_Regions = new ArrayList<Distance>();

	public ScanArea(IEntity owner, District district, double phi, double rad, double refX, double refY, double refAng) {
		super(owner, phi, rad, refX, refY, refAng, 0);
		this.district = district;
		initData();
	}

	private void initData(){
		// The returned indices are kept so that cleanUp can remove these same two registrations.
		referenceAgentIndex = district.addReferenceToDistTable(District.TAB_AGENTSCAN_AGENTSHAPE, this);
		referenceAreaIndex = district.addReferenceToDistTable(District.TAB_AGENTSCAN_REGIONLINE, this);
	}

	public String addArea(double radius, double dir, double angle){
		ArcData newArc = new ArcData(radius,dir,angle);
		// The key comes from the current count, so with two arcs it is "scanarea2"; an arc added
		// earlier under that exact name would be replaced.
		String autoKey = "scanarea"+arcs.size();
		arcs.put(autoKey, newArc);
		// The circle radius only grows here, so the enclosing circle always reaches the farthest
		// arc.
		this.radius = Math.max(this.radius, radius);
		return autoKey;
	}

	public String addArea(String key, double radius, double dir, double angle){
		ArcData newArc = new ArcData(radius,dir,angle);
		// Replacing an existing key keeps any larger radius left by the old arc.
		arcs.put(key, newArc);
		this.radius = Math.max(this.radius, radius);
		return key;
	}

	public void updateAgentTargets(boolean sorted, boolean duplicateTargets){
		this.duplicateTargets = duplicateTargets;
		rawScanResult_Agents.clear();
		// The same list object is refilled on each update, so the collection returned by
		// getAgentTargetsRaw changes on the next update.
		district.getTargetsFromDistTable(rawScanResult_Agents, District.TAB_AGENTSCAN_AGENTSHAPE, referenceAgentIndex);
		if(sorted){
			// Sorting uses the natural ordering of Distance, and the filter loops keep this order
			// in their result.
			Collections.sort(rawScanResult_Agents);
		}
	}

	public void updateRegionTargets(boolean sorted, boolean duplicateTargets){
		this.duplicateTargets = duplicateTargets;
		rawScanResult_Regions.clear();
		district.getTargetsFromDistTable(rawScanResult_Regions, District.TAB_AGENTSCAN_REGIONLINE, referenceAreaIndex);
		if(sorted){
			Collections.sort(rawScanResult_Regions);
		}
	}

	public Collection<Distance> getAgentTargetsRaw(){
		return rawScanResult_Agents;
	}

	public Collection<Distance> getRegionTargetsRaw(){
		return rawScanResult_Regions;
	}

	public Collection<Distance> getAgentTargets(Collection<Distance> scanResult, String... areaKeys){

		// Matches are appended to the caller's collection without clearing it; a new list is made
		// only when null is passed.
		Collection<Distance> result = scanResult;

		if(result == null) result = new ArrayList<Distance>();
		if(!duplicateTargets) duplicateTest.clear();
		
		if(areaKeys.length == 0){
			// With no keys given, every arc is tested; toArray with the empty array allocates a
			// new array of all keys.
			areaKeys = arcs.keySet().toArray(areaKeys);
		}

		/**
		 * test all candidates in raw scan result (they are already sorted if sorted = true)
		 * for all arcs
		 *   test if target object is already in the result set (duplicate test)
		 *   then. if duplicate test negative
		 *         test if it is inside the psa arc;
		 *         if result is positive store duplicate test result for the object and add the distance object to result
		 * return result 
		 */
		for(Distance distance : rawScanResult_Agents){
			for(String areaKey : areaKeys){
				GeomCircle target = (GeomCircle)distance.getTarget();
				// Duplicates are detected by the target's owner, so an agent with several shape
				// circles is reported once when duplicates are off. With duplicates on, a circle
				// inside two arcs is added once per arc.
				if(duplicateTargets || !duplicateTest.contains(target.getOwner())){
					double angle = angleToPoint(target);
					// The target must lie within the arc's angle and within the arc's own radius,
					// not just the enclosing circle radius.
					if(isAngleInArc(areaKey, angle) && distanceToPoint(target) <= arcs.get(areaKey).scanRadius){
						result.add(distance);
						duplicateTest.add(target.getOwner());
						// Records the matching arc on the shared Distance object; a later matching
						// arc overwrites it.
						distance.setRefInformation(areaKey);
					}
				}
			}
		}

		return result;

	}

	public Collection<Distance> getRegionTargets(Collection<Distance> scanResult, String... areaKeys){

		Collection<Distance> result = scanResult;

		if(result == null) result = new ArrayList<Distance>();
		if(!duplicateTargets) duplicateTest.clear();

		if(areaKeys.length == 0){
			areaKeys = arcs.keySet().toArray(areaKeys);
		}

		for(Distance distance : rawScanResult_Regions){
			for(String areaKey : areaKeys){

				GeomLine target = (GeomLine)distance.getTarget();

				// Unlike the agent case, region duplicates are detected by the line object itself.
				if(duplicateTargets || !duplicateTest.contains(target)){

					// A line counts if it crosses either boundary ray, crosses the curved edge
					// inside the angle, or has its centre inside the sector; the last case catches
					// lines lying wholly inside.
					if(lineTest(distance.getInterLL(),areaKey,target) || arcTest(distance.getInterCL(),areaKey,target) || centerTest(areaKey,target)){
						result.add(distance);
						duplicateTest.add(target);
						distance.setRefInformation(areaKey);
					}
				}
			}
		}

		return result;

	}

	private boolean isAngleInArc(String arc, double angle){

		// the arc bounds are kept within [-PI, PI]; an arc crossing that border
		// is split into two ranges
		ArcData ad = arcs.get(arc);
		// Example: direction 0, polRefAngle 3.0 and scanAngle 1.0 give min 2.5 and max 3.5. Since
		// 3.5 > PI, the else branch yields the ranges [-PI, 3.5-2PI ≈ -2.78] and [2.5, PI].
		double minScDir1 = ad.scanDirection + polRefAngle - ad.scanAngle/2.;
		double minScDir2 = minScDir1;
		double maxScDir1 = ad.scanDirection + polRefAngle + ad.scanAngle/2.;
		double maxScDir2 = maxScDir1;

		// Example: a min of -3.5 becomes about 2.78, giving the ranges [2.78, PI] and [-PI, max].
		if(minScDir1 < -Math.PI){
			minScDir2 = -Math.PI;
			maxScDir1 = Math.PI;
			minScDir1 += 2*Math.PI;
		}else if(maxScDir1 > Math.PI){
			maxScDir2 = Math.PI;
			minScDir1 = -Math.PI;
			maxScDir1 -= 2*Math.PI;
		}

		if((angle>=minScDir1 && angle<=maxScDir1) || (angle>=minScDir2 && angle<=maxScDir2)) {
			return true;
		}
		return false;

	}

	private boolean arcTest(IntersectionCircleLine inter, String arc, GeomLine target){

		boolean result = false;

		// Intersects the target with a circle of the arc's radius centred on this area, then
		// removes from the getPoints list any point outside the arc's angle; a hit needs at least
		// one point left.
		if(inter.intersect(this,arcs.get(arc).scanRadius,target)){
			List<CartesianPoint> interPoints = inter.getPoints();
			Iterator<CartesianPoint> i = interPoints.iterator();
			while(i.hasNext()){
				CartesianPoint p = i.next();
				double phi = angleToPoint(p);
				if(!isAngleInArc(arc,phi)) i.remove();
			}
			result = !interPoints.isEmpty();
		}
		return result;

	}

	private boolean lineTest(IntersectionLineLine inter, String arc, GeomLine target){

		// intersect the two boundary rays of the arc with the target line
		ArcData ad = arcs.get(arc);

		// line1 runs along the lower angular bound and line2 along the upper one, both from the
		// centre out to scanRadius.
		Line line1 = new Line(this.getX(), this.getY(), 
				this.getX()+ad.scanRadius*Math.cos(ad.scanDirection + polRefAngle - ad.scanAngle/2.0), 
				this.getY()+ad.scanRadius*Math.sin(ad.scanDirection + polRefAngle - ad.scanAngle/2.0));
		Line line2 = new Line(this.getX(), this.getY(), 
				this.getX()+ad.scanRadius*Math.cos(ad.scanDirection + polRefAngle + ad.scanAngle/2.0), 
				this.getY()+ad.scanRadius*Math.sin(ad.scanDirection + polRefAngle + ad.scanAngle/2.0));

		// The first result is saved because the second call reuses the same intersection object;
		// the second result is read from its status bits.
		boolean hitFirst = inter.intersect(line1, target);
		inter.intersect(line2, target);

		if(hitFirst || (inter.getStatus() & Intersection.INTERSECTION) != 0){
			return true;
		}else {
			return false;
		}

	}

	private boolean centerTest(String arc, GeomLine target){

		// Uses a strict < on distance, whereas the agent filter accepts a distance equal to the
		// radius.
		if(this.distanceToPoint(target.getPCenter()) < arcs.get(arc).scanRadius && isAngleInArc(arc,this.angleToPoint(target.getPCenter()))){
			return true;
		}else{
			return false;
		}

	}


	//IDefaultConfigurable METHODS
	//////////////////////////////////////////////////////

	@Override
	public DOMElement getDOMElement() {
		return element;
	}
	@Override
	public boolean setDOMElement(DOMElement element) {
		this.element = element;

		// Each child element is one arc named by the element name. A missing or non-numeric dir,
		// ang or r attribute makes Double.parseDouble throw.
		for(DOMElement elem : element.getElements()){
			String name = elem.getName();
			Double dir = Double.parseDouble(elem.getAttributeValue("dir"));
			Double ang = Double.parseDouble(elem.getAttributeValue("ang"));
			Double radius = Double.parseDouble(elem.getAttributeValue("r"));
			addArea(name,radius,dir,ang);
			this.radius = Math.max(this.radius, radius);
		}

		return true;
	}
	@Override
	public boolean makePersistentDOM(boolean complete) {
		// Without a DOM element there is nowhere to write, so nothing is persisted.
		if(this.element == null) return false;

		for(Map.Entry<String, ArcData> entry : arcs.entrySet()){

			String name = entry.getKey();
			ArcData ad = entry.getValue();

			this.element.getElement(name)
			.setAttributeValue("dir", String.valueOf(ad.scanDirection))
			.setAttributeValue("ang", String.valueOf(ad.scanAngle))
			.setAttributeValue("r", String.valueOf(ad.scanRadius));

		}

		return true;
	}

	@Override
	public boolean updateDOM(boolean complete) {

		// Re-reads values into arcs that already exist; unknown names are skipped yet still grow
		// the radius, and the radius never shrinks here.
		for(DOMElement elem : element.getElements()){
			String name = elem.getName();
			Double dir = Double.parseDouble(elem.getAttributeValue("dir"));
			Double ang = Double.parseDouble(elem.getAttributeValue("ang"));
			Double radius = Double.parseDouble(elem.getAttributeValue("r"));
			
			ArcData ad = arcs.get(name);
			
			if(ad != null){
				ad.scanDirection = dir;
				ad.scanAngle = ang;
				ad.scanRadius = radius;
			}
			this.radius = Math.max(this.radius, radius);
		}

		return true;
	}

	public boolean cleanUp() {
		district.removeReferenceFromDistTable(District.TAB_AGENTSCAN_AGENTSHAPE, referenceAgentIndex);
		district.removeReferenceFromDistTable(District.TAB_AGENTSCAN_REGIONLINE, referenceAreaIndex);

		return true;
	}

	//arc get / set methods
	//////////////////////////////////////////////////////
	public double getArcRadius(String arcName) {
		// These getters and setters throw NullPointerException for an unknown arc name, because
		// the map returns null.
		return arcs.get(arcName).scanRadius;
	}
	public double getArcDirection(String arcName) {
		return arcs.get(arcName).scanDirection;
	}
	public double getArcAngle(String arcName) {
		return arcs.get(arcName).scanAngle;
	}

	public void setArcRadius(String arcName, double value) {
		arcs.get(arcName).scanRadius = value;

		// The maximum is recomputed over every arc so that the enclosing radius can also shrink.
		double radius = 0;
		for(ArcData arc : arcs.values()){
			radius = Math.max(radius, arc.scanRadius);
		}
		this.radius = radius;

		// Each setter writes all arcs back to the DOM at once; this does nothing while no element
		// is set.
		makePersistentDOM(true);
	}
	public void setArcDirection(String arcName, double value) {
		arcs.get(arcName).scanDirection = value;
		makePersistentDOM(true);
	}
	public void setArcAngle(String arcName, double value) {
		arcs.get(arcName).scanAngle = value;
		makePersistentDOM(true);
	}
}
