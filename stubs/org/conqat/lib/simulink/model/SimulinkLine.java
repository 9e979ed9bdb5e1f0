// Stand-in for the Simulink model reader library: a signal line from one out port to one in port.
package org.conqat.lib.simulink.model;

public class SimulinkLine {
	private final SimulinkOutPort srcPort;

	/** Connects the two ports; the in port's getLine() gives this line from then on. */
	public SimulinkLine(SimulinkOutPort srcPort, SimulinkInPort dstPort) {
		this.srcPort = srcPort;
		dstPort.line = this;
	}

	public SimulinkOutPort getSrcPort() {
		return srcPort;
	}
}
