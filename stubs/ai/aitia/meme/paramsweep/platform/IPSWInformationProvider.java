package ai.aitia.meme.paramsweep.platform;

/** Stand-in for the MEME parameter-sweep host (ai.aitia.meme), which cannot be had: only the members that package meme calls. */
public interface IPSWInformationProvider {

	String getEntryPoint();
}
