/*
 * Pairs a SpotInfo with its check-in count for the local hero screens. The spot id and kind are
 * read straight from SpotInfo, and the count is formatted with the common_count suffix. The
 * setters are package-private, so only this package can change values after construction.
 */
package com.galveno.ride100days.localhero.model;

import com.galveno.ride100days.Common.AppContext;
import com.galveno.ride100days.Database.SpotInfo;
import com.galveno.ride100days.Database.SpotKind;
import com.galveno.ride100days.R;

public class LocalHeroSpot {

    /** スポット情報 */
    private SpotInfo spotInfo;
    /** チェックイン数 */
    private int checkInCount;

    public LocalHeroSpot(SpotInfo spot_info, int checkInCount) {
        setSpotInfo(spot_info);
        setCheckInCount(checkInCount);
    }

    public int getSpotID() {
        // Reads through spotInfo, so a null SpotInfo given to the constructor throws here.
        return spotInfo.id;
    }

    public SpotKind getSpotKind() {
        return spotInfo.kind;
    }

    public SpotInfo getSpotInfo() {
        return this.spotInfo;
    }

    void setSpotInfo(SpotInfo spot_info) {
        this.spotInfo = spot_info;
    }

    public int getCheckInCount() {
        return this.checkInCount;
    }

    public String checkInCountString() {
        String countStr = AppContext.getContext().getString(R.string.common_count);
        return getCheckInCount() + countStr;
    }

    void setCheckInCount(int checkInCount) {
        this.checkInCount = checkInCount;
    }
}
