/*
 * Loads one book's text from an asset file named by key, splits it into verse entries, and tracks
 * which chapter is being shown. readBibleVerses fills xs; setChapterIndex, movePrevious and
 * moveNext binary-search xs for a chapter's first verse and set indexForCurrentChapter.
 * fetchListForChapter then collects entries from that index until the chapter text changes, and
 * records indexForNextChapter, which moveNext reads. readBibleVerses must run first, because the
 * searches read xs and fetchListForChapter reloads using the activity that readBibleVerses saved.
 */
package com.mineto.ace.kjv;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * read verses from bible file. 
 *
 */
public class ActivityDataMain {

    public int chapter;
    public int indexForCurrentChapter;
    public int indexForNextChapter;
    public String key;
    public String[] xs;
    private ActivityMain activity;

    void readBibleVerses(ActivityMain activity) {
        this.activity = activity;
        String inputStreamEncoding = activity.getResources().getString(R.string.encoding);
        // A null or blank key falls back to "01", so the file opened is "01.txt".
        if (key == null || key.trim().equalsIgnoreCase("")) {
            key = "01";
        }

        InputStream is = null;
        InputStreamReader isr  = null;
        BufferedReader br = null;
        StringBuilder linesb = new StringBuilder();
        try {
            String file = key + ".txt"; // "key" as file name.
            is = activity.getAssets().open(file);
            isr = new InputStreamReader(is, inputStreamEncoding);
            br = new BufferedReader(isr, 10240);
            String line = null;
            // readLine drops line terminators and lines are joined with no separator, so the split
            // below relies on double whitespace inside the text itself.
            while ((line = br.readLine()) != null){ linesb.append(line); }
        } catch (Exception e) {
            e.printStackTrace();
        } finally{
            // If open failed, these readers are still null and the NullPointerException from close
            // is swallowed.
            try { br.close(); } catch (Exception e) {}
            try { isr.close(); } catch (Exception e) {}
            try { is.close(); } catch (Exception e) {}
        }

        // With two characters or fewer read, xs keeps whatever it held before, possibly null.
        if (linesb.length() > 2) {
        	// Splits on two consecutive whitespace characters, e.g. "1:1 In the beginning...  1:2
        	// And the earth..." gives two entries.
        	xs = linesb.toString().split("\\s\\s");
            linesb.setLength(0);
        }
    }

    private void setChapterSubIndex(final int targetChapter, int subchapter) {
        // The trailing space lets the comparator find the end of the "chapter:verse" prefix, e.g.
        // chapter 3 gives "3:1 ".
        String target = "" + targetChapter + ":" + subchapter + " ";
        // Arrays.binarySearch needs xs sorted by chapter and then verse; entries lacking a space
        // or a colon compare as smaller, and a non-numeric prefix throws NumberFormatException,
        // which callers catch.
        int tindex = Arrays.binarySearch(xs, target, new Comparator<String>() {
		
			@Override
			public int compare(String lhs, String rhs) {
				int i;
				int ileftSpace = lhs.indexOf(" ");
				if(ileftSpace < 0) {
					return -1;
				}
				int irightSpace = rhs.indexOf(" ");
				if(irightSpace < 0) {
					return 1;
				}
				String leftSub = lhs.substring(0, ileftSpace); // like
				// 1:32
				int ileftColon = leftSub.indexOf(":");
				if(ileftColon < 0) {
					return -1;
				}
				String rightSub = rhs.substring(0, irightSpace); // like
				// 1:32
				int irightColon = rightSub.indexOf(":");
				if(irightColon < 0) {
					return 1;
				}

				int leftchapter = Integer.parseInt(leftSub.substring(0, ileftColon)); // 1
				int rightchapter = Integer.parseInt(rightSub.substring(0, irightColon)); // 1
				// Same chapter compares verses numerically, e.g. "1:32" against "1:5" gives 27, so
				// "1:32" sorts after "1:5".
				if (leftchapter == rightchapter) {
					int leftVerse = Integer.parseInt(leftSub.substring(ileftColon + 1)); // 32
					int rightVerse = Integer.parseInt(rightSub.substring(irightColon + 1)); // 32
					i = leftVerse - rightVerse;
				} else {
					i = leftchapter - rightchapter;
				}
				return i;
			}
		});
        // A miss returns a negative insertion point and leaves both chapter and the index
        // unchanged.
        if(tindex > -1) {
        	indexForCurrentChapter = tindex;
        	chapter = targetChapter;
        }
    }


    void setChapterIndex(ActivityMain activity, int chapter) {
        try {
        	setChapterSubIndex(chapter, 1);
        } catch (Exception e) {
            indexForCurrentChapter = 0;
        }
    }

    void setChapterIndex(ActivityMain activity, String currentChapterString) {
    	try {
    		// chapter is set before the search, so on a miss it holds the requested number while
    		// indexForCurrentChapter keeps its old value.
    		this.chapter = Integer.parseInt(currentChapterString);
    		setChapterSubIndex(this.chapter, 1);
    	} catch (Exception e) {
    		indexForCurrentChapter = 0;
    	}
    }

    public void movePrevious() {
    	// Only moves back when not already at the first entry; on a miss chapter stays
    	// decremented.
    	if(indexForCurrentChapter > 0) {
    		this.chapter--;
    		try {
            	setChapterSubIndex(this.chapter, 1);
            } catch (Exception e) {
                indexForCurrentChapter = 0;
            }
    	}
    }

    public void moveNext() {
    	// indexForNextChapter is set by fetchListForChapter and equals xs.length after the last
    	// chapter.
    	if(this.indexForNextChapter < xs.length) {
    		this.chapter++;
    		try {
            	setChapterSubIndex(this.chapter, 1);
            } catch (Exception e) {
                indexForCurrentChapter = 0;
            }
    	}

    }

	List<String> fetchListForChapter() {
		if(xs == null || xs.length == 0) {
			readBibleVerses(activity);
		}
		List<String> listcontent = new ArrayList<String>();
		String chapter = null;
		// Scans forward from the current chapter's first verse.
		for(int i = this.indexForCurrentChapter; i < xs.length; i++) {
			String one = xs[i];
			int iSpace = one.indexOf(" ");
			// This reduces to iSpace >= 0, so entries without a space are skipped.
			if((iSpace >= 0 || chapter != null) && (iSpace >= 0 || chapter == null)) {
				if(iSpace >= 0 && chapter == null) {
					String location = one.substring(0, iSpace);
					String[] ss = location.split(":");
					if(ss.length > 1) {
						// The text before the colon becomes the chapter marker, e.g. "3" for "3:16
						// ...".
						chapter = ss[0]; // the first part.
						listcontent.add(one);
					}
				} else if(iSpace >= 0 && chapter != null) {
					// check whether finish for this chapter.
					if(one.startsWith(chapter)) {
						listcontent.add(one);
					} else {
						// finish
						this.indexForNextChapter = i;
						return listcontent;
					}
				}
			}
		}
		// The book's last chapter runs to the end, so there is no next chapter to move to.
		this.indexForNextChapter = xs.length;
		return listcontent;
	}

}
