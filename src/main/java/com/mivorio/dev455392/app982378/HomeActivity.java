/*
 * Lists the activities named in the activity_000_classes array and opens the one tapped. Each row
 * shows that activity's label from the package manager, or the class name when no such activity is
 * registered. The tapped position indexes the same class array, so titles and classes stay in
 * step.
 */
package com.mivorio.dev455392.app982378;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

public class HomeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
        final String[] titles = new String[classNames.length];
        for (int i = 0; i < classNames.length; i++) {
            try {
                // Names are resolved inside this app's package; loadLabel gives the activity's
                // label, or the application's when the activity sets none.
                titles[i] = getPackageManager().getActivityInfo(new ComponentName(this, classNames[i]), 0).loadLabel(getPackageManager()).toString();
            } catch (PackageManager.NameNotFoundException e) {
                titles[i] = classNames[i];
            }
        }
        final ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // setClassName with this context uses the app's own package, so the array entries
                // are full class names.
                startActivity(new Intent().setClassName(HomeActivity.this, classNames[position]));
            }
        });
        setContentView(list);
    }
}
