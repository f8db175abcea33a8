package com.ai.bayes.example;

import com.ai.bayes.model.BayesianNetwork;
import com.ai.bayes.model.Pair;
import com.ai.bayes.scenario.ActionResult;
import com.ai.bayes.scenario.RepairAction;
import com.ai.bayes.scenario.ScenarioConfig;
import com.ai.bayes.scenario.SessionTestResult;
import com.ai.bayes.scenario.TestCommand;
import com.ai.bayes.scenario.TestResult;
import com.ai.bayes.scenario.TestScenarioGoal;
import com.ai.util.resource.TestSessionContext;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Troubleshoots why the office has no Internet (office.xml, with the sub-network router.xml). Each node
 * is tested by reading its state from a file named after it, in the folder given as the first argument
 * or else in the shipped data folder.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        String folder = args.length > 0 ? args[0] : Paths.get(Example.class.getResource("data").toURI()).toString();
        BayesianNetwork network = BayesianNetwork.loadFromURL(Example.class.getResource("office.xml"));
        ScenarioConfig config = new ScenarioConfig(folder, "office", network,
                new TestScenarioGoal("Internet", "KO", true, false));
        config.execute();
        Pair<String, Double> internet = network.getMostLikelyStateAndProbability("Internet");
        System.out.println("Internet: " + internet.fst + " (" + internet.snd + ")");
        System.out.println("Faults: " + config.getMainTestScenario().getTestScenarioResult().getAllNodesWithFaultResult());
        System.out.println("Status: " + config.getScenarioStatus());
    }

    /**
     * Observes the node's state in the file named after it, in the folder of the runtime property
     * "folder" or else of the scenario's resource.
     */
    public static class FileCommand implements TestCommand {
        public TestResult execute(TestSessionContext context) {
            String node = (String) context.getAttribute("NODE_NAME");
            Path file = Paths.get((String) context.getAttribute("folder", context.getAttribute("RESOURCE")), node);
            try {
                String state = Files.readString(file).trim();
                System.out.println("test " + node + ": " + state);
                return new SessionTestResult(getName(), state, node);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        public String getName() {
            return "FileCommand";
        }

        public void shutdown(TestSessionContext context) {
        }

        public String[] getRuntimeProperties() {
            return new String[]{"folder"};
        }
    }

    /**
     * Prints what it would repair.
     */
    public static class PrintAction implements RepairAction {
        public String getName() {
            return "PrintAction";
        }

        public ActionResult action(TestSessionContext context) {
            System.out.println("repair " + context.getAttribute("ACTION_NODE") + ", as " + context.getAttribute("NODE_NAME")
                    + " is " + context.getAttribute("NODE_TRIGGERED_STATE"));
            return new ActionResult(true);
        }
    }
}
