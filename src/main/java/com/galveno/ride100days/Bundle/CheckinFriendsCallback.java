/*
 * Receives the outcome of a CheckinFriends run: completed with the list, canceled, or failed.
 */
package com.galveno.ride100days.Bundle;

import java.util.ArrayList;

public abstract class CheckinFriendsCallback {
    public abstract void responseCompleted(ArrayList<CheckinFriendsInfo> listCheckinFriendsInfo);
    public abstract void responseCanceled();
    public abstract void responseError();
}
