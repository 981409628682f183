package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ZoomControls;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Google Maps add-on's MapView, written from its callers: keeps a centre, a zoom
 * level and a list of overlays, draws the overlays (first in the list at the bottom), pans when
 * dragged and offers a tap to the overlays from the top one down. No map tiles are drawn; the
 * apiKey attribute is ignored.
 */
public class MapView extends FrameLayout {

    GeoPoint centre = new GeoPoint(0, 0);
    int zoom = MapController.MIN_ZOOM;

    private final List<Overlay> overlays = new ArrayList<Overlay>();
    private final MapController controller = new MapController(this);
    private final Projection projection = new Projection(this);
    private ZoomControls zoomControls;

    /**
     * The centre as last drawn, see computeScroll().
     */
    private GeoPoint drawnCentre;
    private float lastX, lastY;
    private boolean dragging;

    /**
     * These constructors accept any Context, whereas the add-on's MapView throws unless it is
     * created inside a MapActivity.
     */
    public MapView(Context context, String apiKey) {
        super(context);
    }

    /**
     * A layout with no apiKey attribute passes here, whereas the add-on's MapView throws asking
     * for an API key.
     */
    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public MapController getController() {
        return controller;
    }

    public Projection getProjection() {
        return projection;
    }

    public List<Overlay> getOverlays() {
        return overlays;
    }

    public GeoPoint getMapCenter() {
        return centre;
    }

    /**
     * Shows or hides + and - buttons at the bottom right that change the zoom by one.
     */
    public void setBuiltInZoomControls(boolean on) {
        if (zoomControls == null) {
            zoomControls = new ZoomControls(getContext());
            zoomControls.setOnZoomInClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    controller.setZoom(zoom + 1);
                }
            });
            zoomControls.setOnZoomOutClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    controller.setZoom(zoom - 1);
                }
            });
            addView(zoomControls, new LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.RIGHT));
        }
        zoomControls.setVisibility(on ? VISIBLE : GONE);
    }

    /**
     * Overlays get the touch first, from the top one down. Otherwise a drag past the touch slop
     * pans the map and a touch released without one is a tap.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        for (int i = overlays.size() - 1; i >= 0; i--) {
            if (overlays.get(i).onTouchEvent(event, this)) return true;
        }

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getX() - lastX;
                float dy = event.getY() - lastY;
                int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                if (!dragging && Math.hypot(dx, dy) < slop) break;
                dragging = true;
                // The map follows the finger, so the centre moves the other way.
                centre = projection.fromPixels(Math.round(getWidth() / 2f - dx),
                        Math.round(getHeight() / 2f - dy));
                lastX = event.getX();
                lastY = event.getY();
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                if (!dragging) {
                    GeoPoint p = projection.fromPixels(Math.round(event.getX()), Math.round(event.getY()));
                    for (int i = overlays.size() - 1; i >= 0; i--) {
                        if (overlays.get(i).onTap(p, this)) break;
                    }
                    invalidate();
                }
                break;
        }
        return true;
    }

    /**
     * Called for each frame; asks for one more frame while the centre still differs from the last
     * one drawn, so a subclass watching the centre here sees it come to rest.
     */
    @Override
    public void computeScroll() {
        if (!centre.equals(drawnCentre)) {
            drawnCentre = centre;
            postInvalidate();
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        long when = getDrawingTime();
        for (int i = 0; i < overlays.size(); i++) {
            overlays.get(i).draw(canvas, this, false, when);
        }
        super.dispatchDraw(canvas);
    }
}
