/*
 * Immutable holder of two values, read through the public fst and snd fields.
 */
package com.ai.bayes.model;

public class Pair<A, B> {
    public final A fst;
    public final B snd;

    public Pair(A fst, B snd) {
        this.fst = fst;
        this.snd = snd;
    }
}
