package com.ai.bayes.scenario;

import com.ai.bayes.model.BayesianNetwork;
import com.ai.bayes.model.Pair;
import com.ai.bayes.model.PrioritySortingStrategy;
import com.ai.bayes.plugins.BayesDiagnosisCommandRegistry;

/**
 * The commands of the network, the next one being the remaining node that the strategy picks at the
 * time of the call.
 */
public class BayesCommandTroubleShootingRegistry extends BayesDiagnosisCommandRegistry {
    private final PrioritySortingStrategy sortingStrategy;
    private final BayesianNetwork bayesianNetwork;

    public BayesCommandTroubleShootingRegistry(PrioritySortingStrategy sortingStrategy, BayesianNetwork bayesianNetwork) {
        super(bayesianNetwork);
        this.sortingStrategy = sortingStrategy;
        this.bayesianNetwork = bayesianNetwork;
    }

    @Override
    public Pair<String, TestCommand> getNextCommand() {
        String node = sortingStrategy.getMostProbableFault(bayesianNetwork, remainingCommands.keySet());
        return new Pair<>(node, remainingCommands.get(node));
    }
}
