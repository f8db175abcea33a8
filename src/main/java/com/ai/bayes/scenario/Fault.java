package com.ai.bayes.scenario;

/**
 * A node whose most likely state is not OK.
 */
public class Fault {
    private final String node;
    private final String state;
    private final double probability;

    public Fault(String node, String state, double probability) {
        this.node = node;
        this.state = state;
        this.probability = probability;
    }

    @Override
    public String toString() {
        return node + "=" + state + " (" + probability + ")";
    }
}
