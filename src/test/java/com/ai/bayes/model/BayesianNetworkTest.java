/*
 * Checks loading, sub-network lookup and inference on the example office network, and that the
 * strategy's extra condition is never kept as a finding.
 */
package com.ai.bayes.model;

import com.ai.bayes.example.Example;

import java.net.URL;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

public class BayesianNetworkTest {
    private final URL url = Example.class.getResource("office.xml");

    @Test
    public void infersTheMostLikelyStateBeforeAndAfterFindings() throws Exception {
        BayesianNetwork network = BayesianNetwork.loadFromURL(url);
        assertEquals("Office", network.getName());
        assertEquals(List.of("Router"), network.getAllBNNodes());
        assertEquals(new URL(url, "router.xml"), network.getBNUrl("Router"));
        // Power has no url property, so it has no sub-network.
        assertNull(network.getBNUrl("Power"));
        // P(Internet = OK) = P(Power = OK) P(Cable = OK) P(Router = OK) 0.99
        Pair<String, Double> internet = network.getMostLikelyStateAndProbability("Internet");
        assertEquals("OK", internet.fst);
        // 0.9 × 0.8 × 0.85 × 0.99 = 0.60588, above one half, so OK is the most likely state.
        assertEquals(0.9 * 0.8 * 0.85 * 0.99, internet.snd, 1e-9);
        network.setEvidence("Cable", "KO");
        assertEquals("KO", network.getMostLikelyState("Internet"));
        network.setEvidence("Cable", "OK");
        // The second finding replaces KO, and Cable is now certain, so its 0.8 drops out: 0.9 ×
        // 0.85 × 0.99 = 0.75735.
        assertEquals(0.9 * 0.85 * 0.99, network.getMostLikelyStateAndProbability("Internet").snd, 1e-9);
    }

    @Test
    public void strategyPicksTheMostProbableFaultGivenTheConditionWithoutKeepingIt() throws Exception {
        BayesianNetwork network = BayesianNetwork.loadFromURL(url);
        // Given Internet = KO, Cable = KO has 0.2 / P(Internet = KO), Power = KO only 0.1 / P(Internet = KO).
        PrioritySortingStrategy strategy = new PrioritySortingStrategy("Internet", "KO");
        assertEquals("Cable", strategy.getMostProbableFault(network, List.of("Power", "Cable")));
        // getProbability adds Internet = KO to a copy, so the network still has no findings.
        assertFalse(network.hasEvidence());
        network.setEvidence("Cable", "OK");
        // Once Cable is OK for certain, Power is the one less likely to be OK.
        assertEquals("Power", strategy.getMostProbableFault(network, List.of("Power", "Cable")));
    }
}
