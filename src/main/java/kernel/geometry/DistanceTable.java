package kernel.geometry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Holds independent sub-tables addressed by their position in the list. Sub-tables are never
 * removed, so their indexes stay valid.
 */
public class DistanceTable {
	private List<DistanceSubTable> tables = null;
	
	/**
	 * Konstruktor des DistanceTableManagers
	 */
	public DistanceTable() {
		tables = new ArrayList<DistanceSubTable>();
	}
	
	/**
	 * Legt eine neue Tabelle an und liefert die ID
	 * @param tableType Typ der Tabelle (wird nicht ausgewertet)
	 * @return Index der neuen Tabelle
	 */
	public int newTable(int tableType) {
		DistanceSubTable newTab = new DistanceSubTable();
		tables.add(newTab);
		// indexOf finds the instance just appended, so this is always the last index,
		// tables.size() - 1.
		return tables.indexOf(newTab);
	}
	
	/**
	 * Liefert den Index des hinzugefuegten Kreises
	 * @param tabIndex
	 * @param c
	 * @return Index des Kreises
	 */
	public int addReference(int tabIndex, IGeomReference c) {
		return tables.get(tabIndex).addReference(c);
	}
	
	/**
	 * 
	 *Liefert den Index des hinzugefuegten Targets 
	 * @param tabIndex
	 * @param c
	 * @return Index des Targets
	 */
	public int addTarget(int tabIndex, IGeomTarget c) {
		return tables.get(tabIndex).addTarget(c);
	}
	
	/**
	 * Entfernt eine Referenz
	 * @param tabIndex Index der Subtabelle
	 * @param referenceIndex Index der Referenzposition
	 * @return Liefert true wenn erfolgreich
	 */
	public boolean removeReference(int tabIndex, int referenceIndex) {
		// Always reports true. An out-of-range index throws instead of returning false.
		tables.get(tabIndex).removeReference(referenceIndex);
		return true;
	}
	
	/**
	 * Entfernt ein Target
	 * @param tabIndex Index der Subtabelle
	 * @param targetIndex  Index der Targetposition
	 * @return Liefert true wenn erfolgreich
	 */
	public boolean removeTarget(int tabIndex, int targetIndex) {
		tables.get(tabIndex).removeTarget(targetIndex);
		return true;
	}
	
	/**
	 * Berechnet alle Tabelleneintrage
	 */
	public void calculate() {
		// Each sub-table is locked only while its own calculate runs, not across the whole loop.
		for (DistanceSubTable table : tables)
			table.calculate();
	}
	
	/**
	 * Liefert alle Targets einer gegebenen Referenz
	 * @param referenceIndex Index der Referenz
	 * @return Collection vom Typ Distance
	 */
	public Collection<Distance> getTargets(Collection<Distance> resultList, int tabIndex, int referenceIndex) {
		// Without an explicit status, only pairs whose status includes Distance.INTERSECT are
		// returned.
		return tables.get(tabIndex).getTargets(resultList, referenceIndex, Distance.INTERSECT);
	}
	
	/**
	 * Liefert alle Targets einer gegebenen Referenz, die dem übergebenen allowedStatus des Distanceobjektes entsprechen
	 * @param referenceIndex Index der Referenz
	 * @param allowedStatus s.o.
	 * @return Collection vom Typ Distance
	 */
	public Collection<Distance> getTargets(Collection<Distance> resultList, int tabIndex, int referenceIndex, int allowedStatus) {
		return tables.get(tabIndex).getTargets(resultList, referenceIndex, allowedStatus);
	}
}
