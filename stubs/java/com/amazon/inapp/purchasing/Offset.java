package com.amazon.inapp.purchasing;

/**
 * Stand-in for the Amazon SDK's updates offset: a position in the stand-in store's purchase log.
 */
public final class Offset {
	public static final Offset BEGINNING = new Offset(0);

	final int position;

	Offset(int position) {
		this.position = position;
	}

	public static Offset fromString(String text) {
		return new Offset(Integer.parseInt(text));
	}

	@Override
	public String toString() {
		return Integer.toString(position);
	}
}
