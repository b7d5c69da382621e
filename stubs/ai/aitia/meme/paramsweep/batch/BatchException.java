package ai.aitia.meme.paramsweep.batch;

/** Stand-in for the MEME parameter-sweep host (ai.aitia.meme), which cannot be had: only the members that package meme calls. */
public class BatchException extends Exception {

	private static final long serialVersionUID = 1L;
}
