package ai.aitia.meme.paramsweep.platform.repast.impl;

import ai.aitia.meme.paramsweep.batch.IParameterSweepResultReader;
import ai.aitia.meme.paramsweep.batch.output.RecorderInfo;

import java.util.List;

/** Stand-in for the MEME parameter-sweep host (ai.aitia.meme), which cannot be had: only the members that package meme calls. */
public class IntelliSweepRepastResultParser implements IParameterSweepResultReader {

	private final List<RecorderInfo> recorders;

	public IntelliSweepRepastResultParser(List<RecorderInfo> recorders) {
		this.recorders = recorders;
	}
}
