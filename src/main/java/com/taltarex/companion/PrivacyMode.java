/*
 * Numbers the six privacy levels from 0 for Private to 5 for Public; the spinner adapters show
 * each level through toString, which returns its title.
 */
package com.taltarex.companion;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Enumerates the different privacy levels for runs</p>
 */
public enum PrivacyMode {

    ONLYME(0, "Private"),
    FRIENDS(1, "Only my friends"),
    SIGNEDINWITHLINK(2, "Signed in users with link"),
    SIGNEDINPUBLIC(3, "Any signed in user"),
    ANYONEWITHLINK(4, "Anyone with link"),
    PUBLIC(5, "Public");

    private String title;
    private int level;
    private static PrivacyMode[] byLevel;

    PrivacyMode(int level, String title) {
        this.title = title;
        this.level = level;
        register();
    }

    /**
     * Constructors run before other static setup, so the six-slot array is created on first use;
     * each level is stored at its own index.
     */
    private void register() {
        // Add myself to the static lookup array
        if ( byLevel == null )
            byLevel = new PrivacyMode[6];
        byLevel[level] = this;
    }

    public int getLevel() {
        return level;
    }

    /**
     * A level outside 0 to 5 throws ArrayIndexOutOfBoundsException.
     */
    public static PrivacyMode fromLevel(int level) {
        return byLevel[level];
    }

    /**
     * Keeps declaration order, e.g. level 2 gives ONLYME, FRIENDS and SIGNEDINWITHLINK.
     */
    public static PrivacyMode[] levelsUpTo( int level ) {
        List<PrivacyMode> modes = new ArrayList<PrivacyMode>();
        for (PrivacyMode mode : PrivacyMode.values())
        {
            if ( mode.getLevel() <= level )
                modes.add(mode);
        }
        return modes.toArray(new PrivacyMode[modes.size()]);
    }
    
    @Override
    public String toString() {
    	return title;
    }
}
