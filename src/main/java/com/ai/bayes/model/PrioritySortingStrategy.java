package com.ai.bayes.model;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;

/**
 * Orders troubleshooting tests: the node most probably not OK first, given the findings and the
 * goal's target node in the goal's condition.
 */
public class PrioritySortingStrategy {
    private final String targetNode;
    private final String condition;

    public PrioritySortingStrategy(String targetNode, String condition) {
        this.targetNode = targetNode;
        this.condition = condition;
    }

    /**
     * @return the candidate least probably OK; on a tie, the first
     */
    public String getMostProbableFault(BayesianNetwork bayesianNetwork, Collection<String> candidates) {
        return Collections.min(candidates, Comparator.comparingDouble(
                node -> bayesianNetwork.getProbability(node, "OK", targetNode, condition)));
    }
}
