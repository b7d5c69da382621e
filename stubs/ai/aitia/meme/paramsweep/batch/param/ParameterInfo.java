package ai.aitia.meme.paramsweep.batch.param;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the MEME parameter-sweep host (ai.aitia.meme), which cannot be had: only the members that package meme calls. A parameter with its default value and the values a sweep gives it. */
public class ParameterInfo<T> extends AbstractParameterInfo implements Comparable<ParameterInfo<?>> {

	private final String name;
	private final String description;
	private final T value;
	private final boolean originalConstant;
	private List<T> values = new ArrayList<T>();

	public ParameterInfo(String name, String description, T value) {
		this(name, description, value, true);
	}

	public ParameterInfo(String name, String description, T value, boolean originalConstant) {
		this.name = name;
		this.description = description;
		this.value = value;
		this.originalConstant = originalConstant;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public T getDefaultValue() {
		return value;
	}

	public boolean isOriginalConstant() {
		return originalConstant;
	}

	/** The values a sweep runs through; none means the default value alone. */
	public void setValues(List<T> values) {
		this.values = new ArrayList<T>(values);
	}

	public List<T> getValues() {
		return values;
	}

	public int compareTo(ParameterInfo<?> other) {
		return name.compareTo(other.name);
	}

	@Override
	public String toString() {
		return name + " = " + value;
	}
}
