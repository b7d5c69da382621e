package meme;

import ai.aitia.meme.paramsweep.batch.BatchEvent;
import ai.aitia.meme.paramsweep.batch.BatchEvent.EventType;
import ai.aitia.meme.paramsweep.batch.BatchException;
import ai.aitia.meme.paramsweep.batch.IBatchController;
import ai.aitia.meme.paramsweep.batch.IBatchListener;
import ai.aitia.meme.paramsweep.batch.IParameterPartitioner;
import ai.aitia.meme.paramsweep.batch.InvalidEntryPointException;
import ai.aitia.meme.paramsweep.batch.output.RecorderInfo;
import ai.aitia.meme.paramsweep.batch.param.AbstractParameterInfo;
import ai.aitia.meme.paramsweep.batch.param.ParameterTree;

import nordetia.DOMDocument;
import nordetia.DOMElement;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kernel.AgentFactory;
import kernel.District;
import kernel.communication.GlobalIntermediary;
import kernel.communication.IIntermediary;
import kernel.communication.IMessage;
import kernel.communication.MessageAcceptor;
import kernel.communication.MessageClasses;
import kernel.communication.MessageFactory;
import kernel.communication.MessageTypes;
import kernel.control.IController;
import kernel.control.Timer;
import kernel.identification.CategoryRegistry;
import kernel.identification.IDGenerator;
import kernel.strategy.StrategyFactory;

/**
 * <b>TRASSBatchController</b> provides an interface between the kernel and the
 * MEME Plugin. It implements <b>IBatchController</b>: whenever a batch is
 * started, we fire up a new kernel thread and set it up to run the simulation
 * according to what we are told by the MEME Plugin. This interface is composed
 * of the interface and the inner class SimController.
 */
public class TRASSBatchController implements IController, IBatchController {
	
	/**
	 * The SimController runs the kernel. It is able to handle batch mode
	 * and to respond to events triggered by MEME.
	 */
	private class SimController extends MessageAcceptor implements Runnable, IController {

		private IIntermediary globalIntermediary = null;
	    private Timer timer = null;
	    private DOMElement configData;
	    private DOMElement batchConfigData;
	    private boolean simRunning = false;
	    private Thread thread = new Thread(this);
        private double simTime;
        private long runCounter;
        private boolean batchMode;
        private Iterator<List<AbstractParameterInfo>> paramIterator;
        private int numberOfRuns;

	    public SimController(Object parent) {
	        thread.start();
	    }
	    
	    public void processMessages() {
	        // Return messages are drained before new messages in each pass.
	        while (incomingReturnMessages.size() > 0)
	          processReturnMessage(incomingReturnMessages.poll());
	        while (incomingMessages.size() > 0) {
	          IMessage msg = incomingMessages.poll();
	          boolean doReturn = processMessage(msg);
	          // A true result sends the same message back through the intermediary as a return
	          // message.
	          if (doReturn)
	            globalIntermediary.passReturnMessage(msg);
	        }
	    }

	    private boolean processMessage(IMessage msg) {
	        if (msg.getMessageClass() == MessageClasses.TIMER) {
	            // Get the current simulation time from the timer message.
	            simTime = (Double)msg.getContentItem("SIMULATION_TIME");
	            
	            // Catch messages when in batch mode.
	            if (batchMode == true) {
	                // We have a ROUND_PREPARE message in hand.
	                if (msg.getMessage().equalsIgnoreCase("ROUND_PREPARE")) {
	                	
	                	// Tell the recorders that the prepare stage has ended.
	                	for(Recorder recorder : recorders) {
	                		// Recorders tick at ROUND_PREPARE only, so they see one tick per
	                		// round.
	                		recorder.tick(simTime);
	                	}
	                	
		                // Included for compatibility with MEME API.
	                	for(IBatchListener bl : batchListeners) {
	                		bl.timeProgressed(new BatchEvent(this, EventType.STEP_ENDED, simTime));
	                	}
	                }
	                // ROUND_RUN stage implies system must know stop condition.
	                if (msg.getMessage().equalsIgnoreCase("ROUND_RUN")) {

	                    // Verify stop condition.
	                	if (stopCondition() == true) {
	        	            stopCurrentRun();
	        	            nextRun();
	        	            return false; // the timer of this message is gone
	                	}
	                }
	            }
	            
	            // Return true in case we require the msg back.
	            return true;
	        }
	        else if (msg.getMessageClass() == MessageClasses.OUTPUT && "OUTPUT_GET_CONFIG_DATA".equals(msg.getMessage()))
	            return true;
	        else if (msg.getMessageClass() == MessageClasses.TERMINATE) {
	        	// In batch mode the thread must outlive a run's TERMINATE broadcast so the next
	        	// run can start on it.
	        	if (batchMode == false)
	                thread.interrupt();
	        	return false;
	        }
	        return false;
	    }

	    private void processReturnMessage(IMessage msg) {
	        // Not yet supported
	        
	    }

	    private void runSimulation() {
	        if (globalIntermediary != null) {
	            globalIntermediary.passMessage(MessageFactory.getInstance().newMessage(MessageTypes.UNICAST, MessageClasses.TIMER_CONTROL, getID(), IDGenerator.TIMER_ID, "TIMER_START"));
	            simRunning = true;
	        }
	    }
	    
	    private void stopSimulation() {
	        if (globalIntermediary != null) {
	            globalIntermediary.passMessage(MessageFactory.getInstance().newMessage(MessageTypes.UNICAST, MessageClasses.TIMER_CONTROL, getID(), IDGenerator.TIMER_ID, "TIMER_STOP"));
	            simRunning = false;
	        }
	    }
	    
	    private void setRoundLength(double rl) {
	        if (globalIntermediary != null) {
	          IMessage msg = MessageFactory.getInstance().newMessage(MessageTypes.UNICAST, MessageClasses.TIMER_CONTROL, getID(), IDGenerator.TIMER_ID, "TIMER_SETROUNDLENGTH");
	          msg.addContentItem("ROUND_LENGTH", rl);
	          globalIntermediary.passMessage(msg);
	        }
	    }
	    
	    /*
	     * Initializes the kernel from the configuration data: first the
	     * technical elements (id generator, categories, messages), then the
	     * timer and the templates, and finally the districts.
	     */
	    private void startKernel() {
	        if (configData != null) {
	            setCategory("KERNEL_CONTROLLER");
	            
	            globalIntermediary = GlobalIntermediary.getInstance();
	            // Registration is what lets this controller receive the timer and terminate
	            // messages.
	            globalIntermediary.registerTarget(this);
	            
	            timer = Timer.getInstance();

	            // Bootstrapping implies first techincal elements.
	            for (DOMElement elem : configData.getElements()) {
	                if (elem.getName().equalsIgnoreCase("idgenerator"))
	                    IDGenerator.getInstance().setDOMElement(elem);
	                else if (elem.getName().equalsIgnoreCase("categories"))
	                    CategoryRegistry.getInstance().setDOMElement(elem);
	                else if (elem.getName().equalsIgnoreCase("messages"))
	                    MessageFactory.getInstance().setDOMElement(elem);
	            }

	            // Timer and templates.
	            for (DOMElement elem : configData.getElements()) {
	                if (elem.getName().equalsIgnoreCase("timer")) {
	                    timer.setDOMElement(elem);
	                    // The timer is registered only after it has read its element.
	                    globalIntermediary.passMessage(MessageFactory.getInstance().newMessage(MessageTypes.UNICAST, MessageClasses.TIMER_CONTROL, getID(), IDGenerator.TIMER_ID, "REGISTER_ENTITY"));
	                }
	                else if (elem.getName().equalsIgnoreCase("templates")) {
	                    for (DOMElement subelem : elem.getElements()) {
	                        if (subelem.getName().equalsIgnoreCase("agents"))
	                            AgentFactory.getInstance().setDOMElement(subelem);
	                        else if (subelem.getName().equalsIgnoreCase("agent_strategies"))
	                            StrategyFactory.getInstance().setDOMElement(subelem);
	                    }
	                }
	            }

	            // Districts come last.
	            for (DOMElement elem : configData.getElements()) {
	                if (elem.getName().equalsIgnoreCase("district"))
	                	District.newDistrict(elem);
	            }
	        }
	    }
	    
	    
	    /*
	     * Stops the simulation if it is running and broadcasts a terminate
	     * message. Outside batch mode the controller thread is interrupted too.
	     */
	    private void stopKernel() {
	        if (simRunning)
	            stopSimulation();
	        
	        // The TERMINATE broadcast reaches this controller too, which is why processMessage
	        // handles it.
	        globalIntermediary.passMessage(MessageFactory.getInstance().newMessage(MessageTypes.BROADCAST_GLOBAL, MessageClasses.TERMINATE, this.getID(), -1));
	        timer.shutdown(); // a timer that never read its element is not registered for the broadcast
	        // the next kernel starts only once the old intermediary and timer are gone
	        for (int i = 0; i < 500 && (GlobalIntermediary.hasInstance() || Timer.hasInstance()); i++)
	        	try { Thread.sleep(10); } catch (InterruptedException e) { Thread.currentThread().interrupt(); break; }

        	// In batch mode the caller decides when the thread ends, e.g. nextRun once the runs
        	// are exhausted.
        	if (batchMode == false) {
                thread.interrupt();
	        }
	    }
	    
	    /*
	     * Sets the configuration data for the simulation to
	     * start with.
	     */
	    public void setConfigData(DOMElement root) {
	        configData = root;
	    }

		@Override
		public void run() {
	        // The loop ends only once the thread is interrupted; stopKernel then runs once more on
	        // the way out.
	        while (thread.isInterrupted() == false) {
	            processMessages();
	            if (thread.isInterrupted() == false)
	                waitForMessages(10);

	            // Remove the listeners that were marked for removal.
	    		for (IBatchListener bl : batchListeners_removeCandidates)
	    			batchListeners.remove(bl);
        		// Removals are applied here, on the controller thread, between message passes;
        		// removeBatchListener only queues them.
        		batchListeners_removeCandidates.clear();
	        }
	    	// Exceptions are discarded because the kernel may already have been stopped before the
	    	// loop ended.
	    	try {
	    		// This might have an exception on GlobalIntermediary.
	    		stopKernel();
	    	} catch (Exception ex) {
	    	}
		}

	    public boolean isRunning() {
	        return simRunning;
	    }

	    private void nextRun() {
	        // A set stopBatch sends control to the else branch even when assignments remain, which
	        // ends the batch.
	        if (paramIterator != null && paramIterator.hasNext() == true && stopBatch == false) {
	        	// Incremented before use, so the first run is number 1.
	        	runCounter++;
	            List<AbstractParameterInfo> paramAssignment = paramIterator.next();

	            /*
	             * A run is described by two items:
	             *   (1) what run number.
	             *   (2) what parameter assignment.
	             * The recorders are initialized here to know this info.
	             */
	            // Copy the batch configuration so each run starts from the original data.
	            DOMElement currentConfig = new DOMDocument(batchConfigData).getRootElement();
	            // Apply the parameter values to the matching attributes of the configuration.
	            for (AbstractParameterInfo info : paramAssignment) {
	            	String name = info.getName(); 
	            	// The value assigned to this run is carried as the parameter's default value
	            	// and written as its string form.
	            	String value = info.getDefaultValue().toString();
	            	DOMElement elem = 
	            		TRASSConfigStructure.getInstance().
	            			findDOMElementByName(currentConfig, name);
	            	String attrName = 
	            		TRASSConfigStructure.getInstance().getAttributeName(name);
	            	elem.setAttributeValue(attrName, value);
	            }
	            
	            // Start run: pass ConfigData, start threads, run kernel.
            	setConfigData(currentConfig);
            	// The kernel is started before the recorders learn the run number and assignment.
            	startKernel();

	            for(Recorder recorder : recorders) {
	            	recorder.startNextRun(runCounter, currentConfig, paramAssignment);
	            }
            	// stopCurrentRun stops the kernel only while this flag is set.
            	kernelRunning = true;
	            runSimulation();
	        }
	        else {
	        	// There are no more runs in the iterator.
	            
	        	// The recorders can now stop recording data.
	            for(Recorder recorder : recorders) {
	            	recorder.stopRecording();
	            }
	            stopKernel();
	            
            	// Included for compatibility with MEME API.
            	for(IBatchListener bl : batchListeners) {
            		bl.batchEnded(new BatchEvent(this, EventType.BATCH_ENDED));
            		System.out.println("TRASS DEBUG: batch has ended");
            	}
                // stopKernel leaves the thread running in batch mode, so the batch end interrupts
                // it explicitly.
                thread.interrupt();
	        }
	    }

	    /**
	     * Checks stop condition for the current run.
	     * Every run of the batch uses the same stop condition.
	     * @return true if the simulation time reached the stop value.
	     */
	    private boolean stopCondition() {
	    	boolean stop = false;
	    	
	    	// The stopping condition is only expressed in numbers.
	    	if (numStopCondition == true) {
	    		// With no numeric stop condition this stays false and a run ends only through
	    		// stopCurrentRun or stopBatch.
	    		if (simTime >= stopValue)
	    			stop = true;
	    	}
	    	return stop;
	    }

	    /**
	     * Sets the ParamIterator to initial instance,
	     * counts the runs of the partitioning and executes
	     * the first simulation run.
	     */
	    private void startBatch() {
	    	// Switch to Batch Mode.
	    	batchMode = true;
	    	
	    	// Initialize runCounter.
	    	runCounter = 0;
	    	
			IParameterPartitioner partitioner = TRASSPlatform.getPlatform().getParameterPartitioner();

			// Count the number of runs possible with this config.
	        numberOfRuns = 0;
	        // Counting consumes the iterator; a count of 0 makes the following nextRun end the
	        // batch at once.
	        paramIterator = partitioner.partition(paramTree);
	        while(paramIterator.hasNext())
	        {
	             paramIterator.next();
	             numberOfRuns++;
	        }
	        
	        // We need the iterator twice thus we repartition.
	        paramIterator = partitioner.partition(paramTree);
	        nextRun();
	    }
	    
	    private void stopCurrentRun() {
	    	// The flag makes repeated calls stop the kernel and notify listeners only once per
	    	// run.
	    	if (kernelRunning == true) {
	    		stopKernel();
	    		kernelRunning = false;
	    		
	    		// Included for compatibility with MEME API.
            	for(IBatchListener bl : batchListeners) {
            		bl.runChanged(new BatchEvent(this, EventType.RUN_ENDED));
            		System.out.println("TRASS DEBUG: run has ended");
            	}
	    	}
	    }

		public void setBatchConfigData(DOMElement root) {
	        batchConfigData = root;
	    }

		/**
		 * Return the number of runs to be executed with the parameter/recorder configuration of current batch.
		 * @return the number of runs for current batch.
		 */
		protected int getNumberOfRuns() {
			return numberOfRuns;
		}
	}
	
    private SimController simCtrl;
    private boolean kernelRunning;

    private DOMDocument backupConfig;
    private DOMElement configData;
	private double roundLength = 25;
	private ParameterTree paramTree;
	
	protected void startCtrl() {
		if(configData != null) {
			if (simCtrl == null) {
				// The new controller's thread starts immediately, before any configuration is set
				// on it.
				simCtrl = new SimController(this);
				if (configData != null) {
	        		// The copy is taken before the simulation changes configData; resetCtrl
	        		// restores districts from it.
	        		backupConfig = new DOMDocument(configData);
					simCtrl.setConfigData(configData); 
				}
				// Set the round length of the timer.
				simCtrl.setRoundLength(roundLength * 0.001);
			}
			
	        if (kernelRunning == false) {
        		// The flag is set before starting, so a later startCtrl only restarts the timer on
        		// the running kernel.
        		kernelRunning = true;
	            simCtrl.startKernel();
	        }
			// Before startKernel the intermediary is still null and setRoundLength sends nothing,
			// so this call is the one that reaches the timer.
			simCtrl.setRoundLength(roundLength * 0.001);
			simCtrl.runSimulation();
		}
	}

	protected void stopCtrl() {
		if(this.simCtrl != null) {
			this.simCtrl.stopSimulation();
		}
	}

	protected void resetCtrl() {
		if(this.simCtrl != null) {
			this.simCtrl.stopSimulation();
			this.simCtrl.stopKernel();
			this.simCtrl = null;
	    	// The next startCtrl creates a new controller and starts a new kernel.
	    	this.kernelRunning = false;
			
	        // Remove the run-time content of the districts (except the road
			// network) and restore it from the backup configuration.
			
			// Erase configuration elements
			for (DOMElement elem : configData.getElements()) {
				if (elem.getName().equalsIgnoreCase("district")) {
					// Revert district id back to ""
					elem.setAttributeValue("id", "");
					for (DOMElement subelem : elem.getElements()) {
						if (subelem.getName().equalsIgnoreCase("road_network")) {
							// The road network is kept.
						} else {
							elem.removeElement(subelem);
						}
					}
				} else if (elem.getName().equalsIgnoreCase("output")) {
					for (DOMElement subelem : elem.getElements()) {
						// Revert output id back to ""
						subelem.setAttributeValue("id", "");
					}
				}
			}

			// Read in backup configuration
			for (DOMElement elem : backupConfig.getRootElement().getElements()) {
				if (elem.getName().equalsIgnoreCase("district")) {
					String name = elem.getAttributeValue("name");
					// Find matching data in configuration
					for (DOMElement mainConfElem : configData.getElements()) {
						// Districts are matched by name ignoring case; a backed-up district with
						// no match in configData is not restored.
						if (mainConfElem.getName().equalsIgnoreCase("district") &&
								mainConfElem.getAttributeValue("name").equalsIgnoreCase(name)) {
							// Copy elements to configuration
							for (DOMElement subelem : elem.getElements()) {
								if (subelem.getName().equalsIgnoreCase("road_network")) {
									// The road network was kept, so it is not copied.
								} else {
									// Adds a copy of the backed-up child under the matching
									// district, next to the kept road network.
									subelem.createCopy(mainConfElem);
								}
							}
						}
					}
				}
			}
		}
	}

	protected void shutdown() {
		if(this.simCtrl != null) {
			this.simCtrl.stopSimulation();
			this.simCtrl.stopKernel();
			this.simCtrl.thread.interrupt(); // in batch mode stopKernel leaves the controller thread running
			this.simCtrl = null;
	    	this.kernelRunning = false;
		}
	}

	/**
	 * Sets the configData DOMElement, which is the entry
	 * point used to build the district.
	 * @param root the root of the configuration data
	 */
	protected void setConfigData(DOMElement root) {
		configData = root;
	}	
	
	/**
	 * This variant of setConfigData loads a DOMDocument
	 * from the given file and uses its root element.
	 * @param model the model file
	 */
	protected void setConfigData(File model) {
		configData = new DOMDocument(model.getPath()).getRootElement();
	}	
	
    public boolean isRunning() {
        // simRunning is set as soon as TIMER_START is sent, so this reports the request, not the
        // timer's own state.
        if (this.simCtrl != null && this.simCtrl.isRunning())
            return true;
        return false;
    }
    
	/**
	 * The IBatchListeners get directly notified information about an ongoing
	 * batch. TRASS notifies them through the SimController through events.
	 */
	private List<IBatchListener> batchListeners
		= new CopyOnWriteArrayList<IBatchListener>();  
	/**
	 * Queued removals take effect only while a controller thread is looping; until then the
	 * listener keeps being notified.
	 */
	private List<IBatchListener> batchListeners_removeCandidates
	= new CopyOnWriteArrayList<IBatchListener>();  
	
	/**
	 * List of recorders, in case the batch wants more than one.
	 */
	private List<Recorder> recorders = new LinkedList<Recorder>();
	
	/**
	 * String representation of the model store.
	 */
	private String modelPath;
	private String modelEntryPoint;
	private boolean numStopCondition;
	private double stopValue;
	/**
	 * nextRun reads this flag to end the batch instead of starting the next run.
	 */
	private boolean stopBatch;

	public void addBatchListener(IBatchListener listener) {
		batchListeners.add(listener);
		System.out.println("TRASS DEBUG: batch listener was registered");
	}

	public int getNumberOfRuns() {
		if (simCtrl != null)
			return simCtrl.getNumberOfRuns();
		else
			return 0;
	}

	public void removeBatchListener(IBatchListener listener) {
		batchListeners_removeCandidates.add(listener);
		System.out.println("TRASS DEBUG: batch listener was removed");
	}

	public void setEntryPoint(String entryPoint)
			throws InvalidEntryPointException {
		modelEntryPoint = entryPoint;
	}

	public void setModelPath(String path) {
		modelPath = path;
	}

	public void setParameters(ParameterTree paramTree) {
		this.paramTree = paramTree;
	}

	public void setRecorders(List<RecorderInfo> recorders) {
		// A new list replaces the recorders of any earlier batch.
		this.recorders.clear();
    	for(RecorderInfo info : recorders) {
        	Recorder newRec = new Recorder(info);
    		this.recorders.add(newRec);
    	}
	}

	public void setStopCondition(String conditionCode) {
    	try {
    		// Every "STOP=" is removed, so "STOP=100" gives 100; a null or unparsable code clears
    		// numStopCondition.
    		stopValue = Double.valueOf(conditionCode.replace("STOP=", ""));
        	numStopCondition = true;
    	} catch (Exception ex) {
    		numStopCondition = false;
    	}
	}

	public void startBatch() throws BatchException {
    	// During batch operations the Controller controls the kernel.
		File file = new File(modelEntryPoint);
		setConfigData(file);
		if(configData != null) {
			if (simCtrl == null || simCtrl.thread.isInterrupted() || !simCtrl.thread.isAlive()) { // a finished batch's controller has stopped
				simCtrl = new SimController(this);
				simCtrl.setBatchConfigData(configData);
			}
			
			// Start batch will start kernel and start run, let SimController manage.
			stopBatch = false; 
			simCtrl.startBatch();
		}
	}

	public void stopBatch() throws BatchException {
		stopBatch = true;
		if (this.simCtrl != null) {
			this.simCtrl.stopCurrentRun(); // nextRun() ends the batch because stopBatch is set
			this.simCtrl.nextRun();
		}
		
	}

	public void stopCurrentRun() throws BatchException {
		if (this.simCtrl != null) {
            this.simCtrl.stopCurrentRun();
            // Starts the next assignment, or ends the batch when none remain.
            this.simCtrl.nextRun();
		}
	}
}
