/*
 * Draws a translucent pie wedge from a center point. draw turns the distance in meters into a
 * point offset in degrees, projects both points to screen pixels to get a radius, and paints an
 * arc of mViewAngle degrees centered on mAzimuth. setCenterPoint must have run before any
 * non-shadow draw, because mCenterPoint is read there without a check.
 */
package com.galveno.MapLib;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

class GraphOverlay extends Overlay {
	/**
	 * These divisors turn meters into degrees of latitude and longitude in draw.
	 */
	private final static int METER_PER_LAT = 110880;
	private final static int METER_PER_LNG = 90360; 
	
	private float mAzimuth = 0;
	private float mDistance = 0;
	/**
	 * The number of degrees the wedge spans; draw also uses it as the angle of the offset point.
	 */
	private float mViewAngle = 60;
	private GeoPoint mCenterPoint;

	private RectF mOval = new RectF();
	
	Paint mBgPaint;
	
	public GraphOverlay(GraphMapView mapView) {
        mBgPaint = new Paint();
        mBgPaint.setAntiAlias(true);
        mBgPaint.setColor(Color.argb(0x30, 0x16, 0x99, 0xEC));
	}

	public void setAzimuth(float azimuth)
	{
		this.mAzimuth = azimuth;
	}
	
	public void setDistance(float distance)
	{
		this.mDistance = distance;
	}
	
	public void setViewAngle(float viewAngle)
	{
		this.mViewAngle = viewAngle;
	}
	
	public void setCenterPoint(GeoPoint point)
	{
		this.mCenterPoint = point;
	}
	
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		super.draw(canvas, mapView, shadow);
		// The wedge is painted in the normal pass only, not again in the shadow pass.
		if (shadow) {
			return;
		}
		
		double radian = mViewAngle * 0.017453292519943295;		//pi/180 = 0.017453292519943295
		// Example: a distance of 5000 and a view angle of 60 give a latitude offset of 5000/110880
		// × 0.866 ≈ 0.0391 degrees and a longitude offset of 5000/90360 × 0.5 ≈ 0.0277 degrees.
		float lat = (float) (mDistance/METER_PER_LAT * Math.sin(radian) + (float)mCenterPoint.getLatitudeE6()/1e6f);
		float lon = (float) (mDistance/METER_PER_LNG * Math.cos(radian) + (float)mCenterPoint.getLongitudeE6()/1e6f);
		
		GeoPoint toGeoPoint = new GeoPoint((int) (lat * 1e6f), (int) (lon * 1e6f));
		
		Point toPoint = new Point();
		Point centerPoint = new Point();
		
		mapView.getProjection().toPixels(toGeoPoint, toPoint);
		mapView.getProjection().toPixels(mCenterPoint, centerPoint);
		
		int x = Math.abs((toPoint.x -centerPoint.x) * (toPoint.x - centerPoint.x));
		int y = Math.abs((toPoint.y -centerPoint.y) * (toPoint.y - centerPoint.y));
		
		// The pixel distance between the two projected points is the radius, so the wedge scales
		// with the zoom level.
		int rayus = (int)Math.sqrt(x + y);
		
		mOval.set(centerPoint.x - rayus, centerPoint.y - rayus , centerPoint.x + rayus ,centerPoint.y + rayus );
		
		// This value is passed as the start angle, so the arc runs from the azimuth minus half the
		// view angle to the azimuth plus half. Canvas measures angles clockwise from the positive
		// x axis, so an azimuth of 90 and a view angle of 60 span 60 to 120. Setting useCenter to
		// true closes the arc into a wedge.
		float sweepAngle = mAzimuth - (mViewAngle / 2);
		canvas.drawArc(mOval, sweepAngle, mViewAngle, true, mBgPaint);
		
	}

}
