package ai.aitia.meme.paramsweep.platform.repast.impl;

import ai.aitia.meme.paramsweep.batch.output.RecorderInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Stand-in for the MEME parameter-sweep host (ai.aitia.meme), which cannot be had: only the members that package meme calls. Each recorder writes one file already, so the result files are the recorders' output files. */
public class ResultFileMerger {

	public List<File> merge(List<RecorderInfo> recorders, File workingDir) {
		List<File> result = new ArrayList<File>();
		for (RecorderInfo info : recorders)
			result.add(info.getOutputFile());
		return result;
	}
}
