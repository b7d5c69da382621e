/*
 * Plugs the configuration-driven simulation into the parameter sweep framework as one shared
 * platform object. Both model checks and model information read the entry point as a configuration
 * file. A check starts, resets and shuts down a batch controller to see whether the configuration
 * runs. Result reading, merging and partitioning are handed to existing Repast and default
 * implementations.
 */
package meme;

import ai.aitia.meme.paramsweep.batch.IBatchController;
import ai.aitia.meme.paramsweep.batch.IModelInformation;
import ai.aitia.meme.paramsweep.batch.IParameterPartitioner;
import ai.aitia.meme.paramsweep.batch.IParameterSweepResultReader;
import ai.aitia.meme.paramsweep.batch.output.RecorderInfo;
import ai.aitia.meme.paramsweep.platform.IPSWInformationProvider;
import ai.aitia.meme.paramsweep.platform.Platform;
import ai.aitia.meme.paramsweep.platform.repast.impl.IntelliSweepRepastResultParser;
import ai.aitia.meme.paramsweep.platform.repast.impl.ResultFileMerger;
import ai.aitia.meme.paramsweep.util.DefaultParameterPartitioner;

import nordetia.DOMDocument;
import nordetia.DOMElement;

import java.io.File;
import java.util.List;

public class TRASSPlatform implements Platform {

	/**
	 * The instance is created eagerly, so getPlatform always returns the same object.
	 */
	private static final Platform  _instance = new TRASSPlatform();
	
	private TRASSPlatform() {
		
	}
	
	public static Platform getPlatform() {
		return _instance;
	}
	
	public String checkCondition(String condition,
			IPSWInformationProvider provider) {
		// The same message is returned for every condition.
		return "not supported in the current version";
	}

	/**
	 * Returns null when the configuration loads and the controller starts and resets without an
	 * exception; otherwise it returns an error message.
	 */
	public String checkModel(IPSWInformationProvider provider) {
		File file = new File(provider.getEntryPoint());
		
		DOMDocument configDataDOM = new DOMDocument(file.getPath());
		DOMElement root = configDataDOM.getRootElement();
		
		if (root != null) {
			TRASSBatchController ctrl = new TRASSBatchController();
			try {
				ctrl.setConfigData(root);
				ctrl.startCtrl();
				ctrl.resetCtrl();
			}
			catch (Exception e) {
				return "configuration file contains errors";
			}
			finally {
				// Shutdown runs on both the success path and the error path, including after the
				// return in the catch block.
				ctrl.shutdown();	
			}
		}
		else return "invalid or non-existent configuration file";
		
		return null;
	}

	public IBatchController getBatchController() {
		// Each call creates a fresh controller, so callers never share controller state.
		return new TRASSBatchController();
	}

	public String getDescription() {
		return "TRASS - experimental interface";
	}

	public String getDisplayableName() {
		return "EMIL";
	}

	public IModelInformation getModelInformation(
			IPSWInformationProvider provider) {
		File file = new File(provider.getEntryPoint());
		// Each call parses and analyzes the file again through a new model information object.
		return new TRASSModelInformation(file);
	}

	public IParameterPartitioner getParameterPartitioner() {
		return new DefaultParameterPartitioner();
	}

	public IParameterSweepResultReader getReader(List<RecorderInfo> recorders) {
		return new IntelliSweepRepastResultParser(recorders);
	}

	public String prepareModel(IPSWInformationProvider provider) {
		return null;
	}

	public List<File> prepareResult(List<RecorderInfo> recorders, File workingDir) {
		return new ResultFileMerger().merge(recorders, workingDir);
	}

}
