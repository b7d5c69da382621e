package ai.aitia.meme.paramsweep.batch.output;

import java.io.File;
import java.util.List;

/** Stand-in for the MEME parameter-sweep host (ai.aitia.meme), which cannot be had: only the members that package meme calls. */
public class RecorderInfo {

	private final File outputFile;
	private final String recordType;
	private final String writeType;
	private final String delimiter;
	private final List<RecordableInfo> recordables;

	public RecorderInfo(File outputFile, String recordType, String writeType, String delimiter, List<RecordableInfo> recordables) {
		this.outputFile = outputFile;
		this.recordType = recordType;
		this.writeType = writeType;
		this.delimiter = delimiter;
		this.recordables = recordables;
	}

	public File getOutputFile() {
		return outputFile;
	}

	public String getRecordType() {
		return recordType;
	}

	public String getWriteType() {
		return writeType;
	}

	public String getDelimiter() {
		return delimiter;
	}

	public List<RecordableInfo> getRecordables() {
		return recordables;
	}
}
