/*
 * Builds a BayesTestScenario from an input's network and goal; every input yields this one
 * scenario kind.
 */
package com.ai.bayes.model;

import com.ai.bayes.scenario.BayesTestScenario;
import com.ai.bayes.scenario.TestScenario;
import com.ai.bayes.scenario.TestScenarioInput;

public class ScenarioFactory {

    public static TestScenario getScenario(TestScenarioInput testScenarioInput) {
        return new BayesTestScenario(testScenarioInput.getBayesianNetwork(), testScenarioInput.getTestScenarioGoal());
    }
}
