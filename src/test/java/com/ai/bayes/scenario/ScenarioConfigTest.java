/*
 * Runs ScenarioConfig end to end. Each test writes node state files into a temporary folder and
 * runs the office network with the goal Internet = KO in troubleshooting, one-shot diagnosis or
 * always-on mode. It then checks the results a listener collects and their order, the final
 * status, the repair lines printed and the commands offered. Standard output goes to a buffer
 * during each test, so printed repairs can be searched, and is restored afterwards. Polling tests
 * lower the test frequency to one second and wait with await.
 */
package com.ai.bayes.scenario;

import com.ai.bayes.example.Example;
import com.ai.bayes.model.BayesianNetwork;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/**
 * Runs the example's networks (office.xml with the sub-network router.xml) through ScenarioConfig, each
 * node's state read from a file of a temporary folder.
 */
public class ScenarioConfigTest {
    @Rule
    public TemporaryFolder temporaryFolder = new TemporaryFolder();
    /**
     * A thread-safe list, since await reads it on the test thread while results arrive during
     * polling.
     */
    private final List<String> results = new CopyOnWriteArrayList<>();
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    /**
     * Kept so that restoreOutput can put the real stream back after each test.
     */
    private final PrintStream stdout = System.out;

    @Before
    public void captureOutput() {
        // Lines that PrintAction prints land in output, where the tests search them with contains.
        System.setOut(new PrintStream(output, true));
    }

    @After
    public void restoreOutput() {
        System.setOut(stdout);
    }

    /**
     * @return a folder where the given nodes are KO and the others OK
     */
    private String folder(String... faultyNodes) throws IOException {
        File folder = temporaryFolder.newFolder();
        // Only these four nodes are written: folder("Modem") gives Modem KO, and Power, Cable and
        // Firmware OK.
        for (String node : List.of("Power", "Cable", "Firmware", "Modem")) {
            Files.writeString(new File(folder, node).toPath(), List.of(faultyNodes).contains(node) ? "KO" : "OK");
        }
        return folder.getPath();
    }

    private ScenarioConfig config(String folder, boolean troubleShooting, boolean alwaysOn) throws Exception {
        ScenarioConfig config = new ScenarioConfig(folder, "office",
                BayesianNetwork.loadFromURL(Example.class.getResource("office.xml")),
                new TestScenarioGoal("Internet", "KO", troubleShooting, alwaysOn));
        // Records each result as node=state, for example Cable=OK, in arrival order.
        config.addTestScenarioListener((node, r) -> results.add(node + "=" + r.getObserverState()));
        return config;
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 100 times, 100 ms apart, about ten seconds, then asserts, so a timeout fails
        // the test rather than hanging.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void troubleshootingTestsTheMostProbableFaultFirstThenTheSubNetwork() throws Exception {
        ScenarioConfig config = config(folder("Modem"), true, false);
        config.execute();
        // Only Modem is faulty, so the parent tests Cable first, as the most probable fault given
        // Internet = KO, then Power; both read OK.
        assertEquals(List.of("Cable=OK", "Power=OK"), results);
        assertEquals(ScenarioStatus.FINISHED, config.getScenarioStatus());
        // The sub-network finds the modem first, and its finding reaches the parent network.
        assertNull(config.getChildTestScenario("Router").getTestScenarioResult().getResult("Firmware"));
        assertEquals("KO", config.getBayesianNetwork().getMostLikelyState("Router"));
        assertTrue(output.toString().contains("repair Modem, as Modem is KO"));
    }

    @Test
    public void troubleshootingEndsOnceTheConditionIsMet() throws Exception {
        ScenarioConfig config = config(folder("Cable"), true, false);
        config.execute();
        // Cable is tested first and read as KO, which makes Internet = KO most likely, so the
        // target's result follows and the sub-network's Modem is never tested.
        assertEquals(List.of("Cable=KO", "Internet=KO"), results);
        assertTrue(output.toString().contains("repair Cable, as Cable is KO"));
        assertNull(config.getChildTestScenario("Router").getTestScenarioResult().getResult("Modem"));
    }

    @Test
    public void diagnosisEndsByItselfOnceTheTargetMeetsTheCondition() throws Exception {
        String folder = folder();
        ScenarioConfig config = config(folder, false, false);
        // Checks the default before lowering it to one second so that polling is quick.
        assertEquals(10, config.getTestFrequency());
        config.setTestFrequency(1);
        config.execute();
        // The frequency set on the config before execute reaches the main scenario.
        assertEquals(1, config.getMainTestScenario().getTestFrequencyInSeconds());
        await(() -> results.contains("Cable=OK"));
        // Rewriting the file between polls turns Cable KO, which makes Internet KO and lets the
        // diagnosis finish by itself.
        Files.writeString(new File(folder, "Cable").toPath(), "KO");
        await(() -> config.getScenarioStatus() == ScenarioStatus.FINISHED);
        assertTrue(results.containsAll(List.of("Power=OK", "Cable=KO")));
        // A result is stored for each file-backed node, the sub-network's Firmware and Modem
        // included.
        assertEquals(Set.of("Power", "Cable", "Firmware", "Modem"), config.getMapTestResult().keySet());
    }

    @Test
    public void alwaysOnDiagnosisNotifiesTheTargetUntilShutdown() throws Exception {
        ScenarioConfig config = config(folder("Cable"), false, true);
        // Before execute only EXECUTE is offered, and shutting down a scenario that has not run
        // throws.
        assertEquals(List.of(ScenarioCommand.EXECUTE), config.getAvailableNextCommands());
        assertThrows(Exception.class, config::shutdownAndAwaitTermination);
        config.setTestFrequency(1);
        config.execute();
        assertEquals(List.of(ScenarioCommand.SHUTDOWN), config.getAvailableNextCommands());
        await(() -> results.contains("Internet=KO"));
        // Always-on keeps running after the target meets the condition.
        assertEquals(ScenarioStatus.RUNNING, config.getScenarioStatus());
        config.shutdownAndAwaitTermination();
        // Shutdown ends in STOPPED, not FINISHED, and EXECUTE is offered again, as in
        // ScenarioCommand's default branch.
        assertEquals(ScenarioStatus.STOPPED, config.getScenarioStatus());
        assertEquals(List.of(ScenarioCommand.EXECUTE), config.getAvailableNextCommands());
    }

    @Test
    public void runtimeDataReachesEveryCommandThatListsIt() throws Exception {
        ScenarioConfig config = config(folder(), false, false);
        config.setTestFrequency(1);
        config.execute();
        // "*" sends the folder to every command listing "folder" among its runtime properties, so
        // the next poll reads the new folder, where Cable is KO.
        config.injectRuntimeData("*", "folder", folder("Cable"));
        await(() -> config.getScenarioStatus() == ScenarioStatus.FINISHED);
        // Rejected for Internet, the goal's target node.
        assertThrows(RuntimeException.class, () -> config.injectRuntimeData("Internet", "folder", "x"));
        // FileCommand lists only folder, so timeout is rejected.
        assertThrows(RuntimeException.class, () -> config.injectRuntimeData("Cable", "timeout", "x"));
    }

    @Test
    public void repairActionNeedsItsStateAndProbability() throws Exception {
        ActionRegistry registry = new ActionRegistry(BayesianNetwork.loadFromURL(Example.class.getResource("office.xml")));
        // Accepted at 0.9 but not at 0.89, so Cable's actionProbability lies above 0.89 and at
        // most 0.9; a probability equal to the threshold passes.
        assertNotNull(registry.getRepairAction("Cable", "KO", 0.9));
        assertNull(registry.getRepairAction("Cable", "KO", 0.89));
        // A state other than the actionState fails even at certainty.
        assertNull(registry.getRepairAction("Cable", "OK", 1.0));
        // Power yields no action even at certainty.
        assertNull(registry.getRepairAction("Power", "KO", 1.0));
    }
}
