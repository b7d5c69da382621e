package kernel.control;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.Test;

/** The program's window, started as the start class does (needs an X server, e.g. Xvfb). */
class ControllerTest {

	/** Starts the program as the start class does and returns the Display its window runs on. */
	static Display startProgram() throws Exception {
		// Main.main returns while the window runs on the Controller's private "thread", which is
		// read by reflection.
		Main.main(new String[0]);
		java.lang.reflect.Field field = Controller.class.getDeclaredField("thread");
		field.setAccessible(true);
		Thread ui = (Thread) field.get(Controller.getInstance());
		Display display = null;
		// Waits up to 100 × 100 ms = 10 s for a Display on that thread; returns null if none
		// appears.
		for (int i = 0; i < 100 && display == null; i++) {
			Thread.sleep(100);
			display = Display.findDisplay(ui);
		}
		return display;
	}

	@Test
	void windowOpensLoadsAfterAFailedLoadAndExitEndsIt() throws Exception {
		final Display d = startProgram();
		final List<String> seen = new ArrayList<String>();
		for (int i = 0; i < 100 && seen.isEmpty(); i++) {
			Thread.sleep(100);
			// syncExec because the shells and menus may only be read on their display's thread.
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
		// seen holds the visible shell's title, its menu bar's titles and their items' texts.
		assertTrue(seen.containsAll(List.of("Traffic Simulator", "File", "Load Configuration", "Save Configuration", "Exit", "Actions", "Refresh browser", "Auto refresh browser")), seen.toString());
		// the browser's actions before any configuration is loaded
		select(d, "Refresh browser");
		// press and select run asynchronously, so the sleep lets them run before the thread is
		// checked.
		press(d, "Apply Filter");
		Thread.sleep(500);
		assertTrue(d.getThread().isAlive(), "the window's thread runs on");
		// a file that is not well-formed fails to load; a good file loads after it, and Exit still ends the timer
		String soccer = Files.readString(Path.of("scenarios/soccer.xml"));
		// The first half of soccer.xml, which is not well-formed, written to a temporary file.
		load(d, Files.writeString(Files.createTempFile("cut", ".xml"), soccer.substring(0, soccer.length() / 2)).toString());
		load(d, Path.of("scenarios/soccer.xml").toAbsolutePath().toString());
		// Waits up to 50 × 100 ms = 5 s for a shell titled "Soccer".
		for (int i = 0; i < 50 && !seen.contains("Soccer"); i++) {
			Thread.sleep(100);
			d.syncExec(() -> {
				for (Shell shell : d.getShells())
					seen.add(shell.getText());
			});
		}
		assertTrue(seen.contains("Soccer"), "the good file loaded after the failed one");
		// the browser refreshes itself every half second while the rounds run
		select(d, "Auto refresh browser");
		press(d, "Start Simulation");
		Set<String> views = new HashSet<String>();
		// 16 samples 250 ms apart span 4 s; at least 6 distinct tree texts are required.
		for (int i = 0; i < 16; i++) {
			Thread.sleep(250);
			views.add(browser(d));
		}
		assertTrue(views.size() >= 6, "the browser showed " + views.size() + " states in 4 s");
		select(d, "Exit");
		Thread.sleep(500);
		assertFalse(Controller.getInstance().isRunning(), "Exit ends the program's loop");
		// Allows the timer up to 5 s to end after Exit.
		for (int i = 0; i < 50 && Timer.hasInstance(); i++)
			Thread.sleep(100);
		assertFalse(Timer.hasInstance(), "Exit ends the timer's thread");
	}

	/** Selects the item of the program's menus; a check item changes its state. */
	private static void select(Display d, String text) {
		// asyncExec: select returns before the item is handled, so callers sleep after it. The
		// first shell is taken as the program's window.
		d.asyncExec(() -> {
			for (MenuItem menu : d.getShells()[0].getMenuBar().getItems())
				for (MenuItem item : menu.getMenu().getItems())
					if (item.getText().equals(text)) {
						// notifyListeners does not change a check item's state, so it is flipped
						// first; only the first item with the text is selected.
						item.setSelection(!item.getSelection());
						item.notifyListeners(SWT.Selection, new Event());
						return;
					}
		});
	}

	/** Presses the button of the program's window. */
	private static void press(Display d, String text) {
		// asyncExec, so the press happens after this returns.
		d.asyncExec(() -> press(d.getShells()[0], text));
	}

	/**
	 * Searches nested composites recursively and notifies every matching button, not only the
	 * first.
	 */
	private static void press(Composite parent, String text) {
		for (Control control : parent.getChildren())
			if (control instanceof Button && ((Button) control).getText().equals(text))
				control.notifyListeners(SWT.Selection, new Event());
			else if (control instanceof Composite)
				press((Composite) control, text);
	}

	/** The texts of the browser tree's items as the window shows them. */
	private static String browser(Display d) throws Exception {
		java.lang.reflect.Field field = Controller.class.getDeclaredField("browserTree");
		field.setAccessible(true);
		Tree tree = (Tree) field.get(Controller.getInstance());
		StringBuilder texts = new StringBuilder();
		d.syncExec(() -> {
			// The list grows as children are appended and the loop rereads its size, so every
			// level is listed, breadth-first.
			List<TreeItem> items = new ArrayList<TreeItem>(List.of(tree.getItems()));
			for (int i = 0; i < items.size(); i++) {
				texts.append(items.get(i).getText()).append('\n');
				items.addAll(List.of(items.get(i).getItems()));
			}
		});
		return texts.toString();
	}

	/** File > Load Configuration, then the path pasted into the file dialog's location and Enter, as a user does. */
	private static void load(Display d, String path) throws Exception {
		// The path goes onto the clipboard on the display thread so that Ctrl+V pastes it into the
		// dialog.
		d.syncExec(() -> new Clipboard(d).setContents(new Object[] {path}, new Transfer[] {TextTransfer.getInstance()}));
		select(d, "Load Configuration");
		// Gives the dialog 2 s to open, since select is asynchronous.
		Thread.sleep(2000);
		// Ctrl+L, then Ctrl+V: each key is pressed and released inside a Ctrl press, with 1 s
		// between the two.
		for (char c : new char[] {'l', 'v'}) {
			key(d, SWT.KeyDown, SWT.CTRL, '\0');
			key(d, SWT.KeyDown, 0, c);
			key(d, SWT.KeyUp, 0, c);
			key(d, SWT.KeyUp, SWT.CTRL, '\0');
			Thread.sleep(1000);
		}
		key(d, SWT.KeyDown, SWT.KEYPAD_CR, '\0');
		key(d, SWT.KeyUp, SWT.KEYPAD_CR, '\0');
		Thread.sleep(1500);
	}

	private static void key(Display d, int type, int keyCode, char character) throws InterruptedException {
		Event key = new Event();
		key.type = type;
		key.keyCode = keyCode;
		key.character = character;
		// post queues the event as real input; the 20 ms pause keeps the events in order.
		d.post(key);
		Thread.sleep(20);
	}
}
