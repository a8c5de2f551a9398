/*
 * Stand-in for the Daikon invariant detector, which no package registry serves. It reads Daikon's
 * configuration file and .dtrace files in declaration format 2.0, and prints for each program point
 * the invariants that held in all its samples: each int variable's constant value or range, and
 * the equality or order of each pair of int variables that are not constant.
 */
package daikon;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Daikon {

	/** Reads a file line by line, keeping the line number for error messages. */
	private static class Lines implements AutoCloseable {
		final String file;
		final BufferedReader in;
		int number = 0;

		Lines(String file) {
			this.file = file;
			try {
				in = new BufferedReader(new FileReader(file));
			} catch (IOException e) {
				throw new IllegalArgumentException(file + ": " + e.getMessage(), e);
			}
		}

		/** The next line, trimmed, or null at the end of the file. */
		String next() {
			try {
				String line = in.readLine();
				number++;
				return line == null ? null : line.trim();
			} catch (IOException e) {
				throw error(e.getMessage());
			}
		}

		@Override
		public void close() throws IOException {
			in.close();
		}

		IllegalArgumentException error(String reason) {
			return new IllegalArgumentException(file + ", line " + number + ": " + reason);
		}
	}

	/** A program point: its variables in declaration order and the samples read for it. */
	private static class Ppt {
		final List<String> names = new ArrayList<String>();
		final List<Boolean> ints = new ArrayList<Boolean>();
		final List<long[]> samples = new ArrayList<long[]>();
	}

	/**
	 * Takes "--config FILE" and the names of .dtrace files, and prints the invariants found.
	 */
	public static void main(String[] args) {
		Map<String, Ppt> ppts = new LinkedHashMap<String, Ppt>();
		for (int i = 0; i < args.length; i++) {
			boolean config = args[i].equals("--config");
			try (Lines lines = new Lines(config ? args[++i] : args[i])) {
				if (config)
					readConfig(lines);
				else
					readTrace(lines, ppts);
			} catch (IOException e) {
				throw new IllegalArgumentException(args[i] + ": " + e.getMessage(), e);
			}
		}
		for (Map.Entry<String, Ppt> entry : ppts.entrySet())
			if (!entry.getValue().samples.isEmpty())
				printInvariants(entry.getKey(), entry.getValue());
	}

	/**
	 * This stub only checks that each line has the form name = value and applies none of the
	 * settings, whereas Daikon sets its configuration options from them.
	 */
	private static void readConfig(Lines lines) {
		for (String line = lines.next(); line != null; line = lines.next())
			if (!line.isEmpty() && !line.startsWith("#") && !line.matches("[\\w.]+\\s*=.*"))
				throw lines.error("expected \"name = value\"");
	}

	private static void readTrace(Lines lines, Map<String, Ppt> ppts) {
		for (String line = lines.next(); line != null; line = lines.next()) {
			if (line.startsWith("ppt ")) {
				String name = line.substring(4).trim();
				Ppt ppt = new Ppt();
				if (ppts.put(name, ppt) != null)
					throw lines.error("program point " + name + " declared twice");
				for (line = lines.next(); line != null && !line.isEmpty(); line = lines.next()) {
					if (line.startsWith("variable ")) {
						ppt.names.add(line.substring(9).trim());
						ppt.ints.add(false);
					} else if (line.startsWith("rep-type ")) {
						if (ppt.names.isEmpty())
							throw lines.error("rep-type before any variable");
						ppt.ints.set(ppt.ints.size() - 1, line.substring(9).trim().equals("int"));
					}
				}
			} else if (ppts.containsKey(line)) {
				Ppt ppt = ppts.get(line);
				long[] sample = new long[ppt.names.size()];
				for (int v = 0; v < sample.length; v++) {
					if (!ppt.names.get(v).equals(lines.next()))
						throw lines.error("expected variable " + ppt.names.get(v));
					String value = lines.next();
					if (lines.next() == null)
						throw lines.error("unexpected end of file");
					if (ppt.ints.get(v)) {
						try {
							sample[v] = Long.parseLong(value);
						} catch (NumberFormatException e) {
							throw lines.error("not an int: " + value);
						}
					}
				}
				line = lines.next();
				if (line != null && !line.isEmpty())
					throw lines.error("expected a blank line after the sample");
				ppt.samples.add(sample);
			} else if (!line.isEmpty() && !line.startsWith("decl-version ")
					&& !line.startsWith("var-comparability ")) {
				throw lines.error("unknown program point or declaration: " + line);
			}
		}
	}

	/**
	 * This stub reports only constants, ranges and pairwise orderings that held in every sample,
	 * while Daikon checks many more kinds of invariant and omits those its statistical tests do
	 * not justify, so outputs from few samples can differ.
	 */
	private static void printInvariants(String name, Ppt ppt) {
		System.out.println("===========================================================================");
		System.out.println(name);
		int count = ppt.names.size();
		long[] min = new long[count];
		long[] max = new long[count];
		for (int v = 0; v < count; v++) {
			if (!ppt.ints.get(v))
				continue;
			min[v] = Long.MAX_VALUE;
			max[v] = Long.MIN_VALUE;
			for (long[] sample : ppt.samples) {
				min[v] = Math.min(min[v], sample[v]);
				max[v] = Math.max(max[v], sample[v]);
			}
			if (min[v] == max[v]) {
				System.out.println(ppt.names.get(v) + " == " + min[v]);
			} else {
				System.out.println(ppt.names.get(v) + " >= " + min[v]);
				System.out.println(ppt.names.get(v) + " <= " + max[v]);
			}
		}
		String[] relations = { "==", "<", "<=", ">", ">=" };
		for (int x = 0; x < count; x++)
			for (int y = x + 1; y < count; y++) {
				if (!ppt.ints.get(x) || !ppt.ints.get(y) || min[x] == max[x] || min[y] == max[y])
					continue;
				for (String relation : relations)
					if (holds(ppt.samples, x, y, relation)) {
						System.out.println(ppt.names.get(x) + " " + relation + " " + ppt.names.get(y));
						break;
					}
			}
	}

	/** Whether "x relation y" held in every sample. */
	private static boolean holds(List<long[]> samples, int x, int y, String relation) {
		for (long[] sample : samples) {
			int order = Long.compare(sample[x], sample[y]);
			boolean held = relation.equals("==") ? order == 0 : relation.equals("<") ? order < 0
					: relation.equals("<=") ? order <= 0 : relation.equals(">") ? order > 0 : order >= 0;
			if (!held)
				return false;
		}
		return true;
	}
}
