/*
 * Built on ListActivity: onCreate resolves each title resource into a one-line row, and the tapped
 * row's position picks the class name to start.
 */
package com.mivorio.dev653890.app652487;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** The app's start: lists the playlist screens by title and opens the one tapped. */
public class LauncherActivity extends ListActivity {
    /**
     * Parallel to TITLES: entry i of each array is the same screen, so both must keep the same
     * length and order.
     */
    private static final String[] SCREENS = {"Audio178591", "Audio178593", "Audio178595",
            "Audio178596", "Audio178598", "Audio178600"};
    private static final int[] TITLES = {R.string.Audio178591_activity_title,
            R.string.Audio178593_activity_title, R.string.Audio178595_activity_title,
            R.string.Audio178596_activity_title, R.string.Audio178598_activity_title,
            R.string.Audio178600_activity_title};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = getString(TITLES[i]);
        }
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
    }

    @Override
    protected void onListItemClick(ListView list, View row, int position, long id) {
        // The class name is this package plus the simple name, so position 0 opens
        // com.mivorio.dev653890.app652487.Audio178591; a name with no declared activity makes
        // startActivity throw.
        startActivity(new Intent().setClassName(this,
                LauncherActivity.class.getPackage().getName() + "." + SCREENS[position]));
    }
}
