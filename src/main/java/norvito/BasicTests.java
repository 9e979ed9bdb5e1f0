/*
 * JUnit tests that translate three sample models from testinputs and write each resulting Python
 * text to a matching file in testoutputs. They assert nothing about the text, so a test fails only
 * if reading, building, translating or writing throws.
 */
package norvito;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.zip.ZipException;

import org.conqat.lib.simulink.builder.SimulinkModelBuildingException;
import org.junit.Test;

public class BasicTests {

	@Test
	public void testSudoku() throws ZipException, IOException, SimulinkModelBuildingException {
		String actual = TestRunner.runTestFixture(new BasicTestFixture("testinputs/sudoku.slx"));

		File file = new File("testoutputs/sudoku.py");
		// PrintWriter throws FileNotFoundException when testoutputs is missing or the file cannot
		// be created, which fails the test.
		PrintWriter printWriter = new PrintWriter(file);
		printWriter.println(actual);
		printWriter.close();
	}

	@Test
	public void testSquare2x2() throws ZipException, IOException, SimulinkModelBuildingException {
		String actual = TestRunner.runTestFixture(new BasicTestFixture("testinputs/square2x2.slx"));

		File file = new File("testoutputs/square2x2.py");
		PrintWriter printWriter = new PrintWriter(file);
		printWriter.println(actual);
		printWriter.close();
	}

	@Test
	public void testA7E() throws ZipException, IOException, SimulinkModelBuildingException {
		String actual = TestRunner.runTestFixture(new BasicTestFixture("testinputs/A7E_requirements.slx"));

		File file = new File("testoutputs/A7E_requirements.py");
		PrintWriter printWriter = new PrintWriter(file);
		printWriter.println(actual);
		printWriter.close();
	}
}
