/*
 * Lets the user save a verse, passed in the launching intent, as a bookmark with free-text tags.
 * onCreate reads the extras and splits a location prefix off the text with
 * Consts.PATTERN_LOCATION. It then shows the book name, location and verse, and opens a
 * BookmarkDataHelper. onClickSaveOrUpdateBookmark builds the shared Bookmark from these fields and
 * either updates or inserts it, then disables the button until the tags change. onDestroy closes
 * the helper.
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

import com.mineto.ace.kjv.bookmark.Bookmark;
import com.mineto.ace.kjv.bookmark.BookmarkDataHelper;

import java.util.Objects;
import java.util.regex.Matcher;

public class ActivityBookMarkAdder extends ActionBarThemeActivity {

	public static final String TAG = "ActivityBookMarkAdder";
    private String volumeName;
	private String volumeKey;
    private String location;
    private boolean isUpdating;
    private BookmarkDataHelper dbHelper;
    /**
     * One Bookmark instance is reused for every save. Its id decides whether a click updates the
     * row or inserts a new one.
     */
    private final Bookmark mark2add = new Bookmark();

    @Override
	public void onConfigurationChanged(@NonNull Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
			@SuppressWarnings("unused")
			int chapterIndex = getResources().getConfiguration().orientation;
		}
    }
    
    /**
     * btnView must be a Button, since it is cast and then relabelled and disabled.
     */
    public void onClickSaveOrUpdateBookmark(View btnView) {
        Button btnSaveMark = (Button) btnView;
        EditText markEdit = findViewById(R.id.mark_tags);
        isUpdating = false;
        tryToHideSoftInput(btnSaveMark);
        final Resources resources = getResources();
        try {
        	mark2add.setVolume(volumeKey + " " + volumeName);
        	// A location of "3:16" gives chapter 3 and subchapter 16, while "3" alone gives
        	// subchapter 1. A non-numeric part throws NumberFormatException, and the catch below
        	// shows the failure dialog.
        	String[] pair = location.split(":");
        	mark2add.setChapter(Integer.parseInt(pair[0]));
        	if (pair.length > 1)
        		mark2add.setSubchapter(Integer.parseInt(pair[1]));
        	else
        		mark2add.setSubchapter(1);
    		// Removes CR and LF and collapses runs of spaces. For example "a  \n  b" becomes "a
    		// b" and then "a b", so neither part keeps a triple space.
    		String markText = ((TextView) findViewById(R.id.markContent)).getText().toString().trim();
			markText =  markText.replace("\r", "");
			markText =  markText.replace("\n", "");
			markText = markText.replaceAll(" {2,}", " ");
    		String tagText = markEdit.getText().toString().trim();
			tagText =  tagText.replace("\r", "");
			tagText =  tagText.replace("\n", "");
			tagText = tagText.replaceAll(" {2,}", " ");
    		// Three spaces join the verse and the tags. ActivityBookMarkEdit splits the stored
    		// content on this same separator, which works because the collapsing above leaves no
    		// other triple space.
    		markText += "   " + tagText;
    		mark2add.setContent(markText);
    		mark2add.setCreatedate(System.currentTimeMillis());

    		// After either branch the button stays disabled until the tag watcher re-enables it,
    		// so repeated clicks cannot save twice without an edit.
    		if (mark2add.getId() > -1) {
        		dbHelper.updateMark(mark2add);
                btnSaveMark.setEnabled(false);
                btnSaveMark.setText(getString(R.string.title_update));
                Toast.makeText(getApplicationContext(), resources.getString(R.string.msg_bookmark_modified),Toast.LENGTH_SHORT).show();
    		}
    		else {
                dbHelper.insertTask(mark2add);
                btnSaveMark.setEnabled(false);
                Toast.makeText(getApplicationContext(), resources.getString(R.string.msg_bookmark_added),Toast.LENGTH_SHORT).show();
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
        // The home/up button finishes the activity, then still falls through to the superclass
        // handler.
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
		// requireNonNull throws if the current theme provides no action bar.
		Objects.requireNonNull(getSupportActionBar()).setDisplayShowTitleEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.mark_add);

        // The extras, and the "text" extra in particular, must be present; a null here fails at
        // the matcher or the getString calls.
        Bundle bundle = getIntent().getExtras();
        volumeName = bundle.getString("volume");
		volumeKey = bundle.getString("volumekey");
		isUpdating = bundle.getBoolean("updating");
        String markText = (String) bundle.get("text");

		// get location
		Matcher matcher =  Consts.PATTERN_LOCATION.matcher(markText);
		// On a match, location is the matched text trimmed and the verse is whatever follows it.
		// Without a match, the code falls back to "1:1" and calls finish(), but the rest of
		// onCreate still runs.
		if (matcher.find()) {
			location = matcher.group().trim();
			markText = markText.substring(matcher.end()).trim();
		} else {
			location = "1:1";
			markText = markText.trim();
			finish();
		}

		TextView headView = findViewById(R.id.markIndex);
  	  	TextView contentTextView = this.findViewById(R.id.markContent);
  	  	EditText tagsEdit = findViewById(R.id.mark_tags);

  	  	headView.setText(String.format("%s %s", Utils.getBookName(this, volumeKey), location));
  	  	contentTextView.setText(markText);

  	  	final Button btnsaveMark = findViewById(R.id.btnSaveMark);
  	    // After a save disables the button, editing the tags enables it again, relabels it as
  	    // update and sets isUpdating.
  	    tagsEdit.addTextChangedListener(new TextWatcher() {
  			@Override
  			public void afterTextChanged(Editable s) {
  				if (!btnsaveMark.isEnabled()) {
  					btnsaveMark.setEnabled(true);
  					btnsaveMark.setText(getString(R.string.title_update));
  					isUpdating = true;
                }
  			}
  			@SuppressWarnings("unused") @Override
  			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
  			@SuppressWarnings("unused") @Override
  			public void onTextChanged(CharSequence s,int start, int before, int count) { }
  		});

		btnsaveMark.setText(getResources().getString(R.string.title_save));
        final Button btnSave2List = findViewById(R.id.btnSaveMark2List);
        // Hides the keyboard, opens the bookmark list and closes this screen.
        btnSave2List.setOnClickListener(view -> {
            tryToHideSoftInput(btnSave2List);
            startActivity(new Intent(ActivityBookMarkAdder.this, ActivityBookMarkList.class));
            finish();
        });

		// The helper is opened last in onCreate and is released in onDestroy.
		dbHelper = new BookmarkDataHelper(this);
	}

	@SuppressWarnings("unused")
	@Override
	protected void onDestroy() {
        // Errors from closing are only printed, so super.onDestroy always runs.
        if (dbHelper != null)
            try {
                dbHelper.close();
            } catch (Exception e) {
                e.printStackTrace();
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
