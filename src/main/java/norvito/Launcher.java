/*
 * Command-line entry point that reads the model named by the first argument, translates it with
 * CircuitBuilder and writes the circuit text to the file named by the second.
 */
package norvito;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;

import org.conqat.lib.commons.logging.SimpleLogger;
import org.conqat.lib.simulink.builder.SimulinkModelBuilder;
import org.conqat.lib.simulink.builder.SimulinkModelBuildingException;
import org.conqat.lib.simulink.model.SimulinkModel;

public class Launcher {

	public static void main(String[] args) {
		// Both arguments are required; with fewer than two, main throws
		// ArrayIndexOutOfBoundsException.
		final File inFile = new File(args[0]);
		final String outFileName = args[1];

		try {
			final SimulinkModelBuilder builder = new SimulinkModelBuilder(inFile, new SimpleLogger());
			final String result;
			try {
				final SimulinkModel model = builder.buildModel();
				assert(model != null);

				final CircuitBuilder cb = new CircuitBuilder();
				result = cb.buildCircuitFromSimulinkModel(model);
			} finally {
				// The builder is closed before any output is written, even when building or
				// translating throws.
				builder.close();
			}

			final PrintWriter outFile = new PrintWriter(outFileName);
			outFile.print(result);
			outFile.close();

		} catch (IOException e) {
			// Errors are only printed and main then returns normally, so no output file is
			// written.
			e.printStackTrace();
		} catch (SimulinkModelBuildingException e) {
			e.printStackTrace();
		}
	}
}
