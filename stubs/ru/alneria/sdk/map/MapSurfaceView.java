// Stand-in for the drawing surface of the map engine (the renderer of package ru.alneria.sdk.map): it draws
// no tiles, only a plain background, the route as a plain line and each marker as a plain circle. It keeps the
// camera (centre and zoom) in a Web Mercator projection, moves it by drags and by moveTo, and tells its
// listener when the camera moves, when it comes to rest, when it is touched and which marker was tapped.
package ru.alneria.sdk.map;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.ArrayList;
import java.util.List;

public class MapSurfaceView extends View {
    /**
     * What the surface reports.
     */
    public interface Listener {
        void onCameraMoved(double latitude, double longitude, boolean byUser);

        void onCameraIdle();

        void onSurfaceTouched();

        void onMarkerTapped(int id);
    }

    /**
     * A marker: an id, a position and the colour of its circle.
     */
    public static class Marker {
        final int id;
        final double latitude;
        final double longitude;
        final int color;

        public Marker(int id, double latitude, double longitude, int color) {
            this.id = id;
            this.latitude = latitude;
            this.longitude = longitude;
            this.color = color;
        }
    }

    private static final double TILE_SIZE = 256.0;
    private static final float MARKER_RADIUS_DP = 9f;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<Marker> markers = new ArrayList<>();
    private final List<double[]> route = new ArrayList<>();
    private final int touchSlop;
    private final float density;
    private Listener listener;
    private double latitude;
    private double longitude;
    private double zoom = 14;
    private int bottomPadding;
    private boolean interactive = true;
    private ValueAnimator animator;
    private float downX;
    private float downY;
    private float lastX;
    private float lastY;
    private boolean dragging;

    public MapSurfaceView(Context context) {
        super(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        density = context.getResources().getDisplayMetrics().density;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public double getCameraLatitude() {
        return latitude;
    }

    public double getCameraLongitude() {
        return longitude;
    }

    public boolean isAnimating() {
        return animator != null && animator.isRunning();
    }

    /**
     * Moves the camera centre to the position; an animated move reports each step and comes to rest at the end.
     */
    public void moveTo(double toLatitude, double toLongitude, boolean animated) {
        cancelAnimation();
        if (!animated) {
            setCamera(toLatitude, toLongitude, false);
            if (listener != null) listener.onCameraIdle();
            return;
        }
        final double fromLatitude = latitude;
        final double fromLongitude = longitude;
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(300);
        animator.addUpdateListener(a -> {
            float f = (float) a.getAnimatedValue();
            setCamera(fromLatitude + (toLatitude - fromLatitude) * f, fromLongitude + (toLongitude - fromLongitude) * f,
                    false);
            if (f >= 1f && listener != null) {
                listener.onCameraIdle();
            }
        });
        animator.start();
    }

    public void cancelAnimation() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
    }

    /**
     * Zooms so that all the points fit above the bottom padding and centres on them.
     */
    public void fitPoints(List<double[]> points) {
        if (points.isEmpty()) return;
        double minLat = 90, maxLat = -90, minLon = 180, maxLon = -180;
        for (double[] p : points) {
            minLat = Math.min(minLat, p[0]);
            maxLat = Math.max(maxLat, p[0]);
            minLon = Math.min(minLon, p[1]);
            maxLon = Math.max(maxLon, p[1]);
        }
        int width = Math.max(getWidth(), 1);
        int height = Math.max(getHeight() - bottomPadding, 1);
        double spanX = Math.abs(worldX(maxLon, 0) - worldX(minLon, 0));
        double spanY = Math.abs(worldY(minLat, 0) - worldY(maxLat, 0));
        double fit = 18;
        if (spanX > 0 || spanY > 0) {
            double zx = spanX > 0 ? log2(width * 0.8 / spanX) : 18;
            double zy = spanY > 0 ? log2(height * 0.8 / spanY) : 18;
            fit = Math.min(18, Math.min(zx, zy));
        }
        zoom = Math.max(2, fit);
        moveTo((minLat + maxLat) / 2, (minLon + maxLon) / 2, false);
    }

    public void setMarkers(List<Marker> newMarkers) {
        markers.clear();
        markers.addAll(newMarkers);
        invalidate();
    }

    /**
     * The route as points of {latitude, longitude}; an empty list removes it.
     */
    public void setRoute(List<double[]> points) {
        route.clear();
        route.addAll(points);
        invalidate();
    }

    /**
     * The camera centre stays in the middle of the part of the surface above this padding.
     */
    public void setBottomPadding(int bottomPadding) {
        this.bottomPadding = Math.max(0, bottomPadding);
        invalidate();
    }

    public void setInteractive(boolean interactive) {
        this.interactive = interactive;
    }

    /**
     * The geographic position {latitude, longitude} under a point of the surface.
     */
    public double[] toGeo(float x, float y) {
        double cx = worldX(longitude, zoom) + (x - getWidth() / 2.0);
        double cy = worldY(latitude, zoom) + (y - centreY());
        double scale = TILE_SIZE * Math.pow(2, zoom);
        double lon = cx / scale * 360.0 - 180.0;
        double n = Math.PI - 2.0 * Math.PI * cy / scale;
        double lat = Math.toDegrees(Math.atan(Math.sinh(n)));
        return new double[]{lat, lon};
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                cancelAnimation();
                downX = lastX = event.getX();
                downY = lastY = event.getY();
                dragging = false;
                if (listener != null) listener.onSurfaceTouched();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!interactive) return true;
                if (!dragging && Math.hypot(event.getX() - downX, event.getY() - downY) > touchSlop) {
                    dragging = true;
                }
                if (dragging) {
                    double[] geo = toGeo(getWidth() / 2f - (event.getX() - lastX), (float) centreY() - (event.getY() - lastY));
                    setCamera(geo[0], geo[1], true);
                    lastX = event.getX();
                    lastY = event.getY();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    dragging = false;
                    if (listener != null) listener.onCameraIdle();
                } else {
                    Marker tapped = markerAt(event.getX(), event.getY());
                    if (tapped != null && listener != null) listener.onMarkerTapped(tapped.id);
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    if (listener != null) listener.onCameraIdle();
                }
                return true;
            default:
                return true;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.rgb(0xEC, 0xEF, 0xE6));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4 * density);
        paint.setColor(Color.rgb(0x1E, 0x88, 0xE5));
        for (int i = 1; i < route.size(); i++) {
            float[] a = toScreen(route.get(i - 1)[0], route.get(i - 1)[1]);
            float[] b = toScreen(route.get(i)[0], route.get(i)[1]);
            canvas.drawLine(a[0], a[1], b[0], b[1], paint);
        }
        paint.setStyle(Paint.Style.FILL);
        for (Marker marker : markers) {
            float[] p = toScreen(marker.latitude, marker.longitude);
            paint.setColor(Color.WHITE);
            canvas.drawCircle(p[0], p[1], (MARKER_RADIUS_DP + 2) * density, paint);
            paint.setColor(marker.color);
            canvas.drawCircle(p[0], p[1], MARKER_RADIUS_DP * density, paint);
        }
    }

    private Marker markerAt(float x, float y) {
        float radius = (MARKER_RADIUS_DP + 6) * density;
        for (int i = markers.size() - 1; i >= 0; i--) {
            float[] p = toScreen(markers.get(i).latitude, markers.get(i).longitude);
            if (Math.hypot(p[0] - x, p[1] - y) <= radius) return markers.get(i);
        }
        return null;
    }

    private void setCamera(double newLatitude, double newLongitude, boolean byUser) {
        latitude = Math.max(-85, Math.min(85, newLatitude));
        longitude = newLongitude;
        invalidate();
        if (listener != null) listener.onCameraMoved(latitude, longitude, byUser);
    }

    private float[] toScreen(double lat, double lon) {
        double x = worldX(lon, zoom) - worldX(longitude, zoom) + getWidth() / 2.0;
        double y = worldY(lat, zoom) - worldY(latitude, zoom) + centreY();
        return new float[]{(float) x, (float) y};
    }

    private double centreY() {
        return (getHeight() - bottomPadding) / 2.0;
    }

    private static double worldX(double lon, double zoom) {
        return (lon + 180.0) / 360.0 * TILE_SIZE * Math.pow(2, zoom);
    }

    private static double worldY(double lat, double zoom) {
        double sin = Math.sin(Math.toRadians(lat));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * TILE_SIZE * Math.pow(2, zoom);
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }
}
