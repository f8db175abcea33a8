package com.ai.bayes.plugins;

import com.ai.bayes.model.BayesianNetwork;
import com.ai.bayes.model.Pair;
import com.ai.bayes.scenario.TestCommand;
import com.ai.bayes.scenario.TestCommandRegistry;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One command for each node of the network with a command property, created once, in file order.
 * The next command is the first one not yet removed.
 */
public class BayesDiagnosisCommandRegistry implements TestCommandRegistry {
    private final Map<String, TestCommand> commands;
    protected final Map<String, TestCommand> remainingCommands;

    public BayesDiagnosisCommandRegistry(BayesianNetwork bayesianNetwork) {
        commands = createInstances(bayesianNetwork, "command");
        remainingCommands = new LinkedHashMap<>(commands);
    }

    /**
     * @return for each node with the property, an instance of the class that it names, created by
     * reflection, in file order
     */
    @SuppressWarnings("unchecked")
    public static <T> Map<String, T> createInstances(BayesianNetwork bayesianNetwork, String property) {
        Map<String, T> instances = new LinkedHashMap<>();
        for (String node : bayesianNetwork.getAllNodes()) {
            String className = bayesianNetwork.getProperty(node, property);
            if (className != null) {
                try {
                    instances.put(node, (T) Class.forName(className).getDeclaredConstructor().newInstance());
                } catch (ReflectiveOperationException e) {
                    throw new IllegalArgumentException("cannot create " + className + " for " + node, e);
                }
            }
        }
        return instances;
    }

    public Map<String, TestCommand> getAllCommands() {
        return commands;
    }

    public boolean hasNextCommand() {
        return !remainingCommands.isEmpty();
    }

    public Pair<String, TestCommand> getNextCommand() {
        String node = remainingCommands.keySet().iterator().next();
        return new Pair<>(node, remainingCommands.get(node));
    }

    public void removeCommandFromRegistry(String node) {
        remainingCommands.remove(node);
    }
}
