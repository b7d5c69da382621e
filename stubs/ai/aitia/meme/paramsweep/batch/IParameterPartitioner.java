package ai.aitia.meme.paramsweep.batch;

import ai.aitia.meme.paramsweep.batch.param.AbstractParameterInfo;
import ai.aitia.meme.paramsweep.batch.param.ParameterTree;

import java.util.Iterator;
import java.util.List;

/** Stand-in for the MEME parameter-sweep host (ai.aitia.meme), which cannot be had: only the members that package meme calls. */
public interface IParameterPartitioner {

	Iterator<List<AbstractParameterInfo>> partition(ParameterTree tree);
}
