/*
 * Builds and runs a main test scenario for a Bayesian network and goal, plus one child scenario
 * per node whose sub-network URL loads. Running it goes through execute, initScenario and
 * initRegistries. initRegistries fills a map from target node to command registry, and
 * initScenario hands each scenario its registry and attaches the default, external and action
 * listeners. Status moves from CREATED to RUNNING, then to FINISHED, STOPPING or STOPPED. The
 * session context, resource, status and child map are shared with the listeners. External
 * listeners must be registered before execute, because they are copied into the scenario only
 * while it is being built.
 */
package com.ai.bayes.scenario;

import com.ai.bayes.model.BayesianNetwork;
import com.ai.bayes.model.Pair;
import com.ai.bayes.model.PrioritySortingStrategy;
import com.ai.bayes.model.ScenarioFactory;
import com.ai.bayes.plugins.BayesDiagnosisCommandRegistry;
import com.ai.util.resource.Config;
import com.ai.util.resource.TestSessionContext;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Instances order by ID only, so two configs whose IDs are equal compare as 0 even if everything
 * else differs.
 */
public class ScenarioConfig implements Comparable {
    private static final Log m_log = LogFactory.getLog(ScenarioConfig.class);
    private TestScenario testScenario;
    /**
     * Keyed by each child's goal target node; initScenario clears and refills it, so it is empty
     * before the first execute.
     */
    private Map<String, TestScenario> mapChildScenarios = new ConcurrentHashMap<>();
    /**
     * execute sets RUNNING, and shutdownAndAwaitTermination accepts only RUNNING; the diagnosis
     * listener may later move it to FINISHED or STOPPING.
     */
    ScenarioStatus scenarioStatus = ScenarioStatus.CREATED;
    /**
     * Set to true only in initRegistries, when the goal is a troubleshooting one, and read by
     * execute to choose how the run finishes.
     */
    boolean troubleshooting;
    /**
     * Stays -1 only until the constructor copies the session context's random id into it.
     */
    Long ID = -1L;
    String name = "scenario";
    Object resource;
    /**
     * Its id comes from the least significant 64 bits of a random UUID; execute or
     * setSessionContext may replace the whole context.
     */
    TestSessionContext testSessionContext = new TestSessionContext(UUID.randomUUID().getLeastSignificantBits());
    TestScenarioInput testScenarioInput;
    /**
     * Applied only to the main scenario in initScenario; child scenarios are not given this
     * frequency here.
     */
    private int testFrequency = Config.getInstance().getDefaultPollingFrequency();
    /**
     * Read only inside initScenario, so a listener added after execute never reaches the running
     * scenario.
     */
    ArrayList<TestScenarioListener> externalTestScenarioListenerList = new ArrayList<>();
    /**
     * Compared against TestResult names by the listener that execute attaches in diagnosis mode;
     * STOPPING_MESSAGE works the same way for STOPPING.
     */
    public static final String END_MESSAGE = "END_MESSAGE_TEST_SCENARIO";
    public static final String STOPPING_MESSAGE = "STOPPING_MESSAGE_TEST_SCENARIO";

    public ScenarioConfig(BayesianNetwork bayesianNetwork, TestScenarioGoal testScenarioGoal) {
        testScenarioInput = new TestScenarioInput(bayesianNetwork, testScenarioGoal);
        ID = testSessionContext.getId();
    }

    /**
     * Also renames the network object itself, so the name is shared with anything else that holds
     * the same network.
     */
    public ScenarioConfig(String name, BayesianNetwork bayesianNetwork, TestScenarioGoal testScenarioGoal) {
        this(bayesianNetwork, testScenarioGoal);
        bayesianNetwork.setName(name);
        this.name = name;
    }

    /**
     * The resource is later written into the session context under RESOURCE by execute and by the
     * action listener.
     */
    public ScenarioConfig(Object resource, String name, BayesianNetwork bayesianNetwork, TestScenarioGoal testScenarioGoal) {
        this(name, bayesianNetwork, testScenarioGoal);
        this.resource = resource;
    }

    /**
     * Rebuilds the main scenario, its children and all registries from scratch; execute calls it
     * on every run, so state from an earlier run is not reused.
     */
    private void initScenario() {
        final String methodWithParams = "initScenario()";
        m_log.debug(methodWithParams);
        Map<String, TestCommandRegistry> testCommandRegistry = new HashMap<>();

        //Init all needed registries
        initRegistries(testScenarioInput.getBayesianNetwork(),
                testScenarioInput.getTestScenarioGoal(),
                testScenarioInput,
                testCommandRegistry);

        // Init the main scenario
        testScenario = ScenarioFactory.getScenario(testScenarioInput);
        testScenario.setShutdownFlag(false);
        testScenario.setTestFrequencyInSeconds(testFrequency);
        // The main registry was stored under the goal's target node in initRegistries, so this
        // lookup finds it by the same key.
        testScenario.setTestCommandRegister(testCommandRegistry.get(testScenario.getTestScenarioGoal().getTargetNode()));

        //Add test scenario listeners
        testScenario.addTestScenarioListener(
                BayesScenarioUtil.createDefaultTestScenarioLister(testScenario.getBayesianNetwork(),
                        testScenarioInput.getTestScenarioGoal(),
                        BayesScenarioUtil.BNType.PARENT));

        for (TestScenarioListener listener : externalTestScenarioListenerList) {
            testScenario.addTestScenarioListener(listener);
        }

        // Create actions manager
        attachActionsToScenario(testScenario, testScenarioInput.getBayesianNetwork());

        //Load child test scenario (generated from a sub BN)
        List<TestScenario> testScenarios = BayesScenarioUtil.loadAllBNNetworks(testScenario.getBayesianNetwork(), testScenarioInput.getTestScenarioGoal());

        //We use the map for the local referencing in this to the childScenarios
        mapChildScenarios.clear();
        // A child whose sub-network failed to load in initRegistries gets null from this registry
        // lookup, since no entry was stored for its node.
        for (TestScenario ts : testScenarios) {
            m_log.info("adding child scenario " + ts.getName());
            ts.setTestCommandRegister(testCommandRegistry.get(ts.getTestScenarioGoal().getTargetNode()));
            // The child's default listener receives both the parent network and its own, unlike
            // the main listener, which gets only the parent.
            ts.addTestScenarioListener(
                    BayesScenarioUtil.createDefaultTestScenarioLister(
                            testScenario.getBayesianNetwork(),
                            ts.getBayesianNetwork(),
                            ts.getTestScenarioGoal(),
                            BayesScenarioUtil.BNType.CHILD));
            // Create action manager
            attachActionsToScenario(ts, ts.getBayesianNetwork());

            testScenario.addTestScenario(ts);
            // If two children share a target node, both are added to the main scenario but only
            // the later one stays reachable through this map.
            mapChildScenarios.put(ts.getTestScenarioGoal().getTargetNode(), ts);
        }
    }

    /**
     * Fills the caller's map: one registry for the goal's target node, then one for each node
     * whose sub-network URL loads. The two branches differ only in registry type and in whether a
     * priority sorting strategy is built.
     */
    private void initRegistries(final BayesianNetwork bayesianNetwork,
                                final TestScenarioGoal testScenarioGoal,
                                final TestScenarioInput testScenarioInput,
                                Map<String, TestCommandRegistry> testCommandRegistry) {

        final String methodWithParams = "initRegistries()";
        m_log.debug(methodWithParams);


        if (testScenarioGoal.isTroubleShooting()) {
            troubleshooting = true;
            m_log.info(methodWithParams + " this is troubleshooting scenario");

            // Built from the target node and the goal's condition; each sub-network below gets its
            // own strategy with its node in place of the target.
            PrioritySortingStrategy sortingStrategy = new PrioritySortingStrategy(
                    testScenarioGoal.getTargetNode(),
                    testScenarioGoal.getCondition());
            testCommandRegistry.put(testScenarioGoal.getTargetNode(),
                    new BayesCommandTroubleShootingRegistry(sortingStrategy, testScenarioInput.getBayesianNetwork()));


            //For each sub bayesian network we load the child Bayesian network in order to create the test scenario
            for (String node : testScenarioInput.getBayesianNetwork().getAllBNNodes()) {
                m_log.info(methodWithParams + " try to load BN " + node);
                // A null URL means the node has no sub-network, so no registry is added for it and
                // no child is expected.
                URL bnUrl = bayesianNetwork.getBNUrl(node);
                if (bnUrl != null) {
                    try {
                        BayesianNetwork bn = BayesianNetwork.loadFromURL(bnUrl);
                        sortingStrategy = new PrioritySortingStrategy(
                                node,
                                testScenarioGoal.getCondition());
                        testCommandRegistry.put(node, new BayesCommandTroubleShootingRegistry(sortingStrategy, bn));
                        m_log.info(methodWithParams + " added testCommandRegistry for the node " + node);
                    } catch (Exception e1) {
                        m_log.error(methodWithParams + e1.getLocalizedMessage());
                    }
                }
            }
        } else {
            m_log.info(methodWithParams + " this is a diagnosis scenario");
            // Diagnosis registries take only a network, with no sorting strategy.
            testCommandRegistry.put(testScenarioGoal.getTargetNode(), new BayesDiagnosisCommandRegistry(bayesianNetwork));
            //For each sub bayesian network we load the child Bayesian network in order to create the test scenario
            for (String node : testScenarioInput.getBayesianNetwork().getAllBNNodes()) {
                m_log.info(methodWithParams + " try to load BN " + node);
                URL bnUrl = bayesianNetwork.getBNUrl(node);
                if (bnUrl != null) {
                    try {
                        BayesianNetwork bn = BayesianNetwork.loadFromURL(bnUrl);
                        testCommandRegistry.put(node, new BayesDiagnosisCommandRegistry(bn));
                        m_log.info(methodWithParams + " added testCommandRegistry for the node " + node);
                    } catch (Exception e1) {
                        m_log.error(methodWithParams + e1.getLocalizedMessage());
                    }
                }
            }
        }
    }

    /**
     * Each scenario, main or child, gets its own action listener tied to the network passed in.
     */
    private void attachActionsToScenario(final TestScenario scenario,final BayesianNetwork bayesianNetwork) {
        final String methodWithParams = "attachActionsToScenario(...)";
        m_log.debug(methodWithParams);
        scenario.addTestScenarioListener(new ActionScenarioListener(bayesianNetwork));
    }


    /**
     * On each test result it scans every node of its network, takes that node's most likely state
     * and probability, and runs any repair action the registry returns for them.
     */
    private class ActionScenarioListener implements  TestScenarioListener{
        ActionRegistry actionRegistry;
        Collection<String> nodes;
        BayesianNetwork bayesianNetwork;

        private ActionScenarioListener(BayesianNetwork bayesianNetwork) {
            this.bayesianNetwork = bayesianNetwork;
            // The node list is captured once at construction; nodes added to the network later are
            // not scanned.
            nodes = bayesianNetwork.getAllNodes();
            actionRegistry = new ActionRegistry(bayesianNetwork);

        }

        @Override
        public void processTestResult(String nodeResult, TestResult r) {

            //trigger the action
            m_log.info("ProcessTestResult " + nodeResult + "," + r.getName() + "["+r.getObserverState()+"]");
            // Recreates the outer config's shared context when it has been set to null, restoring
            // this config's ID and resource.
            if( testSessionContext == null){
                testSessionContext = new TestSessionContext(getID());
                if( resource != null){
                    testSessionContext.setAttribute("RESOURCE",resource);
                }
            }
            for(String node : nodes) {
                // Probabilities are read at call time from the network this listener was built with.
                Pair<String, Double> maxState = bayesianNetwork.getMostLikelyStateAndProbability(node);
                // For example, if a node's most likely state is FAIL at 0.8, the registry is asked
                // for an action for that node, FAIL and 0.8; null means nothing to do.
                RepairAction action = actionRegistry.getRepairAction(node, maxState.fst, maxState.snd);
                if (action != null) {
                    m_log.info("Found action (" + action.getName() + ")  for the node [" + node + "]" +
                            ", triggered by " + r.getName() + "[" + r.getObserverState() + "]");
                    // A fresh local context is built for each action and hides the outer field, so
                    // attributes set for one action are not seen by the next.
                    TestSessionContext testSessionContext = new TestSessionContext(getID());
                    if (resource != null) {
                        testSessionContext.setAttribute("RESOURCE", resource);
                    }
                    // Raw data always comes from the main scenario, even when this listener is
                    // attached to a child.
                    testSessionContext.setAttribute("RAW_DATA",testScenario.getRawResults());
                    testSessionContext.setAttribute("NODE_TRIGGERED_STATE",r.getObserverState());
                    testSessionContext.setAttribute("NODE_NAME",nodeResult);
                    testSessionContext.setAttribute("TARGET_NODE",getTestScenarioInput().getTestScenarioGoal().getTargetNode());
                    // Target node and state come from the outer config's network, not from the
                    // network this listener scans.
                    testSessionContext.setAttribute("TARGET_STATE",
                            getBayesianNetwork().getMostLikelyState(getTestScenarioInput().getTestScenarioGoal().getTargetNode()));
                    testSessionContext.setAttribute("ACTION_NODE",node);
                    // The action result is only logged; a failed action does not stop the loop
                    // over the remaining nodes.
                    ActionResult res = action.action(testSessionContext);
                    m_log.debug("Action " + action + " for scenario " + getName() + " success =" + res.isSuccess());
                }
            }

        }
    }
    /**
     * Must be called before execute; see the list field.
     */
    public void addTestScenarioListener(TestScenarioListener testScenarioListener) {
        externalTestScenarioListenerList.add(testScenarioListener);
    }

    /**
     * Allowed only while RUNNING. A troubleshooting run is already FINISHED when execute returns,
     * so calling this afterwards throws.
     */
    public void shutdownAndAwaitTermination() throws Exception {
        String methodWithParams = "shutdownAndAwaitTermination()";
        m_log.info(methodWithParams);

        if (scenarioStatus.equals(ScenarioStatus.RUNNING)) {
            // The main scenario is shut down first, then each child in map order.
            testScenario.shutdownAndAwaitTermination();
            for (TestScenario testScenario : mapChildScenarios.values()) {
                testScenario.shutdownAndAwaitTermination();
            }
            scenarioStatus = ScenarioStatus.STOPPED;
        } else {
            throw new Exception("Not possible to shutdown a scenario in the mode " + scenarioStatus);
        }
    }

    /**
     * Reads the goal directly, so unlike the troubleshooting field it gives the right answer
     * before execute.
     */
    public boolean isTroubleShooting() {
        return testScenarioInput.getTestScenarioGoal().isTroubleShooting();
    }

    /**
     * The child test scenario.
     *
     * @param name the name of the child scenario.
     * @return the child scenario
     */
    public TestScenario getChildTestScenario(String name) {
        // The name is the child's goal target node; returns null before execute or for an unknown
        // node.
        return mapChildScenarios.get(name);
    }

    public void execute() {
        execute(null);
    }

    /**
     * A non-null context replaces the current one; with null, the context from construction or the
     * last call is reused.
     */
    public void execute(final TestSessionContext sessionContext) {
        if (sessionContext != null) {
            testSessionContext = sessionContext;
        }
        String message = "EXECUTE SCENARIO [" + testSessionContext.getId() + "]";
        m_log.info(message);

        testSessionContext.setAttribute("BN_NETWORK", getBayesianNetwork());
        // The resource is refreshed from the context's RESOURCE attribute, with the current value
        // passed as the second argument, and then written back. This lets a supplied context carry
        // its own resource.
        resource = testSessionContext.getAttribute("RESOURCE", resource);
        testSessionContext.setAttribute("RESOURCE", resource);
        // Registries and scenarios are rebuilt before the status becomes RUNNING and before the
        // scenario starts.
        initScenario();
        scenarioStatus = ScenarioStatus.RUNNING;

        testScenario.execute(testSessionContext);

        // Troubleshooting marks the config FINISHED right after the scenario's execute returns,
        // then logs the nodes reported as faults.
        if (troubleshooting) {
            scenarioStatus = ScenarioStatus.FINISHED;
            for(Fault testFault : testScenario.getTestScenarioResult().getAllNodesWithFaultResult()){
                m_log.info(message+">>node that had most likely state different from OK: "+testFault);
            }
        } else {
            //Add listener for test scenario
            testScenario.addScenarioListener(new TestScenarioListener() {
                @Override
                public void processTestResult(String targetName, TestResult testResult) {
                    if (testResult.getName().equals(END_MESSAGE)) {
                        scenarioStatus = ScenarioStatus.FINISHED;
                    }
                    if (testResult.getName().equals(STOPPING_MESSAGE)) {
                        scenarioStatus = ScenarioStatus.STOPPING;
                    }
                }
            });
        }
    }

    /**
     * Inject the runtime data
     *
     * @param node     the node where you want to inject the runtime data
     * @param property the property
     * @param object   the runtime data injected into the system
     */
    public void injectRuntimeData(String node, String property, Object object) {
        m_log.debug("injectRuntimeData(" + node + "," + property + "," + object.toString()+")");
        boolean injected = false;
        Map<String, TestCommand> map = getMainTestScenario().getCommandsMap();
        // The node "*" injects into every scenario; otherwise only scenarios whose command map has
        // an entry for the node receive the data.
        if (map.get(node) != null || node.equals("*")) {
            injected = true;
            getMainTestScenario().injectRuntimeData(node, property, object);
        }
        for (TestScenario tScenario : mapChildScenarios.values()) {
            map = tScenario.getCommandsMap();
            if (map.get(node) != null || node.equals("*")) {
                injected = true;
                tScenario.injectRuntimeData(node, property, object);
            }
        }

        // Throws when no scenario matched, so an unknown node name is never silently ignored.
        if (!injected) {
            String errorMessage = "node " + node + " has no command defined in the scenario";
            m_log.warn(errorMessage);
            throw new RuntimeException(errorMessage);
        }
    }

    /**
     * The allowed commands are worked out from the current status alone.
     */
    public synchronized List<ScenarioCommand> getAvailableNextCommands() {
        return ScenarioCommand.getPossibleCommands(scenarioStatus);
    }

    /**
     * Takes effect only at the next execute, when initScenario passes it to the main scenario.
     */
    public void setTestFrequency(int seconds) {
        testFrequency = seconds;
    }

    public int getTestFrequency() {
        return testFrequency;
    }

    public BayesianNetwork getBayesianNetwork() {
        return testScenarioInput.getBayesianNetwork();
    }

    public TestScenario getMainTestScenario() {
        return testScenario;
    }

    public ScenarioStatus getScenarioStatus() {
        return scenarioStatus;
    }

    public Long getID() {
        return ID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Object getResource() {
        return resource;
    }

    public void setResource(Object resource) {
        this.resource = resource;
    }

    /**
     * Replaces the shared context and refreshes the resource from its RESOURCE attribute, as
     * execute does.
     */
    public void setSessionContext(TestSessionContext testSessionContext) {
        this.testSessionContext = testSessionContext;
        resource = testSessionContext.getAttribute("RESOURCE", resource);
    }

    public TestScenarioInput getTestScenarioInput() {
        return testScenarioInput;
    }

    @Override
    public int compareTo(Object o) {
        // Throws ClassCastException for any other type; IDs are compared as Long values.
        ScenarioConfig sc = (ScenarioConfig) o;
        return getID().compareTo(sc.getID());
    }

    /**
     * Changes only this field; the session context keeps its own id.
     */
    public void setID(Long ID) {
        m_log.debug("setID: " + ID);
        this.ID = ID;
    }

    @Override
    public String toString() {
        return "ScenarioConfig{" +
                "ID=" + ID +
                ", name='" + name + '\'' +
                ", troubleshooting=" + troubleshooting +
                ", resource=" + resource +
                ", testScenarioInput=" + testScenarioInput +
                ", testFrequency=" + testFrequency +
                ", scenarioStatus=" + scenarioStatus +
                '}';
    }

    /**
     * The map of all raw test results
     *
     * @return the map of test results
     */
    public Map<String, Object> getMapTestResult() {
        // Null until execute has built the main scenario.
        if (testScenario == null) {
            return null;
        }
        // Child results are copied over the main ones, so for a key present in both, the child's
        // value wins; among children, the last one in map order wins.
        Map<String, Object> map = new ConcurrentHashMap<>(testScenario.getRawResults());
        for (TestScenario childScenario : mapChildScenarios.values()) {
            map.putAll(childScenario.getRawResults());
        }

        return map;
    }
}
