/*
 * Downloads images by URL and keeps each result in a list held by the instance, so each distinct
 * URL is fetched at most once for as long as the instance lives. getBitmap first searches that
 * list in order, and only on a miss does it open the URL, decode the stream and store the pair.
 */
package com.galveno.ride100days.Util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

//画像のダウンロード用クラス(同じURLのものは何度もダウンロードしないようリストを持っておく
public class ImageDL
{
    private static final String LOG_TAG = "ImageDL";

    private ArrayList<BitmapItem> m_bitmapList;

    public ImageDL()
    {
        m_bitmapList = new ArrayList<BitmapItem>();
    }
    public Bitmap getBitmap(String target_url)
    {
        // A null URL returns null at once and adds nothing to the list.
        if (target_url == null)
        {
            return null;
        }

        //このURLのものが既にダウンロード済みかどうかかをチェック
        for (int i = 0; i < m_bitmapList.size(); i++)
        {
            // Exact String.equals match, so URLs that differ only in case or in a trailing slash
            // are stored and downloaded separately.
            if (m_bitmapList.get(i).url.equals(target_url))
            {
                //ダウンロード済みのビットマップを返す(失敗時はnull)
                return m_bitmapList.get(i).bitmap;
            }
        }

        //ここまで来てたらこのURLのものは未ダウンロードなのでダウンロードして内部にも保持する
        BitmapItem bi = new BitmapItem();
        bi.url = target_url;
        try
        {
            URL url = new URL(bi.url);
            InputStream is = url.openStream();
            bi.bitmap = BitmapFactory.decodeStream(is);
            is.close();
        }
        catch (MalformedURLException e)
        {
            LogUtil.e(LOG_TAG, e.toString());
            bi.bitmap = null;
        }
        catch (IOException e)
        {
            LogUtil.e(LOG_TAG, e.toString());
            bi.bitmap = null;
        }
        // The item is stored even when the download or decode failed, so later calls with the same
        // URL return null without trying again.
        m_bitmapList.add(bi);
        return bi.bitmap;
    }

    //URLとビットマップのペアを持っておくためのクラス
    class BitmapItem
    {
        public String url;
        public Bitmap bitmap;
    }
}
