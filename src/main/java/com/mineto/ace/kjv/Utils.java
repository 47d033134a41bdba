/*
 * Static helpers with no shared state. One reads a text asset line by line; the others build the
 * combined book-name list from two string arrays and pick a name by its 1-based book number.
 */
package com.mineto.ace.kjv;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Helpers shared by the screens and widgets: asset lines and book names.
 */
public class Utils {

	/**
	 * Every line of the asset in the given encoding; an unreadable asset gives the lines read so
	 * far.
	 */
	public static List<String> getAssetFileLines(Context context, String asset, String encoding) {
		List<String> lines = new ArrayList<>();
		// try-with-resources closes the reader whether reading succeeds or fails.
		try (BufferedReader br = new BufferedReader(new InputStreamReader(context.getAssets().open(asset), encoding))) {
			String line;
			while ((line = br.readLine()) != null) {
				lines.add(line);
			}
		} catch (IOException e) {
			// The error is only printed, so callers get a shorter or empty list rather than an
			// exception.
			e.printStackTrace();
		}
		return lines;
	}

	/**
	 * A new list of every book name, the old volumes followed by the new volumes.
	 */
	public static List<String> getBookNameList(Context context) {
		// The copy into an ArrayList lets addAll below and callers grow the list; Arrays.asList
		// alone is fixed-size.
		List<String> names = new ArrayList<>(Arrays.asList(context.getResources().getStringArray(R.array.old_volumes)));
		names.addAll(Arrays.asList(context.getResources().getStringArray(R.array.new_volumes)));
		return names;
	}

	/**
	 * The name of the 1-based book number in key, so "05" and "5" both give the fifth book.
	 */
	public static String getBookName(Context context, String key) {
		// A non-numeric key throws NumberFormatException, and "0" or a number past the last book
		// throws IndexOutOfBoundsException.
		return getBookNameList(context).get(Integer.parseInt(key.trim()) - 1);
	}
}
