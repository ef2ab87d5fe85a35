package com.ca.client.updater;

/** Which secondary instance folders are removed at start: all unused ones, or only those older than the age. */
public class CacheCleanupPolicy {

    private final boolean keepRecent;
    private final int maxAgeDays;

    public CacheCleanupPolicy(boolean keepRecent, int maxAgeDays) {
        this.keepRecent = keepRecent;
        this.maxAgeDays = maxAgeDays;
    }

    public boolean isKeepRecent() {
        return keepRecent;
    }

    public int getMaxAgeDays() {
        return maxAgeDays;
    }
}
