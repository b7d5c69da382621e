package ai.aitia.meme.paramsweep.batch.param;

/** Stand-in for the MEME parameter-sweep host (ai.aitia.meme), which cannot be had: only the members that package meme calls. */
public abstract class AbstractParameterInfo {

	public abstract String getName();

	public abstract Object getDefaultValue();

	public abstract boolean isOriginalConstant();
}
