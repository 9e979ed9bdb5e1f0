// Stand-in for the Simulink model reader library: thrown when a model file can't be read.
package org.conqat.lib.simulink.builder;

public class SimulinkModelBuildingException extends Exception {
	private static final long serialVersionUID = 1L;

	public SimulinkModelBuildingException(String message) {
		super(message);
	}
}
