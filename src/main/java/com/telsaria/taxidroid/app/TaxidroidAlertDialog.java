/*
 * Gives alert dialogs the app's own title and message layouts: the builder inflates dialog_title
 * and dialog_message and installs them as the custom title and content view in place of the
 * platform defaults.
 */
package com.telsaria.taxidroid.app;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telsaria.taxidroid.R;

public class TaxidroidAlertDialog extends AlertDialog {
    public TaxidroidAlertDialog(Context context) {
        super(context);
    }

    public static class TaxidroidBuilder extends Builder {

        private Context context;

        public TaxidroidBuilder(Context context) {
            super(context);
            this.context = context;
        }

        /**
         * Resource-id variants resolve the text and fall through to the CharSequence overloads, so
         * both paths use the custom layouts.
         */
        @Override
        public Builder setTitle(int titleId) {
            return setTitle(context.getText(titleId));
        }

        @Override
        public Builder setTitle(CharSequence title) {
            LinearLayout titleView = (LinearLayout) View.inflate(context, R.layout.dialog_title, null);
            ((TextView) titleView.findViewById(R.id.dialog_titleTextView)).setText(title);

            return setCustomTitle(titleView);
        }

        @Override
        public Builder setMessage(int messageId) {
            return setMessage(context.getText(messageId));
        }

        @Override
        public Builder setMessage(CharSequence message) {
            TextView messageTextView = (TextView) View.inflate(context, R.layout.dialog_message, null);
            messageTextView.setText(message);
            // The message is set as the dialog's view, so a later setView call on this builder
            // replaces it.
            return setView(messageTextView);
        }
    }

}
