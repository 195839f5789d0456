package com.zalbetix.view.wheel;

/**
 * The items a WheelView shows.
 */
public interface WheelAdapter {

	/** Number of items. */
	public int getItemsCount();

	/** Text of the item at index. */
	public String getItem(int index);
}
