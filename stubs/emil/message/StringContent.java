package emil.message;

/** Stand-in for the EMIL-S agent engine (emil.*), which cannot be had and is not rebuilt: only the members that TRASS calls. */
public class StringContent {

	private final double time;
	private final String event;
	private final int id;

	public StringContent(double time, String event, int id) {
		this.time = time;
		this.event = event;
		this.id = id;
	}

	@Override
	public String toString() {
		return "time=" + time + " event=" + event + " id=" + id;
	}
}
