package com.ai.bayes.scenario;

import java.util.List;

public enum ScenarioCommand {
    EXECUTE, SHUTDOWN;

    /**
     * A running scenario can be shut down, a stopping one takes nothing, any other can be executed.
     */
    public static List<ScenarioCommand> getPossibleCommands(ScenarioStatus status) {
        switch (status) {
            case RUNNING:
                return List.of(SHUTDOWN);
            case STOPPING:
                return List.of();
            default:
                return List.of(EXECUTE);
        }
    }
}
