// Stand-in for the Facebook SDK's web dialog: a plain dialog showing the action and its parameters; Send keeps the post or request in the stand-in's memory.
package com.facebook.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;

/**
 * Shows the action and its parameters as text with Send and Cancel buttons, unlike the Facebook
 * SDK, whose dialog loads a web page; Send keeps the post or request through Session.store, and
 * the builder ignores the session it is given, which the SDK uses for its access token.
 */
public class WebDialog extends Dialog {
	public interface OnCompleteListener {
		void onComplete(Bundle values, FacebookException error);
	}

	public static class Builder {
		private final Context context;
		private final String action;
		private final Bundle parameters;
		private OnCompleteListener listener;

		public Builder(Context context, Session session, String action, Bundle parameters) {
			this.context = context;
			this.action = action;
			this.parameters = parameters;
		}

		public Builder setOnCompleteListener(OnCompleteListener listener) {
			this.listener = listener;
			return this;
		}

		public WebDialog build() {
			return new WebDialog(context, action, parameters, listener);
		}
	}

	public static class FeedDialogBuilder extends Builder {
		public FeedDialogBuilder(Context context, Session session, Bundle parameters) {
			super(context, session, "feed", parameters);
		}
	}

	/**
	 * Send (android.R.id.button1) completes with post_id for "feed", else with request; Cancel
	 * (button2) or cancelling the dialog completes with FacebookOperationCanceledException.
	 */
	private WebDialog(Context context, final String action, final Bundle parameters, final OnCompleteListener listener) {
		super(context);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		TextView text = new TextView(context);
		String shown = action;
		for (String key : parameters.keySet())
			shown += "\n" + key + ": " + parameters.get(key);
		text.setText(shown);
		layout.addView(text);
		Button send = new Button(context);
		send.setId(android.R.id.button1);
		send.setText("Send");
		send.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Bundle values = new Bundle();
				values.putString(action.equals("feed") ? "post_id" : "request", Session.store(action, parameters));
				dismiss();
				listener.onComplete(values, null);
			}
		});
		layout.addView(send);
		Button cancel = new Button(context);
		cancel.setId(android.R.id.button2);
		cancel.setText("Cancel");
		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				cancel();
			}
		});
		layout.addView(cancel);
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				listener.onComplete(null, new FacebookOperationCanceledException());
			}
		});
		setContentView(layout);
	}
}
