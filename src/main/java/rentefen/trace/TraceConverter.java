/*
 * Parses a MeCoSim P system trace line by line, building for each CONFIGURATION a map from
 * object_label variables to summed copies, while a set records every variable in first-seen order.
 * Declarations are written only after all input is read, since a later configuration may bring new
 * variables. Each configuration then becomes one sample listing every variable, with 0 where it is
 * absent.
 */
package rentefen.trace;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import rentefen.StringBufferOutput;

/**
 * Converts a P system trace received from MeCoSim into a Daikon trace (declaration format 2.0)
 * with one program point, whose variables count each object in each membrane label.
 */
public class TraceConverter {

	private static final String PPT = "PSystem:::POINT";

	/**
	 * Reads the trace and writes one Daikon sample for each configuration; a variable "x_L" holds
	 * the copies of object x in the cells labelled L.
	 *
	 * @throws IOException
	 *             when the trace cannot be read or a line is out of place or malformed
	 */
	public void convert(BufferedReader in, StringBufferOutput out)
			throws IOException {
		// Variable names in the order first seen, and each configuration's counts.
		Set<String> variables = new LinkedHashSet<String>();
		List<Map<String, Integer>> configurations = new ArrayList<Map<String, Integer>>();
		Map<String, Integer> configuration = null;
		String label = null;
		int number = 0;
		String line;
		while ((line = in.readLine()) != null) {
			number++;
			// Trimming lets indented lines be recognised; lines with any other prefix, such as
			// TIME, are ignored.
			line = line.trim();
			if (line.startsWith("CONFIGURATION:")) {
				configuration = new HashMap<String, Integer>();
				configurations.add(configuration);
				// Clearing the label makes a Multiset right after a CONFIGURATION line an error
				// instead of counting it under the previous configuration's last cell.
				label = null;
			} else if (line.startsWith("CELL")) {
				int start = line.indexOf("Label:");
				if (configuration == null)
					throw error(number, line, "a CELL line needs a CONFIGURATION line before it");
				if (start == -1)
					throw error(number, line, "a CELL line needs a Label");
				int end = line.indexOf(',', start);
				label = line.substring(start + "Label:".length(),
						end == -1 ? line.length() : end).trim();
			} else if (line.startsWith("Multiset:")) {
				if (label == null)
					throw error(number, line, "a Multiset line needs a CELL line before it");
				String objects = line.substring("Multiset:".length()).trim();
				if (objects.isEmpty() || objects.equals("#"))
					continue;
				for (String object : objects.split(",")) {
					object = object.trim();
					int copies = 1;
					// Splitting at the last '*' turns "a*2" into object a with 2 copies; an
					// unparsable count becomes 0 so it meets the same error as zero or negative
					// ones.
					int star = object.lastIndexOf('*');
					if (star != -1) {
						try {
							copies = Integer.parseInt(object.substring(star + 1).trim());
						} catch (NumberFormatException e) {
							copies = 0;
						}
						if (copies < 1)
							throw error(number, line, "the multiplicity of " + object
									+ " is not a positive whole number");
						object = object.substring(0, star).trim();
					}
					// For example b in label e' becomes b_e_; distinct names may map to one
					// variable and then share a count.
					String variable = (object + "_" + label).replaceAll("[^A-Za-z0-9_]", "_");
					variables.add(variable);
					// Cells with the same label add up: a*2 in one cell and a in another, both
					// labelled 1, give a_1 = 3.
					configuration.merge(variable, copies, Integer::sum);
				}
			}
		}
		if (configurations.isEmpty())
			throw new IOException("No CONFIGURATION line in the trace.");
		out.println("decl-version 2.0");
		out.println("var-comparability none");
		out.println("");
		out.println("ppt " + PPT);
		out.println("ppt-type point");
		for (String variable : variables) {
			out.println("variable " + variable);
			out.println("  var-kind variable");
			out.println("  rep-type int");
			out.println("  dec-type int");
		}
		out.println("");
		for (Map<String, Integer> counts : configurations) {
			out.println(PPT);
			for (String variable : variables) {
				out.println(variable);
				out.println(String.valueOf(counts.getOrDefault(variable, 0)));
				out.println("1");
			}
			out.println("");
		}
	}

	private static IOException error(int number, String line, String reason) {
		return new IOException("Line " + number + " \"" + line + "\": " + reason + ".");
	}
}
