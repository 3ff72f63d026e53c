/*
 * Notified on the sync's Handler thread when a run completes or fails.
 */
package com.galveno.ride100days.Bundle;

public abstract class SyncTwitterCallback {
    public abstract void responseCompleted();
    public abstract void responseError();
}
