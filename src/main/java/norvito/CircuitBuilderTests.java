/*
 * Runs the translation on sample models under testinputs and checks the generated Python with
 * regular expressions. Every test goes through translate, which also checks that, within each
 * method, no net is read before it is written. The net helper reads a block's net name from its
 * self.nets line, so the assertions name blocks by path rather than by fixed numbers. The failure
 * test checks the exception type and that the model file is closed afterwards, using the Linux
 * /proc/self/fd listing.
 */
package norvito;

import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import exceptions.BlockException;
import exceptions.TypeException;
import utils.PythonUtils;

/**
 * Asserts the generated lines that carry each translation rule, on the sample models.
 */
public class CircuitBuilderTests {
	/**
	 * Matches net names: n12, temp nets such as tn3, latch inits such as in7 (the init of latch
	 * n7), and numbered outputs such as n4_2; the word boundaries keep it from matching inside
	 * longer identifiers.
	 */
	private static final Pattern NET = Pattern.compile("\\b(?:t?n|in)\\d+(?:_\\d+)?\\b");

	private static String translate(String model) throws Exception {
		// Every model in these tests passes through the ordering check below, so a missing or
		// misplaced assignment fails any test, not only the one asserting that line.
		final String code = TestRunner.runTestFixture(new BasicTestFixture("testinputs/" + model + ".slx"));
		assertAssignedBeforeRead(code);
		return code;
	}

	/**
	 * Within each method, every net is a parameter or assigned before a line reads it.
	 */
	private static void assertAssignedBeforeRead(String code) {
		// Assigned names are kept per method; the set is cleared at each def line.
		final Set<String> assigned = new HashSet<>();
		for (String line : code.split("\n")) {
			// Comments and quoted strings are stripped first, so block paths and the '# path'
			// lines before assumptions never count as net reads.
			String statement = line.replaceAll("#.*|'[^']*'", "");
			if (line.startsWith(PythonUtils.INDENT + "def ")) {
				assigned.clear();
				// Appending " = " makes the def line an assignment, so its parameters, e.g. n1 and
				// n2 in def f(self, n1, n2), count as written and nothing on it counts as read.
				statement += " = ";
			}
			final int eq = statement.indexOf(" = ");
			// Lines that start with self, such as self.nets[...] = n3 or self.targets[...] = n5,
			// only read; their left side holds no net.
			final boolean assigns = eq >= 0 && !statement.trim().startsWith(PythonUtils.SELF);
			final Matcher read = NET.matcher(assigns ? statement.substring(eq) : statement);
			while (read.find()) {
				// Reads are checked before the line's own writes are added, so a line such as n3 =
				// mk_add(n3, n4) fails.
				assertTrue(read.group() + " read before it is assigned: " + line, assigned.contains(read.group()));
			}
			// Everything left of " = " is written, so an unpacking such as n4_1, n4_2 = ...
			// records both outputs.
			final Matcher written = NET.matcher(assigns ? statement.substring(0, eq) : "");
			while (written.find()) {
				assigned.add(written.group());
			}
		}
	}

	/** The net that the translation records for the block at this path. */
	private static String net(String code, String path) {
		// Only the first mapping for the path is used; the path is quoted so characters such as /
		// or spaces match literally.
		final Matcher m = Pattern.compile("self\\.nets\\['" + Pattern.quote(path) + "'\\] = (\\w+)").matcher(code);
		assertTrue("no net for " + path, m.find());
		return m.group(1);
	}

	private static void assertHas(String code, String regex) {
		// find() matches anywhere in the code; the message carries the whole translation for
		// debugging.
		assertTrue("no match for " + regex + " in\n" + code, Pattern.compile(regex).matcher(code).find());
	}

	@Test
	public void testOperatorsKeepPortOrderAndFoldIntoTempNets() throws Exception {
		final String code = translate("square2x2");
		final String m = "square2x2/";
		// Requires whitespace between the = and the call; the operator assertions put this after "
		// =" instead of a literal space.
		final String ctx = "\\s+self\\.context\\.";

		assertHas(code, net(code, m + "a") + " = self\\.context\\.mk_input\\('square2x2/a', self\\.context\\.mk_int8_type\\(\\)\\)");
		assertHas(code, net(code, m + "Diag2") + " =" + ctx + "mk_add\\(" + net(code, m + "b") + ", " + net(code, m + "c") + "\\)");
		assertHas(code, net(code, m + "Distinct") + " =" + ctx + "mk_neq\\(" + net(code, m + "a") + ", " + net(code, m + "b") + "\\)");
		assertHas(code, net(code, m + "MagicSum") + " =" + ctx + "mk_eq\\(" + net(code, m + "Row1") + ", " + net(code, m + "Magic") + "\\)");
		assertHas(code, net(code, m + "Magic") + " =" + ctx + "mk_number\\('10', self\\.context\\.mk_int8_type\\(\\)\\)");
		// AND(RowsEqual, ColsEqual, DiagsEqual, MagicSum, Distinct) folds right
		assertHas(code, "(tn\\d+) =" + ctx + "mk_and\\(" + net(code, m + "MagicSum") + ", " + net(code, m + "Distinct") + "\\)\n"
				+ "\\s+(tn\\d+) =" + ctx + "mk_and\\(" + net(code, m + "DiagsEqual") + ", \\1\\)\n"
				+ "\\s+(tn\\d+) =" + ctx + "mk_and\\(" + net(code, m + "ColsEqual") + ", \\2\\)\n"
				+ "\\s+" + net(code, m + "IsMagic") + " =" + ctx + "mk_and\\(" + net(code, m + "RowsEqual") + ", \\3\\)");
		// The trailing newline ensures the whole net name matched, so n1 cannot pass for n12; the
		// closing parenthesis does the same at 293.
		assertHas(code, "self\\.targets\\['square2x2/MagicSquareFound'\\] = " + net(code, m + "IsMagic") + "\n");
		assertHas(code, "mk_output\\(" + net(code, m + "IsMagic") + "\\)");
	}

	@Test
	public void testSubsystemsLatchesSwitchesAndAssumptions() throws Exception {
		final String code = translate("sudoku");
		final String m = "sudoku/";

		// One method per subsystem: Inports are its parameters, Outports its returned nets
		assertHas(code, "\n    def sudoku_Col1\\(self, " + net(code, m + "Col1/In1") + ", " + net(code, m + "Col1/In2") + ", "
				+ net(code, m + "Col1/In3") + ", " + net(code, m + "Col1/In4") + "\\):\n");
		// The returned nets follow the Outport order: Distinct first, then InRange.
		assertHas(code, "\n        return " + net(code, m + "Col1/Distinct") + ", " + net(code, m + "Col1/InRange") + "\n");
		// Called inside its namespace with the cells in port order, giving n<idx>_1 and n<idx>_2
		assertHas(code, "push_namespace\\('Col1'\\)\n\\s+(n\\d+)_1, \\1_2 = self\\.sudoku_Col1\\(" + net(code, m + "c11") + ", "
				+ net(code, m + "c21") + ", " + net(code, m + "c31") + ", " + net(code, m + "c41") + "\\)\n"
				+ "\\s+self\\.context\\.pop_namespace\\(\\) # Col1\n");
		// Captures the index of Row1's call, so its two outputs can be checked where other lines
		// read them.
		final Matcher row1 = Pattern.compile("(n\\d+)_1, \\1_2 = self\\.sudoku_Row1\\(").matcher(code);
		assertTrue(row1.find());
		// AllInRange's first operand is Row1's second output, n<idx>_2.
		assertHas(code, net(code, m + "AllInRange") + " = self\\.context\\.mk_and\\(" + row1.group(1) + "_2, ");
		// A root Outport fed straight by a subsystem reads its output net
		assertHas(code, "self\\.context\\.mk_output\\(" + row1.group(1) + "_1\\)");

		// The latch is declared before the switch reads it; mk_ite takes the control first
		final String latch = net(code, m + "Solved");
		final String ite = net(code, m + "Latch");
		assertHas(code, latch + " = self\\.context\\.mk_latch\\('sudoku/Solved', self\\.context\\.mk_boolean_type\\(\\)\\)");
		// The latch is the third operand of mk_ite, so the switch reads it; this passes the
		// ordering check only because the latch is declared first.
		assertHas(code, ite + " = self\\.context\\.mk_ite\\(" + net(code, m + "AllDistinct") + ", " + net(code, m + "True") + ", " + latch + "\\)");
		// The init net is the latch name with an i in front: for latch n7, in7 = mk_false() is
		// followed by set_latch_init_next(n7, in7, <ite net>).
		assertHas(code, "i" + latch + " = self\\.context\\.mk_false\\(\\)\n\\s+self\\.context\\.set_latch_init_next\\(" + latch + ", i"
				+ latch + ", " + ite + "\\)");

		// The block's path comes on a comment line just above each assumption.
		assertHas(code, "# sudoku/CellsInRange\n\\s+self\\.context\\.mk_assumption\\(" + net(code, m + "AllInRange") + "\\)");
		assertHas(code, "# sudoku/GivenClue\n\\s+self\\.context\\.mk_assumption\\(" + net(code, m + "ClueAt11") + "\\)");
		assertHas(code, "self\\.targets\\['sudoku/Solvable'\\] = " + net(code, m + "AllDistinct") + "\n");
	}

	@Test
	public void testScrCallAndBuses() throws Exception {
		final String code = translate("A7E_requirements");
		final String m = "A7E_requirements/";

		final String monitored = net(code, m + "MonitoredBus");
		final String past = net(code, m + "PastMonitoredBus");
		// A bus creator becomes a Python list of its input nets, in port order.
		assertHas(code, monitored + " = \\[" + net(code, m + "Altitude") + ", " + net(code, m + "WeaponArmed") + "\\]");
		assertHas(code, past + " = \\[" + net(code, m + "PastAltitude") + ", " + net(code, m + "PastWeaponArmed") + "\\]");
		// The SCR's four inputs follow port order: monitored bus, past monitored bus, mode, past
		// mode; its first output is n<idx>_1.
		assertHas(code, "(n\\d+)_1 = ip\\.scr\\.mk_scr\\(self\\.context, 'weapon_release', " + monitored + ", " + past + ", "
				+ net(code, m + "ModeBus") + ", " + net(code, m + "PastMode") + "\\)");

		// The selector reads the SCR's output and unpacks the bus into its outputs
		final String selector = net(code, m + "ControlledVariables");
		// The selector first takes the SCR output as a whole, then unpacks it into one net per
		// selector output.
		assertHas(code, selector + " = n\\d+_1\n\\s+" + selector + "_1, " + selector + "_2 = " + selector + "\n");
		assertHas(code, "mk_output\\(" + selector + "_2\\)\n\\s+self\\.outputs\\['A7E_requirements/warning'\\] = " + selector + "_2");

		// Integer and boolean latch inits
		final String altitude = net(code, m + "PastAltitude");
		// An int16 latch starts from the number 0, and its next value is the Altitude net itself.
		assertHas(code, "i" + altitude + " = self\\.context\\.mk_number\\('0', self\\.context\\.mk_int16_type\\(\\)\\)\n"
				+ "\\s+self\\.context\\.set_latch_init_next\\(" + altitude + ", i" + altitude + ", " + net(code, m + "Altitude") + "\\)");
		assertHas(code, "i" + net(code, m + "PastWeaponArmed") + " = self\\.context\\.mk_false\\(\\)");
		assertHas(code, "set_latch_init_next\\(" + net(code, m + "PastMode") + ", i" + net(code, m + "PastMode") + ", "
				+ net(code, m + "ModeLogic") + "\\)");
	}

	@Test
	public void testUntypedInportsAndUnsupportedBlocksAreRejected() throws Exception {
		assertThrows(TypeException.class, () -> translate("untyped_inport"));
		assertThrows(BlockException.class, () -> translate("unsupported_block"));
		// Checked after the failing call: the exception must not leave the .slx file open.
		assertReleased("testinputs/untyped_inport.slx");
	}

	/** A failed translation still releases the model file (Linux lists open files in /proc/self/fd). */
	static void assertReleased(String modelPath) throws Exception {
		// Canonical, because the links in /proc/self/fd point to absolute, resolved paths.
		final Path model = new File(modelPath).getCanonicalFile().toPath();
		// try-with-resources closes the directory listing once the check ends.
		try (var fds = Files.list(Path.of("/proc/self/fd"))) {
			assertTrue(modelPath + " still open", fds.noneMatch(fd -> {
				try {
					return Files.readSymbolicLink(fd).equals(model);
				} catch (Exception e) {
					// An entry that can't be read, e.g. one closed after the listing was taken,
					// counts as not the model.
					return false;
				}
			}));
		}
	}
}
