/*
 * Drives MeCoSimDaikonGUI end to end through main and its buttons, checking the files, printed
 * text and text areas it leaves. Helpers write small traces in a temporary folder, find components
 * by walking the window tree, and click on the event thread.
 */
package rentefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MeCoSimDaikonGUITest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private File trace(String name, String... multisets) throws Exception {
		StringBuilder text = new StringBuilder();
		// Each multiset becomes its own configuration with one cell labelled 1, so objects appear
		// as variables like a_1.
		for (int i = 0; i < multisets.length; i++)
			text.append("CONFIGURATION: " + i + "\nCELL ID: 1, Label: 1, Charge: 0\nMultiset: "
					+ multisets[i] + "\n");
		File file = folder.newFile(name);
		Files.writeString(file.toPath(), text);
		return file;
	}

	/** Starts the window as main does and waits until its batch run is over. */
	private static MeCoSimDaikonGUI start(File trace) throws Exception {
		MeCoSimDaikonGUI.main(new String[] { trace.getPath() });
		// An empty task run with invokeAndWait returns only once every event queued before it has
		// been handled.
		SwingUtilities.invokeAndWait(() -> {});
		for (Frame frame : Frame.getFrames())
			if (frame instanceof MeCoSimDaikonGUI && frame.isDisplayable())
				return (MeCoSimDaikonGUI) frame;
		throw new AssertionError("no window");
	}

	private static <T extends Component> T find(Container root, Class<T> type, String text) {
		for (Component c : root.getComponents()) {
			// The AbstractButton cast runs only when text is given, so text matching suits button
			// types only; with null the first depth-first match wins.
			if (type.isInstance(c) && (text == null || text.equals(((AbstractButton) c).getText())))
				return type.cast(c);
			T found = c instanceof Container ? find((Container) c, type, text) : null;
			if (found != null)
				return found;
		}
		return null;
	}

	/** Waits for a dialog that holds a component of the given type. */
	private static <T extends Component> T inDialog(Class<T> type) throws Exception {
		// Polls every 100 ms for about ten seconds; the sleep sits in the update part so it
		// follows each failed scan.
		for (int i = 0; i < 100; i++, Thread.sleep(100))
			for (Window window : Window.getWindows())
				if (window instanceof JDialog && window.isShowing() && find(window, type, null) != null)
					return find(window, type, null);
		throw new AssertionError("no dialog with a " + type.getSimpleName());
	}

	private static void click(MeCoSimDaikonGUI gui, String text, boolean wait) throws Exception {
		AbstractButton button = find(gui, AbstractButton.class, text);
		// invokeLater keeps the test thread free when the click opens a modal dialog, which would
		// block until closed; such clicks pass wait as false.
		SwingUtilities.invokeLater(() -> button.doClick());
		if (wait)
			SwingUtilities.invokeAndWait(() -> {});
	}

	@Test
	public void batchRunWritesTraceAndInvariantsBesideTheTrace() throws Exception {
		PrintStream console = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			MeCoSimDaikonGUI gui = start(trace("run.trace", "a*2, b", "a*2, b*3"));
			assertTrue(new File(folder.getRoot(), "run.dtrace").exists());
			String invariants = Files.readString(new File(folder.getRoot(), "run.inv").toPath());
			// Samples a=2,2 and b=1,3 give a constant for a_1 and a range for b_1.
			assertTrue(invariants, invariants.contains("a_1 == 2\nb_1 >= 1\nb_1 <= 3"));
			assertTrue(printed.toString().contains("a_1 == 2"));
			gui.dispose();
		} finally {
			System.setOut(console);
		}
	}

	@Test
	public void browseConvertRunDaikonAndReloadThroughTheButtons() throws Exception {
		MeCoSimDaikonGUI gui = start(trace("first.trace", "a"));
		File second = trace("second.trace", "a*3, b", "a*2, b*2");
		click(gui, "Browse", false);
		JFileChooser chooser = inDialog(JFileChooser.class);
		SwingUtilities.invokeAndWait(() -> {
			chooser.setSelectedFile(second);
			chooser.approveSelection();
		});
		SwingUtilities.invokeAndWait(() -> {});
		String text = gui.getInputta().getText();

		// Run Daikon at this point is expected to show a message dialog; it is closed by disposing
		// its window rather than pressing a button.
		click(gui, "Run Daikon", false);
		JOptionPane message = inDialog(JOptionPane.class);
		SwingUtilities.invokeAndWait(() -> SwingUtilities.getWindowAncestor(message).dispose());

		click(gui, "Convert", true);
		File dtrace = new File(folder.getRoot(), "second.dtrace");
		assertEquals(Files.readString(dtrace.toPath()), gui.getInputta().getText());
		click(gui, "Run Daikon", true);
		// Samples (a, b) of (3, 1) and (2, 2) give a_1 >= b_1.
		assertTrue(gui.getDaikonta().getText().contains("a_1 >= b_1"));
		click(gui, "Reload File", true);
		assertEquals(text, gui.getInputta().getText());
		assertTrue(find(gui, AbstractButton.class, "Convert") != null);
		gui.dispose();
	}
}
