package ai.aitia.meme.paramsweep.batch;

import java.util.EventObject;

/** Stand-in for the MEME parameter-sweep host (ai.aitia.meme), which cannot be had: only the members that package meme calls. */
public class BatchEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	public enum EventType { STEP_ENDED, RUN_ENDED, BATCH_ENDED }

	private final EventType type;
	private final double number;

	public BatchEvent(Object source, EventType type) {
		this(source, type, 0);
	}

	public BatchEvent(Object source, EventType type, double number) {
		super(source);
		this.type = type;
		this.number = number;
	}

	public EventType getEventType() {
		return type;
	}

	public double getNumber() {
		return number;
	}
}
