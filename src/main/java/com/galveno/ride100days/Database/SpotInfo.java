package com.galveno.ride100days.Database;

import java.io.Serializable;

/**
 * SpotDb never sets rating. distance is filled only by the area search and stays 0 from
 * getSpotInfo.
 */
public class SpotInfo implements Serializable {
    /** シリアルバージョンＩＤ */
    private static final long serialVersionUID = -3623129455093208891L;
    /** 種別 (リゾート／ディーラ） */
    public SpotKind kind;
    /** データID リゾートID or ディーラーID */
    public int id;
    /** 名称 */
    public String name;
    /** 住所 */
    public String address;
    /** 電話番号 */
    public String tel;
    /** 緯度 */
    public double lat;
    /** 経度 */
    public double lon;
    /** 標高 */
    public int alt;
    /** 評価 */
    public float rating;
    /** 距離 */
    public int distance;
}
