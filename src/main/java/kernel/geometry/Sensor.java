/*
 * Groups the named scan areas of one owner entity, each placed by polar angle and distance from a
 * shared reference. Areas are built from child DOM elements in setDOMElement or added at runtime
 * as new child elements. Reference changes, persistence, activation and cleanup are passed on to
 * every area. setDOMElement must run before addScanArea, since adding creates a child of the
 * stored element.
 */
package kernel.geometry;

import nordetia.DOMElement;
import nordetia.iface.IDefaultConfigurable;

import java.util.HashMap;
import java.util.Map;

import kernel.District;
import kernel.Entity;
import kernel.Reactive_Agent;

public class Sensor implements IDefaultConfigurable{

    private DOMElement element;

    private Map<String,ScanArea> scanAreas = new HashMap<String,ScanArea>();

    private Entity owner;
    private District district;

    public Sensor(Entity owner, District district){
        this.owner = owner;
        this.district = district;
    }

    public String addScanArea(double phi, double rad){

        // The reference point and angle start at zero until setRef, setRefPoint or setRefAngle is
        // called.
        ScanArea newScanArea = new ScanArea(owner,district,phi,rad,0,0,0);
        // The key is derived from the count, so it can collide with an area added earlier under an
        // explicit name of the same form.
        String autoKey = "scanareas"+scanAreas.size();
        // The new child element is empty, so the area starts with no arcs until addArea is called
        // on it.
        newScanArea.setDOMElement(element.addElement(autoKey));
        newScanArea.setAgent(owner.getID(), owner.getCategory());
        scanAreas.put(autoKey, newScanArea);

        return autoKey;
    }

    public String addScanArea(String key, double phi, double rad){
        ScanArea newScanArea = new ScanArea(owner,district,phi,rad,0,0,0);
        newScanArea.setDOMElement(element.addElement(key));
        newScanArea.setAgent(owner.getID(), owner.getCategory());
        scanAreas.put(key, newScanArea);

        return key;
    }

    public ScanArea getScanArea(String key){
        return scanAreas.get(key);
    }

    public void setRefPoint(double refX, double refY){
        for(ScanArea scanArea : scanAreas.values()){
            scanArea.setPolarRefPoint(refX, refY);
        }
    }

    public void setRefAngle(double refAng){
        for(ScanArea scanArea : scanAreas.values()){
            scanArea.setPolarRefAngle(refAng);
        }
    }

    public void setRef(double refX, double refY, double refAng){
        for(ScanArea scanArea : scanAreas.values()){
            scanArea.setPolarRef(refX, refY, refAng);
        }
    }

    //IDefaultConfigurable METHODS
    //////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public DOMElement getDOMElement() {
        return element;
    }

    @Override
    public boolean setDOMElement(DOMElement element) {
        this.element = element;


        for(DOMElement elem : element.getElements()){

            String name = elem.getName();
            // info_x and info_y default to 0 and matter only when phi or rad cannot be parsed.
            Double x = Double.parseDouble(elem.getAttributeValueEx("info_x", "0"));
            Double y = Double.parseDouble(elem.getAttributeValueEx("info_y", "0"));
            Double phi = 0.;
            Double rad = 0.;

            // If phi or rad is missing or invalid, the position is rebuilt from the Cartesian info
            // values, even if phi parsed. It is made relative to the owner's reference point for a
            // Reactive_Agent, and written back so the next load finds polar values.
            try{
                phi = Double.parseDouble(elem.getAttributeValue("phi"));
                rad = Double.parseDouble(elem.getAttributeValue("rad"));
            }catch(Exception e){
                // calculate from x y of the sensor element
                CartesianPolarPoint p = new CartesianPolarPoint(x, y);
                if(owner instanceof Reactive_Agent){
                    Reactive_Agent ownerRA = (Reactive_Agent)owner;
                    // The reference angle is 0, so the computed phi is not rotated by the owner's
                    // heading.
                    p.setPolarRef(ownerRA.getReferencePoint().getX(), ownerRA.getReferencePoint().getY(), 0);
                    // The point is set again after the reference changes so that its polar values
                    // are taken relative to that reference.
                    p.setPoint(x, y);
                }
                phi = p.getPolarPhi();
                rad = p.getPolarRad();
                elem.setAttributeValue("phi", String.valueOf(phi)).setAttributeValue("rad", String.valueOf(rad));
            }

            ScanArea newScanArea = new ScanArea(owner,district,phi,rad,0,0,0);
            newScanArea.setAgent(owner.getID(), owner.getCategory());
            newScanArea.setDOMElement(elem);
            scanAreas.put(name, newScanArea);

            // active defaults to true; parseBoolean returns false for any value other than "true"
            // in any letter case.
            Boolean active = Boolean.parseBoolean(elem.getAttributeValueEx("active", "true"));
            scanAreas.get(name).setActive(active);

        }
        return true;
    }

    @Override
    public boolean makePersistentDOM(boolean complete) {
        for(Map.Entry<String, ScanArea> entry : scanAreas.entrySet()){
            String name = entry.getKey();
            ScanArea sa = entry.getValue();
            DOMElement elem = this.element.getElement(name);
            // A complete save also writes the polar position and each area's arcs; info_x, info_y
            // and active are written every time and give the current Cartesian position.
            if(complete){
                elem.setAttributeValue("phi", String.valueOf(sa.getPolarPhi()))
                    .setAttributeValue("rad", String.valueOf(sa.getPolarRad()));
                sa.makePersistentDOM(complete);
            }
            elem.setAttributeValue("info_x", String.valueOf(sa.getX()))
                .setAttributeValue("info_y", String.valueOf(sa.getY()))
                .setAttributeValue("active", String.valueOf(sa.isActive()));
        }
        return true;
    }

    @Override
    public boolean updateDOM(boolean complete) {
        // Only areas that already exist are updated; child elements with new names are ignored.
        for(DOMElement elem : element.getElements()){
            String name = elem.getName();
            Double phi = Double.parseDouble(elem.getAttributeValueEx("phi", "0"));
            Double rad = Double.parseDouble(elem.getAttributeValueEx("rad", "0"));
            Boolean active = Boolean.parseBoolean(elem.getAttributeValueEx("active", "true"));

            ScanArea sa = scanAreas.get(name);
            if(sa != null){
                sa.setPolar(phi, rad);
                sa.setActive(active);
                sa.updateDOM(complete);
            }
        }
        return true;
    }

    public boolean cleanUp() {
        for(ScanArea scanArea : scanAreas.values()){
            scanArea.cleanUp();
        }
        return true;
    }

    /**
     * With no keys, every area is changed; an unknown key throws NullPointerException. Both
     * methods return true in every case.
     */
    public boolean activate(String... keys){
        if(keys.length == 0){
            for(ScanArea sa : scanAreas.values()){
                sa.setActive(true);
            }
            return true;
        }else{
            for(String key : keys){
                scanAreas.get(key).setActive(true);
            }
            return true;
        }


    }
    public boolean deactivate(String... keys){
        if(keys.length == 0){
            for(ScanArea sa : scanAreas.values()){
                sa.setActive(false);
            }
            return true;
        }else{
            for(String key : keys){
                scanAreas.get(key).setActive(false);
            }
            return true;
        }

    }
}
