package ai.aitia.meme.paramsweep.batch;

import ai.aitia.meme.paramsweep.batch.output.RecorderInfo;
import ai.aitia.meme.paramsweep.batch.param.ParameterTree;

import java.util.List;

/** Stand-in for the MEME parameter-sweep host (ai.aitia.meme), which cannot be had: only the members that package meme calls. */
public interface IBatchController {

	void addBatchListener(IBatchListener listener);

	int getNumberOfRuns();

	void setEntryPoint(String entryPoint) throws InvalidEntryPointException;

	void setParameters(ParameterTree paramTree);

	void setRecorders(List<RecorderInfo> recorders);

	void setStopCondition(String conditionCode);

	void startBatch() throws BatchException;

	void stopBatch() throws BatchException;

	void stopCurrentRun() throws BatchException;
}
