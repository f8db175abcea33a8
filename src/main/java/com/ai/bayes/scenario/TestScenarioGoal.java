package com.ai.bayes.scenario;

/**
 * A scenario reaches its goal when the most likely state of the target node equals the condition.
 */
public class TestScenarioGoal {
    private final String targetNode;
    private final String condition;
    private final boolean troubleShooting;
    private final boolean alwaysOn;

    public TestScenarioGoal(String targetNode, String condition, boolean troubleShooting, boolean alwaysOn) {
        this.targetNode = targetNode;
        this.condition = condition;
        this.troubleShooting = troubleShooting;
        this.alwaysOn = alwaysOn;
    }

    public String getTargetNode() {
        return targetNode;
    }

    public String getCondition() {
        return condition;
    }

    public boolean isTroubleShooting() {
        return troubleShooting;
    }

    public boolean isAlwaysOn() {
        return alwaysOn;
    }
}
