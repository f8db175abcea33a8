/*
 * Receives each tested node's name with its result.
 */
package com.ai.bayes.scenario;

public interface TestScenarioListener {
    void processTestResult(String node, TestResult r);
}
