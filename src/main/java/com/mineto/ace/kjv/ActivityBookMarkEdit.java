/*
 * Edits the tags of a stored bookmark, identified by the "bookmark_id" extra. onCreate splits the
 * "text" extra into location, verse and tags, using the three-space separator written on save. A
 * save rebuilds the Bookmark and updates its row, and a missing id ends in the failure dialog.
 * Both the back key and the list button return RESULT_OK with a "bookmark_updated" flag, so the
 * caller can refresh.
 */
package com.mineto.ace.kjv;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;

import com.mineto.ace.kjv.bookmark.Bookmark;
import com.mineto.ace.kjv.bookmark.BookmarkDataHelper;

import java.util.regex.Matcher;

public class ActivityBookMarkEdit extends ActionBarThemeActivity {

	public static final String TAG = "ActivityBookMarkAdder";
    private String volumeName;
	private String volumeKey;
    private String location;
    /**
     * This flag is sent back to the caller. It is false after onCreate and becomes true as soon as
     * a save is attempted, before the database call.
     */
    private boolean isUpdated;
    private BookmarkDataHelper dbHelper;
    /**
     * Holds the id taken from the extras; each save writes into this same object.
     */
    private Bookmark mark2add = new Bookmark();

	@Override
	public void onConfigurationChanged(@NonNull Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
			@SuppressWarnings("unused")
			int chapterIndex = getResources().getConfiguration().orientation;
		}
    }
    
    public void onClickSaveOrUpdateBookmark(View btnView) {
        Button btnSaveMark = (Button) btnView;
        EditText markEdit = findViewById(R.id.mark_tags);
        isUpdated = true;

        tryToHideSoftInput(btnSaveMark);
        final Resources resources = getResources();
        try {
        	mark2add.setVolume(volumeKey + " " + volumeName);
        	// When no subchapter follows the colon, this screen stores 0, whereas
        	// ActivityBookMarkAdder stores 1.
        	String[] pair = location.split(":");
        	mark2add.setChapter(Integer.parseInt(pair[0]));
        	if (pair.length > 1)
        		mark2add.setSubchapter(Integer.parseInt(pair[1]));
        	else
        		mark2add.setSubchapter(0);
    		// Uses the same normalising and three-space join as ActivityBookMarkAdder, so the
    		// saved content splits back the same way on the next edit.
    		String markText = ((TextView) findViewById(R.id.markContent)).getText().toString().trim();
			markText =  markText.replace("\r", "");
			markText =  markText.replace("\n", "");
			markText = markText.replaceAll(" {2,}", " ");
    		String tagText = markEdit.getText().toString().trim();
			tagText =  tagText.replace("\r", "");
			tagText =  tagText.replace("\n", "");
			tagText = tagText.replaceAll(" {2,}", " ");
    		markText += "   " + tagText;
    		mark2add.setContent(markText);
    		mark2add.setCreatedate(System.currentTimeMillis());

    		// Only an id above -1 can be saved. The default of -1 throws here and lands in the
    		// failure dialog.
    		if (mark2add.getId() > -1) {
        		dbHelper.updateMark(mark2add);
                btnSaveMark.setEnabled(false);
                btnSaveMark.setText(getString(R.string.title_update));
                isUpdated = true;
                Toast.makeText(getApplicationContext(), resources.getString(R.string.msg_bookmark_modified),Toast.LENGTH_SHORT).show();
    		}
    		else {
    			throw new IllegalStateException("editing bookmark should have id");
    		}
        }
        catch (Exception ex) {
        		new AlertDialog.Builder(this).setTitle(getString(R.string.title_bookmark_add)).setMessage(getString(R.string.msg_failed))
				.setCancelable(true).setNeutralButton(getString(R.string.title_ok), null).show();
        }

    }

    @Override 
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home: finish();
        	break;
        default:
        }
         return super.onOptionsItemSelected(item);
    }
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The action bar may be null under some themes, so it is configured only when present.
        ActionBar ab = getSupportActionBar() ;
        if (ab != null) {
            ab.setDisplayShowTitleEnabled(true);
            ab.setHomeButtonEnabled(true);
            ab.setDisplayHomeAsUpEnabled(true);
        }
		setContentView(R.layout.mark_add);

        Bundle bundle = getIntent().getExtras();
        volumeName = bundle.getString("volume");
		volumeKey = bundle.getString("volumekey");
        isUpdated = false;
		// The id defaults to -1 when the extra is absent, which later blocks saving.
		long id = bundle.getLong("bookmark_id", -1L);
        mark2add.setId(id);
        String markText = (String) bundle.get("text");

		// get location
		Matcher matcher =  Consts.PATTERN_LOCATION.matcher(markText);
		if (matcher.find()) {
			location = matcher.group().trim();
			markText = markText.substring(matcher.end()).trim();
		} else {
			// Without a location match this falls back to "1:1" and stays open.
			location = "1:1";
			markText = markText.trim();
		}

  	  	TextView headView = findViewById(R.id.markIndex);
  	  	TextView contentTextView = findViewById(R.id.markContent);
  	  	EditText tagsEdit = findViewById(R.id.mark_tags);

  	  	headView.setText(String.format("%s %s", Utils.getBookName(this, volumeKey), location));
        // For example "In the beginning   faith hope" shows "In the beginning" with the tags
        // "faith hope". Content saved with empty tags loses its trailing separator to the trim
        // above, so it splits into one part and the tags are cleared. With no id, both views keep
        // their layout defaults.
        if (mark2add.getId() > -1) {
            // stored content is "<verse text>   <tags>"
            String[] pair = markText.split("   ");
            if (pair.length > 1) {
                contentTextView.setText(pair[0]);
                tagsEdit.setText(pair[1]);
            } else {
                contentTextView.setText(pair[0]);
                tagsEdit.setText("");
            }
        }

  	  	final Button btnsaveMark = findViewById(R.id.btnSaveMark);
  	    // A save disables the button, and editing the tags enables it again.
  	    tagsEdit.addTextChangedListener(new TextWatcher() {
  			@Override
  			public void afterTextChanged(Editable s) {
  				if (!btnsaveMark.isEnabled()) {
  					btnsaveMark.setEnabled(true);
  					btnsaveMark.setText(getString(R.string.title_update));
                }
  			}
  			@SuppressWarnings("unused") @Override
  			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
  			}
  			@SuppressWarnings("unused") @Override
  			public void onTextChanged(CharSequence s,int start, int before, int count) {
  			}
  		});

		// The label reads update from the start because this screen only changes existing rows.
		btnsaveMark.setText(getResources().getString(R.string.title_update));
        final Button btnSave2List = findViewById(R.id.btnSaveMark2List);
        // Goes through onBackPressed so the update flag is returned before the screen closes.
        btnSave2List.setOnClickListener(view -> {
            tryToHideSoftInput(btnSave2List);
            onBackPressed();
        });

		dbHelper = new BookmarkDataHelper(this);
	}

    @Override
    public void onBackPressed() {
		// The result is always RESULT_OK; the caller tells an edit apart only by the
		// "bookmark_updated" extra.
		Intent intent = new Intent();
		intent.putExtra("bookmark_updated", isUpdated);
		setResult(RESULT_OK, intent);
		finish();
    }

    @Override
	protected void onDestroy() {
        // Errors from closing are swallowed so super.onDestroy always runs.
        if (dbHelper != null)
            try {
                dbHelper.close();
            } catch (Exception e) {
            }
        super.onDestroy();

	}
    /**
     * Hides the soft keyboard for the window of v; any failure is printed and ignored.
     */
    private void tryToHideSoftInput(View v) {
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
