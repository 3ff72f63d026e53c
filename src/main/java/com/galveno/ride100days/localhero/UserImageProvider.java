/*
 * Supplies a user's picture bitmap by trying the local friends database first and falling back to
 * a UserInfoRequest only when the database returns null. The result is null when neither source
 * yields an image. A static helper decodes the bundled no-photo drawable for callers that need a
 * placeholder.
 */
package com.galveno.ride100days.localhero;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.galveno.ride100days.Common.AppContext;
import com.galveno.ride100days.Database.FriendsDb;
import com.galveno.ride100days.R;
import com.galveno.ride100days.localhero.apiv_1_2.UserInfoRequest;
import com.galveno.ride100days.localhero.model.UserInfo;

public class UserImageProvider {
    final String TAG = "UserImageProvider";
    private Context context;
    private long userId;

    public UserImageProvider(long userId) {
        context = AppContext.getContext();
        this.userId = userId;
    }
    public Bitmap getUserImage() {
        Bitmap userImage = getImageFromDB();
        if (userImage == null) {
            userImage = getImageFromWeb();
        }
        return userImage;
    }
    private Bitmap getImageFromDB() {
        // A new FriendsDb is created on every lookup, using the context captured at construction.
        FriendsDb friendsDb = new FriendsDb(context);
        return (friendsDb.getBitmap(userId));
    }
    private Bitmap getImageFromWeb() {
        UserInfoRequest userInfoRequest = new UserInfoRequest(this.userId);
        UserInfo userInfo = userInfoRequest.getUserInfo();

        // A null UserInfo maps to a null bitmap, so getUserImage returns null instead of throwing.
        return (userInfo==null)? null : userInfo.bitmap;
    }
	public static Bitmap getNoUserImage() {
		return BitmapFactory.decodeResource(AppContext.getContext().getResources(), R.drawable.my_img_nophoto);
	}
}
