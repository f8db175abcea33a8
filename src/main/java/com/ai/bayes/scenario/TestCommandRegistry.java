package com.ai.bayes.scenario;

import com.ai.bayes.model.Pair;

import java.util.Map;

/**
 * The test commands of a network, keyed by node name.
 */
public interface TestCommandRegistry {
    Map<String, TestCommand> getAllCommands();

    boolean hasNextCommand();

    Pair<String, TestCommand> getNextCommand();

    void removeCommandFromRegistry(String node);
}
