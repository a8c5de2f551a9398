/*
 * Accumulates lines in memory, each ended by one newline, so a converter's whole output can be
 * read back with toString.
 */
package rentefen;

/**
 * Collects the lines that a converter writes, so that they can be shown and saved as one text.
 */
public class StringBufferOutput {

	private final StringBuffer buffer = new StringBuffer();

	/**
	 * Appends the given text and a line break.
	 */
	public void println(String line) {
		buffer.append(line).append('\n');
	}

	/**
	 * Returns all that was written so far.
	 */
	@Override
	public String toString() {
		return buffer.toString();
	}
}
