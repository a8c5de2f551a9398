/*
 * Checks TraceConverter on in-memory traces: full output for a two-configuration trace, and the
 * start of the error message for each misplaced or malformed input.
 */
package rentefen.trace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;

import org.junit.Test;

import rentefen.StringBufferOutput;

public class TraceConverterTest {

	private static String convert(String trace) throws IOException {
		StringBufferOutput out = new StringBufferOutput();
		new TraceConverter().convert(new BufferedReader(new StringReader(trace)), out);
		return out.toString();
	}

	@Test
	public void convertsEachConfigurationIntoASample() throws IOException {
		// In configuration 0 both cells are labelled 1, so a_1 = 2 + 1 = 3 and b_1 = 1, while b_e_
		// is 0 because it first appears later; in configuration 1 the # multiset is empty, so a_1
		// and b_1 are 0.
		String trace = "CONFIGURATION: 0\n TIME: 0.1 \nCELL ID: 1, Label: 1, Charge: 0\nMultiset: a*2, b\n"
				+ "CELL ID: 2, Label: 1, Charge: 0\nMultiset: a\n\n"
				+ "CONFIGURATION: 1\nCELL ID: 1, Label: 1, Charge: 0\nMultiset: #\n"
				+ "CELL ID: 3, Label: e', Charge: 0\nMultiset: b\n";
		String variable = "variable %s\n  var-kind variable\n  rep-type int\n  dec-type int\n";
		String expected = "decl-version 2.0\nvar-comparability none\n\nppt PSystem:::POINT\nppt-type point\n"
				+ String.format(variable, "a_1") + String.format(variable, "b_1")
				+ String.format(variable, "b_e_") + "\n"
				+ "PSystem:::POINT\na_1\n3\n1\nb_1\n1\n1\nb_e_\n0\n1\n\n"
				+ "PSystem:::POINT\na_1\n0\n1\nb_1\n0\n1\nb_e_\n1\n1\n\n";
		assertEquals(expected, convert(trace));
	}

	@Test
	public void reportsMisplacedOrMalformedLines() {
		String cell = "CELL ID: 1, Label: 1, Charge: 0\n";
		String[][] cases = { { "", "No CONFIGURATION" },
				{ cell, "Line 1 \"CELL ID" },
				{ "CONFIGURATION: 0\n" + cell + "CONFIGURATION: 1\nMultiset: a", "Line 4 \"Multiset: a\"" },
				{ "CONFIGURATION: 0\n" + cell + "Multiset: a*0", "Line 3" },
				{ "CONFIGURATION: 0\n" + cell + "Multiset: a*x", "Line 3" } };
		for (String[] c : cases) {
			try {
				convert(c[0]);
				fail("no error for " + c[0]);
			} catch (IOException e) {
				if (!e.getMessage().startsWith(c[1]))
					fail(e.getMessage());
			}
		}
	}
}
