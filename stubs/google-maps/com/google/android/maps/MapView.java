/*
 * Stand-in for the Google Maps v1 add-on (com.google.android.maps), which no registry serves.
 * Own code with only the members the app calls; no map tiles are drawn.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A map view that keeps its centre, zoom level and overlays. Dragging pans the centre
 * (Web Mercator, 256 << zoom pixels round the world); overlays get touch events first.
 */
public class MapView extends FrameLayout {
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	private GeoPoint center = new GeoPoint(0, 0);
	private int zoom = 1;
	private float lastX, lastY;

	/**
	 * Any context is taken and no API key is asked for; the add-on's MapView throws
	 * IllegalArgumentException outside a MapActivity or without an apiKey.
	 */
	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MapController getController() {
		return controller;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public GeoPoint getMapCenter() {
		return center;
	}

	/** No zoom buttons are shown here; the zoom level is set through the controller. */
	public void setBuiltInZoomControls(boolean on) {
	}

	void setCenter(GeoPoint point) {
		center = point;
		invalidate();
	}

	int setZoom(int zoomLevel) {
		zoom = Math.max(1, Math.min(21, zoomLevel));
		invalidate();
		return zoom;
	}

	private double worldSize() {
		return 256.0 * (1L << zoom);
	}

	private double worldX(GeoPoint p) {
		return (p.getLongitudeE6() / 1E6 + 180) / 360 * worldSize();
	}

	private double worldY(GeoPoint p) {
		double sin = Math.sin(Math.toRadians(p.getLatitudeE6() / 1E6));
		return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize();
	}

	private GeoPoint fromWorld(double x, double y) {
		double w = worldSize();
		double lon = ((x % w + w) % w) / w * 360 - 180;
		double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / w))));
		return new GeoPoint((int) (lat * 1E6), (int) (lon * 1E6));
	}

	/** Screen pixel of a point, with the map centre in the middle of the view. */
	void toPixels(GeoPoint p, Point out) {
		out.x = (int) Math.round(worldX(p) - worldX(center) + getWidth() / 2.0);
		out.y = (int) Math.round(worldY(p) - worldY(center) + getHeight() / 2.0);
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		for (int i = overlays.size() - 1; i >= 0; i--) {
			if (overlays.get(i).onTouchEvent(e, this)) {
				return true;
			}
		}
		if (e.getAction() == MotionEvent.ACTION_MOVE) {
			setCenter(fromWorld(worldX(center) - (e.getX() - lastX),
					worldY(center) - (e.getY() - lastY)));
		}
		lastX = e.getX();
		lastY = e.getY();
		return true;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		// Each overlay is drawn once with shadow false; the add-on first draws every overlay with
		// shadow true, then again with false.
		for (Overlay overlay : overlays) {
			overlay.draw(canvas, this, false);
		}
	}
}
