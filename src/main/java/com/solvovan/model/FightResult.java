/*
 * Lists the ways a fight can stand: won, lost, drawn, still recording, or ended without a winner.
 * Each constant carries the word shown for it in the review screen, chat notices and coach text.
 */
package com.solvovan.model;

/** Outcome of a fight; LIVE while it is still being recorded. */
public enum FightResult {
    WIN("Win"),
    LOSS("Loss"),
    DRAW("Draw"),
    LIVE("Live"),
    ENDED("Ended");

    private final String label;

    FightResult(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
