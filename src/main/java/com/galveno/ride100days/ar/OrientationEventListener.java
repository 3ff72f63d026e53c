package com.galveno.ride100days.ar;

/**
 * 端末の傾きを受け取るリスナ.
 */
public interface OrientationEventListener {
	/**
	 * 端末の傾きを受け取るハンドラ.
	 * 
	 * @param azimuth タグオブジェクトの方向
	 * @param pitch　タグオブジェクトの傾き度数
	 * @param roll　タグオブジェクトの回転度数
	 * @param horizonPitch  タグオブジェクトの水平線に対する傾き度数
	 */
	public void onOrientationChanged(float azimuth, float pitch, float roll, float horizonPitch);
}
