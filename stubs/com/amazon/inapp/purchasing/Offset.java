// Stand-in for the Amazon in-app purchasing SDK's position in the pages of purchase updates.
package com.amazon.inapp.purchasing;

public class Offset {
	public static final Offset BEGINNING = new Offset(0);
	/** Index of the first receipt of the page. */
	final int index;

	Offset(int index) {
		this.index = index;
	}

	@Override
	public String toString() {
		return String.valueOf(index);
	}
}
