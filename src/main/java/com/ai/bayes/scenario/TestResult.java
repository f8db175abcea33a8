package com.ai.bayes.scenario;

import java.util.List;
import java.util.Map;

/**
 * The outcome of one run of a test command: the state of its node that it observed.
 */
public interface TestResult {
    boolean isSuccess();

    String getName();

    String getObserverState();

    List<Map<String, Number>> getObserverStates();

    String getRawData();
}
