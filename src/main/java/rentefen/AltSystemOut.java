/*
 * Duplicates standard output: the constructor puts this stream in place of System.out, and every
 * write goes on to the previous stream and, after setTextAreaOutEnabled(true), is also appended as
 * text to the JTextArea.
 */
package rentefen;

import java.io.PrintStream;

import javax.swing.JTextArea;

/**
 * Stands in for System.out: what is printed still reaches the console, and while text area output
 * is enabled it is also appended to the given text area.
 */
public class AltSystemOut extends PrintStream {

	private final JTextArea textArea;
	private boolean textAreaOutEnabled = false;

	/**
	 * Wraps the current System.out and installs itself in its place.
	 */
	public AltSystemOut(JTextArea textArea) {
		super(System.out, true);
		this.textArea = textArea;
		System.setOut(this);
	}

	public void setTextAreaOutEnabled(boolean textAreaOutEnabled) {
		this.textAreaOutEnabled = textAreaOutEnabled;
	}

	@Override
	public void write(int b) {
		// Single bytes go through the array overload so the text area copy happens in one place.
		write(new byte[] { (byte) b }, 0, 1);
	}

	/**
	 * All printing reaches this method, whose bytes go to the console and, when enabled, to the
	 * text area.
	 */
	@Override
	public void write(byte[] buf, int off, int len) {
		super.write(buf, off, len);
		if (textAreaOutEnabled)
			textArea.append(new String(buf, off, len));
	}
}
