package com.ai.bayes.scenario;

import com.ai.bayes.model.BayesianNetwork;
import com.ai.bayes.plugins.BayesDiagnosisCommandRegistry;

import java.util.Map;

/**
 * One repair action for each node of the network with an action property, created once.
 */
public class ActionRegistry {
    private final BayesianNetwork bayesianNetwork;
    private final Map<String, RepairAction> actions;

    public ActionRegistry(BayesianNetwork bayesianNetwork) {
        this.bayesianNetwork = bayesianNetwork;
        actions = BayesDiagnosisCommandRegistry.createInstances(bayesianNetwork, "action");
    }

    /**
     * @return the node's action where the state is its actionState and the probability at least its
     * actionProbability, else null
     */
    public RepairAction getRepairAction(String node, String state, double probability) {
        RepairAction action = actions.get(node);
        if (action == null || !state.equals(bayesianNetwork.getProperty(node, "actionState"))
                || probability < Double.parseDouble(bayesianNetwork.getProperty(node, "actionProbability"))) {
            return null;
        }
        return action;
    }
}
