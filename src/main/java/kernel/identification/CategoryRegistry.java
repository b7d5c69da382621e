/*
 * Hands out categories by name from one shared instance, giving each newly named category the next
 * key bit from a counter. A name lookup creates a root category when the name is unknown.
 * getCategoryNames scans the map for every name whose category the given one is or descends from.
 */
package kernel.identification;

import nordetia.DOMElement;
import nordetia.iface.IDefaultConfigurable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CategoryRegistry implements IDefaultConfigurable{
    
    private static CategoryRegistry _instance = null;
    
    private Map<String,Category> nameToCategory = new ConcurrentHashMap<String,Category>();

    private int keyBitCounter = 0;
    
    private CategoryRegistry(){};
    
    public static synchronized CategoryRegistry getInstance(){
        if (_instance == null)
        _instance = new CategoryRegistry();
        return _instance;
    }
    
    /**
     * Synchronized so the counter increment and the map insert happen together and two callers
     * never receive the same key bit.
     */
    public synchronized Category newCategory(Category ancestorCategory,String name){
        Category newCat = nameToCategory.get(name);
        if(newCat == null){
            newCat = new Category(ancestorCategory,keyBitCounter,name);
            keyBitCounter++;
            nameToCategory.put(name,newCat);
        } else {
            // A repeated name requested under an ancestor it does not descend from yields a
            // separate category that reuses the same key bit, stored as ancestor name, underscore,
            // name; the plain name keeps pointing at the first one. E.g. existing B (bit 1)
            // requested under C gives C_B, holding C's bits plus bit 1.
            if(ancestorCategory != null && !newCat.is(ancestorCategory)){
                newCat = new Category(ancestorCategory,newCat.getKeyBit(),ancestorCategory.getName()+"_"+name);
                nameToCategory.put(newCat.getName(),newCat);
            }
        }
        return newCat;
    }
   
    /**
     * Reads the map without the lock; a miss goes through synchronized newCategory, which checks
     * again, so racing callers still share one category.
     */
    public Category getCategory(String name){
        Category result = nameToCategory.get(name);
        if (result == null)
        result = this.newCategory(null,name);
        return result;
    }
    
    public List<String> getCategoryNames(Category cat){
        String eName;
        Category eCat;
        List<String> result = new ArrayList<String>();
        for(Map.Entry<String,Category> entry : nameToCategory.entrySet()){
            eName = entry.getKey();
            eCat = entry.getValue();
            // Matches each entry whose key bit is set in cat, so cat's own name, its ancestors'
            // names and any variant sharing a key bit are all listed.
            if(cat.is(eCat))
            result.add(eName);
        }
        return result;
    }

    // IDefaultConfigurable members

    public DOMElement getDOMElement() {
        // None of the configuration methods keeps or stores state; each returns null or false.
        return null;
    }
    public boolean setDOMElement(DOMElement element) {
        return false;
    }
    public boolean makePersistentDOM(boolean complete) {
        return false;
    }
    public boolean updateDOM(boolean complete) {
        return false;
    }

}
