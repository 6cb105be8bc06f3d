/*
 * Holds one coach-conversation turn: who spoke, the text and a millisecond timestamp; the empty
 * constructor allows reflective construction.
 */
package com.solvovan.model;

/** A single turn in the AI coach conversation. */
public class CoachMessage {
    public String role;
    public String text;
    public long timestampMs;

    public CoachMessage() {}

    public CoachMessage(String role, String text, long timestampMs) {
        this.role = role;
        this.text = text;
        this.timestampMs = timestampMs;
    }
}
