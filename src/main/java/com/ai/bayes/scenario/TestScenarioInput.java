/*
 * Immutable pair of a network and a goal that ScenarioFactory turns into a scenario;
 * loadAllBNNetworks builds one for each sub-network.
 */
package com.ai.bayes.scenario;

import com.ai.bayes.model.BayesianNetwork;

public class TestScenarioInput {
    private final BayesianNetwork bayesianNetwork;
    private final TestScenarioGoal testScenarioGoal;

    public TestScenarioInput(BayesianNetwork bayesianNetwork, TestScenarioGoal testScenarioGoal) {
        this.bayesianNetwork = bayesianNetwork;
        this.testScenarioGoal = testScenarioGoal;
    }

    public BayesianNetwork getBayesianNetwork() {
        return bayesianNetwork;
    }

    public TestScenarioGoal getTestScenarioGoal() {
        return testScenarioGoal;
    }
}
