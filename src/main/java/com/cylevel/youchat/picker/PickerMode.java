/*
 * Lists the picker modes, each fixing the most items that can be picked, whether only confirmed
 * entries count, the showMuc flag, and the request code for its result.
 */
package com.cylevel.youchat.picker;

public enum PickerMode {
	/**
	 * Arguments run maxItems, confirmedOnly, showMuc, requestCode, in a different order from the
	 * fields; INVITE allows 499 items and uses request code 442.
	 */
	INVITE(499, true, false, 442),
	FORWARD(10, true, true, 7),
	SHARE_CONTACT(10, true, true, 7),
	SHARE_MEDIA(10, true, true, 2),
	SEND_CONTACT(5, false, false, 8),
	SEND_FAVORITE(10, true, true, 1),
	SEND_MULTIPLE_FAVORITE(10, true, true, 2);

	private int maxItems;
	private int requestCode;
	private boolean confirmedOnly;
	private boolean showMuc;


	PickerMode(int maxItems, boolean confirmedOnly, boolean showMuc, int requestCode) {
		this.maxItems = maxItems;
		this.confirmedOnly = confirmedOnly;
		this.showMuc = showMuc;
		this.requestCode = requestCode;
	}

	public int getMaxItems() {
		return maxItems;
	}

	public int getRequestCode() {
		return this.requestCode;
	}

	public boolean isConfirmedOnly() {
		return confirmedOnly;
	}

	public boolean isShowMuc() {
		return showMuc;
	}
}
