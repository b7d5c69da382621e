package meme;

import nordetia.DOMElement;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Ez az osztály a konfigurációs fájl analizálásáért és értékeinek SG keretrendszer számára feldolgozható formára 
 * hozásáért biztosít eszközöket.
 */
public class TRASSConfigStructure {

	/**
	 * Created lazily on first getInstance call; every caller shares this one instance and its
	 * filter list.
	 */
	private static TRASSConfigStructure _instance = null;
	private List<String> xpaths = new ArrayList<String>();
	
	/**
	 * @return Az osztály egyértelmű példányát adja vissza.
	 */
	public static TRASSConfigStructure getInstance() {
		
		if (_instance == null)
			_instance = new TRASSConfigStructure();
	
		return _instance;
	}
	
	private TRASSConfigStructure() {
		// Filters are matched as substrings of an element's path, so any element whose path
		// contains one of these strings is collected.
		xpaths.add("agents/agent/strategy_data");
		xpaths.add("agents/agent/role_data");
	}
	
	/**
	 * Walks the whole subtree with no filtering and writes every attribute as suffix + attribute
	 * name. Example: suffix "north/a1/strategy_data/" and attribute speed="3" give the key
	 * "north/a1/strategy_data/speed" with value "3". A later key that is equal overwrites an
	 * earlier one.
	 */
	private void collect(DOMElement startNode, String suffix, Map<String, String> result) {
		for (String attrName: startNode.getAttributeNames()) {
			result.put(suffix + attrName, startNode.getAttributeValue(attrName));
		}
		for (DOMElement nextNode: startNode.getElements()) {
			this.collect(nextNode, suffix + nextNode.getName() + "/", result);
		}
	}
	
	/**
	 * Descends until an element's path contains a filter, then hands that whole subtree to
	 * collect. Elements on the way down contribute no attributes, and filters are not checked
	 * again below a match.
	 */
	private void search(DOMElement startNode, List<String> xpaths, String suffix, Map<String, String> result) {
		boolean collect = false;
		for (String xpath: xpaths) {
			if (startNode.getPath().contains(xpath)) {
				collect = true;
				break;
			}
		}
		if (!collect) {
			for (DOMElement nextNode: startNode.getElements()) {  
				this.search(nextNode, xpaths, suffix + nextNode.getName() + "/", result);
			}
		}
		else {
			this.collect(startNode, suffix, result);
		}
	}
	
	/**
	 * Az összetett konfigurációs csomópont feldolgozására szolgál. A megadott csomópont altreejében lévő adatelemek 
	 * listáját állítja elő a megadott XPath szűrők alapján, a sablonok és a kerületek ügynökei szerint.
	 * 
	 * @param configuration Összetett konfiguráció.
	 * @param agentConfigSet Az ügynök-konfigurációkra mutató hivatkozásokat tartalmazó halmaz.
	 * @param xpaths Az XPath szűrők listája.
	 * @param result A létrejövő eredmény tábla.
	 * @param firstRun Igaz esetén a kerületek ügynök-konfigurációit a halmazba gyűjti, hamis esetén csak a halmazban 
	 * szereplőket dolgozza fel.
	 */
	protected void findDataElements(DOMElement configuration, Set<DOMElement> agentConfigSet, List<String> xpaths, Map<String, String> result, boolean firstRun) {
		
		String prefix;
		String currAgentName;
		String currAgentType;
		String currAgentStrategy;
		String currAgentRole;
		String currDistrict;
		
		if (configuration != null) {
			// Only "templates" and "district" children are read; any other child is ignored. A
			// null configuration leaves the result unchanged.
			for (DOMElement elem1: configuration.getElements()) {
				if (elem1.getName().equals("templates")) {
					for (DOMElement elem2: elem1.getElements()) {
						if (elem2.getName().equals("agents")) {
							for (DOMElement elem3: elem2.getElements()) {
								currAgentName = elem3.getAttributeValue("name");
								currAgentType = elem3.getAttributeValue("type");
								currAgentStrategy = elem3.getAttributeValue("strategy");
								currAgentRole = elem3.getAttributeValue("role");
								
								// Ha a sablon neves, akkor minden egyedi ügynök a nevével szerepel, ha névtelen,
								// akkor viszont, mivel a sablon az összes ügynök-csoportot reprezentálhatja, 
								// tipusuk, stratégiájuk és szerepük alapján azonosítjuk az ügynököket.
								prefix = "_template/";
								// The unnamed form is parsed back by findAgentElement. Example:
								// type "car", no strategy, role "driver" gives
								// "_template/t=car:s=null:r=driver/".
								if (currAgentName != null)
									prefix += currAgentName + "/";
								else
									prefix += "t=" + currAgentType + ":" + "s=" + 
									currAgentStrategy + ":" + "r=" + currAgentRole + "/";
								
								this.search(elem3, xpaths, prefix, result);
							}
						}
					}
				}
				else {
					if (elem1.getName().equals("district")) {
						// The district name becomes the first key segment, and
						// findDOMElementByName uses it to find the district again.
						currDistrict = elem1.getAttributeValue("name");
						for (DOMElement elem2: elem1.getElements()) {
							if (elem2.getName().equals("agents")) {
								// Az első futáskor az ügynök-konfigurációkat a halmazba gyűjtjük, később csak a halmazban
								// szereplőket dolgozzuk fel; az első ismeretlen ügynöknél a kerület ügynökeinek
								// feldolgozása leáll.
								for (DOMElement elem3: elem2.getElements()) {
									if (firstRun) 
										agentConfigSet.add(elem3);
									else if (!agentConfigSet.contains(elem3))
											break;
									currAgentName = elem3.getAttributeValue("name");
									currAgentType = elem3.getAttributeValue("type");
									currAgentStrategy = elem3.getAttributeValue("strategy");
									currAgentRole = elem3.getAttributeValue("role");
									
									// Az adatelem prefixe környezet (kerület) név alapján épül fel.
									prefix = currDistrict + "/";
									if (currAgentName != null)
										prefix += currAgentName + "/";
									else
										prefix += "t=" + currAgentType + ":" + "s=" + 
										currAgentStrategy + ":" + "r=" + currAgentRole + "/";
									
									this.search(elem3, xpaths, prefix, result);
								}
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Visszaadja az XPath szűrők listáját.
	 * @return A szűrők listája.
	 */
	protected List<String> getParameterXPath() {
		// Returns the instance's own list, the same one getRecordablesXPath returns, so parameters
		// and recordables use identical filters.
		return xpaths;
	}
	
	/**
	 * Visszaadja az XPath szűrők listáját.
	 * @return A szűrők listája.
	 */
	protected List<String> getRecordablesXPath() {
		return xpaths;
	}
	
	/**
	 * A konfigurációs alcsomópontok között név, vagy "t=...:s=...:r=..." alakú leírás esetén típus, stratégia és 
	 * szerep alapján kikeresi a megfelelőt. Az egyedi ügynök konfigurációk keresésére szolgál.
	 * 
	 * @param config Konfigurációs csomópont.
	 * @param descr A keresett alcsomópont leírása.
	 * @return Talált csomópont referenciája vagy null.
	 */
	private DOMElement findAgentElement(DOMElement config, String descr) {
		
		// A name match is tried first, so a descriptor that equals an agent's name never falls
		// through to the type/strategy/role match.
		for (DOMElement elem: config.getElements()) {
			if (elem.getAttributeValue("name") != null) {
				if (elem.getAttributeValue("name").equals(descr))
					return elem;
			}
		}
		StringTokenizer agentTok = new StringTokenizer(descr, ":");
		// Anything other than exactly three colon-separated parts cannot be a generated
		// descriptor, so it yields null.
		if (agentTok.countTokens() == 3) {
			// The literal "null" written for a missing attribute becomes empty here, and an empty
			// part matches any value. Only unnamed elements are considered, and the first match
			// wins.
			String type = agentTok.nextToken().replace("t=", "").replace("null", "");
			String strategy = agentTok.nextToken().replace("s=", "").replace("null", "");
			String role = agentTok.nextToken().replace("r=", "").replace("null", "");
			for (DOMElement elem: config.getElements()) {
				if (elem.getAttributeValue("name") == null &&
					(type.equals("") || type.equals(elem.getAttributeValue("type"))) &&
					(strategy.equals("") || strategy.equals(elem.getAttributeValue("strategy"))) &&
					(role.equals("") || role.equals(elem.getAttributeValue("role"))))
					return elem;
			}
			return null;
		}
		else 
			return null;
	}
	
	/**
	 * Egy összetett konfigurációban keresne az adott névvel azonosított csomópontot; nincs megvalósítva.
	 *  
	 * @param config Összetett konfigurációs csomópont.
	 * @param descr A keresett csomópont leírása.
	 * @return Mindig null.
	 */
	private DOMElement findSubElement(DOMElement config, String descr) {
		return null;
	}
	
	/**
	 * Egy konkrét csomópont keresése beágyazott csomópontok között. A megadott név egy "/" jelekkel tagolt útvonal: 
	 * első tagja a kerület neve vagy "_template", második tagja az egyedi ügynök leírása, amelyet a 
	 * {@link TRASSConfigStructure#findAgentElement(DOMElement, String)} módszer keres ki, a további tagok pedig 
	 * a beágyazott csomópontok nevei.
	 * 
	 * @param configuration Teljes konfigurációs csomópont, amelynek 'templates' és 'district' gyermekei között 
	 * történik a keresés.
	 * @param name A keresett csomópont útvonala.
	 * @return Az útvonal mentén utolsóként megtalált csomópont referenciája vagy null, ha az ügynök nem található.  
	 */
	protected DOMElement findDOMElementByName(DOMElement configuration, String name) {
		
		StringTokenizer nameTok = new StringTokenizer(name, "/"); 
		DOMElement currElement = null;
		boolean elemFound;
		
		// The first two segments are read without checking, so a name with fewer than two segments
		// makes StringTokenizer throw NoSuchElementException.
		String token = nameTok.nextToken();
		if (!token.equals("_template"))
			for (DOMElement elem: configuration.getElements()) {
				if (elem.getName().equals("district") && elem.getAttributeValue("name").equals(token)) {
					currElement = elem;
					break;
				}
			}
		else currElement = configuration.getElement("templates");
		if (currElement != null)
			currElement = currElement.getElement("agents");
	
		token = nameTok.nextToken();
		if (currElement != null)
			currElement = this.findAgentElement(currElement, token);
		
		if (currElement != null) {
			// A 3. szinten elemeket keresünk
			boolean stop = false;
			while (!stop) {
				token = nameTok.hasMoreTokens() ? nameTok.nextToken() : null;
				if (token != null) {
					elemFound = false;
					for (DOMElement elem: currElement.getElements()) {
						if (elem.getName().equals(token)) {
							currElement = elem;
							elemFound = true;
							break;
						}
					}
					// A missing last segment is treated as an attribute name. For
					// "north/a1/strategy_data/speed" the walk stops at strategy_data and returns
					// it, and getAttributeName supplies "speed".
					if (!elemFound) {
						stop = true;
						if (nameTok.hasMoreTokens()) currElement = null; // a middle step is missing
					}
				}
				else stop = true;
			}
			
			return currElement;
		}	
		else return currElement;
	}
	
 	/**
 	 * A megadott útvonal utolsó tagját, az attribútum nevét adja vissza.
 	 * 
 	 * @param name Az attribútum útvonala.
 	 * @return Az attribútum neve.
 	 */
 	protected String getAttributeName(String name) {
		// With no "/" in the name, lastIndexOf returns -1 and the whole string is returned.
		return name.substring(name.lastIndexOf("/") + 1);
	}
}
