/*
 * Keeps the latest accelerometer and magnetometer readings. Whenever either arrives and both are
 * present, it builds a rotation matrix and derives the camera's tilt, azimuth and roll. The result
 * always goes to the FinderView and, once setGraphMapView has supplied a map, also to the map as a
 * heading in degrees.
 */
package com.galveno.ride100days.ar;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.galveno.MapLib.GraphMapView;

/**
 * センサーイベント受信<br>
 * 加速度と磁気から端末の向きを求め、FinderView(カメラの方位と傾き)と
 * GraphMapView(地図上の方位)に渡す。
 */
public class MySensorEventListener implements SensorEventListener {

	private final FinderView mFinderView;
	private GraphMapView mGraphMapView;

	/**
	 * Copies of the last readings; each is null until the first event of its type, and nothing is
	 * reported until both exist.
	 */
	private float[] mGravity;
	private float[] mGeomagnetic;
	private final float[] mRotation = new float[9];
	private final float[] mRemapped = new float[9];
	private final float[] mOrientation = new float[3];

	public MySensorEventListener(FinderView finderView) {
		mFinderView = finderView;
	}

	public void setGraphMapView(GraphMapView graphMapView) {
		mGraphMapView = graphMapView;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		switch (event.sensor.getType()) {
		case Sensor.TYPE_ACCELEROMETER:
			// Cloned because the framework may reuse the values array for later events.
			mGravity = event.values.clone();
			break;
		case Sensor.TYPE_MAGNETIC_FIELD:
			mGeomagnetic = event.values.clone();
			break;
		default:
			return;
		}
		// getRotationMatrix returns false when it cannot build a matrix, such as in free fall, and
		// then nothing is reported for this event.
		if (mGravity == null || mGeomagnetic == null
				|| !SensorManager.getRotationMatrix(mRotation, null, mGravity, mGeomagnetic)) {
			return;
		}

		// カメラ(端末背面)が水平線から下を向く角度: 立てると0、水平に置くとπ/2
		double g = Math.sqrt(mGravity[0] * mGravity[0] + mGravity[1] * mGravity[1] + mGravity[2] * mGravity[2]);
		// Clamping keeps asin defined when noise pushes the ratio past ±1. Upright, z is about 0,
		// giving a pitch of 0; lying face up, z is about g, giving π/2.
		float pitch = (float) Math.asin(Math.max(-1, Math.min(1, mGravity[2] / g)));

		float azimuth;
		// The switch between the two azimuth modes happens at 45 degrees of tilt.
		if (pitch < Math.PI / 4) {
			// 立てているときはカメラの向きの方位
			SensorManager.remapCoordinateSystem(mRotation, SensorManager.AXIS_X, SensorManager.AXIS_Z, mRemapped);
			azimuth = SensorManager.getOrientation(mRemapped, mOrientation)[0];
		} else {
			// 水平のときは端末上端の向きの方位
			azimuth = SensorManager.getOrientation(mRotation, mOrientation)[0];
		}

		// Roll is element 2 from whichever getOrientation call ran above; the fourth argument is
		// always 0.
		mFinderView.onOrientationChanged(azimuth, pitch, mOrientation[2], 0);
		if (mGraphMapView != null) {
			// 地図の描画角度は東が0度なので90度ずらす
			mGraphMapView.setAzimuth((float) Math.toDegrees(azimuth) - 90);
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
