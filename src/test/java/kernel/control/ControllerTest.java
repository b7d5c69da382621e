package kernel.control;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

/** The program's window, started as the start class does (needs an X server, e.g. Xvfb). */
class ControllerTest {

	/** Starts the program as the start class does and returns the Display its window runs on. */
	static Display startProgram() throws Exception {
		Main.main(new String[0]);
		java.lang.reflect.Field field = Controller.class.getDeclaredField("thread");
		field.setAccessible(true);
		Thread ui = (Thread) field.get(Controller.getInstance());
		Display display = null;
		for (int i = 0; i < 100 && display == null; i++) {
			Thread.sleep(100);
			display = Display.findDisplay(ui);
		}
		return display;
	}

	@Test
	void windowOpensAndExitEndsIt() throws Exception {
		final Display d = startProgram();
		final List<String> seen = new ArrayList<String>();
		for (int i = 0; i < 100 && seen.isEmpty(); i++) {
			Thread.sleep(100);
			d.syncExec(() -> {
				for (Shell shell : d.getShells())
					if (shell.isVisible()) {
						seen.add(shell.getText());
						for (MenuItem item : shell.getMenuBar().getItems()) {
							seen.add(item.getText());
							for (MenuItem sub : item.getMenu().getItems())
								seen.add(sub.getText());
						}
					}
			});
		}
		assertTrue(seen.containsAll(List.of("Traffic Simulator", "File", "Load Configuration", "Save Configuration", "Exit", "Actions", "Refresh browser", "Auto refresh browser")), seen.toString());
		d.syncExec(() -> {
			for (Shell shell : d.getShells())
				shell.close();
		});
		Thread.sleep(500);
		assertFalse(Controller.getInstance().isRunning(), "Exit ends the program's loop");
	}
}
