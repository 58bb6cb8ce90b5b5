package com.raldanix.social;

/**
 * One row of the applications list: an icon and a text, both resource ids.
 */
public class ApplicationsListItem {
	private int iconId;
	private int textId;

	public ApplicationsListItem(int iconId, int textId) {
		this.iconId = iconId;
		this.textId = textId;
	}

	public int getIconId() {
		return iconId;
	}

	public int getTextId() {
		return textId;
	}
}
