/*
 * Helpers shared by the list-screen tests. They provide a bare activity to host tabs, clicks that
 * go through an adapter view's item listener, the text of one view in each row, and the next
 * activity started from an activity, checked by class.
 */
package com.zentetor.android.data;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;

/** Test support for the list screens: a host activity, a row's click, the rows' texts, the next screen. */
public class Screens {
	/** An activity to inflate a tab into, as Main does. */
	public static Activity host() {
		return Robolectric.buildActivity(Activity.class).setup().get();
	}

	/** Clicks row i the way the list does: its view, from the list's adapter, goes to the listener. */
	public static void click(AdapterView<?> list, int i) {
		// Position and id are both i, so a listener reading either one gets the row number. The
		// view is a fresh one from the adapter, not the row on screen.
		list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
	}

	/** The text of view id in each row. */
	public static List<String> texts(AdapterView<?> list, int id) {
		List<String> l = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			// Rows that lack the view are skipped, so the list can be shorter than getCount.
			if (row.findViewById(id) != null) {
				l.add(((TextView) row.findViewById(id)).getText().toString());
			}
		}
		return l;
	}

	/** The screen a started, with its class checked; null when it started none. */
	public static Intent next(Activity a, Class<?> cls) {
		Intent i = shadowOf(a).getNextStartedActivity();
		// Each call takes the next started intent off the shadow's queue, so repeated calls step
		// through starts in order. A null cls skips the class check.
		if (i != null && cls != null && !cls.getName().equals(i.getComponent().getClassName())) {
			throw new AssertionError("started " + i.getComponent().getClassName() + ", not " + cls.getName());
		}
		return i;
	}
}
