package bain.a;

/**
 * The items that ar.count indexes.
 */
public final class Choices {
	private static final String[] items = {"First", "Second", "Third"};

	public static final String[] getItems() {
		return items;
	}
}
