package ai.aitia.meme.paramsweep.batch.param;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the MEME parameter-sweep host (ai.aitia.meme), which cannot be had: only the members that package meme calls. The parameters of a sweep, in the order they were added. */
public class ParameterTree {

	private final List<ParameterInfo<?>> parameters = new ArrayList<ParameterInfo<?>>();

	public void addNode(ParameterInfo<?> info) {
		parameters.add(info);
	}

	public List<ParameterInfo<?>> getParameters() {
		return parameters;
	}
}
