/*
 * Swing window that turns a P system trace exported by MeCoSim into a Daikon trace, runs Daikon on
 * it and keeps the invariants Daikon prints. Browse loads a file into the input area, Convert runs
 * TraceConverter over that text and writes a ".dtrace" file beside the source, Run Daikon passes
 * that file to Daikon.main and Save Invariants writes the output area to a chosen file. The State
 * flag traceReady and the field traceFileName carry a Browse or Convert result to Run Daikon.
 * Given a command-line argument, main repeats the whole chain without clicks and also writes a
 * ".inv" file. runDaikon needs createDaikonPanel to have run first, because it builds the
 * AltSystemOut that routes Daikon's printing into the output area.
 */
package rentefen;

import daikon.Daikon;

import rentefen.trace.TraceConverter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

public class MeCoSimDaikonGUI extends JFrame {

	private static final long serialVersionUID = 8828130369395932382L;
	private JTextField pathtf;
	private JFileChooser jfc;
	private JTextArea daikonta;
	private JTextArea inputta;
	private JTextArea daikontraceta;
	private JButton browseButton;
	private JButton daikonButton;
	private JButton convertButton;
	private JButton saveButton;
	private State state;
	/**
	 * Path handed to Daikon: a picked ".dtrace" file from Browse, or the file Convert wrote.
	 */
	private String traceFileName;
	private JLabel jLabelRight;
	private JLabel jLabelSouth;
	/**
	 * Bound to daikonta; capture is switched on only while runDaikon is inside Daikon.main.
	 */
	private AltSystemOut out;
	private static final int PADDING = 10;
	/**
	 * First command-line argument, or empty when none was given; main checks it to decide whether
	 * to do a batch run.
	 */
	private static String argg;

	private static void installLnF() {
		try {
			setDefaultLookAndFeelDecorated(true);
		} catch (Exception e) {
			// ignore error
		}
	}

	public JTextArea getDaikonta() {
		return daikonta;
	}

	public void setDaikonta(JTextArea daikonta) {
		this.daikonta = daikonta;
	}

	public JTextArea getInputta() {
		return inputta;
	}

	public void setInputta(JTextArea inputta) {
		this.inputta = inputta;
	}

	/**
	 * Instantiates a new MecoSim application.
	 */
	public MeCoSimDaikonGUI() {
		super("Daikon Utility");
		installLnF();
		// State and the file chooser are created before the panels, because the button listeners
		// built there read both.
		state = new State();
		initJfc();
		JSplitPane sp = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
		sp.setDividerLocation(320);
		sp.setLeftComponent(createInputPanel());
		sp.setRightComponent(createDaikonPanel());
		sp.setBorder(new EmptyBorder(PADDING, PADDING, PADDING, PADDING));
		getContentPane().add(sp);
		makeMenuBar();
	}

	/**
	 * Main method.
	 *
	 * @param args
	 *            Arguments passed as command-line execution parameters.
	 */
	public static void main(final String args[]) {
		// The whole start, batch run included, happens on the Swing event thread, so the window
		// stays blank until Daikon returns.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				installLnF();
				MeCoSimDaikonGUI gui = new MeCoSimDaikonGUI();
				if (args == null || args.length == 0)
					MeCoSimDaikonGUI.argg = "";
				else
					MeCoSimDaikonGUI.argg = args[0];
				gui.setSize(960, 600);
				gui.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
				gui.setLocationRelativeTo(null);
				gui.setVisible(true);
				// Started without an argument, there is no batch run: only the window is shown.
				if (MeCoSimDaikonGUI.argg.isEmpty())
					return;
				String traceFileName = "";
				String daikonTraceFileName = "";
				String daikonInvFileName = "";
				try {
					// The part before the extension is reused, so "run/a.trace" yields
					// "run/a.dtrace" and "run/a.inv"; a name without an extension is kept whole.
					traceFileName = MeCoSimDaikonGUI.argg;
					daikonTraceFileName = withExtension(traceFileName, ".dtrace");
					daikonInvFileName = withExtension(traceFileName, ".inv");
					// echoFile appends to the input area, which is still empty in a new window.
					gui.echoFile(traceFileName);
					gui.getInputta().setCaretPosition(0);
					StringBufferOutput out = new StringBufferOutput();
					TraceConverter tc = new TraceConverter();
					// The text is trimmed before conversion, so leading and trailing blank lines
					// in the trace file are dropped.
					tc.convert(new BufferedReader(new StringReader(gui
							.getInputta().getText().trim())), out);
					BufferedWriter bw = new BufferedWriter(new FileWriter(
							new File(daikonTraceFileName)));
					bw.write(out.toString());
					bw.flush();
					bw.close();
					// The written .dtrace file is read back into the lower text area, showing
					// exactly what Daikon will read.
					gui.echoDaikonTrace(daikonTraceFileName);
					gui.getDaikontraceta().setCaretPosition(0);
					gui.runDaikon(daikonTraceFileName);
					gui.saveInvariants(daikonInvFileName);
				} catch (FileNotFoundException ex) {
					// Both handlers use a null parent, so each dialog is centred on the screen
					// instead of on the window.
					JOptionPane.showMessageDialog(null, "File \""
							+ traceFileName + "\" was not found!"
							+ ex.getMessage(), "Error",
							JOptionPane.ERROR_MESSAGE);
				} catch (IOException ex) {
					JOptionPane
							.showMessageDialog(
									null,
									"A error occurred while converting input!\n"
											+ ex.getMessage(), "Error",
									JOptionPane.ERROR_MESSAGE);
				}
			}
		});
	}

	/**
	 * Replaces the extension of fileName with the given one; a name without an extension, also one
	 * whose only dot is in a folder name, gets it appended.
	 */
	private static String withExtension(String fileName, String extension) {
		int dot = fileName.lastIndexOf(".");
		// The extension dot has to come after the last separator; with "run/a.trace" the dot is at
		// 5 and the separator at 3, so the name is cut at 5. With no dot and no separator both
		// indices are -1, so the name is kept whole.
		if (dot <= fileName.lastIndexOf(File.separator))
			dot = fileName.length();
		return fileName.substring(0, dot) + extension;
	}

	/**
	 * Create a panel to display the input.
	 *
	 * @return a panel which contains input display components
	 */
	private JPanel createInputPanel() {
		JPanel extPanel = new JPanel(new BorderLayout());
		JPanel panel = new JPanel(new BorderLayout());
		panel.setBorder(new EmptyBorder(PADDING, PADDING, PADDING, PADDING));
		extPanel.setBorder(BorderFactory.createTitledBorder(
				BorderFactory.createEtchedBorder(), "Input"));
		JPanel north = new JPanel(new BorderLayout(PADDING, PADDING));
		north.add(new JLabel("P system trace received from MeCoSim"),
				BorderLayout.NORTH);
		JPanel aux = new JPanel(new FlowLayout(FlowLayout.LEADING));
		pathtf = new JTextField(20);
		browseButton = new JButton("Browse");
		// A file picked here is echoed into the input area; a ".dtrace" file counts as already
		// converted, so Convert is disabled and Run Daikon can use it directly.
		browseButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				int option = jfc.showOpenDialog(MeCoSimDaikonGUI.this);
				if (option == JFileChooser.APPROVE_OPTION) {
					String selectedFileName = jfc.getSelectedFile()
							.getAbsolutePath();
					pathtf.setText(selectedFileName);
					try {
						// The area is cleared first because echoFile appends rather than replaces.
						inputta.setText("");
						echoFile(selectedFileName);
						state.fileLoaded = true;
						if (!selectedFileName.endsWith(".dtrace")) {
							convertButton.setEnabled(true);
							state.traceReady = false;
						} else {
							convertButton.setEnabled(false);
							state.traceReady = true;
							traceFileName = pathtf.getText().trim();
						}
					} catch (IOException ex) {
						JOptionPane.showMessageDialog(
								MeCoSimDaikonGUI.this,
								"An error occurred while reading from file: \""
										+ selectedFileName + "\"", "Error",
								JOptionPane.ERROR_MESSAGE);
					}

				}
			}
		});

		convertButton = new JButton("Convert");
		convertButton.setEnabled(false);
		convertButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Convert toggles: after a conversion its label reads "Reload File", and the next
				// click re-reads the source named in the path field and turns the button back into
				// Convert.
				if (state.traceReady) {
					try {
						traceFileName = pathtf.getText().trim();
						inputta.setText("");
						echoFile(traceFileName);
						convertButton.setText("Convert");
						state.traceReady = false;
					} catch (FileNotFoundException ex) {
						JOptionPane.showMessageDialog(
								MeCoSimDaikonGUI.this,
								"File \"" + pathtf.getText()
										+ "\" was not found!"
										+ ex.getMessage(), "Error",
								JOptionPane.ERROR_MESSAGE);
					} catch (IOException ex) {
						JOptionPane
								.showMessageDialog(
										MeCoSimDaikonGUI.this,
										"A error occurred while converting input!\n"
												+ ex.getMessage(), "Error",
										JOptionPane.ERROR_MESSAGE);
					}
				} else {
					traceFileName = pathtf.getText();
					// The converted trace is written beside the source with its extension
					// replaced, e.g. "a.trace" becomes "a.dtrace", overwriting any existing file;
					// a name without an extension gets ".dtrace" appended.
					traceFileName = withExtension(traceFileName, ".dtrace");
					StringBufferOutput out = new StringBufferOutput();
					TraceConverter tc = new TraceConverter();
					try {
						tc.convert(new BufferedReader(new StringReader(
								inputta.getText().trim())), out);
						// The input area now shows the converted trace, not the source, which is
						// why a second conversion first needs Reload.
						inputta.setText(out.toString());
						BufferedWriter bw = new BufferedWriter(new FileWriter(
								new File(traceFileName)));
						bw.write(out.toString());
						bw.flush();
						bw.close();
						// traceReady is set only after the file is written, so a failed write
						// leaves Run Daikon refusing to start.
						state.traceReady = true;
						convertButton.setText("Reload File");
					} catch (IOException ex) {
						JOptionPane
								.showMessageDialog(
										MeCoSimDaikonGUI.this,
										"A error occurred while converting input!\n"
												+ ex.getMessage(), "Error",
										JOptionPane.ERROR_MESSAGE);
					}
				}
			}
		});

		aux.add(pathtf);
		aux.add(browseButton);
		aux.add(convertButton);
		north.add(aux, BorderLayout.CENTER);
		inputta = new JTextArea();
		inputta.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createLineBorder(Color.GRAY),
				BorderFactory.createEmptyBorder(PADDING, PADDING, PADDING,
						PADDING)));
		jLabelSouth = new JLabel();
		jLabelSouth.setText("Transformed trace for Daikon");
		JPanel auxSouth = new JPanel(new BorderLayout(PADDING, PADDING));
		auxSouth.add(jLabelSouth, BorderLayout.NORTH);
		daikontraceta = new JTextArea();
		daikontraceta.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createLineBorder(Color.GRAY),
				BorderFactory.createEmptyBorder(PADDING, PADDING, PADDING,
						PADDING)));
		daikontraceta.setText("");
		JScrollPane traceScroll = new JScrollPane(inputta);
		JScrollPane dTraceScroll = new JScrollPane(daikontraceta);
		traceScroll.setPreferredSize(new Dimension(150, 150));
		dTraceScroll.setPreferredSize(new Dimension(150, 150));
		panel.add(north, BorderLayout.NORTH);
		panel.add(traceScroll, BorderLayout.CENTER);
		auxSouth.setBorder(new EmptyBorder(PADDING, 0, PADDING, 0));
		auxSouth.add(dTraceScroll, BorderLayout.CENTER);
		panel.add(auxSouth, BorderLayout.SOUTH);
		extPanel.add(panel);
		return extPanel;
	}

	/**
	 * Create a panel to display the output.
	 *
	 * @return a panel which contains output display components
	 */
	private JPanel createDaikonPanel() {
		JPanel extPanel = new JPanel(new BorderLayout());
		JPanel panel = new JPanel(new BorderLayout());
		panel.setBorder(new EmptyBorder(PADDING, PADDING, PADDING, PADDING));
		extPanel.setBorder(BorderFactory.createTitledBorder(
				BorderFactory.createEtchedBorder(), "Output"));
		JPanel north = new JPanel(new FlowLayout(FlowLayout.LEADING, PADDING, PADDING));
		panel.add(north, BorderLayout.NORTH);
		jLabelRight = new JLabel();
		jLabelRight.setText("Invariants produced by Daikon");
		daikonButton = new JButton("Run Daikon");
		daikonButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Without a loaded or converted trace, traceFileName may be stale or null, so
				// Daikon is not started.
				if (state.traceReady)
					runDaikon(traceFileName);
				else
					JOptionPane.showMessageDialog(MeCoSimDaikonGUI.this,
							"Load a Daikon trace or convert one first.",
							"Error", JOptionPane.ERROR_MESSAGE);
			}
		});
		north.add(jLabelRight);
		north.add(daikonButton);
		saveButton = new JButton("Save Invariants");
		saveButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				int option = jfc.showSaveDialog(MeCoSimDaikonGUI.this);
				if (option == JFileChooser.APPROVE_OPTION) {
					File f = jfc.getSelectedFile();
					// The check looks at the whole absolute path, so "/home/u/out" is saved as
					// "/home/u/out.txt".
					if (f.getAbsolutePath().lastIndexOf(".") == -1)
						f = new File(f.getAbsolutePath() + ".txt");
					try {
						BufferedWriter bw = new BufferedWriter(new FileWriter(
								f));
						// Whatever the output area holds at this moment is written, including any
						// text typed into it.
						bw.write(daikonta.getText());
						bw.flush();
						bw.close();
					} catch (IOException ex) {
						JOptionPane.showMessageDialog(MeCoSimDaikonGUI.this,
								"An error occured while saving invariants to file.",
								"Error", JOptionPane.ERROR_MESSAGE);
					}
				}
			}
		});
		north.add(saveButton);
		daikonta = new JTextArea();
		daikonta.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createLineBorder(Color.GRAY),
				BorderFactory.createEmptyBorder(PADDING, PADDING, PADDING,
						PADDING)));
		// The capturer is created here, so runDaikon relies on this panel having been built.
		out = new AltSystemOut(daikonta);
		panel.add(new JScrollPane(daikonta), BorderLayout.CENTER);
		extPanel.add(panel);
		return extPanel;
	}

	/**
	 * Initializes JFileChooser object.
	 */
	public void initJfc() {
		jfc = new JFileChooser();
	}

	/**
	 * Create a menu bar for the GUI.
	 */
	public void makeMenuBar() {
		JMenuBar bar = new JMenuBar();
		setJMenuBar(bar);
		JMenu fileMenu = new JMenu("File");
		JMenuItem exitItem = new JMenuItem("Exit");
		exitItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				actionPerformedClose();
			}
		});
		fileMenu.add(exitItem);
		bar.add(fileMenu);
	}

	/**
	 * Called when user chooses to exit the application.
	 */
	private void actionPerformedClose() {
		// Hides, asks for garbage collection and disposes, which closes the window like the
		// DISPOSE_ON_CLOSE setting used in main.
		setVisible(false);
		System.gc();
		dispose();
	}

	/**
	 * Runs Daikon on the given trace file, showing its output in the
	 * invariants area.
	 */
	public void runDaikon(String dTraceFileName) {
		// Earlier output is cleared so the area holds only this run's invariants.
		daikonta.setText("");
		out.setTextAreaOutEnabled(true);
		try {
			// "settings.txt" is a relative path, so it is looked up in the process's working
			// directory.
			Daikon.main(new String[] { "--config", "settings.txt",
					dTraceFileName });
			// Reached only when Daikon.main returns normally.
			state.daikonFinished = true;
		} finally {
			// Capture is turned off even when Daikon throws, so later printing does not land in
			// the output area.
			out.setTextAreaOutEnabled(false);
		}
	}

	/**
	 * Appends the contents of the given file to the input area.
	 *
	 * @throws FileNotFoundException
	 *             when file cannot be found
	 */
	public void echoFile(String fileName) throws FileNotFoundException,
			IOException {
		String line;
		// Each line is rejoined with the platform line separator, so the source file's own line
		// endings are not kept.
		String lineSep = System.getProperty("line.separator");
		BufferedReader br = new BufferedReader(new FileReader(
				new File(fileName)));
		line = br.readLine();
		while (line != null) {
			inputta.append(line + lineSep);
			line = br.readLine();
		}
		br.close();
	}

	public void saveInvariants(String fileName) {
		try {
			// Overwrites the file; a write error shows a dialog instead of being thrown, so the
			// batch run in main still finishes.
			BufferedWriter bw = new BufferedWriter(new FileWriter(fileName));
			bw.write(daikonta.getText());
			bw.flush();
			bw.close();
		} catch (IOException ex) {
			JOptionPane.showMessageDialog(MeCoSimDaikonGUI.this,
					"An error occured while saving invariants to file.",
					"Error", JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Same reading loop as echoFile, but it appends to the lower trace area.
	 */
	public void echoDaikonTrace(String fileName) throws FileNotFoundException,
			IOException {
		String line;
		String lineSep = System.getProperty("line.separator");
		BufferedReader br = new BufferedReader(new FileReader(
				new File(fileName)));
		line = br.readLine();
		while (line != null) {
			daikontraceta.append(line + lineSep);
			line = br.readLine();
		}
		br.close();
	}

	/**
	 * Same reading loop, appending to the invariants area without clearing it first.
	 */
	public void echoDaikonInvariants(String fileName)
			throws FileNotFoundException, IOException {
		String line;
		String lineSep = System.getProperty("line.separator");
		BufferedReader br = new BufferedReader(new FileReader(
				new File(fileName)));
		line = br.readLine();
		while (line != null) {
			daikonta.append(line + lineSep);
			line = br.readLine();
		}
		br.close();
	}

	public JTextArea getDaikontraceta() {
		return daikontraceta;
	}

	public void setDaikontraceta(JTextArea daikontraceta) {
		this.daikontraceta = daikontraceta;
	}

	/**
	 * This class serves to manage various states in the application.
	 * 
	 */
	private class State {

		/**
		 * True when traceFileName names a Daikon trace ready for Run Daikon; Browse and Convert
		 * set and reset it.
		 */
		public boolean traceReady = false;
		public boolean daikonFinished = false;
		public boolean fileLoaded = false;

		public State() {
		}
	}

}
