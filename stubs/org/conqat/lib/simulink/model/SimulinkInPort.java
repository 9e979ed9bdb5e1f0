// Stand-in for the Simulink model reader library: an input port of a block.
package org.conqat.lib.simulink.model;

public class SimulinkInPort {
	private final String index;
	SimulinkLine line;

	SimulinkInPort(String index) {
		this.index = index;
	}

	/** The port number, counted from 1. */
	public String getIndex() {
		return index;
	}

	/** The line that reaches this port, or null when none does. */
	public SimulinkLine getLine() {
		return line;
	}
}
