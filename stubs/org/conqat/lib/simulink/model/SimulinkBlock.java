// Stand-in for the Simulink model reader library: a block with its parameters, ports and sub-blocks.
package org.conqat.lib.simulink.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.conqat.lib.commons.collections.UnmodifiableCollection;

public class SimulinkBlock {
	private final SimulinkBlock parent;
	private final Map<String, String> parameters;
	private final List<SimulinkBlock> subBlocks = new ArrayList<>();
	private final SortedMap<Integer, SimulinkInPort> inPorts = new TreeMap<>();
	private final SortedMap<Integer, SimulinkOutPort> outPorts = new TreeMap<>();

	/**
	 * The parameters include "BlockType" and "Name"; the block joins its parent's sub-blocks.
	 */
	public SimulinkBlock(SimulinkBlock parent, Map<String, String> parameters) {
		this.parent = parent;
		this.parameters = parameters;
		if (parent != null) {
			parent.subBlocks.add(this);
		}
	}

	public String getType() {
		return parameters.get("BlockType");
	}

	public String getName() {
		return parameters.get("Name");
	}

	/** Null when the block has no such parameter. */
	public String getParameter(String name) {
		return parameters.get(name);
	}

	public Set<String> getParameterNames() {
		return Collections.unmodifiableSet(parameters.keySet());
	}

	public SimulinkBlock getParent() {
		return parent;
	}

	public UnmodifiableCollection<SimulinkBlock> getSubBlocks() {
		return new UnmodifiableCollection<>(subBlocks);
	}

	/** Ordered by port number. */
	public UnmodifiableCollection<SimulinkInPort> getInPorts() {
		return new UnmodifiableCollection<>(inPorts.values());
	}

	/** Ordered by port number. */
	public UnmodifiableCollection<SimulinkOutPort> getOutPorts() {
		return new UnmodifiableCollection<>(outPorts.values());
	}

	/** The in port with this number, made when first asked for. */
	public SimulinkInPort getOrCreateInPort(int index) {
		return inPorts.computeIfAbsent(index, i -> new SimulinkInPort(String.valueOf(i)));
	}

	/** The out port with this number, made when first asked for. */
	public SimulinkOutPort getOrCreateOutPort(int index) {
		return outPorts.computeIfAbsent(index, i -> new SimulinkOutPort(this));
	}

	@Override
	public String toString() {
		return getType() + " block " + getName();
	}
}
