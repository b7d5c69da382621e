package ai.aitia.meme.paramsweep.util;

import ai.aitia.meme.paramsweep.batch.IParameterPartitioner;
import ai.aitia.meme.paramsweep.batch.param.AbstractParameterInfo;
import ai.aitia.meme.paramsweep.batch.param.ParameterInfo;
import ai.aitia.meme.paramsweep.batch.param.ParameterTree;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** Stand-in for the MEME parameter-sweep host (ai.aitia.meme), which cannot be had: only the members that package meme calls. One run for each combination of the values set on the tree's parameters, always in the same order. */
public class DefaultParameterPartitioner implements IParameterPartitioner {

	public Iterator<List<AbstractParameterInfo>> partition(ParameterTree tree) {
		List<List<AbstractParameterInfo>> runs = new ArrayList<List<AbstractParameterInfo>>();
		runs.add(new ArrayList<AbstractParameterInfo>());
		for (ParameterInfo<?> param : tree.getParameters())
			runs = combine(runs, param);
		return runs.iterator();
	}

	private static <T> List<List<AbstractParameterInfo>> combine(List<List<AbstractParameterInfo>> runs, ParameterInfo<T> param) {
		List<T> values = param.getValues().isEmpty() ? List.of(param.getDefaultValue()) : param.getValues();
		List<List<AbstractParameterInfo>> result = new ArrayList<List<AbstractParameterInfo>>();
		for (List<AbstractParameterInfo> run : runs) {
			for (T value : values) {
				List<AbstractParameterInfo> next = new ArrayList<AbstractParameterInfo>(run);
				next.add(new ParameterInfo<T>(param.getName(), param.getDescription(), value, values.size() == 1));
				result.add(next);
			}
		}
		return result;
	}
}
