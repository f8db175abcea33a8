/*
 * Parses an XMLBIF document into aima random variables and full conditional-probability nodes,
 * keeps each variable's properties and the current findings, and answers posterior queries by
 * variable elimination. loadFromURL parses the stream. The constructor then reads every VARIABLE,
 * indexes the DEFINITION elements by their FOR name, and builds the nodes recursively so that each
 * parent exists before its children. Only root nodes are handed to BayesNet, which reaches the
 * others through the parent links the nodes were built with. Each query joins the stored findings
 * with the node asked about, and a node that is itself a finding is answered as certain without
 * inference.
 */
package com.ai.bayes.model;

import aima.core.probability.RandomVariable;
import aima.core.probability.bayes.Node;
import aima.core.probability.bayes.exact.EliminationAsk;
import aima.core.probability.bayes.impl.BayesNet;
import aima.core.probability.bayes.impl.FullCPTNode;
import aima.core.probability.domain.ArbitraryTokenDomain;
import aima.core.probability.proposition.AssignmentProposition;
import aima.core.probability.util.RandVar;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

/**
 * A discrete Bayesian network read from an XMLBIF 0.3 file, with the findings set on it. Inference is
 * exact (variable elimination). Methods are synchronized: pool threads set findings while others read.
 */
public class BayesianNetwork {
    /**
     * Kept so that a relative url property of a sub-network node resolves against this file in
     * getBNUrl.
     */
    private final URL url;
    private String name;
    /**
     * Node to outcomes in file order; this insertion order is the order of getAllNodes, of node
     * construction and of the indexes used in posterior vectors.
     */
    private final Map<String, List<String>> states = new LinkedHashMap<>();
    /**
     * Every node read gets an entry, even when empty, so a known node never yields a null map in
     * getProperty.
     */
    private final Map<String, Map<String, String>> properties = new HashMap<>();
    private final Map<String, RandVar> variables = new HashMap<>();
    private final Map<String, FullCPTNode> nodes = new HashMap<>();
    private final BayesNet bayesNet;
    /**
     * Node to observed state; a later setEvidence on the same node overwrites the earlier finding.
     */
    private final Map<String, String> evidence = new LinkedHashMap<>();

    private BayesianNetwork(URL url, Element network) {
        this.url = url;
        // Only the first NAME child counts; a network without one fails here with
        // IndexOutOfBoundsException.
        name = texts(network, "NAME").get(0);
        for (Element variable : children(network, "VARIABLE")) {
            String node = texts(variable, "NAME").get(0);
            states.put(node, texts(variable, "OUTCOME"));
            // The domain takes the OUTCOME order, which posterior relies on when it maps vector
            // index i to states.get(node).get(i).
            variables.put(node, new RandVar(node, new ArbitraryTokenDomain(states.get(node).toArray())));
            Map<String, String> nodeProperties = new HashMap<>();
            for (String property : texts(variable, "PROPERTY")) {
                // Splits at the first '=': "url = router.xml" gives key "url" and value
                // "router.xml"; a property without '=' gives i = -1 and substring throws.
                int i = property.indexOf('=');
                nodeProperties.put(property.substring(0, i).trim(), property.substring(i + 1).trim());
            }
            properties.put(node, nodeProperties);
        }
        Map<String, Element> definitions = new HashMap<>();
        for (Element definition : children(network, "DEFINITION")) {
            // A later DEFINITION for the same node replaces an earlier one.
            definitions.put(texts(definition, "FOR").get(0), definition);
        }
        List<Node> roots = new ArrayList<>();
        // Nodes already built as some child's parent are returned from the createNode memo rather
        // than built again.
        for (String node : states.keySet()) {
            FullCPTNode created = createNode(node, definitions);
            if (created.isRoot()) {
                roots.add(created);
            }
        }
        bayesNet = new BayesNet(roots.toArray(new Node[0]));
    }

    public static BayesianNetwork loadFromURL(URL url) throws Exception {
        try (InputStream in = url.openStream()) {
            Element network = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(in).getElementsByTagName("NETWORK").item(0);
            return new BayesianNetwork(url, network);
        }
    }

    /**
     * The table lists the node's probabilities in the order of its parents' states, the last parent
     * varying fastest and the node's own states fastest of all, as aima's FullCPTNode takes them.
     */
    private FullCPTNode createNode(String node, Map<String, Element> definitions) {
        // Memoized, so a parent shared by several children is one FullCPTNode; GIVEN links must
        // not form a cycle, as a node still being built is not marked.
        if (!nodes.containsKey(node)) {
            Element definition = definitions.get(node);
            Node[] parents = texts(definition, "GIVEN").stream()
                    .map(parent -> createNode(parent, definitions)).toArray(Node[]::new);
            // The TABLE text is already trimmed by texts, so splitting on whitespace yields no
            // empty first token for parseDouble.
            double[] table = Arrays.stream(texts(definition, "TABLE").get(0).split("\\s+"))
                    .mapToDouble(Double::parseDouble).toArray();
            nodes.put(node, new FullCPTNode(variables.get(node), table, parents));
        }
        return nodes.get(node);
    }

    private static List<Element> children(Element parent, String tag) {
        List<Element> list = new ArrayList<>();
        // Direct children only, so a VARIABLE's NAME is never mistaken for the network's NAME.
        for (org.w3c.dom.Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && ((Element) n).getTagName().equals(tag)) {
                list.add((Element) n);
            }
        }
        return list;
    }

    private static List<String> texts(Element parent, String tag) {
        return children(parent, tag).stream().map(e -> e.getTextContent().trim()).collect(Collectors.toList());
    }

    public synchronized String getName() {
        return name;
    }

    public synchronized void setName(String name) {
        this.name = name;
    }

    public List<String> getAllNodes() {
        // A fresh copy in file order, which callers may change freely.
        return new ArrayList<>(states.keySet());
    }

    /**
     * @return the nodes that link to a sub-network through their url property
     */
    public List<String> getAllBNNodes() {
        return states.keySet().stream().filter(node -> getProperty(node, "url") != null).collect(Collectors.toList());
    }

    /**
     * @return the node's url property resolved against this network's file, or null
     */
    public URL getBNUrl(String node) {
        String bnUrl = getProperty(node, "url");
        try {
            // A relative value resolves against this network's file: router.xml beside office.xml
            // gives the router.xml in the same folder, while an absolute URL stays as it is.
            return bnUrl == null ? null : new URL(url, bnUrl);
        } catch (MalformedURLException e) {
            return null;
        }
    }

    public String getProperty(String node, String key) {
        // An unknown node throws NullPointerException here; a known node without the key gives
        // null.
        return properties.get(node).get(key);
    }

    /**
     * Sets the finding on the node, replacing its earlier one.
     */
    public synchronized void setEvidence(String node, String state) {
        evidence.put(node, state);
    }

    public synchronized boolean hasEvidence() {
        return !evidence.isEmpty();
    }

    public synchronized Pair<String, Double> getMostLikelyStateAndProbability(String node) {
        double[] posterior = posterior(node, evidence);
        // Strict > keeps the first outcome on a tie, so [0.5, 0.5] picks the first state in file
        // order.
        int best = 0;
        for (int i = 1; i < posterior.length; i++) {
            if (posterior[i] > posterior[best]) {
                best = i;
            }
        }
        return new Pair<>(states.get(node).get(best), posterior[best]);
    }

    public String getMostLikelyState(String node) {
        return getMostLikelyStateAndProbability(node).fst;
    }

    /**
     * @return the probability of the node's state given the findings and givenNode = givenState,
     * which is not kept
     */
    public synchronized double getProbability(String node, String state, String givenNode, String givenState) {
        // A copy, so the extra condition never reaches the stored findings; if givenNode already
        // has a finding, it is overridden for this query only.
        Map<String, String> findings = new HashMap<>(evidence);
        findings.put(givenNode, givenState);
        // A state the node does not have gives 0 without running inference.
        int i = states.get(node).indexOf(state);
        return i < 0 ? 0 : posterior(node, findings)[i];
    }

    private double[] posterior(String node, Map<String, String> findings) {
        // A node with a finding is certain: outcomes [OK, KO] with finding KO give [0, 1], and
        // elimination is never asked about a variable that is also evidence.
        if (findings.containsKey(node)) {
            double[] certain = new double[states.get(node).size()];
            certain[states.get(node).indexOf(findings.get(node))] = 1;
            return certain;
        }
        AssignmentProposition[] assignments = findings.entrySet().stream()
                .map(f -> new AssignmentProposition(variables.get(f.getKey()), f.getValue()))
                .toArray(AssignmentProposition[]::new);
        // Sums out every other variable and returns the normalised distribution of the node,
        // indexed like its outcomes.
        return new EliminationAsk().ask(new RandomVariable[]{variables.get(node)}, assignments, bayesNet).getValues();
    }
}
