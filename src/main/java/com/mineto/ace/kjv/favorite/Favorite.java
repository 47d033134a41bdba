/*
 * Holds one saved verse reference: a volume code, chapter and subchapter that identify it, a row
 * id, the display name of the volume and the saved text. Equality and hashing use only volume,
 * chapter and subchapter, so two objects with different ids or content still compare equal. The
 * toString variants format either the volume code or its display name.
 */
package com.mineto.ace.kjv.favorite;

public class Favorite {
	private int chapter;
	private int subchapter;
	private long id;
	/**
	 * Volume code as stored in the table; volumeName holds the display name looked up from it.
	 */
	private String volume;
	private String volumeName;
	private String content;

	public int getChapter() {
		return chapter;
	}

	public long getId() {
		return id;
	}

	public int getSubchapter() {
		return subchapter;
	}

	public String getContent() {
		return content;
	}

	public String getVolume() {
		return volume;
	}

	public void setChapter(int chapter) {
		this.chapter = chapter;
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

	public String getVolumeName() {
		return volumeName;
	}

	public void setVolumeName(String volumeName) {
		this.volumeName = volumeName;
	}

	public String toString() {
		return String.format("%s %d:%d %s", volume, chapter, subchapter,
				content);
	}
	public String toStringWithoutVolume() {
		return String.format("%d:%d  %s", chapter, subchapter,
				content);
	}

	public String toStringExtraSubject() {
		return String.format("%s %d:%d", volumeName, chapter, subchapter);
	}

	public String toStringExtraContent() {
		return String.format("%s %d:%d %s",volumeName, chapter, subchapter,
				content);
	}

	/**
	 * Ignores id and content, so a lookup such as List.contains matches any saved copy of the same
	 * verse.
	 */
	public boolean equals(Object obj) {
		if (obj instanceof Favorite) {
			Favorite o = (Favorite) obj;
			return volume.equals(o.volume) && chapter == o.chapter
					&& subchapter == o.subchapter;
		} else {
			return false;
		}
	}

	public int hashCode() {
		// The fields that equals compares, so equal favorites share a hash code.
		return String.format("%s %d:%d", volume, chapter, subchapter).hashCode();
	}
}
