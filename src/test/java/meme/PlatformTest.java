/*
 * Drives the plug-in's Platform the way the parameter-sweep host does: model checks, model
 * information and batch runs of the vehicles scenario. Most tests go through runBatch, which
 * configures an IBatchController with the entry point, a one-parameter tree, one ';'-separated CSV
 * recorder and a stop condition, starts it, and waits on a latch until the listener sees
 * batchEnded. A controller may be reused, and the recorders set last are the ones that write. The
 * last test reads the configuration DOM directly to check how parameter names resolve to agent
 * elements.
 */
package meme;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import ai.aitia.meme.paramsweep.batch.BatchEvent;
import ai.aitia.meme.paramsweep.batch.IBatchController;
import ai.aitia.meme.paramsweep.batch.IBatchListener;
import ai.aitia.meme.paramsweep.batch.IModelInformation;
import ai.aitia.meme.paramsweep.batch.output.RecordableInfo;
import ai.aitia.meme.paramsweep.batch.output.RecorderInfo;
import ai.aitia.meme.paramsweep.batch.param.ParameterInfo;
import ai.aitia.meme.paramsweep.batch.param.ParameterTree;
import ai.aitia.meme.paramsweep.platform.Platform;
import nordetia.DOMDocument;
import nordetia.DOMElement;

/** The MEME plug-in as the host calls it. */
class PlatformTest {

	private static final String MODEL = "scenarios/vehicles.xml";
	/**
	 * Name of the swept parameter; its t= and s= steps hold an agent's type and strategy
	 * attributes, as the sink names built in agentDescriptorsFindTheirElements show.
	 */
	private static final String COUNT = "_template/t=target:s=target:r=null/strategy_data/agent-count";
	private final Platform platform = TRASSPlatform.getPlatform();

	@Test
	void checkModel() throws Exception {
		assertNull(platform.checkModel(() -> MODEL));
		assertEquals("invalid or non-existent configuration file", platform.checkModel(() -> "scenarios/missing.xml"));
		File broken = File.createTempFile("broken", ".xml");
		// The XML is well formed, but the point's x is not a number, so the failure comes only
		// when the configuration is read.
		Files.writeString(broken.toPath(), "<configuration><timer/><district name=\"d\"><points><point name=\"p\" x=\"no number\"/></points></district></configuration>");
		assertEquals("configuration file contains errors", platform.checkModel(() -> broken.getPath()));
	}

	@Test
	void aBatchRunsAfterACheckThatNeverRegisteredTheTimer() throws Exception {
		File broken = File.createTempFile("broken", ".xml");
		Files.writeString(broken.toPath(), "<configuration name=\"broken\"><timer round_length=\"fast\"/></configuration>");
		assertEquals("configuration file contains errors", platform.checkModel(() -> broken.getPath()));
		// Whatever the failed check left behind must not keep this two-run batch from reaching
		// batchEnded.
		ParameterInfo<Integer> sweep = new ParameterInfo<Integer>(COUNT, "", 20);
		sweep.setValues(List.of(5, 20));
		runBatch(platform.getBatchController(), sweep, null, "STOP=1", null);
	}

	@Test
	void modelInformationAndSweep() throws Exception {
		IModelInformation info = platform.getModelInformation(() -> MODEL);
		assertEquals("vehicles", info.getName());
		List<String> names = new ArrayList<String>();
		for (ParameterInfo<?> p : info.getParameters())
			names.add(p.getName());
		assertTrue(names.contains(COUNT));
		RecordableInfo holder = null;
		for (RecordableInfo r : info.getRecordables())
			if (r.getName().equals("west/garage/role_data/container_holder_id"))
				holder = r;
		assertNotNull(holder, "the container's holder is written by the running kernel");

		ParameterInfo<Integer> sweep = new ParameterInfo<Integer>(COUNT, "", 20);
		sweep.setValues(List.of(5, 20));
		// Recording the holder adds a fourth column after the run number, the tick and the swept
		// value.
		File result = runBatch(platform.getBatchController(), sweep, holder, "STOP=2", null);
		List<String> lines = Files.readAllLines(result.toPath());
		// Each run's first row is at tick 0.0 with its own value: run 1 with 5 and run 2 with 20,
		// both with holder -1, so run 2 does not inherit run 1's state.
		assertTrue(lines.contains("1;0.0;5;-1"), lines.toString());
		assertTrue(lines.contains("2;0.0;20;-1"), "every run starts at tick 0 from the original scenario: " + lines);
		// At least one data row must end in a value other than -1, which shows a holder id written
		// while a run went on.
		assertTrue(lines.stream().anyMatch(l -> l.matches("\\d+;.*") && !l.endsWith(";-1")), "the holder id is recorded: " + lines);
		assertTrue(lines.get(lines.size() - 1).startsWith("End Time"));
	}

	@Test
	void stopCurrentRunAndStopBatch() throws Exception {
		ParameterInfo<Integer> sweep = new ParameterInfo<Integer>(COUNT, "", 20);
		sweep.setValues(List.of(5, 10, 20));
		// each run would last far longer than the test: the listener stops the first run, then the batch
		List<String> lines = Files.readAllLines(runBatch(platform.getBatchController(), sweep, null, "STOP=100000", "stop").toPath());
		// Each stop request comes 1.5 s after the previous step, so run 1 is cut, run 2 has begun
		// by the second request, and run 3 never writes a row.
		assertTrue(lines.stream().anyMatch(l -> l.startsWith("2;")), "the batch went on after stopCurrentRun");
		assertFalse(lines.stream().anyMatch(l -> l.startsWith("3;")), "stopBatch ended the batch");
	}

	/**
	 * Runs one batch on the given controller and returns its CSV file; a null recordable leaves
	 * rows of run number and tick only. A non-null stopMode asks, 1.5 s apart, first to stop the
	 * current run and then to stop the batch; its value is otherwise unused. The test fails if the
	 * run count differs from the number of swept values, or if no end arrives within 60 s.
	 */
	private File runBatch(IBatchController batch, ParameterInfo<?> sweep, RecordableInfo recordable, String stop, String stopMode) throws Exception {
		ParameterTree tree = new ParameterTree();
		tree.addNode(sweep);
		File result = File.createTempFile("sweep", ".csv");
		List<RecordableInfo> recordables = recordable == null ? List.of() : List.of(recordable);
		List<RecorderInfo> recorders = List.of(new RecorderInfo(result, "REC=1", "WRITE=1", ";", recordables));
		CountDownLatch ended = new CountDownLatch(1);
		// The listener may be called on the batch's own thread while this thread reads the list
		// afterwards, so the list is a concurrent one.
		List<BatchEvent.EventType> events = new java.util.concurrent.CopyOnWriteArrayList<BatchEvent.EventType>();
		batch.setEntryPoint(MODEL);
		batch.setParameters(tree);
		batch.setRecorders(recorders);
		batch.setStopCondition(stop);
		batch.addBatchListener(new IBatchListener() {
			public void timeProgressed(BatchEvent event) {
				events.add(event.getEventType());
			}

			public void runChanged(BatchEvent event) {
				events.add(event.getEventType());
			}

			public void batchEnded(BatchEvent event) {
				events.add(event.getEventType());
				ended.countDown();
			}
		});
		batch.startBatch();
		assertEquals(sweep.getValues().size(), batch.getNumberOfRuns());
		if (stopMode != null) {
			Thread.sleep(1500);
			batch.stopCurrentRun();
			Thread.sleep(1500);
			batch.stopBatch();
		}
		assertTrue(ended.await(60, TimeUnit.SECONDS), "the batch ended");
		assertTrue(events.contains(BatchEvent.EventType.STEP_ENDED) && events.contains(BatchEvent.EventType.RUN_ENDED));
		return result;
	}

	@Test
	void aControllerRunsASecondBatchWithTheRecordersSetLast() throws Exception {
		IBatchController batch = platform.getBatchController();
		ParameterInfo<Integer> sweep = new ParameterInfo<Integer>(COUNT, "", 20);
		sweep.setValues(List.of(5));
		runBatch(batch, sweep, null, "STOP=1", null);
		// the host sets a recorder for the second batch, then sets another one in its place
		File replaced = File.createTempFile("replaced", ".csv");
		// runBatch then sets its own recorder, so this one is replaced and its file must stay
		// empty.
		batch.setRecorders(List.of(new RecorderInfo(replaced, "REC=1", "WRITE=1", ";", List.of())));
		List<String> lines = Files.readAllLines(runBatch(batch, sweep, null, "STOP=1", null).toPath());
		// Without recordables a row holds only the run number and the tick.
		assertTrue(lines.contains("1;0.0"), lines.toString());
		assertEquals(0, replaced.length(), "only the recorders set last record");
	}

	@Test
	void shutdownEndsTheControllerOfARunningBatch() throws Exception {
		TRASSBatchController batch = (TRASSBatchController) platform.getBatchController();
		ParameterTree tree = new ParameterTree();
		tree.addNode(new ParameterInfo<Integer>(COUNT, "", 20));
		batch.setEntryPoint(MODEL);
		batch.setParameters(tree);
		batch.setRecorders(List.of());
		batch.setStopCondition("STOP=100000");
		batch.startBatch();
		Thread.sleep(1000);
		batch.shutdown();
		Thread.sleep(500);
		// Scans every live thread's stack for a run frame of a class whose name ends in
		// $SimController; if none is found half a second after shutdown, that thread has ended.
		assertFalse(Thread.getAllStackTraces().keySet().stream().anyMatch(t -> java.util.Arrays.stream(t.getStackTrace())
			.anyMatch(f -> f.getClassName().endsWith("$SimController") && f.getMethodName().equals("run"))), "the controller's thread ended");
	}

	@Test
	void agentDescriptorsFindTheirElements() {
		DOMElement root = new DOMDocument(MODEL).getRootElement();
		// An agent with a type but no name attribute, added last to the agents of the district
		// that getElement returns, with one role_data value w.
		DOMElement unnamed = root.getElement("district").getElement("agents").addElement("agent");
		unnamed.addAttribute("type", "sink");
		unnamed.addElement("role_data").addAttribute("w", "1");
		TRASSConfigStructure structure = TRASSConfigStructure.getInstance();
		java.util.Map<String, String> found = new java.util.HashMap<String, String>();
		// Fills found with the data-value names reached from the root along the parameter XPath.
		structure.findDataElements(root, new java.util.HashSet<DOMElement>(), structure.getParameterXPath(), found, true);
		// An unnamed agent is named by its type and strategy, with null for a strategy it lacks,
		// instead of by a name.
		String name = "east/t=sink:s=null:r=null/role_data/w";
		assertTrue(found.containsKey(name), found.toString());
		assertSame(unnamed.getElement("role_data"), structure.findDOMElementByName(root, name), "the unnamed agent, not a named one of its type");
		assertNull(structure.findDOMElementByName(root, "west/target/missing/agent-count"), "a missing middle step finds nothing");
		// an unnamed sink with a strategy, after the unnamed sink that has none
		DOMElement driven = root.getElement("district").getElement("agents").addElement("agent");
		driven.addAttribute("type", "sink").addAttribute("strategy", "vehicle");
		driven.addElement("strategy_data").addAttribute("v", "1");
		// The strategy attribute gives s=vehicle, so this name reaches the second sink even though
		// an unnamed sink with s=null comes first.
		assertSame(driven.getElement("strategy_data"), structure.findDOMElementByName(root, "east/t=sink:s=vehicle:r=null/strategy_data/v"));
	}
}
