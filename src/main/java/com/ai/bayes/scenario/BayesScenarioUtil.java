package com.ai.bayes.scenario;

import com.ai.bayes.model.BayesianNetwork;
import com.ai.bayes.model.ScenarioFactory;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BayesScenarioUtil {
    private static final Log m_log = LogFactory.getLog(BayesScenarioUtil.class);

    public enum BNType { PARENT, CHILD }

    /**
     * A listener that sets each observed state of a node other than the goal's target as a finding on
     * the network.
     */
    public static TestScenarioListener createDefaultTestScenarioLister(BayesianNetwork bayesianNetwork,
                                                                      TestScenarioGoal testScenarioGoal,
                                                                      BNType type) {
        return createDefaultTestScenarioLister(bayesianNetwork, bayesianNetwork, testScenarioGoal, type);
    }

    /**
     * The same on the child network; a CHILD listener then sets on the parent network the finding
     * target = the child network's most likely state of it.
     */
    public static TestScenarioListener createDefaultTestScenarioLister(final BayesianNetwork parent,
                                                                      final BayesianNetwork child,
                                                                      final TestScenarioGoal testScenarioGoal,
                                                                      final BNType type) {
        final String target = testScenarioGoal.getTargetNode();
        return new TestScenarioListener() {
            @Override
            public void processTestResult(String node, TestResult r) {
                if (r.isSuccess() && r.getObserverState() != null && !node.equals(target)) {
                    child.setEvidence(node, r.getObserverState());
                    if (type == BNType.CHILD) {
                        parent.setEvidence(target, child.getMostLikelyState(target));
                    }
                }
            }
        };
    }

    /**
     * @return a scenario for each node whose sub-network loads, its goal being that node in the same
     * condition and mode
     */
    public static List<TestScenario> loadAllBNNetworks(BayesianNetwork bayesianNetwork, TestScenarioGoal testScenarioGoal) {
        List<TestScenario> scenarios = new ArrayList<>();
        for (String node : bayesianNetwork.getAllBNNodes()) {
            try {
                BayesianNetwork child = BayesianNetwork.loadFromURL(bayesianNetwork.getBNUrl(node));
                TestScenarioGoal goal = new TestScenarioGoal(node, testScenarioGoal.getCondition(),
                        testScenarioGoal.isTroubleShooting(), testScenarioGoal.isAlwaysOn());
                scenarios.add(ScenarioFactory.getScenario(new TestScenarioInput(child, goal)));
            } catch (Exception e) {
                m_log.error("loadAllBNNetworks() cannot load the network of " + node + ": " + e.getLocalizedMessage());
            }
        }
        return scenarios;
    }
}
