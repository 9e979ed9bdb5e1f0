// Stand-in for the Simulink model reader library: the model, i.e. the root block.
package org.conqat.lib.simulink.model;

import java.util.HashMap;
import java.util.Map;

public class SimulinkModel extends SimulinkBlock {

	public SimulinkModel(String name) {
		super(null, new HashMap<>(Map.of("Name", name)));
	}
}
