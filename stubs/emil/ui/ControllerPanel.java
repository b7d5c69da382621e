package emil.ui;

/** Stand-in for the EMIL-S agent engine (emil.*), which cannot be had and is not rebuilt: only the members that TRASS calls. The panel opens no window. */
public class ControllerPanel {

	public void dispose() {
	}
}
