/*
 * Tags, buttons and contents are parallel lists indexed by add order. A button becoming checked
 * routes to zSetCurrentTabByTag, which rechecks all buttons, toggles visibility and tells the
 * listener.
 */
package com.evsalio.zview;

import android.view.View;
import android.widget.CompoundButton;

import java.util.ArrayList;
import java.util.List;

/**
 * Tabs over views of a layout: each tab is a radio button and a content view; one content is
 * visible at a time. The first tab added is the current one.
 */
public class ZTabHost {

	public interface ZOnTabChangeListener {
		void zOnTabChanged(String tag);
	}

	private final View mRoot;
	private final List<String> mTags = new ArrayList<String>();
	private final List<CompoundButton> mButtons = new ArrayList<CompoundButton>();
	private final List<View> mContents = new ArrayList<View>();
	private String mCurrentTag = null;
	private ZOnTabChangeListener mListener = null;

	public ZTabHost(View root) {
		mRoot = root;
	}

	public void zAddTab(final String tag, int buttonId, int contentId) {
		CompoundButton button = (CompoundButton)mRoot.findViewById(buttonId);
		View content = mRoot.findViewById(contentId);
		// The first tab added becomes current without a listener call. Later tabs start unchecked
		// and hidden.
		boolean current = mCurrentTag == null;
		if (current) {
			mCurrentTag = tag;
		}
		mTags.add(tag);
		mButtons.add(button);
		mContents.add(content);
		// Set before the check listener is attached, so adding a tab triggers no change.
		button.setChecked(current);
		content.setVisibility(current ? View.VISIBLE : View.GONE);
		button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton b, boolean isChecked) {
				if (isChecked) {
					zSetCurrentTabByTag(tag);
				}
			}
		});
	}

	public void zSetCurrentTabByTag(String tag) {
		int index = mTags.indexOf(tag);
		// Unknown tags and the current tag are ignored, so the listener hears only real changes.
		if (index < 0 || tag.equals(mCurrentTag)) {
			return;
		}
		// Set before the loop because checking the new button re-enters through its listener, and
		// the equal-tag test above stops that second pass.
		mCurrentTag = tag;
		for (int i = 0; i < mTags.size(); ++i) {
			mButtons.get(i).setChecked(i == index);
			mContents.get(i).setVisibility(i == index ? View.VISIBLE : View.GONE);
		}
		if (mListener != null) {
			mListener.zOnTabChanged(tag);
		}
	}

	public String zGetCurrentTabTag() {
		return mCurrentTag;
	}

	public void zSetZOnTabChangeListener(ZOnTabChangeListener listener) {
		mListener = listener;
	}
}
