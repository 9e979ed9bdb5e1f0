package norvito;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.conqat.lib.simulink.model.SimulinkBlock;
import org.conqat.lib.simulink.model.SimulinkInPort;
import org.conqat.lib.simulink.model.SimulinkModel;
import org.conqat.lib.simulink.model.SimulinkOutPort;

import utils.PythonUtils;
import utils.SimulinkUtils;
import utils.SimulinkUtils.PortType;

/**
 * Translates a Simulink model into a Python module with one circuit class: the top-level system
 * becomes _mk_naked_circuit_impl and each plain subsystem a method of its own.
 */
public class CircuitBuilder {
	// Each block's net index, given when the block is first reached
	private final Map<SimulinkBlock, Integer> indices = new HashMap<>();
	// Subsystem methods, in the order they are completed
	private final List<String> methods = new ArrayList<>();

	public String buildCircuitFromSimulinkModel(SimulinkModel model) {
		final String base = PythonUtils.INTREPYD + ".circuit.Circuit";
		String result = "import intrepyd as " + PythonUtils.INTREPYD + "\n";
		result += "import intrepyd.scr\n";
		result += "import intrepyd.circuit\n\n\n";
		result += "class " + identifier(model.getName()) + "(" + base + "):\n";
		result += PythonUtils.INDENT + "def __init__(self, ctx, name):\n";
		result += PythonUtils.DINDENT + base + ".__init__(self, ctx, name)\n";

		final SystemTranslation root = new SystemTranslation(model);
		root.translate();
		final String naked = root.body(PythonUtils.mkReturn());
		result += "\n" + PythonUtils.INDENT + "def " + PythonUtils.NAKED_CIRCUIT + "(" + PythonUtils.SELF + ", inputs):\n" + naked;
		for (String method : methods) {
			result += "\n" + method;
		}
		return result;
	}

	/**
	 * A Python identifier made from a name or path, e.g. "sudoku/Row 1" gives "sudoku_Row_1".
	 */
	private static String identifier(String name) {
		final String result = name.replaceAll("\\W", "_");
		return Character.isDigit(result.charAt(0)) ? "_" + result : result;
	}

	/**
	 * The lines of one system's method, built from its sinks back through their inputs.
	 */
	private class SystemTranslation {
		private final SimulinkBlock system;
		private final boolean root;
		private final List<String> lines = new ArrayList<>();
		// Delays declared but not yet bound to their init and next
		private final Deque<SimulinkBlock> delays = new ArrayDeque<>();

		SystemTranslation(SimulinkBlock system) {
			this.system = system;
			this.root = system.getParent() == null;
		}

		/**
		 * Emits the lines of every sink of the system, then binds each delay to its init and
		 * next.
		 */
		void translate() {
			for (SimulinkBlock inPort : SimulinkUtils.getSortedPorts(system.getSubBlocks(), PortType.INPORT)) {
				final Integer idx = index(inPort);
				if (root) {
					lines.add(PythonUtils.mkInput(idx, SimulinkUtils.getPathName(inPort), PythonUtils.getType(inPort)));
				}
				lines.add(PythonUtils.mkMapping(inPort, idx));
			}
			for (SimulinkBlock outPort : SimulinkUtils.getSortedPorts(system.getSubBlocks(), PortType.OUTPORT)) {
				final Integer idx = translate(SimulinkUtils.getFirstChild(outPort));
				if (root) {
					lines.add(PythonUtils.mkOutput(outPort, idx));
				}
			}
			for (SimulinkBlock block : system.getSubBlocks()) {
				if (SimulinkUtils.isProofObjective(block)) {
					lines.add(PythonUtils.mkTarget(SimulinkUtils.getPathName(block), translate(SimulinkUtils.getFirstChild(block))));
				} else if (SimulinkUtils.isAssumption(block)) {
					lines.add(PythonUtils.mkAssumption(SimulinkUtils.getPathName(block), translate(SimulinkUtils.getFirstChild(block))));
				} else if (SimulinkUtils.isSubSystem(block) && block.getOutPorts().isEmpty()) {
					translate(block);
				}
			}
			while (!delays.isEmpty()) {
				final SimulinkBlock delay = delays.removeFirst();
				final Integer latch = indices.get(delay);
				final Integer next = translate(SimulinkUtils.getFirstChild(delay));
				lines.add(PythonUtils.mkDelayInitNext(latch, latch, next, delay));
			}
		}

		String body(String returnLine) {
			lines.add(returnLine);
			return String.join("\n", lines) + "\n";
		}

		/**
		 * Emits the block's lines, after those of its operands, unless it is reached already.
		 * Returns its net index.
		 */
		private Integer translate(SimulinkBlock block) {
			Integer idx = indices.get(block);
			if (idx != null) {
				return idx;
			}
			idx = index(block);
			if (SimulinkUtils.isDelay(block)) {
				// Declared first, so that a loop through the delay reads the latch
				lines.add(PythonUtils.mkDelay(idx, block));
				delays.addLast(block);
			} else if (SimulinkUtils.isConstant(block)) {
				lines.add(PythonUtils.mkNumber(idx, block));
			} else if (SimulinkUtils.isSwitch(block)) {
				lines.add(PythonUtils.mkSwitch(block, idx, operands(block)));
			} else if (SimulinkUtils.isBusCreator(block)) {
				lines.add(PythonUtils.mkBusCreator(block, idx, operands(block)));
			} else if (SimulinkUtils.isBusSelector(block)) {
				final SimulinkBlock child = SimulinkUtils.getFirstChild(block);
				final Integer childIdx = translate(child);
				lines.add(PythonUtils.mkBusSelector(block, idx, child, childIdx));
				lines.add(PythonUtils.mkSubSystemOutputParameters(idx, block, block.getOutPorts().size()) + PythonUtils.mkNet(idx));
			} else if (SimulinkUtils.isSubSystem(block)) {
				translateSubSystem(block, idx);
				return idx;
			} else {
				lines.add(PythonUtils.mkOperator(PythonUtils.mkNet(idx), block, operands(block)));
			}
			lines.add(PythonUtils.mkMapping(block, idx));
			return idx;
		}

		/**
		 * An SCR subsystem becomes a call of ip.scr.mk_scr; any other a call of its own method.
		 */
		private void translateSubSystem(SimulinkBlock block, Integer idx) {
			final List<String> operands = operands(block);
			final String outputs = PythonUtils.mkSubSystemOutputParameters(idx, block, block.getOutPorts().size());
			final String scrName = SimulinkUtils.getScrName(block);
			if (!scrName.isEmpty()) {
				lines.add(outputs + PythonUtils.mkScr(scrName, operands.get(0), operands.get(1), operands.get(2), operands.get(3)));
				return;
			}
			final String name = identifier(SimulinkUtils.getPathName(block));
			methods.add(new SystemTranslation(block).method(name));
			lines.add(PythonUtils.pushNamespace(block.getName()));
			lines.add(outputs + PythonUtils.mkSubSystem(name, operands));
			lines.add(PythonUtils.popNamespace(block.getName()));
		}

		/**
		 * The whole method of a subsystem: its Inports are its parameters, the nets its Outports
		 * read are what it returns.
		 */
		String method(String name) {
			String parameters = PythonUtils.SELF;
			for (SimulinkBlock inPort : SimulinkUtils.getSortedPorts(system.getSubBlocks(), PortType.INPORT)) {
				parameters += ", " + PythonUtils.mkNet(index(inPort));
			}
			translate();
			String returnLine = PythonUtils.mkReturn();
			String sep = " ";
			for (SimulinkBlock outPort : SimulinkUtils.getSortedPorts(system.getSubBlocks(), PortType.OUTPORT)) {
				returnLine += sep + net(SimulinkUtils.getSortedInPorts(outPort.getInPorts()).get(0).getLine().getSrcPort());
				sep = ", ";
			}
			return PythonUtils.INDENT + "def " + name + "(" + parameters + "):\n" + body(returnLine);
		}

		private List<String> operands(SimulinkBlock block) {
			final List<String> result = new ArrayList<>();
			for (SimulinkInPort inPort : SimulinkUtils.getSortedInPorts(block.getInPorts())) {
				result.add(net(inPort.getLine().getSrcPort()));
			}
			return result;
		}

		/**
		 * The net that an out port carries: output k of a subsystem or bus selector is n<idx>_k.
		 */
		private String net(SimulinkOutPort port) {
			final SimulinkBlock block = port.getBlock();
			final String net = PythonUtils.mkNet(translate(block));
			if (SimulinkUtils.isSubSystem(block) || SimulinkUtils.isBusSelector(block)) {
				return net + "_" + (SimulinkUtils.computeChildNumber(block, port) + 1);
			}
			return net;
		}

		private Integer index(SimulinkBlock block) {
			return indices.computeIfAbsent(block, b -> indices.size());
		}
	}
}
