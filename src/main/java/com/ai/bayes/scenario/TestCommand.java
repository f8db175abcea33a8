package com.ai.bayes.scenario;

import com.ai.util.resource.TestSessionContext;

/**
 * A caller's test of one node, named by the node's command property and created by reflection.
 */
public interface TestCommand {
    TestResult execute(TestSessionContext testSessionContext);

    String getName();

    void shutdown(TestSessionContext testSessionContext);

    /**
     * @return the properties that injectRuntimeData may set for this command, or null
     */
    String[] getRuntimeProperties();
}
