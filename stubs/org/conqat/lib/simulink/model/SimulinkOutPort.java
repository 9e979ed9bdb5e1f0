// Stand-in for the Simulink model reader library: an output port of a block.
package org.conqat.lib.simulink.model;

public class SimulinkOutPort {
	private final SimulinkBlock block;

	SimulinkOutPort(SimulinkBlock block) {
		this.block = block;
	}

	public SimulinkBlock getBlock() {
		return block;
	}
}
