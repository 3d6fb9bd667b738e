/*
 * Builds the start screen's list from the audio screens' string titles and appends one entry for
 * rating the app. A tap on a screen entry opens that screen's activity, and a tap on the final
 * entry runs the store intent. The list position links the displayed title to the screen it opens.
 * The options menu is built by the base class.
 */
package com.pelverel.lagubaliunited;

import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The start screen: lists the audio screens by title, then the store link; settings are in the
 * options menu.
 */
public class MainActivity extends AndromoActivity implements AdapterView.OnItemClickListener {

	/** The audio screens, in the order they are listed. */
	static final Class<?>[] SCREENS = {
			Audio296330.class,
			Audio296331.class,
			Audio296335.class,
			Audio296336.class,
			Audio296339.class,
			Audio296340.class,
			Audio296341.class,
			Audio296355.class,
			Audio296361.class,
			Audio296362.class,
			Audio296363.class,
			Audio296364.class,
			Audio296365.class,
			Audio296366.class,
			Audio296368.class,
			Audio296369.class,
	};
	/**
	 * Must match SCREENS in length and order, because one list position indexes both arrays;
	 * adding a screen means adding to both.
	 */
	static final int[] TITLES = {
			R.string.Audio296330_activity_title,
			R.string.Audio296331_activity_title,
			R.string.Audio296335_activity_title,
			R.string.Audio296336_activity_title,
			R.string.Audio296339_activity_title,
			R.string.Audio296340_activity_title,
			R.string.Audio296341_activity_title,
			R.string.Audio296355_activity_title,
			R.string.Audio296361_activity_title,
			R.string.Audio296362_activity_title,
			R.string.Audio296363_activity_title,
			R.string.Audio296364_activity_title,
			R.string.Audio296365_activity_title,
			R.string.Audio296366_activity_title,
			R.string.Audio296368_activity_title,
			R.string.Audio296369_activity_title,
	};

	@Override
	protected void setContentView() {
		setContentView(R.layout.main);

		List<String> entries = new ArrayList<String>();
		for (int title : TITLES) {
			entries.add(getString(title));
		}
		// Added after every title, so its position equals SCREENS.length, which onItemClick uses
		// to recognise it.
		entries.add(getString(R.string.rate_app));

		// Works only after the layout above is set; before it, findViewById finds no list.
		ListView list = (ListView) findViewById(android.R.id.list);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, entries));
		list.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// With the 16 screens, positions 0 to 15 open screens and position 16 is the rate entry.
		if (position < SCREENS.length) {
			startActivity(new Intent(this, SCREENS[position]));
		} else {
			new Market241156().runIntent(this);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(getMenuInflater(), menu, true);
	}
}
