package com.evtevo;

/**
 * Defines the leveling system
 *
 */
public class Level {

    // XP required to hit this level
    public final int xp;

    public final int stringId;
    /**
     * Boxed, so unlike stringId it can hold null.
     */
    public final Integer imageId;

    public Level(int xp, int stringId, Integer imageId) {
        this.xp = xp;
        this.stringId = stringId;
        this.imageId = imageId;
    }
}
