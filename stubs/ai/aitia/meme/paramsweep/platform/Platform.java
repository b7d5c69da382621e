package ai.aitia.meme.paramsweep.platform;

import ai.aitia.meme.paramsweep.batch.IBatchController;
import ai.aitia.meme.paramsweep.batch.IModelInformation;
import ai.aitia.meme.paramsweep.batch.IParameterPartitioner;
import ai.aitia.meme.paramsweep.batch.IParameterSweepResultReader;
import ai.aitia.meme.paramsweep.batch.output.RecorderInfo;

import java.io.File;
import java.util.List;

/** Stand-in for the MEME parameter-sweep host (ai.aitia.meme), which cannot be had: only the members that package meme calls. */
public interface Platform {

	String checkCondition(String condition, IPSWInformationProvider provider);

	String checkModel(IPSWInformationProvider provider);

	IBatchController getBatchController();

	String getDescription();

	String getDisplayableName();

	IModelInformation getModelInformation(IPSWInformationProvider provider);

	IParameterPartitioner getParameterPartitioner();

	IParameterSweepResultReader getReader(List<RecorderInfo> recorders);

	String prepareModel(IPSWInformationProvider provider);

	List<File> prepareResult(List<RecorderInfo> recorders, File workingDir);
}
