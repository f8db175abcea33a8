package com.ai.bayes.scenario;

import com.ai.util.resource.TestSessionContext;

/**
 * A caller's repair of one node, named by the node's action property and created by reflection.
 */
public interface RepairAction {
    String getName();

    ActionResult action(TestSessionContext testSessionContext);
}
