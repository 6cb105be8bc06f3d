/*
 * Names the two top-level tabs of the review screen and, nested inside, the sections of the data
 * tab, each constant holding the fixed text shown for it.
 */
package com.solvovan.ui;

/** Top-level review screen tabs & data sub-sections. */
public enum ReviewTab {
    OVERVIEW("Overview"),
    DATA("Data");

    private final String label;
    ReviewTab(String label) { this.label = label; }
    public String getLabel() { return label; }

    /**
     * Sections belong to the data tab; their labels are display text and may contain spaces.
     */
    public enum DataSection {
        COMBAT("Combat"),
        MOVEMENT("Movement"),
        ITEMS("Items"),
        TIMELINE("Timeline"),
        OPPONENTS("Opponents"),
        YOUR_STATS("Your Stats");

        private final String label;
        DataSection(String label) { this.label = label; }
        public String getLabel() { return label; }
    }
}
