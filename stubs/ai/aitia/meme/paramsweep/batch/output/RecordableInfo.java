package ai.aitia.meme.paramsweep.batch.output;

/** Stand-in for the MEME parameter-sweep host (ai.aitia.meme), which cannot be had: only the members that package meme calls. */
public class RecordableInfo {

	private final String name;
	private final Class<?> type;
	private final String description;
	private final String accessibleName;

	public RecordableInfo(String name, Class<?> type, String description, String accessibleName) {
		this.name = name;
		this.type = type;
		this.description = description;
		this.accessibleName = accessibleName;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return name + " (" + type.getSimpleName() + ")";
	}
}
