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

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

/** The output windows of the crossing and EMIL-S scenarios open beside the program's window (needs an X server, e.g. Xvfb). */
class OutputWindowsTest {

	@Test
	void mapNetworkAndEmilWindowsOpen() throws Exception {
		final Display d = ControllerTest.startProgram();
		// each output adapter as Controller.loadConfiguration makes it
		for (String scenario : new String[] {"scenarios/crossing.xml", "scenarios/crosswalk_emil.xml"}) {
			DOMElement root = new DOMDocument(scenario).getRootElement();
			for (DOMElement adapter : root.getElement("output").getElements()) {
				String type = adapter.getAttributeValue("type");
				IOutputAdaptor out = type.equals("netview") ? new DemoNetworkOutput(GlobalIntermediary.getInstance())
					: type.equals("emil") ? new EMIL_Output(GlobalIntermediary.getInstance()) : new DemoOutput(GlobalIntermediary.getInstance());
				out.setDOMElement(adapter);
				out.setRootElement(root);
				new Thread((KernelObject) out).start();
			}
		}
		final List<String> titles = new ArrayList<String>();
		for (int i = 0; i < 50 && titles.size() < 5; i++) {
			Thread.sleep(200);
			d.syncExec(() -> {
				titles.clear();
				for (Shell shell : d.getShells())
					if (!shell.isDisposed() && shell.isVisible())
						titles.add(shell.getText());
			});
		}
		d.syncExec(() -> {
			for (Shell shell : d.getShells())
				shell.close();
		});
		assertTrue(titles.containsAll(List.of("Traffic Simulator", "Crossing", "Traffic map", "Crosswalk", "EMIL-S Output")), titles.toString());
	}
}
