package com.ixvitro.tvapp.utils;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Drops the references an activity's views hold when the activity is destroyed.
 */
public class ViewUnbindHelper {

	/** Clears the backgrounds of the view with this id and of all views under it. */
	public static void unbindReferences(Activity activity, int rootViewId) {
		View root = activity.findViewById(rootViewId);
		if (root != null)
			unbind(root);
	}

	private static void unbind(View view) {
		view.setBackground(null);
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
				unbind(group.getChildAt(i));
		}
	}
}
