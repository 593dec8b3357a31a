package bain.a;

/**
 * A named entry kept by ar: a text and its data. A byte[] data is stored unless type is 1.
 */
public class DataEntry {
	public String name;
	public String text;
	public Object data;
	public int type;
}
