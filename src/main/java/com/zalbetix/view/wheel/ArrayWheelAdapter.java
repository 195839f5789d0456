/*
 * Keeps the caller's array itself, so later edits show on the wheel; a null element yields null
 * text, which WheelView leaves undrawn.
 */
package com.zalbetix.view.wheel;

/**
 * Wheel items taken from an array; each shows as its toString().
 */
public class ArrayWheelAdapter<T> implements WheelAdapter {

	private T[] items;

	public ArrayWheelAdapter(T[] items) {
		this.items = items;
	}

	@Override
	public int getItemsCount() {
		return items.length;
	}

	@Override
	public String getItem(int index) {
		T item = items[index];
		return item == null ? null : item.toString();
	}
}
