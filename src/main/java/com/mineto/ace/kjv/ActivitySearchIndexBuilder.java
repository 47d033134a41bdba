/*
 * Builds the verse search database. A background task reads 66 numbered text assets and splits
 * each one into verses. It inserts one row per verse into the verse table and then has the helper
 * populate the full-text index. Two shared-preference flags track progress: all_books_inserted
 * records that a full insert finished, so a rerun after an interrupted insert wipes and refills
 * the tables, and index_created_by_f18 is cleared when the screen opens and set again only in
 * onPostExecute. The progress bar moves one step per non-empty book, and the activity closes
 * itself when the task ends or its button is pressed.
 */
package com.mineto.ace.kjv;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;

import com.mineto.ace.kjv.search.SearchDbHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;

public class ActivitySearchIndexBuilder extends ActionBarThemeActivity {
    public static final String COLUMN_id = "_id";
    public static final String COLUMN_book = "book";
    public static final String COLUMN_chapter = "chapter";
    public static final String COLUMN_subchapter = "subchapter";
    public static final String COLUMN_bookname = "bookname";
    public static final String COLUMN_verse = "verse";
    public static final String TAG = "SearchIndexBuilder";

    private Button btnReturn;
    private ProgressBar pb;
    /**
     * The field is static, so every instance of the activity shares it. Each onCreate replaces it
     * with a new task, and onDestroy cancels whichever task it holds at that moment.
     */
    public static AsyncTask<Void,String,Void> task;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.buildindex);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The flag is cleared before the build starts so it stays false if the screen is closed or
        // the task is cancelled; only onPostExecute sets it back to true.
        setSearchIndexStatus(false);
        btnReturn = findViewById(R.id.btn_index_return);
        btnReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        pb = findViewById(R.id.index_progress);
        // The bar starts at 5 and onPreExecute moves it to 12. Each book adds one, so 66 books
        // reach 78, and onPostExecute sets 99 just before closing.
        pb.setMax(100);
        pb.setProgress(5);
        final SearchDbHelper dbHelper = new SearchDbHelper(ActivitySearchIndexBuilder.this, "bibleverses", null);
        task = new AsyncTask<Void, String, Void>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                pb.setProgress(12);
            }

            @Override
            protected void onProgressUpdate(String... values) {
                super.onProgressUpdate(values);
                pb.setProgress(pb.getProgress()+1);
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                pb.setProgress(pb.getMax()-1);
                setSearchIndexStatus(true);
                ActivitySearchIndexBuilder.this.finish();
            }

            @Override
            protected Void doInBackground(Void... params) {
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                ArrayList<String> allBooks = new ArrayList<String>();
                // Old volumes come before new ones, so list index 0 is book 1 and index 65 is book
                // 66. insertAllBooks depends on this order to pair each file with its name.
                allBooks.addAll(Arrays.asList(getResources().getStringArray(R.array.old_volumes)));
                allBooks.addAll(Arrays.asList(getResources().getStringArray(R.array.new_volumes)));
                // A positive count means an earlier run inserted rows. Those rows are kept only if
                // the all_books_inserted flag says that run completed.
                int verseCount = dbHelper.selectVerseCount();
                if (verseCount> 0) {
                    Log.d(TAG,"verse count "+verseCount);
                    // Existing rows from an incomplete insert are dropped and rebuilt
                    if (!getSharedPreferences(getString(R.string.preference_name),Context.MODE_PRIVATE).getBoolean("all_books_inserted",false)) {
                        dbHelper.deleteTables();
                        insertAllBooks(db,allBooks);
                        setInsertAllBooks(true);
                    }
                } else {
                    insertAllBooks(db,allBooks);
                    setInsertAllBooks(true);
                }
                // This runs on every pass, whether the rows were kept or just inserted.
                dbHelper.populateFTS();
                setInsertAllBooks(true);
                dbHelper.close();
                return null;
            }

            private void insertAllBooks(final SQLiteDatabase db,ArrayList<String> allBooks) {
                int bookNumber = 1;
                for (int book_id = 0; book_id < 66; book_id++) {
                    bookNumber = book_id+1;
                    // The book number is zero-padded to two digits: book 7 reads 07.txt and book
                    // 12 reads 12.txt.
                    final String file_name = (bookNumber < 10 ? "0": "")+bookNumber+".txt";
                    final String bookname = allBooks.get(book_id);
                    Log.d(TAG,"bookname "+bookname);
                    final AssetManager am = getAssets();
                    StringBuilder sb = new StringBuilder(1024*10);
                    try {
                        InputStream is = am.open(file_name);
                        InputStreamReader isr = new InputStreamReader(is,getString(R.string.encoding));
                        BufferedReader br = new BufferedReader(isr,1024*10);
                        String s = null;
                        // readLine drops line terminators, and lines are joined with nothing
                        // between them, so verse breaks have to come from the two-whitespace
                        // separators inside lines.
                        while((s = br.readLine())!=null) {
                            sb.append(s);
                        }
                        br.close();
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                    }
                    if (sb.length() > 2) {
                        String volume = sb.toString();
                        sb.setLength(0);
                        // Verses are separated by two whitespace characters; the first chunk is skipped
                        String[] verselines = volume.split("\\s\\s");
                        try {
                            // Each book gets its own transaction. If any chunk fails to parse (no
                            // space, or no colon in the reference), the exception skips
                            // setTransactionSuccessful, so endTransaction rolls back that whole
                            // book while later books still load.
                            db.beginTransaction();
                            for (int i = 1; i < verselines.length; i++) {
                                String line = verselines[i];
                                // Worked example: for the chunk 12:4 And he said, the space is at
                                // index 4, so number is 12:4, chapter is 12 and subchapter is 4.
                                // The verse keeps its leading space and is stored as " And he
                                // said".
                                int index = line.indexOf(' ');
                                String number = line.substring(0,index);
                                final String chapter=number.split(":")[0];
                                final String subchapter=number.split(":")[1];
                                String verse = line.substring(index);
                                ContentValues values = new ContentValues();
                                // The book number is 1-based, matching the asset file name.
                                values.put(COLUMN_book, book_id+1);
                                values.put(COLUMN_chapter, chapter);
                                values.put(COLUMN_subchapter, subchapter);
                                values.put(COLUMN_bookname, bookname);
                                values.put(COLUMN_verse, verse);
                                db.insert("tableverse", null, values);
                            }
                            db.setTransactionSuccessful();
                            Log.d("createsearchindex","insert table verse for book "+bookname);
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            db.endTransaction();
                        }
                        // Progress is sent after the transaction whether or not it committed.
                        // onProgressUpdate ignores the values and adds one to the bar.
                        publishProgress();
                    }
                }
            }
        };
        task.execute();
    }

    /**
     * apply writes asynchronously, so the flag is visible in memory at once but may not yet be on
     * disk if the process dies right after.
     */
    private void setInsertAllBooks(boolean insertAllBooks) {
        SharedPreferences prefs = getSharedPreferences(getString(R.string.preference_name),Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("all_books_inserted",insertAllBooks);
        editor.apply();
    }

    private void setSearchIndexStatus(boolean status) {
        SharedPreferences prefs = getSharedPreferences(getString(R.string.preference_name), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("index_created_by_f18",status);
        editor.apply();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        try {
            // Only a running task is cancelled, with interruption allowed. A cancelled task never
            // reaches onPostExecute, so it neither sets the index flag nor calls finish. Any
            // exception here is ignored so that super.onDestroy still runs.
            if (task!=null && task.getStatus().equals(AsyncTask.Status.RUNNING)) {
                task.cancel(true);
            }
        } catch (Exception e) {
        }
        super.onDestroy();
    }
}
