/*
 * Wraps one Activity and gathers helpers it needs: running actions through an injected executor,
 * turning web-service result flags into toasts, ringing and vibrating, window and orientation
 * modes, message dialogs and filtered popup menus, keyboard control, task and service queries, and
 * starting calls. The executor and ActivityManager fields are filled by RoboGuice when
 * TaxidroidActivity.onCreate injects the delegator, so methods using them must not run before
 * that. The ringtone, vibrator and saved orientation are cached per instance between calls.
 */
package com.telsaria.taxidroid.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.telsaria.taxidroid.R;
import com.telsaria.taxidroid.actions.Action;
import com.telsaria.taxidroid.actions.ActionExecutor;
import com.telsaria.taxidroid.actions.WsResult;
import com.telsaria.taxidroid.app.TaxidroidAlertDialog;
import com.telsaria.taxidroid.app.utils.BooleanUtils;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;

public class TaxidroidActivityDelegator {

    public Activity activity;
    private Ringtone ringtone;
    private Vibrator vibrator;

    @Inject
    public ActionExecutor executor;

    public TaxidroidActivityDelegator(Activity activity) {
        this.activity = activity;
    }

    public <T> T executeAction(Action<T> action) {
        return executor.execute(action);
    }

    /**
     * Network problems are checked first, so when both flags are set only the network toast
     * appears; returns true only when neither flag is set.
     */
    public <T> boolean checkWsResult(WsResult<T> wsResult) {
        if (wsResult.networkProblems) {
            Toast.makeText(activity, R.string.networkProbleams, Toast.LENGTH_LONG).show();
            return false;
        }
        if (wsResult.serverError) {
            Toast.makeText(activity, R.string.serverError, Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    /**
     * Ring and vibrate phone
     */
    public void alert(final boolean playRing, final long vibrateDuraction) {
		if (playRing) {
		    // The ringtone is looked up once and cached, falling back to the default ringtone when
		    // no default notification sound exists.
		    if (ringtone == null) {
		        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		        if (notification == null) {
		            notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
		        }
		        ringtone = RingtoneManager.getRingtone(activity.getApplicationContext(), notification);
		    }
		    // getRingtone can return null, in which case the ring is skipped but vibration still
		    // runs.
		    if (ringtone != null) {
		        ringtone.play();
		    }
		}
		
		if (vibrator == null) {
		    vibrator = (Vibrator) activity.getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
		}
		
		// The pattern waits 1 ms, then vibrates once for vibrateDuraction ms (repeat index -1).
		// Vibration runs even when playRing is false.
		long pause = 1;		
		vibrator.vibrate(new long[] {pause, vibrateDuraction}, -1);
	}
	
	 /**
     * Ring and vibrate phone once per interval
     * To stop ringing call cancel () method of result timer
     */
		
	public Timer alert(final boolean playRing, final long vibrateDuraction, final int period) {
	    // The task runs on the timer's own thread, first at once and then every period ms, for
	    // example at 0, 3000 and 6000 ms for period 3000, until the caller cancels the returned
	    // timer.
	    Timer timer = new Timer();
	    timer.schedule(new TimerTask() {
	        @Override
	        public void run() {
	            alert(playRing, vibrateDuraction);
	        }
	    }, 0, period);

	    return timer;
	}
	
	public void setFullScreenMode() {
	    // requestWindowFeature only takes effect before the activity's content is set, so this
	    // must be called before setContentView.
	    activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
	         WindowManager.LayoutParams.FLAG_FULLSCREEN); 
	}
	
	public void setKeepScreenOnMode() {
	    activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, 
	        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); 
	}
	
	/**
	 * Requested orientation saved by holdActivityOrientation(true); it stays 0 until then.
	 */
	private int defaultOrientation;
	
	public void holdActivityOrientation(boolean hold) {
		// Each true should be paired with one false, since a second true would save the already
		// locked orientation in place of the earlier one.
		if (hold) {
	    	defaultOrientation = activity.getRequestedOrientation();
			// Locks to landscape when the current configuration is landscape and to portrait in
			// every other case.
			activity.setRequestedOrientation(activity.getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE?
			    	ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
		            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
		    	activity.setRequestedOrientation(defaultOrientation);
		}
	}
		
    public Dialog createMessageDialog(int titleResId, int messageResId, DialogInterface.OnClickListener onClickListener) {
    	// Resolves the message resource to a string and uses the String overload; neither overload
    	// shows the dialog, so the caller must call show().
    	return createMessageDialog(titleResId, activity.getString(messageResId), onClickListener);
    }
    
    public Dialog createMessageDialog(int titleResId, String message, DialogInterface.OnClickListener onClickListener) {
		TaxidroidAlertDialog.TaxidroidBuilder builder = new TaxidroidAlertDialog.TaxidroidBuilder(activity);
		builder.setTitle(titleResId).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener);
		return builder.create();
    }
    
	public static class PopupMenuItem {
		
		public PopupMenuItem(String caption, Runnable command) {
			this.caption = caption;
			this.command = command;
		}
		
		/**
		 * The icon id is an Integer so that null can mean "no icon" for the other constructors.
		 */
		public PopupMenuItem(int drawbaleResid, String caption, Runnable command) {
			this(caption, command);
			this.drawbaleResid = drawbaleResid;
		}
		
		/**
		 * A null isAvailable means the item is always listed; otherwise it is asked each time a
		 * menu is built.
		 */
		public PopupMenuItem(String caption, Runnable command, Callable<Boolean> isAvailable) {
			this(caption, command);
			this.isAvailable = isAvailable;
		}
		
		public Integer drawbaleResid;
		public String caption;
		public Runnable command;
		public Callable<Boolean> isAvailable;
		
		public String toString() {
			return caption;
		}

	}
	
	public void showPopupMenu(CharSequence title, List<PopupMenuItem> items) {
		TaxidroidAlertDialog.TaxidroidBuilder menuBuilder = new TaxidroidAlertDialog.TaxidroidBuilder(activity);
		if (title != null) {
			menuBuilder.setTitle(title);
		}
	
		final ArrayAdapter<PopupMenuItem> adapter = new ArrayAdapter<PopupMenuItem>(activity, android.R.layout.select_dialog_item) {

	        @Override
			public View getView(int position, View convertView, ViewGroup parent) {
	            TextView v = (TextView) super.getView(position, convertView, parent);

	            // Items with an icon get it on the left with 20 px padding; other rows keep the
	            // plain text layout.
	            if (getItem(position).drawbaleResid != null) {
	            	v.setCompoundDrawablesWithIntrinsicBounds( getItem(position).drawbaleResid, 0, 0, 0);
	            	v.setCompoundDrawablePadding(20);
	            }

	            return v;
	        }
	    };
		for (PopupMenuItem menuItem : items) {	
			try {
				// Items whose availability callback returns a value BooleanUtils.isFalse accepts
				// are left out; any exception, including one from call(), is rethrown unchecked.
				if (menuItem.isAvailable != null && BooleanUtils.isFalse(menuItem.isAvailable.call())) {
					continue;
				}
				adapter.add(menuItem);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		
		// When every item is filtered out, or the list is empty, no dialog is shown at all.
		if (adapter.getCount() != 0) {
			menuBuilder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int which) {
		            PopupMenuItem action = adapter.getItem(which);
		            // The chosen item's command runs before the dialog is dismissed, and an item
		            // with no command simply closes the menu.
		            if (action.command != null) {
		            	action.command.run();
		            }
			    	dialog.dismiss();
			    }
			});
			menuBuilder.create().show();
		}
	}
	
	
	public ActionExecutor getActionExecutor() {
		return executor;
	}

	public void showKeyboard(EditText editText) {
        InputMethodManager mgr = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
	}
	
	public void hideKeyboard(EditText editText) {
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow( editText.getWindowToken(), 0);
	}
	
	public void closeTopActivities() {
		// moveTaskToFront exists only from API 11, so on older versions only the clear-top restart
		// below is attempted.
		if (Build.VERSION.SDK_INT >= 11) {
			final ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
			List<RunningTaskInfo> taskInfo = am.getRunningTasks(1);
			// getRunningTasks(1) returns the front task first; this activity's task is brought
			// forward only when it is not already in front.
			if ( taskInfo.get(0).id != activity.getTaskId() ) {
				am.moveTaskToFront(activity.getTaskId(), 0);
			}
		}

		if (!isTopActivity()) {
        	Intent i = activity.getIntent();
        	// setFlags replaces the intent's flags with CLEAR_TOP, so restarting it finishes any
        	// activities above this one in its task and brings it to the top.
        	i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        	activity.startActivity(i);
		}
	}

	public boolean isTopActivity() {		
		final ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
 		List<RunningTaskInfo> taskInfo = am.getRunningTasks(1);
 		// True only when this activity's component is the top activity of the front task.
 		return activity.getComponentName().equals(taskInfo.get(0).topActivity);
	}
	
	public int getActiveTaskId() {
		final ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
		List<RunningTaskInfo> taskInfo = am.getRunningTasks(1);
		return taskInfo.get(0).id;
	}
    
    public void call(String phone, boolean instantDial) {
        // ACTION_CALL dials the number at once, which Android allows only with the CALL_PHONE
        // permission; ACTION_DIAL just opens the dialer with the number filled in.
        Intent intent = new Intent(instantDial?Intent.ACTION_CALL:Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + phone));
        activity.startActivity(intent);
	}
	
	 public boolean isIntentActionHandleable(String actionUri) {
	        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(actionUri));
	        PackageManager packageManager = activity.getApplicationContext().getPackageManager();
	        // True when at least one activity can handle a VIEW intent for the URI with the
	        // default category.
	        return packageManager.queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
	 }
	
    public boolean isServiceRunning(Class<? extends Service> serviceClass) {
        ActivityManager manager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        // Scans every running service, since the limit is Integer.MAX_VALUE, and matches by fully
        // qualified class name.
        for (RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
	}

    public static Bitmap getBitmapFromView(View v) {
        // The bitmap uses the view's current size; Bitmap.createBitmap throws if the view has not
        // been laid out yet and its width or height is 0.
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        // Re-lays the view at its current bounds before drawing so the drawing matches that size.
        v.layout(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
        v.draw(c);
        return b;
    }


	@Inject
	private ActivityManager am;


    /**
     * Check, if our app in foreground.
     */
    public boolean isActiveApp() {
		boolean result = false;

		List<RunningTaskInfo> tasks = am.getRunningTasks(1);
		// A null task list yields false; otherwise the app counts as active when the base activity
		// of the front task belongs to this app's package.
		if (tasks != null) {
			RunningTaskInfo activeTask = tasks.get(0);
			String activeTaskPackage = activeTask.baseActivity.getPackageName();

			if (activity.getApplicationContext().getPackageName().equals(activeTaskPackage)) {
				result = true;
			}
		}

		return result;
	}



}
