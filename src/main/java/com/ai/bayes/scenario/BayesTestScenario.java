/*
 * Builds a scenario whose result reads the network and goal passed in, and whose name is looked up
 * on the network at each call, so setName on the network renames the scenario.
 */
package com.ai.bayes.scenario;

import com.ai.bayes.model.BayesianNetwork;

/**
 * A scenario on one Bayesian network, named after it.
 */
public class BayesTestScenario extends TestScenario {

    public BayesTestScenario(BayesianNetwork bayesianNetwork, TestScenarioGoal testScenarioGoal) {
        super(null, new TestScenarioResult(bayesianNetwork, testScenarioGoal));
        this.testScenarioGoal = testScenarioGoal;
        setBayesianNetwork(bayesianNetwork);
    }

    @Override
    public String getName() {
        return getBayesianNetwork().getName();
    }
}
