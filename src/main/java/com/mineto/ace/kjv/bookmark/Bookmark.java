/*
 * Holds one bookmarked verse: a volume string, chapter and verse numbers, its text, a note, and
 * id, creation time and selection fields. Equality, hashing and ordering use only volume, chapter
 * and subchapter. Ordering reads the leading word of volume as an integer. The id starts at -1
 * until setId is called.
 */
package com.mineto.ace.kjv.bookmark;

import java.io.Serializable;

/**
 * 书签
 *
 */
public class Bookmark implements Comparable<Bookmark>,Serializable {
	private static final long serialVersionUID = 7692404937877079687L;

	private String volume, content;
	private int chapter, subchapter;
	private long id = -1, createdate;
	private String note;
	private boolean selected = false;

	public Bookmark() {
	}

	public Bookmark(String volume) {
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public boolean isSelected() {
		return this.selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	@Override
	public boolean equals(Object paramObject) {
		if (!(paramObject instanceof Bookmark))
			return false;
		if (this == paramObject)
			return true;
		Bookmark bookmark = (Bookmark) paramObject;
		// Content, note, id, date and selection are ignored; two bookmarks of the same verse are
		// equal.
		return (this.volume.equals(bookmark.volume)
				&& this.chapter==bookmark.chapter
				&& this.subchapter==bookmark.subchapter);

	}

	@Override
	public int hashCode() {
		// Equal fields give the same concatenated string and so the same hash; overlaps such as
		// "Gen", 1, 12 and "Gen", 11, 2 both hashing "Gen112" only cost a collision.
		return (this.volume + this.chapter + this.subchapter).hashCode();
	}

	@Override
	public String toString() {
		return volume + "  " + chapter + ":" + subchapter + "  " + content;
	}

	/**
	 * 章
	 */
	public int getChapter() {
		return this.chapter;
	}

	public long getCreatedate() {
		return this.createdate;
	}

	public long getId() {
		return this.id;
	}

	/**
	 * 节
	 */
	public int getSubchapter() {
		return this.subchapter;
	}

	public String getContent() {
		return this.content;
	}

	public String getVolume() {
		return this.volume;
	}

	public void setChapter(int chapter) {
		this.chapter = chapter;
	}

	public void setCreatedate(long createdate) {
		this.createdate = createdate;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setSubchapter(int subchapter) {
		this.subchapter = subchapter;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setVolume(String volume) {
		this.volume = volume;
	}

	/**
	 * 获取卷的Key: volume中第一个空格之前的部分, 没有空格时返回volume本身
	 */
	public String getKey() {
		// Example: "01 Genesis" gives "01"; a volume with no space, or a null or blank one, is
		// returned unchanged.
		if(this.volume != null && !this.volume.trim().equalsIgnoreCase("")){
			String key = this.volume.trim();
			int index = key.indexOf(" ");
			if (index > -1) {
				return key.substring(0, index).trim();
			}
		}
		return this.volume;
	}

	@Override
	public int compareTo(Bookmark bookmark) {

		int result = 0;

		String v1 = getKey();
		String v2 = bookmark.getKey();
		if (v1 != null && v2 != null){
			// Both keys must be decimal integers or parseInt throws NumberFormatException; parsing
			// makes "10" sort after "9".
			result = Integer.parseInt(v1) - Integer.parseInt(v2);
			if (result != 0) return result;

			result = getChapter() - bookmark.getChapter();
			if (result != 0) return result;

			return getSubchapter() - bookmark.getSubchapter();
		}else{
			// When either key is null the volume is ignored and only chapter, then verse, decide
			// the order.
			result = getChapter() - bookmark.getChapter();
			if (result != 0) return result;

			return getSubchapter() - bookmark.getSubchapter();
		}

	}

	/**
	 * Kept apart from volume and not used by equals, hashCode or compareTo.
	 */
	private String volumeName;
	public String getVolumeName() {
		return volumeName;
	}

	public void setVolumeName(String volumeName) {
		this.volumeName = volumeName;
	}
}
