/*
 * Reads a configuration file into a DOM tree and turns selected agent data values into sweepable
 * parameters and recordable outputs. The constructor parses the file and runs the analysis once,
 * filling two maps keyed by slash-separated paths. The getters later wrap each entry into a typed
 * info object, with the type inferred only from the value's text. The analysis collects parameters
 * first, then starts a batch controller on the same configuration. It then collects recordables,
 * resets the controller and splits the keys between the two maps.
 */
package meme;

import ai.aitia.meme.paramsweep.batch.IModelInformation;
import ai.aitia.meme.paramsweep.batch.output.NonRecordableInfo;
import ai.aitia.meme.paramsweep.batch.output.RecordableInfo;
import ai.aitia.meme.paramsweep.batch.param.ParameterInfo;

import nordetia.DOMDocument;
import nordetia.DOMElement;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class TRASSModelInformation implements IModelInformation {

	private DOMElement configuration;
	private Map<String, String> parameterMap = new HashMap<String, String>();
	private Map<String, String> recordableMap = new HashMap<String, String>();
	
	/**
	 * Holds the district agent elements seen in the first collection pass; the second pass visits
	 * only these.
	 */
	private Set<DOMElement> agentConfigSet = new HashSet<DOMElement>();
	
	/**
	 * Beállítja a konfigurációs csomópontot, és elvégzi annak elemzését.
	 * @param model Modell
	 */
	public TRASSModelInformation(File model) {
		
		DOMDocument configDataDOM = new DOMDocument(model.getPath());
		this.configuration = configDataDOM.getRootElement();
		this.analyzeModel();
	} 	 
	
	public String getName() {
		// The name comes from the root element's name attribute; without a root element there is
		// no name.
		if (this.configuration != null) { 
			return this.configuration.getAttributeValue("name");
		}
		else return null;
	}
	
	public List<NonRecordableInfo> getNonRecordables() 
			throws ModelInformationException {
		
		return null;
	}

	@SuppressWarnings("unchecked")
	public List<ParameterInfo<?>> getParameters()
			throws ModelInformationException {

		ParameterInfo<?> newParam;
		List<ParameterInfo<?>> result = new ArrayList<ParameterInfo<?>>();
		
		// Each map entry becomes one parameter with an empty description, and the stored text
		// gives its default value.
		for (Entry<String,String> param: parameterMap.entrySet()) {
			newParam = this.createParameterInfo(param.getKey(), "", param.getValue());
			if (newParam != null)
				result.add(newParam);
		}
		
		// Sorting by ParameterInfo's natural ordering makes the list order independent of HashMap
		// iteration.
		Collections.sort(result);
		return result;
	}

	public List<RecordableInfo> getRecordables()
			throws ModelInformationException {
		
		RecordableInfo newRec;
		List<RecordableInfo> result = new ArrayList<RecordableInfo>();
		
		for (Entry<String, String> param: recordableMap.entrySet()) {
			newRec = this.createRecordableInfo(param.getKey(), "", param.getValue());
			if (newRec != null)
				result.add(newRec);
		}
		return result;
	}
	
	@SuppressWarnings("unchecked")
	private ParameterInfo<?> createParameterInfo(String name, String descr, String value) {
		
		ParameterInfo<?> newParam = null;
		// getType returns "string", "double=...", "integer=..." or "boolean=...", and "integer"
		// contains "int", so each value takes exactly one branch; for example "12" gives an
		// Integer parameter and "1.5" a Double one.
		String type = this.getType(value);
		
		if (type.contains("string")) {
			newParam = new ParameterInfo<String>(name, descr, value);
		}
		else if (type.contains("double")) {
			newParam = new ParameterInfo<Double>(name, descr, Double.valueOf(value));
		}
		else if (type.contains("int")) {
			newParam = new ParameterInfo<Integer>(name, descr, Integer.valueOf(value));
		}
		else if (type.contains("boolean")) {
			newParam = new ParameterInfo<Boolean>(name, descr, Boolean.valueOf(value));
		}
			
		return newParam;
	}

	@SuppressWarnings("unchecked")
	private RecordableInfo createRecordableInfo(String name, String descr, String value) {
		
		RecordableInfo newRec = null;
		String type = this.getType(value);
		// The recordable's accessor name is its map key unchanged.
		String accName = name;
		
		if (type.contains("string")) {
			newRec = new RecordableInfo(name, String.class, descr, accName);
		}
		else if (type.contains("double")) {
			newRec = new RecordableInfo(name, Double.class, descr, accName);
		}
		else if (type.contains("int")) {
			newRec = new RecordableInfo(name, Integer.class, descr, accName);
		}
		else if (type.contains("boolean")) {
			newRec = new RecordableInfo(name, Boolean.class, descr, accName);
		}
		
		return newRec;
	}
	
	/**
	 * Tries integer parsing, then double, then boolean. For example "3" gives "integer=3", "3.0"
	 * fails as an int and gives "double=3.0", "TRUE" gives "boolean=true" and "abc" gives
	 * "string".
	 */
	private String getType(String value) {
		try {
			int dummy = Integer.valueOf(value);
			return "integer=" + dummy;
		} catch (Exception e) {
			try {
				double dummy = Double.valueOf(value);
				return "double=" + dummy;
			} catch (Exception e1) {
				try {
					boolean dummy = Boolean.valueOf(value);
					// Boolean.valueOf never fails, so anything but "true"/"false" is treated as a string
					if (!dummy && !"false".equalsIgnoreCase(value))
						return "string";
					return "boolean=" + dummy;
				}
				catch (Exception e2) {
					return "string";
				}
			}
		}
	}
	
	/**
	 * Meghívja a konfigurációs csomópont elemzését.
	 */
	private void analyzeModel() {
		
		// Clearing keeps a repeated analysis from mixing in earlier results.
		agentConfigSet.clear();
		recordableMap.clear();
		parameterMap.clear();
		
		// The first pass runs with firstRun true, so every district agent element is stored in
		// agentConfigSet while the parameters are collected.
		TRASSConfigStructure.getInstance().findDataElements(this.configuration, agentConfigSet, 
				TRASSConfigStructure.getInstance().getParameterXPath(), parameterMap, true);
		
		TRASSBatchController ctrl = new TRASSBatchController();
		// kell egy konkrét szimuláció-inicializálás, majd az Observerek feliratkozása
		try {
			ctrl.setConfigData(this.configuration);
			ctrl.startCtrl();
			Thread.sleep(1000);
			// The second pass uses the same XPath list but visits only the agents stored by the
			// first pass, and it fills the recordable map.
			TRASSConfigStructure.getInstance().findDataElements(this.configuration, agentConfigSet, 
					TRASSConfigStructure.getInstance().getRecordablesXPath(), recordableMap, false);
			ctrl.resetCtrl();
			
			// A key whose value is identical in both maps stays only a parameter. For example
			// "d1/a1/role_data/speed" = "5" in both maps is removed from the recordables, while
			// "5" against "7" keeps it a recordable.
			for (Entry<String,String> param: parameterMap.entrySet()) {
				if (recordableMap.containsKey(param.getKey())) {
					if (param.getValue().equals(recordableMap.get(param.getKey())))
						recordableMap.remove(param.getKey());
				}
			}
			// Any key that is still recordable is then dropped from the parameters, so no key ends
			// up in both maps.
			for (Entry<String,String> rec: recordableMap.entrySet()) {
				if (parameterMap.containsKey(rec.getKey())) {
					parameterMap.remove(rec.getKey());
				}
			}
		}
		catch (Exception e) {
			System.err.println("configuration file contains errors");
			// On any failure both maps end up empty, so getParameters and getRecordables return
			// empty lists.
			parameterMap.clear();
			recordableMap.clear();
		}
		finally {
			// The controller is shut down whether or not the analysis succeeded.
			ctrl.shutdown();
		}
	}
}
