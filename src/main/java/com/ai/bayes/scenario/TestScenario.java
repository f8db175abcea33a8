/*
 * Runs a scenario's test commands against a session in one of two modes chosen by the scenario
 * goal. In diagnosis mode every command from the registry gets its own pool thread that re-runs it
 * on a fixed interval against a cloned session context. A separate monitor thread polls the
 * scenario result and stops the workers once the goal is reached or shutdown is requested. In
 * troubleshooting mode commands are taken one at a time from the registry and run on the calling
 * thread until the result reports finished or no commands remain. Successful results are written
 * into the context and a shared raw-results map, and results are passed to the registered
 * listeners; a single scenario listener gets stopping and end messages. Values injected from
 * outside are queued per command and applied to that command's context on its next cycle.
 */
package com.ai.bayes.scenario;

import com.ai.bayes.model.BayesianNetwork;
import com.ai.bayes.model.Pair;
import com.ai.util.resource.TestSessionContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.simple.JSONObject;

/**
 * Subclasses supply getName. testScenarioGoal has no setter here, yet execute dereferences it, so
 * it must be assigned before execute is called.
 */
public abstract class TestScenario {

    /**
     * getTestCommandRegister throws RuntimeException while this is null, so it must be set through
     * the constructor or the setter before execute or getCommandsMap.
     */
    protected TestCommandRegistry testCommandRegister;

    protected TestScenarioResult testScenarioResult;

    protected TestScenarioGoal testScenarioGoal;

    private BayesianNetwork bayesianNetwork;

    private List<TestScenario> scenarios;
    
    List<TestScenarioListener> listeners;
    
    TestScenarioListener scenarioListener;
    
    /**
     * Filled from the registry on the first getCommandsMap call; the reference is then kept, so
     * later calls return the same map instead of asking the registry again.
     */
    Map<String, TestCommand> commandsMap = null;
    
    /**
     * Default 10: workers sleep 10000 ms between runs, the monitor sleeps 5000 ms, and shutdown
     * waits up to 10 s in each of its two termination waits.
     */
    protected int testFrequencyInSeconds = 10;
    
    /**
     * Created only in diagnosis mode and only when at least one command exists; otherwise it stays
     * null, which shutdownAndAwaitTermination checks.
     */
    protected ExecutorService pool;
    
    protected ExecutorService stopService;
    
    protected boolean shutdown = false;
    
    /**
     * Stays -1 until execute or createPoolOfTestThreads copies the session id; it only appears in
     * log text.
     */
    private Long scenarioID=-1L;
    
    /**
     * Node name to a JSON object holding the seconds timestamp and raw data of that node's latest
     * successful result. All worker threads write it, and the whole map is handed to every worker
     * context as RAW_DATA.
     */
    private Map<String, Object> rawResults = new ConcurrentHashMap<String, Object>();
    
    /**
     * Command key to pending property values, filled by injectRuntimeData and drained by
     * updateContextWithRuntimeData.
     */
    Map<String, Map<String, Object>> runtimeData = new ConcurrentHashMap<String, Map<String, Object>>();
    
	private static final Log m_log = LogFactory.getLog(TestScenario.class);

    public TestScenario()
    {
    	
    }

    protected TestScenario(TestCommandRegistry testCommandRegister,
            TestScenarioResult testScenarioResult) {
        this.testCommandRegister = testCommandRegister;
        this.testScenarioResult = testScenarioResult;
    }
    
    public void addTestScenario(TestScenario testScenario) {
		String methodWithParams = "addTestScenario(" + scenarioID + ")[" + testScenario.getName() + "]";
		m_log.debug(methodWithParams);
	
    	if (scenarios == null) {
    		scenarios = new ArrayList<TestScenario>();
    	}
    	
    	scenarios.add(testScenario);
    }
    
    public List<TestScenario> getScenarios() {
    	return scenarios;
    }
    
    public Map<String, TestCommand> getCommandsMap() {
    	if (commandsMap == null) {
    		commandsMap = getTestCommandRegister().getAllCommands();
    	}
    	
    	return commandsMap;
    }
    
    /**
     * The method lock guards the lazy creation of the list; the inner lock is the one
     * notifyListeners holds while iterating, so an add waits for any notification in progress.
     */
    public synchronized void addTestScenarioListener(TestScenarioListener testScenarioListener) {
		String methodWithParams = "addTestScenarioListener(" + scenarioID + ")[" + testScenarioListener + "]";
		m_log.debug(methodWithParams);

    	if (listeners == null) {
    		listeners = new ArrayList<TestScenarioListener>();
    	}
    	
    	synchronized (listeners) {
    		listeners.add(testScenarioListener);
    	}
    }

    /**
     * Returns right after starting the threads in diagnosis mode; in troubleshooting mode it
     * blocks until the commands are exhausted or the result is finished.
     */
    public void execute(TestSessionContext testSessionContext) {
		String methodWithParams = "execute(" + getName() + ") session ID=" + testSessionContext.getId();
		m_log.debug(methodWithParams);
		
		scenarioID = testSessionContext.getId();

		// Clears any flag left by an earlier shutdown; otherwise the new workers would stop after
		// their first run.
		setShutdownFlag(false);
		
		
		if (getTestScenarioGoal().isTroubleShooting() == false) {
			m_log.debug(methodWithParams + " test sorting strategy is diagnosis");
			Collection<Runnable> poolOfThreads = createPoolOfTestThreads(testSessionContext, testFrequencyInSeconds * 1000);
			if (poolOfThreads.size()>0) {
				// One thread per command, so each command polls on its own schedule.
				pool = Executors.newFixedThreadPool(poolOfThreads.size());
				for (Runnable runnable : poolOfThreads) {
					pool.execute(runnable);
				}
			} 
			
			checkForEndConditionDiagnosis();
		} else {
			m_log.debug(methodWithParams + " test sorting strategy is troubleshooting");
			while (getTestCommandRegister().hasNextCommand()) {
				Pair<String, TestCommand> testCommandPair = getTestCommandRegister().getNextCommand();
				TestCommand testCommand = testCommandPair.snd;
				String node = testCommandPair.fst;
				m_log.debug(methodWithParams + testCommand.getName());
				// The shared context is reused here, so NODE_NAME is overwritten for each command
				// in turn.
				testSessionContext.setAttribute("NODE_NAME", node);
	
				TestResult r = null;
				// If the command throws, or returns null so that isSuccess throws, the catch turns
				// this into a failed SimpleResult carrying the command name.
				try {
					r = testCommand.execute(testSessionContext);
					if (r.isSuccess()) {
						updateContextWithResult(testSessionContext, r, node);
					}
				} catch (Exception e) {
					String errorMessage = "Failed to run the test: " + testCommand.getName();
					m_log.error(errorMessage + ", error: " + e.getLocalizedMessage());
					r = new SimpleResult(false, errorMessage);
				}
	
				if (!(r.isSuccess())) {
					m_log.warn(methodWithParams + " failed test command " + testCommand.getName());
				} else {
					notifyListeners(node, r);
				}
	
				// Removed whether or not it succeeded, so hasNextCommand eventually becomes false
				// and the loop ends.
				getTestCommandRegister().removeCommandFromRegistry(node);
	
				// Failed results are recorded too; only successful ones reach the listeners above.
				getTestScenarioResult().addResult(node, r);
				if (getTestScenarioResult().isFinished()) {
					m_log.debug(methodWithParams + " troubleshooting test finished, condition is met");
					notifyListeners(getTestScenarioGoal().getTargetNode(),
								getTestScenarioResult().getResult(getTestScenarioGoal().getTargetNode()));
					// Returning here skips the child scenarios below.
					return;
				}
			}
	
			m_log.warn(methodWithParams + " no more tests to execute, condition is not met");
		}
		
		// Child scenarios run with the same session context, after the diagnosis threads have
		// started or after troubleshooting ran out of commands.
		if (scenarios != null) {
			m_log.info(methodWithParams + " add other scenarios");
			for(TestScenario test: scenarios) {
				test.execute(testSessionContext);
			}
		}
	}

    private void checkForEndConditionDiagnosis() {
		final String methodWithParams = "checkForEndConditionDiagnosis(" + scenarioID + ") ";
		m_log.debug(methodWithParams);
		
		// The monitor runs on its own single-thread executor, so it does not block execute.
		stopService = Executors.newSingleThreadExecutor();
		stopService.execute(new Runnable() {

			public void run() {
				while (true) {
					if (isShutdown()) {
						m_log.info(methodWithParams + " shutting down the test");
						shutdownAndAwaitTermination();
						break;
					}

					// An always-on goal never stops on its condition; while the scenario is
					// defined, listeners get the target node's result again every half interval.
					// Only shutdown or interruption ends this loop.
					if (getTestScenarioGoal().isAlwaysOn()) {
						m_log.debug(methodWithParams + " check if condition is reached for " 
								+ getName() + ":" +getTestScenarioGoal().getTargetNode());
						
						if (getTestScenarioResult().isScenarioDefined()) { 
							m_log.info(methodWithParams + " condition is reached: " + getName());
							notifyListeners(getTestScenarioGoal().getTargetNode(),
									getTestScenarioResult().getResult(getTestScenarioGoal().getTargetNode()));
						}
					} else if (getTestScenarioResult().isConditionMet()) {
						m_log.info(methodWithParams + " shutting down the test, condition is reached and it is not" +
						" always on test");
						shutdownAndAwaitTermination();
						break;
					}

					try {
						// Integer arithmetic: 10 s gives 5000 ms. The logged value is truncated to
						// whole seconds, so 1 s gives 500 ms but logs 0.
						int sleepMillis = testFrequencyInSeconds * 1000 / 2; 
						m_log.debug(methodWithParams + " sleeping("+sleepMillis/1000+")");
						Thread.sleep(sleepMillis);
					} catch (InterruptedException e) {
						m_log.debug(methodWithParams + " " + e.getLocalizedMessage());
						break;
					}
				}
			}
		});
	}
    
    /**
     * Worker threads and the monitor call this concurrently; the lock on the list serializes the
     * callbacks. An exception from one listener is logged and does not stop the others or the
     * calling thread.
     */
    private void notifyListeners(final String node, final TestResult r) {
    	String methodWithParams = "notifyListeners(" + scenarioID + ")" + node + "," + r.getName() + "["
    		+ r.getObserverState() + "])";
    			
		m_log.debug(methodWithParams);
		
    	if (listeners != null) {
    		synchronized (listeners) {
    			for (TestScenarioListener testScenarioListener: listeners) {
    				try {
    					testScenarioListener.processTestResult(node, r);
    				} catch (Exception e) {
    					m_log.error(methodWithParams + ": " + e.getMessage());
    				}
    			}
    		}
    	}
    }
    
    public void shutdownAndAwaitTermination() {
		String methodWithParams = "shutdownAndAwaitTermination(" + scenarioID + ")";
		m_log.info(methodWithParams);

		// The scenario listener gets STOPPING first, and END on every path below that returns
		// normally, including the troubleshooting and no-pool cases.
		notifyScenarioListener("SCENARIO", new SimpleResult(ScenarioConfig.STOPPING_MESSAGE));

    	if (getTestScenarioGoal().isTroubleShooting() == false) {
    		
    		m_log.debug(methodWithParams + " starting....");
    		// Interrupts and stops the monitor thread before the workers are wound down.
    		stopService.shutdownNow();
    		
    		if (pool == null) {
    			m_log.warn(methodWithParams + " nothing to shutdown");
    			
        		notifyScenarioListener("SCENARIO", new SimpleResult(ScenarioConfig.END_MESSAGE));
    			return;
    		}
    		
    		pool.shutdown(); // Disable new tasks from being submitted
    		// Workers read this flag after each run; a worker that sees it calls its command's
    		// shutdown and exits. A sleeping worker sees it only when its sleep ends or when it is
    		// interrupted.
    		setShutdownFlag(true);
    		
    		try {
    			// Wait a while for existing tasks to terminate
    			if (!pool.awaitTermination(testFrequencyInSeconds, TimeUnit.SECONDS)) {
    				m_log.debug(methodWithParams +
    						" with configured testFrequencyInSeconds: " + testFrequencyInSeconds);
    				// An interrupted worker breaks out of its sleep without calling its command's
    				// shutdown. Together the two waits can take up to twice the frequency, 20 s at
    				// the default.
    				pool.shutdownNow(); // Cancel currently executing tasks
    				// Wait a while for tasks to respond to being cancelled
    				if (!pool.awaitTermination(testFrequencyInSeconds, TimeUnit.SECONDS))
    				m_log.error(methodWithParams + " Pool did not terminate");
    			}
    		} catch (InterruptedException ie) {
    			// (Re-)Cancel if current thread also interrupted
    			pool.shutdownNow();
    			// Preserve interrupt status
    			Thread.currentThread().interrupt();
    		}
    	} else {
    		m_log.warn(methodWithParams + " nothing to shutdown, this is a troubleshooting scenario");
    	}
		
		notifyScenarioListener("SCENARIO", new SimpleResult(ScenarioConfig.END_MESSAGE));
		m_log.info(methodWithParams + " finished");
	}
    
	/**
	 * Only the one listener set by addScenarioListener is called; setting another replaces it.
	 */
	private void notifyScenarioListener(String node, TestResult testResult) {
		String methodWithParams = "notifyScenarioListener(" + node + ", " +  testResult.getName() + " ["
				+ testResult.getObserverState() + "]";
		
		m_log.debug(methodWithParams);
		
		if (scenarioListener != null) {
			try {
				scenarioListener.processTestResult(node, testResult);
			} catch (Exception e) {
				m_log.error(methodWithParams + ": " + e.getMessage());
			}
		}
	}

	public TestScenarioResult getTestScenarioResult() {
        if (testScenarioResult == null) {
            throw new RuntimeException();
        }
        return testScenarioResult;
    }

    public void setTestScenarioResult(TestScenarioResult testScenarioResult) {
        this.testScenarioResult = testScenarioResult;
    }

    public TestCommandRegistry getTestCommandRegister() {
        if (testCommandRegister == null) {
            throw new RuntimeException();
        }
        return testCommandRegister;
    }

    public void setTestCommandRegister(TestCommandRegistry testCommandRegister) {
        this.testCommandRegister = testCommandRegister;
    }

    public abstract String getName();

    public TestScenarioGoal getTestScenarioGoal() {
        return testScenarioGoal;
    }

    /**
     * Builds the workers but does not start them, one Runnable per entry in the commands map. Each
     * gets its own cloned context, so the NODE_NAME, results and runtime data set for one node do
     * not overwrite another's.
     */
    public Collection<Runnable> createPoolOfTestThreads(
			TestSessionContext testSessionContext, final int pollingMilis) {
    	String methodWithParams = "createPoolOfTestThreads()";
		m_log.debug(methodWithParams);
    	
    	scenarioID = testSessionContext.getId();

    	Collection<Runnable> runs = new ArrayList<Runnable>();
    	final String resource = (String) testSessionContext.getAttribute("RESOURCE");
    	Map<String, TestCommand> commandMap = getCommandsMap();
    	for (Map.Entry<String,TestCommand> entry: commandMap.entrySet()) {
    		final String node = entry.getKey();
    		final TestCommand testCommand = entry.getValue();
    		final TestSessionContext tContext = testSessionContext.cloneContext();
    		
    		tContext.setAttribute("NODE_NAME", node);
    		tContext.setAttribute("BN_NETWORK", getBayesianNetwork());
    		if (resource != null) {
    			tContext.setAttribute("RESOURCE", resource);
    		}
    		
    		m_log.debug("createPoolOfTestThreads() add test command for the node: " + node + ", " + testCommand.getName());
    		
    		Runnable runnable = new Runnable() {
    			public void run() {
    				// Each cycle runs the command, records a success, attaches the raw-results
    				// map, applies pending runtime data, notifies listeners, then sleeps or stops.
    				while (true) {
    					// Unlike the troubleshooting loop, nothing catches an exception here, so
    					// an exception ends this command's polling.
    					TestResult r = testCommand.execute(tContext);
    					if (r.isSuccess()) {
    						updateContextWithResult(tContext, r, node);
    					}
    					
    					tContext.setAttribute("RAW_DATA", rawResults );
    					// Runtime data is applied after the run, so injected values take effect
    					// from the next execution.
    					updateContextWithRuntimeData(tContext, node);

    					// In this mode failed results are passed to the listeners as well.
    					notifyListeners(node, r);
    					
    					try {
    						if (!isShutdown()) {
    							m_log.debug(testCommand.getName() + " sleeping("+pollingMilis/1000+")");
    							Thread.sleep(pollingMilis);
    						} else {
    							testCommand.shutdown(tContext);
    							m_log.debug("createPoolOfTestThreads() shutdown set, exit the test "+testCommand.getName());
    							break;
    						}
    					} catch (InterruptedException e) {
    						m_log.debug("createPoolOfTestThreads() " + e.getLocalizedMessage());
    						break;
    					}
    				}
    			}
    		};

    		runs.add(runnable);
    	}
    	
    	return runs;
    }
    
	/**
	 * The SessionTestResult is stored under its unique name so later commands using the same
	 * context can read it. In diagnosis mode that context is the node's clone; in troubleshooting
	 * mode it is shared.
	 */
	protected void updateContextWithResult(TestSessionContext tContext, TestResult r, String node) {
		m_log.debug("updateContextWithResult(" + node + ") , result name=" + r.getName() + ", observed state= "
				 + r.getObserverState() + ", raw data= " + r.getRawData());
		
		SessionTestResult sessionTestResult = new SessionTestResult(r.getName(), r.getObserverState(), node);
		tContext.setAttribute(sessionTestResult.getUniqueName(), sessionTestResult);
		
		updateTestMap(node, r);
	}

	private void updateTestMap(String node, TestResult r) {
		// Seconds by integer division: 12345678 ms gives 12345.
		Long time = System.currentTimeMillis()/1000;
		JSONObject obj = new JSONObject();
		obj.put("time", time);
		obj.put("rawData", r.getRawData());
		
		// Replaces the node's previous entry, so only its latest successful result is kept.
		rawResults.put(node, obj);
	}

	/**
	 * Returns the live concurrent map, not a copy, so callers see updates as workers write them.
	 */
	public Map<String, Object> getRawResults() {
		return rawResults;
	}
    
    public synchronized boolean isShutdown() {
		return shutdown;
	}

	public synchronized void setShutdownFlag(boolean flag) {
		m_log.info("setShutdownFlag(" + scenarioID + ") ["+flag+"]");
		this.shutdown = flag;
	}
	
	public BayesianNetwork getBayesianNetwork() {
		return bayesianNetwork;
	}

	public void setBayesianNetwork(BayesianNetwork bayesianNetwork) {
		this.bayesianNetwork = bayesianNetwork;
	}

	public int getTestFrequencyInSeconds() {
		return testFrequencyInSeconds;
	}

	public void setTestFrequencyInSeconds(int testFrequencyInSeconds) {
		this.testFrequencyInSeconds = testFrequencyInSeconds;
	}

	public void addScenarioListener(TestScenarioListener testScenarioListener) {
		this.scenarioListener = testScenarioListener;
	}
	
	/**
	 * The command argument is a key of commandsMap, which is a node name. commandsMap must already
	 * be loaded through getCommandsMap, as createPoolOfTestThreads does. A property not listed in
	 * the command's runtime properties throws. The command "*" queues the value for every command
	 * that lists the property, and throws nothing when none does.
	 */
	public void injectRuntimeData(String command, String property, Object object) {
		m_log.debug("injectRuntimeData(" + command + "," + property + "," + object.toString() + ")");
		// The wildcard calls this method again once for each matching command key, so each key
		// goes through the normal path below.
		if (command.equals("*")) {
			for (Map.Entry<String, TestCommand> entry : commandsMap.entrySet()) {
				String[] properties = entry.getValue().getRuntimeProperties();
				if (properties != null && Arrays.asList(properties).contains(property)) {
					injectRuntimeData(entry.getKey(), property, object);
				}
			}
			return;
		}
		TestCommand testCommand = commandsMap.get(command); 
		String[] runtimeProperties = testCommand.getRuntimeProperties();
		if (runtimeProperties != null) {
			if (Arrays.asList(runtimeProperties).contains(property)) {
				// Values for one command accumulate per property until a worker consumes them; a
				// later value for the same property replaces the earlier one.
				Map<String, Object> map = runtimeData.get(command);
				if (map == null) {
					map = new ConcurrentHashMap<String, Object>();
				} 
				
				map.put(property, object);
				runtimeData.put(command, map);
				return;
			} 
		}
		
		String errorMessage = "runtime property: " + property + " not defined for the command " + command;
		m_log.warn(errorMessage);
		throw new RuntimeException(errorMessage);
	}
	
	/**
	 * Copies every pending value into the context, then drops the command's whole entry, so each
	 * injected value is applied only once.
	 */
	private void updateContextWithRuntimeData(TestSessionContext tContext, String command) {
		m_log.debug("updateContextWithRuntimeData(" + command + ")");
		Map<String, Object> map = runtimeData.get(command);
		
		if (map == null) {
			m_log.debug("nothing to update");
			return;
		}
		
		for (Iterator<String> it = map.keySet().iterator(); it.hasNext();) {
			String key = it.next();
			tContext.setAttribute(key, map.get(key));
		}
		runtimeData.remove(command); // clean runtime data after update  
	}

	/**
	 * Used for the stopping and end messages and for failed troubleshooting runs. The message
	 * doubles as the name, while observer state and raw data are null. The one-argument
	 * constructor means success.
	 */
	private class SimpleResult implements TestResult {
		String message;
		Boolean success = true;
		
		public SimpleResult(String message) {
			this.message = message;
		}

		public SimpleResult(Boolean success, String message){
			this.message = message;
			this.success = success;
		}

		public boolean isSuccess() {
			return success;
		}

		public String getName() {
			return message;
		}

		public String getObserverState() {
			return null;
		}

		public List<Map<String, Number>> getObserverStates() {
			return null;
		}

		public String getRawData() {
			return null;
		}
		
	}
}
