/*
 * Base activity that creates a TaxidroidActivityDelegator in onCreate and has RoboGuice inject its
 * fields, then forwards action execution and keyboard display to it. executeAction, showKeyboard
 * and getDelegator depend on onCreate having run, since the delegator is null until then.
 */
package com.telsaria.taxidroid.activity;

import android.os.Bundle;
import android.widget.EditText;

import com.google.inject.Injector;
import com.telsaria.taxidroid.actions.Action;

import roboguice.RoboGuice;
import roboguice.activity.RoboActivity;

public abstract class TaxidroidActivity  extends RoboActivity {

	protected TaxidroidActivityDelegator delegator = null;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The overridable factory runs before injection, so a subclass's delegator type also gets
		// its @Inject fields filled.
		delegator = createDelegator();
		
		Injector injector = RoboGuice.getInjector(getApplicationContext());
		injector.injectMembers(delegator);		
	}
	
	protected TaxidroidActivityDelegator createDelegator() {
		return new TaxidroidActivityDelegator(this);
	}

	protected <T> T executeAction(Action<T> action) {
		return delegator.executeAction(action);
	}

	public void showKeyboard(EditText editText) {
		delegator.showKeyboard(editText);
	}

	public TaxidroidActivityDelegator getDelegator() {
		return delegator;
	}
	
}
