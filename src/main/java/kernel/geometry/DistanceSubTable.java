package kernel.geometry;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Grid of Distance objects with one row per reference slot and one column per target slot; entry
 * [row][col] pairs the two. Slots cleared by remove are handed out again by the next add.
 */
public class DistanceSubTable {
	// Initiale Anzahl der Referenz- und Targetelemente
	private static final int INITIAL_REF_SIZE = 100;
	private static final int INITIAL_TARGET_SIZE = 100;
	
	// Anzahl der Elemente
	private int refenceElementsSize = INITIAL_REF_SIZE;
	private int targetElementsSize = INITIAL_TARGET_SIZE;
	private IGeomReference[] referenceElements; // Referenzliste
	private int referenceElementsCount = 0;
	/**
	 * Highest row ever used. The loops scan up to and including it. The remove methods leave it
	 * unchanged.
	 */
	private int referenceElementsMaxIndex = 0;
	private IGeomTarget[] targetElements; // Targetliste
	private int targetElementsCount = 0;
	private int targetElementsMaxIndex = 0;
	private Distance[][] table; // Tabelle

	/**
	 * Konstruktor
	 */
	public DistanceSubTable() {
		referenceElements = new IGeomReference[refenceElementsSize];
		for (int i = 0; i<referenceElements.length; i++) {
			referenceElements[i] = null;
		}
		targetElements = new IGeomTarget[targetElementsSize];
		for (int i = 0; i<targetElements.length; i++) {
			targetElements[i] = null;
		}
		table = new Distance[refenceElementsSize][targetElementsSize];
	}
	
	/**
	 * Liefert ein neues Element vom Typ <b>Distance</b> für die beiden
	 * übergebenen Objekte.<br> Wird für Objekte der ersten bzw. zweiten Ordnung
	 * automatisch generiert.
	 * @param firstCircle Referenzkreis
	 * @param secondCircle Targetobjekt
	 * @return Generiertes Objekt
	 */
	private Distance newEntry(IGeomReference firstCircle, IGeomTarget secondCircle) {
		// The checks run in this order, so a line target always yields DistanceCircleLine whatever
		// the reference is. Any pairing not listed yields null.
		if (secondCircle instanceof GeomLine) {
			return new DistanceCircleLine(firstCircle, secondCircle);
		} else if (firstCircle instanceof GeomPoint) {
			return new DistancePointCircle(firstCircle, secondCircle);
		} else if (secondCircle instanceof GeomPoint) {
		    return new DistanceCirclePoint(firstCircle, secondCircle);
		} else if (secondCircle instanceof GeomCircle) {
			return new DistanceCircleCircle(firstCircle, secondCircle);
		} else {
			return null;
		}
	}
	
	/**
	 * Vergroessert die Tabelle, um Platz fuer neue Eintraege zu schaffen
	 * @param newRefSize neue Groesse der Referenzliste
	 * @param newTargetSize neue Groesse der Targetliste
	 * @return true wenn erfolgreich
	 */
	private boolean resize(int newRefSize, int newTargetSize) {
		boolean newSize = false;
		// Each list grows only when the requested size is larger. The grid is rebuilt if either
		// grows: 100x100 growing references to 200 gives a 200x100 grid with rows 0-99 copied
		// over.
		if (newRefSize>refenceElementsSize) {
			newSize = true;
			IGeomReference[] newArray = new IGeomReference[newRefSize];
			System.arraycopy(referenceElements, 0, newArray, 0, refenceElementsSize);
			referenceElements = newArray;
		}
		if (newTargetSize>targetElementsSize) {
			newSize = true;
			IGeomTarget[] newArray = new IGeomTarget[newTargetSize];
			System.arraycopy(targetElements, 0, newArray, 0, targetElementsSize);
			targetElements = newArray;
		}
		if (newSize) {
			Distance[][] newTable = new Distance[newRefSize][newTargetSize];
			for (int i = 0; i<refenceElementsSize; i++) {
				System.arraycopy(table[i], 0, newTable[i], 0, targetElementsSize);
			}
			table = newTable;
			refenceElementsSize = newRefSize;
			targetElementsSize = newTargetSize;
			return true;
		} else {
			return true;
		}
	}

	/**
	 * Fuegt einen neuen Kreis der Tabelle hinzu und liefert dessen Index
	 * @param referenceGeomObject Referenzobjekt
	 * @return Index des Kreises
	 */
	public synchronized int addReference(IGeomReference referenceGeomObject) {
		int row = 0; // searching for a free row
		// Looks for the first null slot. The break leaves row equal to the array length when every
		// slot is taken.
		while (referenceElements[row] != null) {
			row++;
			if (row >= referenceElements.length) break;
		}
		// A full list doubles its capacity, e.g. 100 to 200, so row 100 becomes the first new
		// slot.
		if ((row == referenceElements.length) && (!resize(refenceElementsSize*2, targetElementsSize))) {
			return -1;
		}

		if (row>referenceElementsMaxIndex)
			referenceElementsMaxIndex = row;

		referenceElements[row] = referenceGeomObject;
		
		// Fills the row against every present target so calculate() and getTargets() find an entry
		// for each pair.
		for (int col = 0; col<=targetElementsMaxIndex; col++) {
			if (targetElements[col] != null)
				table[row][col] = newEntry(referenceGeomObject, targetElements[col]);
		}

		referenceElementsCount++;
		return row;
	}

	/**
	 * Entfernt ein Referenzobjekt an der uebergebenen Position
	 * @param referenceIndex
	 */
	public synchronized void removeReference(int referenceIndex) {
		// Only the slot is cleared. The row's Distance objects are overwritten when addReference
		// reuses the row.
		referenceElements[referenceIndex] = null;
	}

	/**
	 * Fuegt einen neuen Kreis der Tabelle hinzu und liefert dessen Index
	 * @param targetGeomObject Targetobjekt
	 * @return Liefert den Index des Targets
	 */
	public synchronized int addTarget(IGeomTarget targetGeomObject) {
		int col = 0; // searching for a free column
		while (targetElements[col] != null) {
			col++;
			if (col >= targetElements.length) break;
		}
		if ((col == targetElements.length) && (!resize(refenceElementsSize, targetElementsSize*2))) {
			return -1;
		}

		if (col>targetElementsMaxIndex)
			targetElementsMaxIndex = col;

		targetElements[col] = targetGeomObject;
		
		for (int row = 0; row<=referenceElementsMaxIndex; row++) {
			if (referenceElements[row] != null)
				table[row][col] = newEntry(referenceElements[row], targetGeomObject);
		}

		targetElementsCount++;
		return col;
	}
	
	/**
	 * Entfernt einen Target an der uebergebenen Position
	 * @param targetIndex
	 */
	public synchronized void removeTarget(int targetIndex) {
		targetElements[targetIndex] = null;
	}

	/**
	 * Berechnet alle in der Tabelle enthaltenen Distance-Objekte
	 */
	public synchronized void calculate() {
		// Only pairs whose reference and target are both present and active are recalculated.
		for (int row = 0; row<=referenceElementsMaxIndex; row++) {
			if (referenceElements[row] != null && referenceElements[row].isActive()) 
				for (int col = 0; col<=targetElementsMaxIndex; col++) {
					if (targetElements[col]!= null && targetElements[col].isActive())
						table[row][col].calculate();
				}
		}
	}

	/**
	 * Liefert alle Distanzobjekte, die eine uebergebene Referenz besitzt
	 * @param referenceIndex Index der Referenz
	 * @return Liste in der alle Distanzobjekte enthalten sind
	 */
	public synchronized Collection<Distance> getTargets(Collection<Distance> resultList, int referenceIndex, int status) {
		Collection<Distance> result;
		if (resultList == null) {
			result = new ArrayList<Distance>();
		} else {
			result = resultList;
		}
		if ((referenceElements[referenceIndex] != null) && referenceElements[referenceIndex].isActive()) {
			for (int col = 0; col<=targetElementsMaxIndex; col++) {
				// A pair matches only when every bit set in status is also set in its own status.
				// A status of 0 matches every active pair.
				if ((targetElements[col] != null) && (targetElements[col].isActive()) && (table[referenceIndex][col].getStatus() & status) == status) {
					result.add(table[referenceIndex][col]);
				}
			}
		}
		return result;
	}
}
