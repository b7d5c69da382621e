/*
 * Checks that the output windows of the crossing and EMIL-S scenarios open beside the running
 * program. For each scenario, the test reads the root element and builds every output adapter that
 * the output element lists, choosing the adapter's class by its type attribute. Each adapter gets
 * its element and the root, then runs on its own thread. The display is polled until five visible
 * shells appear. Then one paint of the network view's canvas is forced with drawNew set. Finally
 * every shell is closed, and the titles gathered earlier are checked.
 */
package kernel.control;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import kernel.KernelObject;
import kernel.communication.GlobalIntermediary;
import kernel.output.DemoNetworkOutput;
import kernel.output.DemoOutput;
import kernel.output.EMIL_Output;
import kernel.output.IOutputAdaptor;
import nordetia.DOMDocument;
import nordetia.DOMElement;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

/** The output windows of the crossing and EMIL-S scenarios open beside the program's window (needs an X server, e.g. Xvfb). */
class OutputWindowsTest {

	@Test
	void mapNetworkAndEmilWindowsOpen() throws Exception {
		final Display d = ControllerTest.startProgram();
		DemoNetworkOutput netview = null;
		// each output adapter as Controller.loadConfiguration makes it
		for (String scenario : new String[] {"scenarios/crossing.xml", "scenarios/crosswalk_emil.xml"}) {
			// The scenario path is relative to the working directory.
			DOMElement root = new DOMDocument(scenario).getRootElement();
			if (scenario.contains("crossing"))
				// explorer2's traffic map has two crossings and a road between them that it has not counted yet
				for (DOMElement agent : root.getElement("district").getElement("agents").getElements())
					if ("explorer2".equals(agent.getAttributeValue("name"))) {
						DOMElement map = agent.getElement("strategy_data").getElement("traffic_map");
						map.getElement("vertices").addElement("name_1").addAttribute("x", "10").addAttribute("y", "10").addAttribute("type", "crossing");
						map.getElement("vertices").addElement("name_2").addAttribute("x", "50").addAttribute("y", "10").addAttribute("type", "crossing");
						map.getElement("edges").addElement("name_road").addAttribute("alpha", "1").addAttribute("omega", "2");
					}
			for (DOMElement adapter : root.getElement("output").getElements()) {
				String type = adapter.getAttributeValue("type");
				// "netview" gives the network view and "emil" gives the EMIL-S output; every other
				// type gives a DemoOutput.
				IOutputAdaptor out = type.equals("netview") ? new DemoNetworkOutput(GlobalIntermediary.getInstance())
					: type.equals("emil") ? new EMIL_Output(GlobalIntermediary.getInstance()) : new DemoOutput(GlobalIntermediary.getInstance());
				// The netview adapter is remembered so that its canvas can be painted after the
				// windows open.
				if (out instanceof DemoNetworkOutput)
					netview = (DemoNetworkOutput) out;
				// The adapter receives its own element and the whole root before its thread
				// starts, so run sees both.
				out.setDOMElement(adapter);
				out.setRootElement(root);
				new Thread((KernelObject) out).start();
			}
		}
		final List<String> titles = new ArrayList<String>();
		// Polls for at most 50 × 200 ms = 10 s, stopping as soon as five visible shells are found.
		for (int i = 0; i < 50 && titles.size() < 5; i++) {
			Thread.sleep(200);
			d.syncExec(() -> {
				// The list is cleared on each poll, so it holds only the latest snapshot, and a
				// shell that has since been disposed or hidden is not counted.
				titles.clear();
				for (Shell shell : d.getShells())
					if (!shell.isDisposed() && shell.isVisible())
						titles.add(shell.getText());
			});
		}
		// the network view draws the map on a round of its drawing
		java.lang.reflect.Field drawNew = DemoNetworkOutput.class.getDeclaredField("drawNew"), canvas = DemoNetworkOutput.class.getDeclaredField("canvas");
		// Both fields are private to DemoNetworkOutput and are reached only by reflection.
		drawNew.setAccessible(true);
		canvas.setAccessible(true);
		final DemoNetworkOutput view = netview;
		// The flag is set and the canvas painted on the display's thread, because SWT widgets may
		// be touched only there.
		d.syncExec(() -> {
			try {
				drawNew.set(view, true);
				paint((Canvas) canvas.get(view));
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		});
		// The windows close before the assertion, so they are closed whether the check passes or
		// fails; the check uses the titles gathered before closing.
		d.syncExec(() -> {
			for (Shell shell : d.getShells())
				shell.close();
		});
		assertTrue(titles.containsAll(List.of("Traffic Simulator", "Crossing", "Traffic map", "Crosswalk", "EMIL-S Output")), titles.toString());
	}

	/** Has the canvas paint itself, as on an expose. */
	private static void paint(Canvas canvas) {
		// The event carries a GC on the canvas and a 600 × 300 area, as a real expose event would.
		Event event = new Event();
		event.gc = new GC(canvas);
		event.width = 600;
		event.height = 300;
		canvas.notifyListeners(SWT.Paint, event);
		// The GC holds a native resource, so it is disposed once the listeners have drawn.
		event.gc.dispose();
	}
}
