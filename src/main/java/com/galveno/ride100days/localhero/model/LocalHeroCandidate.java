/*
 * Holds one ranked user for the local hero list: the user id as a string, a screen name, a
 * check-in count, a profile bitmap and a top-ranking flag. Both public constructors resolve the
 * bitmap at once, taking it from UserImageProvider or else decoding a bundled no-photo image, so
 * building a candidate does lookup work and needs AppContext ready. The class is Parcelable, and
 * it writes and reads its fields, bitmap included, in one fixed order. getKind classifies the user
 * against the signed-in id and the friends database each time it is called.
 */
package com.galveno.ride100days.localhero.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.os.Parcelable;

import com.galveno.ride100days.Common.AppContext;
import com.galveno.ride100days.Common.Ride100daysPref;
import com.galveno.ride100days.Database.FriendsDb;
import com.galveno.ride100days.R;
import com.galveno.ride100days.localhero.UserImageProvider;

public class LocalHeroCandidate  implements Parcelable{

    private Bitmap userImage;
    private String userId;
    private String screenName;
    private int checkInCount;
    /**ランキング上位フラグ*/
    private boolean isRankingTop = false;
    
    public void setRankingTop(boolean isRankingTop){
        this.isRankingTop = isRankingTop;
    }
    
    /**
     * The id must be set before setUserImage runs, because the image lookup parses userId as a
     * long, so setUserImage has to stay last.
     */
    public LocalHeroCandidate(String userId, String screenName, int checkInCount) {
        setUserId(userId);
        setScreenName(screenName);
        setCheckInCount(checkInCount);
        setUserImage();
    }

    /**
     * The count text is parsed with Integer.valueOf, so non-numeric text throws
     * NumberFormatException before any image is loaded.
     */
    public LocalHeroCandidate(String userId, String screenName, String checkInCount) {
        setUserId(userId);
        setScreenName(screenName);
        setCheckInCount(Integer.valueOf(checkInCount));
        setUserImage();
    }

    /**User Status **/
    public static final int MYSELF = 0;
    public static final int FRIEND = 1;
    public static final int OTHER = 2;
    
@Override
public int describeContents() {
    return 0;
}

@Override
public void writeToParcel(Parcel dest, int flags) {
    // This order must match the Parcel constructor: image, id, name, count, then the flag byte.
    dest.writeParcelable(userImage, flags);
    dest.writeString(userId);
    dest.writeString(screenName);
    dest.writeInt(checkInCount);
    // The boolean is stored as one byte, 1 for true and 0 for false.
    dest.writeByte( (byte) (isRankingTop ? 1 : 0));
}

public static final Parcelable.Creator<LocalHeroCandidate> CREATOR
= new Parcelable.Creator<LocalHeroCandidate>() {
public LocalHeroCandidate createFromParcel(Parcel in) {
    return new LocalHeroCandidate(in);
}

public LocalHeroCandidate[] newArray(int size) {
    return new LocalHeroCandidate[size];
}
};

   private LocalHeroCandidate(Parcel in) {
        userImage = in.readParcelable(Bitmap.class.getClassLoader());
        userId = in.readString();
        screenName = in.readString();
        checkInCount = in.readInt();
        // Any nonzero byte reads back as true.
        isRankingTop = in.readByte() != 0;
    }

   /**
    * The self check runs first, so the signed-in user is MYSELF even if FriendsDb also lists that
    * id.
    */
   public int getKind(){
       if(isMySelf()){
           return MYSELF;
       }else{
           if(isFriend()){
               return FRIEND;
           }else{
               return OTHER;
           }
       }
   }
   
   /**
    * Opens a new FriendsDb on every call and counts any non-null getFriendsInfo result as a
    * friend.
    */
   private boolean isFriend(){
       FriendsDb db = new FriendsDb(AppContext.getContext());
       long other_user_id = Long.valueOf(userId);
       if(db.getFriendsInfo(other_user_id) != null){
           return true;
       }
       return false;
   }
   
   private boolean isMySelf(){
       long myId = Ride100daysPref.getTwitterUserID();
       // A stored id of 0 means no one is signed in, so no candidate matches as self.
       if(myId != 0L){
           long other_user_id = getUserIdLong();
           if(myId == other_user_id){
               return true;
           }
       }
       return false;
   }
   
   
   /**ランキング上位の場合はマークを表示する*/
   public boolean shouldShowCrown(){
       return isRankingTop;
   }


    public String getStringCheckInCount() {
        Context c = AppContext.getContext();
        // Appends the common_count string resource to the number, so a count of 12 becomes "12"
        // followed by that suffix.
        return getCheckInCount() + c.getString(R.string.common_count);
    }

    public int getCheckInCount() {
        return checkInCount;
    }

    private void setUserImage() {
        long userID = Long.valueOf(userId);
        UserImageProvider profile = new UserImageProvider(userID);
        Bitmap bitmap = profile.getUserImage();
        if (bitmap != null) {
            this.userImage = bitmap;
        } else {
            Context context = AppContext.getContext();
            this.userImage = BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.my_img_nophoto);
        }
    }

    public Bitmap getUserImage() {
        return this.userImage;
    }

    public String getUserId() {
        return this.userId;
    }

    public long getUserIdLong() {
        // Parses on every call, so a non-numeric userId throws NumberFormatException here.
        return Long.valueOf(this.userId);
    }

    void setUserId(String userId) {
        this.userId = userId;
    }

    public String getScreenName() {
        return this.screenName;
    }

    void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    void setCheckInCount(int checkInCount) {
        this.checkInCount = checkInCount;
    }
}
