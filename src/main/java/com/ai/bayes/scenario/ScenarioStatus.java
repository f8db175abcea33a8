/*
 * Lifecycle states of a scenario, from which ScenarioCommand picks the allowed commands.
 */
package com.ai.bayes.scenario;

public enum ScenarioStatus {
    CREATED, RUNNING, STOPPING, STOPPED, FINISHED
}
