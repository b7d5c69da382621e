/*
 * Runs a parameter sweep of a TRASS scenario from the command line through the MEME batch
 * interfaces. The scenario is checked first, then its model information supplies the parameter
 * named by args[1] and the recordables named by args[2]. A one-node parameter tree holds the
 * values from args[4] on, and one recorder writes to a temporary CSV file. The controller is given
 * its entry point, parameters, recorders, stop condition and listener before startBatch. The main
 * thread then waits on a latch that the listener's batchEnded releases, and finally prints each
 * file that prepareResult returns.
 */
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import ai.aitia.meme.paramsweep.batch.BatchEvent;
import ai.aitia.meme.paramsweep.batch.IBatchController;
import ai.aitia.meme.paramsweep.batch.IBatchListener;
import ai.aitia.meme.paramsweep.batch.IModelInformation;
import ai.aitia.meme.paramsweep.batch.output.RecordableInfo;
import ai.aitia.meme.paramsweep.batch.output.RecorderInfo;
import ai.aitia.meme.paramsweep.batch.param.ParameterInfo;
import ai.aitia.meme.paramsweep.batch.param.ParameterTree;
import ai.aitia.meme.paramsweep.platform.Platform;
import meme.TRASSPlatform;

/**
 * Does the MEME host's part for the TRASS plug-in: checks a scenario, lists its parameters and
 * recordables, sweeps one parameter over the given values with one recorder and prints the result file.
 * Usage: MemeHost scenario.xml parameter recordable stopTime value...
 */
public class MemeHost {

	public static void main(String[] args) throws Exception {
		Platform platform = TRASSPlatform.getPlatform();
		String scenario = args[0];
		// A null result means the scenario is valid; any other value is the message that is
		// printed before exiting with status 1.
		String check = platform.checkModel(() -> scenario);
		System.out.println("checkModel: " + (check == null ? "valid" : check));
		if (check != null)
			System.exit(1);

		IModelInformation info = platform.getModelInformation(() -> scenario);
		System.out.println("model: " + info.getName());
		ParameterInfo<?> swept = null;
		for (ParameterInfo<?> p : info.getParameters()) {
			System.out.println("  parameter " + p);
			if (p.getName().equals(args[1]))
				swept = p;
		}
		// With no parameter named as args[1], the sweep has nothing to vary, so the program exits
		// with status 1.
		if (swept == null) {
			System.out.println("unknown parameter: " + args[1]);
			System.exit(1);
		}
		// Keeps every recordable whose name equals args[2]; these become the recorder's columns.
		List<RecordableInfo> recordables = new ArrayList<RecordableInfo>();
		for (RecordableInfo r : info.getRecordables()) {
			System.out.println("  recordable " + r);
			if (r.getName().equals(args[2]))
				recordables.add(r);
		}

		ParameterTree tree = new ParameterTree();
		List<Object> values = new ArrayList<Object>();
		// Values start at args[4] because args[1] to args[3] are the parameter, the recordable and
		// the stop time. Each value is parsed to the type of the parameter's default: with an
		// Integer default, "7" becomes Integer 7; with a Double default, "0.5" becomes Double 0.5;
		// with any other default, the string is kept as it is.
		for (int i = 4; i < args.length; i++)
			values.add(swept.getDefaultValue() instanceof Integer ? Integer.valueOf(args[i]) : swept.getDefaultValue() instanceof Double ? Double.valueOf(args[i]) : args[i]);
		@SuppressWarnings("unchecked")
		ParameterInfo<Object> sweep = new ParameterInfo<Object>(swept.getName(), "", swept.getDefaultValue());
		sweep.setValues(values);
		tree.addNode(sweep);

		// The temporary file's directory is later passed to prepareResult as the place for the
		// result files.
		File result = File.createTempFile("trass-sweep", ".csv");
		List<RecorderInfo> recorders = List.of(new RecorderInfo(result, "REC=1", "WRITE=5", ";", recordables));
		// Counted down once, by batchEnded, and awaited by the main thread below.
		final CountDownLatch ended = new CountDownLatch(1);
		IBatchController batch = platform.getBatchController();
		batch.setEntryPoint(scenario);
		batch.setParameters(tree);
		batch.setRecorders(recorders);
		// The stop time is passed as written, so args[3] = "100" gives "STOP=100".
		batch.setStopCondition("STOP=" + args[3]);
		batch.addBatchListener(new IBatchListener() {
			public void timeProgressed(BatchEvent event) {
			}

			public void runChanged(BatchEvent event) {
				System.out.println("run ended");
			}

			public void batchEnded(BatchEvent event) {
				ended.countDown();
			}
		});
		batch.startBatch();
		// Blocks until batchEnded fires, so the run count and the result files are read only after
		// the last run.
		ended.await();
		System.out.println("runs: " + batch.getNumberOfRuns());
		for (File f : platform.prepareResult(recorders, result.getParentFile()))
			System.out.println(new String(Files.readAllBytes(f.toPath())));
		System.exit(0);
	}
}
