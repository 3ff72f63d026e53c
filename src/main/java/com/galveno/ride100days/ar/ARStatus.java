/*
 * Holds the finder filter mode (all, dealer or resort) in a static field behind a lazily created
 * singleton, so every caller reads and writes one shared value.
 */
package com.galveno.ride100days.ar;

public class ARStatus {

    public static final int DISPLAY_ALL = 0;
    public static final int DISPLAY_DEALER = 1;
    public static final int DISPLAY_RESORT = 2;

    private static ARStatus instance = null;
    /**
     * Static, so the value does not depend on which instance is used and starts at DISPLAY_ALL.
     */
    private static int displayMode = DISPLAY_ALL;

    private static Object lock = new Object();

    private ARStatus(){}

    public static ARStatus getInstance(){
        if(instance == null){
            instance = new ARStatus();
        }
        return instance;
    }

    public void setDisplayMode(int mDisplayMode){
        displayMode = mDisplayMode;
    }

    public int getDisplayMode(){
        return displayMode;
    }

    public static void setLock(Object lock) {
        ARStatus.lock = lock;
    }

    public static Object getLock() {
        return lock;
    }
}
