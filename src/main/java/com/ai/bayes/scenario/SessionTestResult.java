/*
 * Immutable test result built from a command name, the observed state and its node. It always
 * reports success and has neither a list of states nor raw data, so readers must use
 * getObserverState.
 */
package com.ai.bayes.scenario;

import java.util.List;
import java.util.Map;

/**
 * A successful result that names the state observed on a node, without raw data.
 */
public class SessionTestResult implements TestResult {
    private final String name;
    private final String observerState;
    private final String node;

    public SessionTestResult(String name, String observerState, String node) {
        this.name = name;
        this.observerState = observerState;
        this.node = node;
    }

    public String getUniqueName() {
        // Joins node and command name, for example Cable.FileCommand.
        return node + "." + name;
    }

    public boolean isSuccess() {
        return true;
    }

    public String getName() {
        return name;
    }

    public String getObserverState() {
        return observerState;
    }

    public List<Map<String, Number>> getObserverStates() {
        return null;
    }

    public String getRawData() {
        return null;
    }
}
