/*
 * Builds an owner entity's body from named circles, each at a polar position from a shared
 * reference and registered as a target in the district's agent-scan table, where scan areas find
 * it. Circles come from child DOM elements or are added at runtime, and reference changes,
 * visibility and persistence are passed on to each circle. cleanUp removes every registered target
 * using the indices collected as circles were added.
 */
package kernel.geometry;

import nordetia.DOMElement;
import nordetia.iface.IDefaultConfigurable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kernel.District;
import kernel.Entity;
import kernel.Reactive_Agent;

public class Shape implements IDefaultConfigurable {

    private DOMElement element;

    private Map<String,GeomCircle> circles = new HashMap<String,GeomCircle>();
    /**
     * Holds one table index per addCircle call, in order. Re-adding a key replaces the map entry
     * but keeps the earlier index here, so cleanUp removes both.
     */
    private List<Integer> targetIdxs_AgentScan = new ArrayList<Integer>();

    private Entity owner;
    private District district;

    public Shape(Entity owner, District district){
        this.owner = owner;
        this.district = district;
    }

    // circles are registered as targets in the agent distance table
    public String addCircle(double phi, double rad, double radius){
        // The last argument is the circle's own size; the polar reference starts at zero until a
        // setRef method is called.
        GeomCircle newCircle = new GeomCircle(owner,phi,rad,0,0,0,radius);
        newCircle.setAgent(owner.getID(), owner.getCategory());
        // The key is derived from the count, so it can collide with a circle added under an
        // explicit name of the same form.
        String autoKey = "shape"+circles.size();
        circles.put(autoKey, newCircle);
        targetIdxs_AgentScan.add(district.addTargetToDistTable(District.TAB_AGENTSCAN_AGENTSHAPE, newCircle));

        return autoKey;
    }

    public String addCircle(String key, double phi, double rad, double radius){
        GeomCircle newCircle = new GeomCircle(owner,phi,rad,0,0,0,radius);
        newCircle.setAgent(owner.getID(), owner.getCategory());
        circles.put(key, newCircle);
        targetIdxs_AgentScan.add(district.addTargetToDistTable(District.TAB_AGENTSCAN_AGENTSHAPE, newCircle));

        return key;
    }

    public GeomCircle getCircle(String key){
        return circles.get(key);
    }

    public void setRefPoint(double refX, double refY){
        for(GeomCircle circle : circles.values()){
            circle.setPolarRefPoint(refX, refY);
        }
    }

    public void setRefAngle(double refAng){
        for(GeomCircle circle : circles.values()){
            circle.setPolarRefAngle(refAng);
        }
    }

    public void setRef(double refX, double refY, double refAng){
        for(GeomCircle circle : circles.values()){
            circle.setPolarRef(refX, refY, refAng);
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
            Double x = Double.parseDouble(elem.getAttributeValueEx("info_x", "0"));
            Double y = Double.parseDouble(elem.getAttributeValueEx("info_y", "0"));
            Double phi = 0.;
            Double rad = 0.;

            // Uses the same fallback as Sensor: a missing or invalid phi or rad is recomputed from
            // info_x and info_y and written back.
            try{
                phi = Double.parseDouble(elem.getAttributeValue("phi"));
                rad = Double.parseDouble(elem.getAttributeValue("rad"));
            }catch(Exception e){
                // calculate from x y of the shape element
                CartesianPolarPoint p = new CartesianPolarPoint(x, y);
                if(owner instanceof Reactive_Agent){
                    Reactive_Agent ownerRA = (Reactive_Agent)owner;
                    p.setPolarRef(ownerRA.getReferencePoint().getX(), ownerRA.getReferencePoint().getY(), 0);
                    p.setPoint(x, y);
                }
                phi = p.getPolarPhi();
                rad = p.getPolarRad();
                elem.setAttributeValue("phi", String.valueOf(phi)).setAttributeValue("rad", String.valueOf(rad));
            }

            // Unlike the position, r has no fallback; a missing or invalid value makes parseDouble
            // throw.
            Double radius = Double.parseDouble(elem.getAttributeValue("r"));
            // Loading goes through addCircle, so each circle from the DOM is also registered in
            // the distance table.
            addCircle(name,phi,rad,radius);
            Boolean active = Boolean.parseBoolean(elem.getAttributeValueEx("active", "true"));
            circles.get(name).setActive(active);
        }


        return true;
    }

    @Override
    public boolean makePersistentDOM(boolean complete) {

        for(Map.Entry<String, GeomCircle> entry : circles.entrySet()){
            String name = entry.getKey();
            GeomCircle c = entry.getValue();
            DOMElement elem = this.element.getElement(name);
            // A complete save also writes the polar position and the circle radius; the Cartesian
            // position and active flag are written every time.
            if(complete){
                elem.setAttributeValue("phi", String.valueOf(c.getPolarPhi()))
                    .setAttributeValue("rad", String.valueOf(c.getPolarRad()))
                    .setAttributeValue("r", String.valueOf(c.getRadius()));
            }
            elem.setAttributeValue("info_x", String.valueOf(c.getX()))
                .setAttributeValue("info_y", String.valueOf(c.getY()))
                .setAttributeValue("active", String.valueOf(c.isActive()));
        }


        return true;
    }

    @Override
    public boolean updateDOM(boolean complete) {
        // Updates circles that already exist, including their radius; it creates or registers
        // nothing new.
        for(DOMElement elem : element.getElements()){

            String name = elem.getName();
            Double phi = Double.parseDouble(elem.getAttributeValue("phi"));
            Double rad = Double.parseDouble(elem.getAttributeValue("rad"));
            Double radius = Double.parseDouble(elem.getAttributeValue("r"));
            Boolean active = Boolean.parseBoolean(elem.getAttributeValueEx("active", "true"));

            GeomCircle c = circles.get(name);
            if(c != null){
                c.setPolar(phi, rad);
                c.setRadius(radius);
                c.setActive(active);
            }
        }
        return false;
    }

    public boolean cleanUp() {
        for(Integer targetID : targetIdxs_AgentScan){
            district.removeTargetFromDistTable(District.TAB_AGENTSCAN_AGENTSHAPE, targetID);
        }
        return true;
    }

    /**
     * Hiding and showing change only the active flag; circles stay registered in the table, and an
     * unknown key throws NullPointerException.
     */
    public boolean hide(String... keys){
        if(keys.length == 0){
            for(GeomCircle c : circles.values()){
                c.setActive(false);
            }
            return true;
        }else{
            for(String key : keys){
                circles.get(key).setActive(false);
            }
            return true;
        }

    }

    public boolean show(String... keys){
        if(keys.length == 0){
            for(GeomCircle c : circles.values()){
                c.setActive(true);
            }
            return true;
        }else{
            for(String key : keys){

                circles.get(key).setActive(true);
            }
            return true;
        }

    }

}
