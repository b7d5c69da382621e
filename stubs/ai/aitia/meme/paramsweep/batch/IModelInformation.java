package ai.aitia.meme.paramsweep.batch;

import ai.aitia.meme.paramsweep.batch.output.NonRecordableInfo;
import ai.aitia.meme.paramsweep.batch.output.RecordableInfo;
import ai.aitia.meme.paramsweep.batch.param.ParameterInfo;

import java.util.List;

/** Stand-in for the MEME parameter-sweep host (ai.aitia.meme), which cannot be had: only the members that package meme calls. */
public interface IModelInformation {

	class ModelInformationException extends Exception {
		private static final long serialVersionUID = 1L;
	}

	String getName();

	List<NonRecordableInfo> getNonRecordables() throws ModelInformationException;

	List<ParameterInfo<?>> getParameters() throws ModelInformationException;

	List<RecordableInfo> getRecordables() throws ModelInformationException;
}
