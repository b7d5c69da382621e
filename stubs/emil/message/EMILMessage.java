package emil.message;

/** Stand-in for the EMIL-S agent engine (emil.*), which cannot be had and is not rebuilt: only the members that TRASS calls. */
public class EMILMessage implements IEMILMessage {

	private final String sender;
	private final String receiver;
	private final Modal modal;
	private final StringContent content;

	public EMILMessage(String sender, String receiver, Modal modal, StringContent content) {
		this.sender = sender;
		this.receiver = receiver;
		this.modal = modal;
		this.content = content;
	}

	@Override
	public String toString() {
		return modal + " " + content;
	}
}
