/*
 * A two-button switcher that inflates R.layout.switcher into itself and forwards button clicks to
 * an optional OnSwitchedListener. The attribute constructor inflates the layout, looks up both
 * buttons and the box, attaches click handlers, and then applies the styled XML attributes for
 * text, top icons and backgrounds through the public setters. The public setters let code change
 * the same properties later. They rely on the child views found by the two-argument constructor,
 * because only that constructor inflates the layout.
 */
package com.telsaria.taxidroid.widget;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.telsaria.taxidroid.R;

public class TaxidroidSwitcherView extends LinearLayout {

    private Button leftSwitcherButton;
    private Button rightSwitcherButton;
    /**
     * Read on each click rather than captured, so the listener can be set, replaced or cleared at
     * any time after construction.
     */
    private OnSwitchedListener switchedListener;
    private LinearLayout switcherBox;

    public TaxidroidSwitcherView(Context context) {
        super(context);
    }

    public TaxidroidSwitcherView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ((Activity) getContext()).getLayoutInflater().inflate(R.layout.switcher, this, true);
        // Order matters: the listeners and attribute setters both use the child views that
        // initControl looks up.
        initControl();
        initListeners();
        setAttrs(attrs);
    }

    private void initControl() {
        leftSwitcherButton = (Button) findViewById(R.id.switcher_leftButton);
        rightSwitcherButton = (Button) findViewById(R.id.switcher_rightButton);
        switcherBox = (LinearLayout) findViewById(R.id.switcherBox);
    }

    private void initListeners() {
        leftSwitcherButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks are silently ignored while no listener is set.
                if (switchedListener != null)
                    switchedListener.onSwitchedLeftButton();
            }
        });
        rightSwitcherButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (switchedListener != null)
                    switchedListener.onSwitchedRightButton();
            }
        });
    }

    private void setAttrs(AttributeSet attrs) {
        if (attrs != null) {
            // The TypedArray must be recycled after reading, as done below.
            final TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.TaxidroidSwitcherView, 0, 0);
            // An attribute left out of the XML yields null here, which clears the text, icon or
            // background the inflated layout had.
            setRightButtonText(a.getString(R.styleable.TaxidroidSwitcherView_rightButtonText));
            setLeftButtonText(a.getString(R.styleable.TaxidroidSwitcherView_leftButtonText));
            setRightButtonIcon(a.getDrawable(R.styleable.TaxidroidSwitcherView_rightButtonIcon));
            setLeftButtonIcon(a.getDrawable(R.styleable.TaxidroidSwitcherView_leftButtonIcon));
            setRightButtonBackground(a.getDrawable(R.styleable.TaxidroidSwitcherView_rightButtonBackground));
            setLeftButtonBackground(a.getDrawable(R.styleable.TaxidroidSwitcherView_leftButtonBackground));
            setSwitcherBoxBackground(a.getDrawable(R.styleable.TaxidroidSwitcherView_switcherBackground));
            a.recycle();
        }
    }

    private void setSwitcherBoxBackground(Drawable drawable) {
        switcherBox.setBackgroundDrawable(drawable);
    }

    public interface OnSwitchedListener {
        public void onSwitchedLeftButton();

        public void onSwitchedRightButton();
    }

    public void setOnSwitchedListener(OnSwitchedListener onSwitchedListener) {
        this.switchedListener = onSwitchedListener;
    }

    public OnSwitchedListener getOnSwitchedListener() {
        return switchedListener;
    }

    public void setRightButtonBackground(Drawable drawable) {
        rightSwitcherButton.setBackgroundDrawable(drawable);
    }

    public void setLeftButtonBackground(Drawable drawable) {
        leftSwitcherButton.setBackgroundDrawable(drawable);
    }

    public void setRightButtonIcon(Drawable drawable) {
        // The drawable goes in the top slot, above the text, at its intrinsic size; passing null
        // removes the icon.
        rightSwitcherButton.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
    }

    public void setLeftButtonIcon(Drawable drawable) {
        leftSwitcherButton.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
    }

    public void setLeftButtonText(CharSequence text) {
        leftSwitcherButton.setText(text);
    }

    public void setRightButtonText(CharSequence text) {
        rightSwitcherButton.setText(text);
    }

    public void setEnableRightButton(boolean enabled) {
        rightSwitcherButton.setEnabled(enabled);
    }

    public void setEnableLeftButton(boolean enabled) {
        leftSwitcherButton.setEnabled(enabled);
    }

    /**
     * Set the visibility state of the switcher box.
     *
     * @param visible One of {@link View#VISIBLE}, {@link View#INVISIBLE}, or {@link View#GONE}.
     */
    public void setVisibleSwitcher(int visible) {
        switcherBox.setVisibility(visible);
    }

}
