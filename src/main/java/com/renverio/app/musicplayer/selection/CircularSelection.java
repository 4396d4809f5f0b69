package com.renverio.app.musicplayer.selection;

/**
 * Represents a repeating list of items, so that if the last item was selected and next() is called, the first item is selected.
 */
public class CircularSelection<T> {
	private int index = 0;
	private final T[] items;

	/**
	 * The index is stored as given and not checked; only setIndex() clamps and wraps it.
	 */
	public CircularSelection(T[] items, int index) {
		this.items = items;
		this.index = index;
	}

	public int getIndex() {
		return index;
	}

	public T getCurrent() {
		return items[index];
	}

	public void next() {
		index = (index + 1) % items.length;
	}

	/**
	 * Negative values become 0 and larger ones wrap: with 3 items, 5 becomes 2 and -4 becomes 0.
	 */
	public void setIndex(int index) {
		this.index = index;
		if (index < 0) {
			this.index = 0;
		}
		this.index = this.index % items.length;
	}
}
