/*
 * The Builder collects the title, message, content view and button texts and listeners. create
 * then inflates ui_custom_dialog, fills or hides each text view, moves the content view into the
 * content frame, and binds both buttons. The buttons are stored on the Builder only during create,
 * so getButton works only after create. Listeners receive the dialog and BUTTON_POSITIVE or
 * BUTTON_NEGATIVE.
 */
package com.obtavo.zainaerne.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.obtavo.zainaerne.R;

/**
 * The app's dialog: title, message or a content view, and up to two buttons. A button only calls
 * its listener (with this dialog); the listener dismisses it, so a handler may keep it open.
 */
public class CustomDialog extends Dialog {
	private static final String TAG = "CustomDialog";

	public CustomDialog(Context context) {
		super(context);
	}

	public static class Builder {
		private final Context context;
		private String title;
		private String message;
		private View contentView;
		private String positiveText;
		private String negativeText;
		private DialogInterface.OnClickListener positiveListener;
		private DialogInterface.OnClickListener negativeListener;
		/**
		 * Null until create runs; each further create replaces them with the new dialog's buttons.
		 */
		private Button positiveButton;
		private Button negativeButton;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		public Builder setContentView(View v) {
			this.contentView = v;
			return this;
		}

		public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
			positiveText = text;
			positiveListener = listener;
			return this;
		}

		public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
			negativeText = text;
			negativeListener = listener;
			return this;
		}

		/** The created dialog's button (BUTTON_POSITIVE or BUTTON_NEGATIVE); hidden when it was not set. */
		public Button getButton(int which) {
			// Returns null before create. Any value other than BUTTON_POSITIVE yields the negative
			// button.
			return which == DialogInterface.BUTTON_POSITIVE ? positiveButton : negativeButton;
		}

		public CustomDialog create() {
			Log.i(TAG, "create: " + title);
			CustomDialog dialog = new CustomDialog(context);
			// The window title is removed because the layout has its own title view.
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			View layout = LayoutInflater.from(context).inflate(R.layout.ui_custom_dialog, null);
			setText((TextView) layout.findViewById(R.id.ui_dialog_title), title);
			setText((TextView) layout.findViewById(R.id.ui_dialog_message), message);
			if (contentView != null) {
				// A view can have only one parent; detaching it first lets the same content view
				// go into a second created dialog, where addView would otherwise throw.
				if (contentView.getParent() != null)
					((ViewGroup) contentView.getParent()).removeView(contentView);
				((FrameLayout) layout.findViewById(R.id.ui_dialog_content)).addView(contentView);
			}
			positiveButton = bind(dialog, (Button) layout.findViewById(R.id.ui_dialog_positive),
					positiveText, positiveListener, DialogInterface.BUTTON_POSITIVE);
			negativeButton = bind(dialog, (Button) layout.findViewById(R.id.ui_dialog_negative),
					negativeText, negativeListener, DialogInterface.BUTTON_NEGATIVE);
			dialog.setContentView(layout);
			return dialog;
		}

		private static void setText(TextView view, String text) {
			view.setText(text);
			// Only null hides a view, and GONE leaves no space for it. An empty string still shows
			// an empty view.
			view.setVisibility(text == null ? View.GONE : View.VISIBLE);
		}

		private static Button bind(final CustomDialog dialog, Button button, String text,
				final DialogInterface.OnClickListener listener, final int which) {
			setText(button, text);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Without a listener a click does nothing and the dialog stays open.
					if (listener != null)
						listener.onClick(dialog, which);
				}
			});
			return button;
		}
	}
}
