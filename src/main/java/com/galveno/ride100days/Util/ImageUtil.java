/*
 * Loads an image from a content URI, scales it so its longer side fits a given length, and rotates
 * it by the orientation that MediaStore records; it also converts bitmaps to and from JPEG or PNG
 * byte arrays. getScaledBitmap opens the stream twice: once to read only the bounds, then to
 * decode with subsampling. It then resizes exactly, asks getRotate for the angle and rotates. The
 * scaling and encoding methods log failures and return null.
 */
package com.galveno.ride100days.Util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class ImageUtil {
    private static final String TAG = "ImageUtil";

    //画像のスケーリングの取得
    public static Bitmap getScaledBitmap(Context ctx, Uri uri, int max_side_len) {

        Bitmap res_bm = null;
        try {
            InputStream is = ctx.getContentResolver().openInputStream(uri);
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inJustDecodeBounds = true;
            // With inJustDecodeBounds set, only outWidth and outHeight are filled in and no pixels
            // are allocated; this read uses up the stream, so it is reopened below.
            BitmapFactory.decodeStream(is, null, opt);

            //スケーリング
            int scaleW = opt.outWidth / max_side_len;
            int scaleH = opt.outHeight / max_side_len;
            int scale = Math.max(scaleW, scaleH);

            BitmapFactory.Options op = new BitmapFactory.Options();
            op.inJustDecodeBounds = false;
            // A scale below 2 leaves inSampleSize unset and decodes at full size. The decoder may
            // round the sample size down to a power of two, so 3 decodes as 2.
            if (scale >= 2) {
                LogUtil.d(TAG, "getScaledBitmap.scale(" + scale + ")");
                op.inSampleSize = scale;
            }

            is.close();

            //ビットマップイメージの取得
            is = ctx.getContentResolver().openInputStream(uri);
            Bitmap bm1 = BitmapFactory.decodeStream(is, null, op);
            is.close();

            //スケーリング補正
            int w;
            int h;
            Bitmap bm2;
            h = bm1.getHeight();
            w = bm1.getWidth();
            // Corrects what sampling left oversized, e.g. 3000x2000 at max 1000 decodes to
            // 1500x1000, then becomes 1000x666. A square image takes the first branch.
            if ((w >= h) && (w > max_side_len)) {
                double ratio = (double)max_side_len / w;
                w = max_side_len;
                h = (int)(h * ratio);
                bm2 = Bitmap.createScaledBitmap(bm1, w, h, true);
            } else if ((h > w) && (h > max_side_len)) {
                double ratio = (double)max_side_len / h;
                h = max_side_len;
                w = (int)(w * ratio);
                bm2 = Bitmap.createScaledBitmap(bm1, w, h, true);
            } else {
                bm2 = bm1;
            }

            //角度補正
            int rotate = getRotate(ctx, uri);
            Matrix matrix = new Matrix();
            matrix.postRotate(rotate);
            // w and h now match bm2's size, so the whole image is rotated. With a rotation of 0
            // the matrix is the identity, and createBitmap may return bm2 itself; the checks below
            // allow for that.
            Bitmap bm3 = Bitmap.createBitmap(bm2, 0, 0, w, h, matrix, true);

            //結果
            res_bm = bm3;

            //ビットマップを解放
            if (res_bm != bm1) {
                bm1.recycle();
            }
            if ((res_bm != bm2) && (bm1 != bm2)) {
                bm2.recycle();
            }
        } catch (Exception e) {
            LogUtil.e(TAG, e.toString());
        }

        return res_bm;
    }

    //回転角度の取得
    public static int getRotate(Context ctx, Uri uri) {
        int rotate = 0;
        String[] projection = { MediaStore.Images.Media.ORIENTATION };
        ContentResolver cr = ctx.getContentResolver();
        Cursor c = MediaStore.Images.Media.query(cr, uri, projection, null, null);
        // A null cursor leaves rotate at 0, so the image is not rotated.
        if(c != null) {
            // 該当レコードが無い場合は回転なし
            if (c.moveToFirst()) {
                rotate = c.getInt(0);
            }
            c.close();
        }
        return rotate;
    }

    //画像のバイト配列への変換
    public static byte[] cnvBitmapToJpeg(Bitmap bitmap) {
        // 100 is the highest JPEG quality setting.
        return cnvBitmapToJpeg(bitmap, 100);
    }
    public static byte[] cnvBitmapToJpeg(Bitmap bitmap, int quality) {
        byte[] bytesJpeg = null;
        if(null != bitmap) {
            try {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, quality, baos);
                bytesJpeg = baos.toByteArray();
                baos.close();
            } catch (Exception e) {
                LogUtil.e(TAG, e.toString());
            }
        }
        return bytesJpeg;
    }

    //JPEGデータから画像への変換
    public static Bitmap cnvJpegToBitmap(byte[] bytesJpeg) {
        Bitmap bitmap = null;
        if(null != bytesJpeg) {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // decodeByteArray returns null when the bytes are not a decodable image.
            bitmap = BitmapFactory.decodeByteArray(bytesJpeg, 0, bytesJpeg.length, opts);
        }
        return bitmap;
    }

    //ビットマップをPNGへ変換
    public static byte[] cnvBitmapToPng(Bitmap bitmap) {
        byte[] bytesPng = null;
        if(null != bitmap) {
            try {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // PNG is lossless, so the quality value of 100 is ignored.
                bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, baos);
                bytesPng = baos.toByteArray();
                baos.close();
            } catch (Exception e) {
                LogUtil.e(TAG, e.toString());
            }
        }
        return bytesPng;
    }
    //PNGをビットマップへ変換
    public static Bitmap cnvPngToBitmap(byte[] bytesPng) {
        Bitmap bitmap = null;
        if(null != bytesPng) {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            bitmap = BitmapFactory.decodeByteArray(bytesPng, 0, bytesPng.length, opts);
        }
        return bitmap;
    }

    //画像URIから実際のパスの取得
    public static String getRealPathFromImageURI(Context ctx, Uri contentUri) {
        String[] proj = {MediaStore.Images.Media.DATA};
        Cursor cursor = ctx.getContentResolver().query(contentUri, proj, null, null, null);
        // getColumnIndexOrThrow throws when the provider has no DATA column. Nothing here catches
        // exceptions, so they reach the caller, unlike in the methods above.
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        String ret_str = cursor.getString(column_index);
        cursor.close();
        return ret_str;
    }
}
