/*
 * Runs Launcher.main end to end: on a model that translates, it compares the written file with the
 * fixture's translation of the same model; on one that fails, it checks the exception type and
 * that the model file is closed afterwards.
 */
package norvito;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import exceptions.TypeException;

public class LauncherTests {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void testWritesTheTranslation() throws Exception {
		final File out = folder.newFile("square2x2.py");
		// The arguments are the model path, then the output path.
		Launcher.main(new String[] { "testinputs/square2x2.slx", out.getPath() });

		final String written = Files.readString(out.toPath());
		final String expected = TestRunner.runTestFixture(new BasicTestFixture("testinputs/square2x2.slx"));
		// Temp nets are numbered on across the translations of one JVM
		assertEquals(expected.replaceAll("tn\\d+", "tn"), written.replaceAll("tn\\d+", "tn"));
	}

	@Test
	public void testReleasesAModelThatFailsToTranslate() throws Exception {
		final String out = new File(folder.getRoot(), "untyped.py").getPath();
		// The output file is not created beforehand; only the exception type is checked, not what
		// is left at that path.
		assertThrows(TypeException.class, () -> Launcher.main(new String[] { "testinputs/untyped_inport.slx", out }));
		CircuitBuilderTests.assertReleased("testinputs/untyped_inport.slx");
	}
}
