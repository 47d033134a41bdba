/*
 * Lists the New Testament book names and, on a tap, returns that book's number to the caller as
 * the string extra "key" with RESULT_OK, then closes. The caller must start it for a result to
 * receive the number.
 */
package com.mineto.ace.kjv;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.Arrays;

public class ActivitySelectNtBook extends ActionBarThemeActivity {

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.volumelist);

        final BibleContentAdapter adapter = new BibleContentAdapter(this);
        adapter.setContentList(Arrays.asList(getResources().getStringArray(R.array.new_volumes)));
        adapter.setResourceId(android.R.layout.simple_list_item_1);

        final ListView volumelist = findViewById(android.R.id.list);
        volumelist.setAdapter(adapter);

        // The list opens scrolled to the first book.
        volumelist.setSelection(0);
        volumelist.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // New Testament book numbers follow the Old Testament books
                String key = position + getResources().getStringArray(R.array.old_volumes).length + 1 + "";
                final Intent intent = new Intent();
                final Bundle bundle = new Bundle();
                bundle.putString("key", key);
                intent.putExtras(bundle);
                // The result is set before finish() so that it reaches the caller.
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }
}
