package com.galveno.ride100days.Database;

/**
 * Only resort and dealer have tables in SpotDb. The other kinds make its lookups log an error and
 * return null.
 */
public enum SpotKind {
    /** リゾートスポット */
    resort(0),
    /** ディーラースポット */
    dealer(1),
    /** シーズン記録 */
    seasonrecord(2),
    /** ローカルヒーローレポート */
    localheroreport(3);

    /** 種別に対する値 */
    private final int value_;
    /**
     * 種別に対する値の設定
     * 
     * @param value 値
     */
    SpotKind(int value) {
      value_ = value;
    }
    /**
     * 種別に対する値の取得
     * 
     * @return value 値
     */
    public int getValue() {
      return value_;
    }
}
