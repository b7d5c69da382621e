package kernel.identification;

import nordetia.DOMElement;
import nordetia.iface.IDefaultConfigurable;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kernel.communication.GlobalIntermediary;
import kernel.control.IController;
import kernel.control.ITimer;

public class IDGenerator implements IDefaultConfigurable{
    
    /**
     * final int constants defining ids of special System objects
     */
    public static final int INVALID_ID = -1;
    /**
     * Ids below MIN_DYN_ID are reserved. Dynamic ids start at 1000.
     */
    public static final int CONTROLLER_ID = 0, GI_ID = 1, TIMER_ID = 2, MIN_DYN_ID = 1000;
    //objects with numbers smaller than 1000 shall NEVER be dynamically again allocated to Identifyable objects
    
    //maintain single instance pattern
    private static IDGenerator _instance = null;
    
    private DOMElement element;
    
    private int counter = MIN_DYN_ID; //counter is incremented whenever an ID is handed out
    
    private Map<String,Integer> nameToID = new ConcurrentHashMap<String,Integer>();
    //maps all currently registered names to numeric id's
    
    private IDGenerator(){
        counter = MIN_DYN_ID;
        
        //add the two required mappings immediately:
        nameToID.put("CONTROLLER",CONTROLLER_ID);
        nameToID.put("TIMER",TIMER_ID);
    }
    
    /**
     * Returns a singleton instance of the IDGenerator,
     * creating it if it is not existing yet
     */
    public static synchronized IDGenerator getInstance(){
        if (_instance == null)
        _instance = new IDGenerator();
        
        return _instance;
    }
    
    /**
     * Timers, the GI and controllers always get their fixed id, and their names are not recorded.
     * Registering a name again overwrites its mapping with a fresh id, and the old id is not
     * reused.
     */
    public synchronized int getID(Object obj,String name){
        if(obj instanceof ITimer)
        return TIMER_ID; //timers should always get same ID
        
        if(obj instanceof GlobalIntermediary)
        return GI_ID; //GI should always get same ID
        
        if(obj instanceof IController)
        return CONTROLLER_ID; //Controller should always get same ID
        
        nameToID.put(name,counter);
        return counter++;
    }
    
    /**
     * Put an Object into the registry without really registering it.
     * The ID is chosen to be << MIN_DYN_ID, which shall not be randomly given to other Identifyables
     */
    public synchronized int getPreliminaryID(Object obj,String name){
        if(obj instanceof ITimer)
        return TIMER_ID; //timers should always get same ID
        
        if(obj instanceof GlobalIntermediary)
        return GI_ID; //GI should always get same ID
        
        if(obj instanceof IController)
        return CONTROLLER_ID; //Controller should always get same ID
        
        // Every preliminary entry shares Integer.MIN_VALUE. Being negative, it is skipped by
        // makePersistentDOM.
        nameToID.put(name,Integer.MIN_VALUE);
        return Integer.MIN_VALUE;
    }
    
    /**
     * -1 equals INVALID_ID.
     */
    public int findID(String name){
        Integer retID = nameToID.get(name);
        if (retID != null)
        return retID;
        else
        return -1;
    }
    
    // IDefaultConfigurable members
    
    public DOMElement getDOMElement() {
        return element;
    }

    public boolean setDOMElement(DOMElement element) {
        this.element = element;

        // If the attribute is missing, the current counter is kept.
        counter = Integer.parseInt(element.getAttributeValueEx("id_counter", counter+""));
        //read in nameToIDmapping

        for(DOMElement mapping : element.getElement("id_name_mapping").getElements())
        {
            // Element names come from makePersistentDOM as "id" plus the number, e.g. "id1005"
            // gives 1005. Loaded entries are added to the built-in ones and override them on equal
            // names.
            int mapID = Integer.parseInt(mapping.getName().substring(2)); //get number by removing "id"
            nameToID.put(mapping.getAttributeValue("name"),mapID);
        }
        return true;
    }

    public boolean makePersistentDOM(boolean complete) {
        // A partial persist writes nothing but still reports success.
        if(!complete)
        return true;

        // setDOMElement must have been called first, or getDOMElement returns null here.
        getDOMElement().setAttributeValue("id_counter", counter+"");
        //make persistent nameToIDmapping
        int value;
        
        for (Map.Entry<String,Integer> entry : nameToID.entrySet()) {
            value = entry.getValue();
            if(value >= 0) //non-volatile values have non-negative values, preliminary values negative values
            getDOMElement().getElement("id_name_mapping").setAttributeValue("id"+value, "name", entry.getKey());
        }

        return true;
    }

    public boolean updateDOM(boolean complete) {
        //in this case, no updates needed
        return false;
    }

}
