/*
 * Lists the Old Testament book names and, on a tap, returns that book's one-based number,
 * zero-padded to two digits, as the "key" extra with RESULT_OK before closing.
 */
package com.mineto.ace.kjv;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.Arrays;

public class ActivitySelectOtBook extends ActionBarThemeActivity {

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.volumelist);
        final BibleContentAdapter adapter = new BibleContentAdapter(this);
        adapter.setContentList(Arrays.asList(getResources().getStringArray(R.array.old_volumes)));
        adapter.setResourceId(android.R.layout.simple_list_item_1);

        final ListView volumelist = findViewById(android.R.id.list);
        volumelist.setAdapter(adapter);

        // The list opens scrolled to the first book.
        volumelist.setSelection(0);
        volumelist.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // book number, zero-padded to two digits
                String key = position + 1 + "";
                // Position 0 gives "01" and position 9 gives "10", the same two-digit form the
                // search-result locate action builds.
                key = (Integer.parseInt(key) > 9 ? "" : "0") + key;
                final Intent intent = new Intent();
                final Bundle bundle = new Bundle();
                bundle.putString("key", key);
                intent.putExtras(bundle);
                // The result is set before finish() so that the caller receives it.
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }
}
