/*
 * Reports, after a delay, where the map center settles once it stops moving. onTouchEvent suspends
 * tracking while a finger is down. computeScroll compares the center on each pass; when the center
 * holds still after a change, it schedules a Timer task that hands the new and previously reported
 * centers to the listener. setOnMapMovedListener must be called first, since both methods do
 * nothing without a listener.
 */
package com.telsaria.taxidroid.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import java.util.Timer;
import java.util.TimerTask;

public class TaxidroidMapView extends MapView {

    /**
     * Starts true, so no center is tracked until the first ACTION_UP after a listener is set.
     */
    private boolean touchedMap = true;
    private boolean searchAddress = true;
    private Timer moveEventDelayTimer;
    private int delay = 0;
    private GeoPoint lastCenterPosition;
    private volatile GeoPoint reportedCenterPosition;

    public TaxidroidMapView(Context context, String apiKey) {
        super(context, apiKey);
    }

    public TaxidroidMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TaxidroidMapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private OnMapMovedListener movedMapListener;

    public interface OnMapMovedListener {
        void onMoved(TaxidroidMapView taxidroidMapView, GeoPoint geoPoint, GeoPoint previousCenter);
    }

    public void setOnMapMovedListener(OnMapMovedListener listener, int movedDelay) {
        movedMapListener = listener;
        delay = movedDelay;
        // Seeds the previous center so the first callback has one to pass.
        reportedCenterPosition = getMapCenter();
    }

    public boolean onTouchEvent(MotionEvent event) {
        if (movedMapListener != null) {
            // Every action except ACTION_UP counts as touching, so tracking resumes only on
            // release and then follows any fling that continues after it.
            touchedMap = event.getAction() == android.view.MotionEvent.ACTION_UP ? false : true;
        }
        return super.onTouchEvent(event);
    }

    public void computeScroll() {
        super.computeScroll();

        if (movedMapListener != null) {
            if (!touchedMap) {
                final GeoPoint mapCenter = getMapCenter();
                if (lastCenterPosition == null) {
                    lastCenterPosition = mapCenter;
                } else if (!lastCenterPosition.equals(mapCenter)) {
                    lastCenterPosition = mapCenter;
                    searchAddress = true;
                } else if (searchAddress) {
                    // Cancelling the earlier timer keeps only the latest rest position pending.
                    if (moveEventDelayTimer != null) {
                        moveEventDelayTimer.cancel();
                    }
                    moveEventDelayTimer = new Timer();
                    moveEventDelayTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // Runs on the Timer's thread, not the UI thread. The previous center is
                            // the one last reported, or the one when the listener was set.
                            movedMapListener.onMoved(TaxidroidMapView.this, mapCenter, reportedCenterPosition);
                            reportedCenterPosition = mapCenter;
                        }
                    }, delay);
                    // Disarms reporting so later passes with the same center schedule nothing
                    // until the center changes again.
                    searchAddress = false;
                }
            }
        }
    }
}
