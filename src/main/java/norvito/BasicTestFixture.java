/*
 * Test helper that opens a Simulink model file when it is constructed and, in translate, builds
 * the model and turns it into circuit text with CircuitBuilder. The builder is created once per
 * fixture and is closed at the end of translate, even when building or translating throws.
 */
package norvito;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipException;

import org.conqat.lib.commons.logging.SimpleLogger;
import org.conqat.lib.simulink.builder.SimulinkModelBuilder;
import org.conqat.lib.simulink.builder.SimulinkModelBuildingException;
import org.conqat.lib.simulink.model.SimulinkModel;

class BasicTestFixture {
	final SimulinkModelBuilder builder;

	protected BasicTestFixture(String pathToInputFile) throws ZipException, IOException {
		final File file = new File(pathToInputFile);
		assert(file.exists());

		builder = new SimulinkModelBuilder(file, new SimpleLogger());
		assert(builder != null);
	}

	protected String translate() throws SimulinkModelBuildingException {
		try {
			final SimulinkModel model = builder.buildModel();
			assert(model != null);

			final CircuitBuilder cb = new CircuitBuilder();
			return cb.buildCircuitFromSimulinkModel(model);
		} finally {
			builder.close();
		}
	}
}
