/*
 * Stand-in for the command-line framework's run counts (org.swift.common.cli.objects), which no
 * registry serves: written for this project from what its code calls.
 */
package org.swift.common.cli.objects;

/**
 * Counts of the action lines of a run that succeeded and that failed.
 */
public class TrackingCounts {
    protected int good = 0;
    protected int bad = 0;

    public void addGood() {
        good++;
    }

    public void addBad() {
        bad++;
    }

    /**
     * @return true while no line has failed
     */
    public boolean noBad() {
        return bad == 0;
    }

    public int getGood() {
        return good;
    }

    public int getBad() {
        return bad;
    }
}
