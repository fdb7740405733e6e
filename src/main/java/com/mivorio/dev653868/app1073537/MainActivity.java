/*
 * Reads entry names from a string array resource, finds a title for each and shows the titles in a
 * ListView built in code. A tap resolves the entry name to a class in the app's package, starting
 * it if it is an activity and running Email32176 otherwise.
 */
package com.mivorio.dev653868.app1073537;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the entries of R.array.launcher_entries (Email32176 and the sections) by
 * their titles and opens the one chosen.
 */
public class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    /**
     * Kept so onItemClick can map a list position back to its name; titles follow the same order.
     */
    private String[] entries;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        entries = getResources().getStringArray(R.array.launcher_entries);
        final String[] titles = new String[entries.length];
        for (int i = 0; i < entries.length; i++) {
            titles[i] = getString(titleId(entries[i]));
        }
        final ListView list = new ListView(this);
        list.setId(R.id.launcher_list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    /** A section's title is NAME_activity_title; any other entry's is NAME_title. */
    private int titleId(final String name) {
        // getIdentifier returns 0 when nothing matches, so an entry Foo without Foo_activity_title
        // falls back to Foo_title.
        final int id = getResources().getIdentifier(name + "_activity_title", "string", getPackageName());
        return id != 0 ? id : getResources().getIdentifier(name + "_title", "string", getPackageName());
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        final Class<?> entry;
        try {
            // Entry names must be simple class names in the app's package; a name with no class
            // throws IllegalStateException on the tap.
            entry = Class.forName(getPackageName() + "." + entries[position]);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        if (Activity.class.isAssignableFrom(entry)) {
            startActivity(new Intent(this, entry));
        } else {
            // The one entry that is not an activity.
            new Email32176().runIntent(this);
        }
    }
}
