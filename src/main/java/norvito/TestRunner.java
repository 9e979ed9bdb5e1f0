/*
 * Static pass-through that runs a fixture's translation and returns its circuit text unchanged,
 * letting every exception propagate.
 */
package norvito;

import java.io.IOException;
import java.util.zip.ZipException;

import org.conqat.lib.simulink.builder.SimulinkModelBuildingException;

class TestRunner {

	public static String runTestFixture(BasicTestFixture basicTestFixture)
			throws ZipException, IOException, SimulinkModelBuildingException {

		return basicTestFixture.translate();
	}
}
