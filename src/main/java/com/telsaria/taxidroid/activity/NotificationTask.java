/*
 * Keeps a list of notification items and shows it as a row of icons in the given layout, with a
 * tap on the row opening a dialog that lists each item's title and description. Callers change the
 * list through addNotification and removeNotification, while a timer started by start() posts
 * update() to the UI thread every five seconds to rebuild the icons. The list field is null
 * whenever there is nothing to show, and update() reads that null as "hide the bar". The list is
 * the state shared between the callers and the timer-driven refresh.
 */
package com.telsaria.taxidroid.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.telsaria.taxidroid.R;
import com.telsaria.taxidroid.app.Logger;
import com.telsaria.taxidroid.app.TaxidroidAlertDialog;
import com.telsaria.taxidroid.app.utils.ArrayUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class NotificationTask {

    private static final String LOG_TAG = NotificationTask.class.getSimpleName();

    /**
     * One notification entry; toString returns the title, and the list's contains and remove match
     * by reference because equals is not overridden.
     */
    public static class NotificationItem implements Serializable {

        private static final long serialVersionUID = -4557709505398039058L;

        public String title;
        public String description;
        public int /*R.drawable*/ iconResId;
        public NotificationLevel level;

        public NotificationItem(String title, String description, int iconResId,
                                NotificationLevel level) {
            this.title = title;
            this.description = description;
            this.iconResId = iconResId;
            this.level = level;
        }

        public String toString() {
            return title;
        }

    }

    public static enum NotificationLevel {
        INFO, WARNING, ERROR,
    }

    /**
     * Container the icons are added to; its click listener and visibility are also driven from
     * here.
     */
    private LinearLayout notificationsLayout;
    /**
     * Null when empty rather than an empty list; addNotification creates it and removeNotification
     * nulls it again once the last item goes.
     */
    private List<NotificationItem> notifications;

    public NotificationTask(LinearLayout notificationsLayout) {
        this.notificationsLayout = notificationsLayout;

        notificationsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap with no notifications does nothing, so no empty dialog ever opens.
                if (!ArrayUtils.isEmpty(notifications)) {
                    // Copies the list into an array so the dialog works on a snapshot, unaffected
                    // by later adds or removes.
                    final NotificationItem[] itemArray = new NotificationItem[notifications.size()];
                    notifications.toArray(itemArray);
                    final ListAdapter adapter = new ArrayAdapter<NotificationItem>(
                            notificationsLayout.getContext(),
                            R.layout.notification_item, itemArray) {
                        public View getView(int position, View convertView, ViewGroup parent) {
                            // Reuses a recycled row when the list view supplies one and only
                            // inflates a new row otherwise.
                            if (convertView == null) {
                                LayoutInflater vi =
                                        (LayoutInflater) notificationsLayout.getContext()
                                                .getSystemService(
                                                        Context.LAYOUT_INFLATER_SERVICE);
                                convertView = vi.inflate(R.layout.notification_item, null);
                            }

                            final TextView titleTv =
                                    (TextView) convertView.findViewById(
                                            R.id.notificationItem_title);
                            final TextView descriptionTv =
                                    (TextView) convertView.findViewById(
                                            R.id.notificationItem_description);
                            titleTv.setText(itemArray[position].title);
                            descriptionTv.setText(itemArray[position].description);
                            // Colours the row by level: ERROR gives dark red, WARNING dark orange,
                            // and any other level (INFO or null) light green.
                            convertView.setBackgroundResource(
                                    itemArray[position].level == NotificationLevel.ERROR ? R.color.dark_red
                                            : itemArray[position].level == NotificationLevel.WARNING ? R.color.dark_orange
                                            : R.color.light_green);

                            return convertView;
                        }
                    };

                    final TaxidroidAlertDialog.TaxidroidBuilder builder = new TaxidroidAlertDialog.TaxidroidBuilder(
                            notificationsLayout.getContext());
                    builder.setTitle(R.string.notificationBar_popup_title).setAdapter(
                            adapter,
                            new DialogInterface.OnClickListener() {

                                // Selecting an entry only closes the dialog; it triggers no other
                                // action.
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    dialog.dismiss();
                                }

                            }).create().show();
                }
            }
        });
    }

    /**
     * Assigned only by start(), so stop() must not be called before start().
     */
    protected Timer updateTimer;

    public void start() {
        // The Handler binds to the Looper of the thread calling start(), so start() must run on a
        // Looper thread (normally the UI thread) for update() to touch views safely.
        final Handler uiHandler = new Handler();

        updateTimer = new Timer();
        // First run is immediate (delay 0), then every 5 * 1000 = 5000 ms; the timer thread only
        // posts, and the view work runs on the handler's thread.
        updateTimer.schedule(new TimerTask() {
            @Override
            public void run () {
                uiHandler.post(new Runnable() {
                    public void run() {
                        beforeUpdate();
                        update();
                    }
                });
            }
        }, 0, 5 * 1000);
    }

    public void stop() {
        // A cancelled Timer cannot be rescheduled; a later start() creates a fresh one.
        updateTimer.cancel();
    }

    /**
     * Hook for subclasses, called on the handler's thread just before each periodic update().
     */
    protected void beforeUpdate() {
        // doing nothing
    }

    public void update() {
        if (notifications == null) {
            notificationsLayout.setVisibility(View.GONE);
        } else {
            synchronized (notifications) {
                // Clears the old icons first so each refresh shows exactly one icon per current
                // item, with no duplicates.
                notificationsLayout.removeAllViews();
                for (NotificationItem item : notifications) {
                    ImageView image = new ImageView(notificationsLayout.getContext());
                    image.setImageDrawable(
                            notificationsLayout.getResources().getDrawable(item.iconResId));
                    notificationsLayout.addView(image);
                }
                notificationsLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    public void addNotification(NotificationItem notification) {
        Logger.v(LOG_TAG, "adds notification \"" + notification.title + "\"");
        if (notifications == null) {
            notifications = new ArrayList<NotificationItem>();
        }
        // The same item instance is added only once; a second add of it is ignored.
        if (!notifications.contains(notification)) {
            synchronized (notifications) {
                notifications.add(notification);
            }
        }
    }

    public void removeNotification(NotificationItem notification) {
        Logger.v(LOG_TAG, "removes notification \"" + notification.title + "\"");
        if (notifications != null) {
            synchronized (notifications) {
                notifications.remove(notification);
            }
            // Restores the null state once the list is empty, so the next update() hides the
            // layout.
            if (notifications.size() == 0) {
                notifications = null;
            }
        }
    }

}
