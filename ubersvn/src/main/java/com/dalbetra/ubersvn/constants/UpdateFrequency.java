package com.dalbetra.ubersvn.constants;

/** How often the server checks for component updates. */
public enum UpdateFrequency {

    NEVER("Never"), DAILY("Daily"), WEEKLY("Weekly"), MONTHLY("Monthly");

    private final String label;

    private UpdateFrequency(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
