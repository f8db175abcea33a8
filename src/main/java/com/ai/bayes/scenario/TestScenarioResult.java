/*
 * Keeps the latest result of each node and answers goal questions from the network's findings at
 * the time of the call, not from the stored results. The map is concurrent so results can be added
 * while other threads read. The target node is never looked up in it: its result is built from
 * inference on each call. Goal completion, scenario definition and the fault list all follow
 * whatever evidence is on the network when they are asked.
 */
package com.ai.bayes.scenario;

import com.ai.bayes.model.BayesianNetwork;
import com.ai.bayes.model.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The latest result of each node, and the goal's state read from the network.
 */
public class TestScenarioResult {
    private final BayesianNetwork bayesianNetwork;
    private final TestScenarioGoal testScenarioGoal;
    private final Map<String, TestResult> results = new ConcurrentHashMap<>();

    public TestScenarioResult(BayesianNetwork bayesianNetwork, TestScenarioGoal testScenarioGoal) {
        this.bayesianNetwork = bayesianNetwork;
        this.testScenarioGoal = testScenarioGoal;
    }

    public void addResult(String node, TestResult r) {
        results.put(node, r);
    }

    /**
     * @return for the target node, its most likely state in the network; for any other, its latest result
     */
    public TestResult getResult(String node) {
        if (node.equals(testScenarioGoal.getTargetNode())) {
            // Built anew on each call, so it follows changes in the findings.
            return new SessionTestResult(node, bayesianNetwork.getMostLikelyState(node), node);
        }
        return results.get(node);
    }

    public boolean isConditionMet() {
        return testScenarioGoal.getCondition().equals(bayesianNetwork.getMostLikelyState(testScenarioGoal.getTargetNode()));
    }

    public boolean isFinished() {
        return isConditionMet();
    }

    public boolean isScenarioDefined() {
        return bayesianNetwork.hasEvidence();
    }

    public List<Fault> getAllNodesWithFaultResult() {
        List<Fault> faults = new ArrayList<>();
        for (String node : bayesianNetwork.getAllNodes()) {
            Pair<String, Double> state = bayesianNetwork.getMostLikelyStateAndProbability(node);
            // Compared with the literal state OK, so a node without that outcome always counts as
            // a fault.
            if (!state.fst.equals("OK")) {
                faults.add(new Fault(node, state.fst, state.snd));
            }
        }
        return faults;
    }
}
