/*
 * The constructor sets the layout without a window title and finds the title, content and two
 * button views; the setters only fill those views. Each button setter also makes its button
 * visible and replaces its click handler.
 */
package com.evsalio.zview;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.evsalio.activity.b.R;

/**
 * A dialog on layout zdialog. Only its buttons close it; a button calls its listener, then closes.
 */
public class ZDialog extends Dialog {

	private final TextView mTitle;
	private final TextView mContent;
	private final Button mPositive;
	private final Button mNegative;

	public ZDialog(Context context) {
		super(context);
		// Must come before setContentView, because Android rejects window features requested after
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.zdialog);
		// Back presses and outside touches do not close it.
		setCancelable(false);
		mTitle = (TextView)findViewById(R.id.zdialog_title);
		mContent = (TextView)findViewById(R.id.zdialog_content);
		mPositive = (Button)findViewById(R.id.zdialog_button_positive);
		mNegative = (Button)findViewById(R.id.zdialog_button_negative);
	}

	/**
	 * Writes to the layout's title view, since the window title is turned off.
	 */
	@Override
	public void setTitle(CharSequence title) {
		mTitle.setText(title);
	}

	public void setMessage(int resId) {
		mContent.setText(resId);
	}

	public void setMessage(String message) {
		mContent.setText(message);
	}

	public void setPositiveButton(int resId, DialogInterface.OnClickListener listener) {
		setPositiveButton(getContext().getText(resId), listener);
	}

	public void setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
		zSetButton(mPositive, text, listener, DialogInterface.BUTTON_POSITIVE);
	}

	public void setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
		zSetButton(mNegative, text, listener, DialogInterface.BUTTON_NEGATIVE);
	}

	private void zSetButton(Button button, CharSequence text, final DialogInterface.OnClickListener listener, final int which) {
		button.setText(text);
		button.setVisibility(View.VISIBLE);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A null listener is allowed; the button then only closes the dialog.
				if (listener != null) {
					listener.onClick(ZDialog.this, which);
				}
				// Dismissed after the listener runs, so the listener still sees the dialog open
				// and can read its views.
				dismiss();
			}
		});
	}
}
