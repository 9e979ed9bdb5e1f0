/*
 * Builds lines of Python source text, one helper per kind of Simulink block, each calling a
 * context object to construct a circuit of nets. Nets are named from integer indices with the n,
 * in and tn prefixes, and most helpers indent their lines with DINDENT and return them without a
 * trailing newline. Block data types are resolved to context type constructors, and TypeException
 * is thrown when no rule applies. The only mutable state is the static temp-net counter, which
 * keeps counting across all calls in the process.
 */
package utils;

import exceptions.TypeException;

import java.util.ArrayList;
import java.util.List;

import org.conqat.lib.simulink.model.SimulinkBlock;
import org.conqat.lib.simulink.model.SimulinkInPort;

public final class PythonUtils {

	// Prefix under which nets are indexed
	private static final String NET_PREFIX = "n";
	// Prefix under which init nets created for latches are indexed
	private static final String INIT_NET_PREFIX = "in";
	// Prefix that identifies temporary nets
	private static final String TEMP_NET_PREFIX = "tn";

	// Name used to refer the interpreter object in the python code
	public static final String INTREPYD = "ip";
	public static final String SELF = "self";
	public static final String CONTEXT = SELF + ".context";
	/**
	 * Next temp-net suffix; it is shared by all calls and never reset, so tn names keep counting
	 * across several translations in one JVM.
	 */
	private static Integer tempIdx = 0;

	public static final String INDENT = "    ";
	/**
	 * Eight spaces; most emitted statement lines start with this.
	 */
	public static final String DINDENT = INDENT + INDENT;
	
	// Name of the inner method that construct the circuit _mk_naked_circuit_impl
	public static final String NAKED_CIRCUIT = "_mk_naked_circuit_impl";
	
	// Name of the dictionary associated with target blocks
	public static final String TARGETS = SELF + ".targets";
	public static final String INPUTS = SELF + ".inputs";
	public static final String OUTPUTS = SELF + ".outputs";
	public static final String NETS = SELF + ".nets";
	
	/**
	 * Emits the block name as a comment, then binds a Python list of the operands in their given
	 * order, e.g. idx 5 with [n1, n2] gives n5 = [n1, n2]; an empty list gives n5 = [].
	 */
	public static String mkBusCreator(SimulinkBlock block, Integer idx, List<String> operands) {
		String result = DINDENT + "# " + block.getName() +  "\n";
		result += DINDENT + mkNet(idx) + " = [";
		String sep = "";
		for (String op : operands) {
			result += sep + op;
			sep = ", ";
		}
		result += "]";
	 
		return result;
	}

	/**
	 * For a subsystem child, the source port of this block's last inport picks the child's output,
	 * with one added to form the suffix, e.g. child number 1 and childIdx 3 give n7 = n3_2. This
	 * path needs the block to have at least one inport. Any other child is aliased directly, as in
	 * n7 = n3.
	 */
	public static String mkBusSelector(SimulinkBlock block, int idx, SimulinkBlock childBlock, int childIdx) {
		String result = DINDENT + "# " + block.getName() + "\n";

		if (SimulinkUtils.isSubSystem(childBlock)) {
			SimulinkInPort childInPort = null;
			for (SimulinkInPort inPort : block.getInPorts()) {
				childInPort = inPort;
			}
			int childNumber = SimulinkUtils.computeChildNumber(childBlock, childInPort.getLine().getSrcPort());
			result += DINDENT + mkNet(idx) + " = " + mkNet(childIdx) + "_" + (childNumber + 1);
			return result;
		}
		result += DINDENT + mkNet(idx) + " = " + mkNet(childIdx);
		return result;
	}

	/**
	 * The leading comment maps the block's path name to the net that will hold the result.
	 */
	public static String mkOperator(String resultNet, SimulinkBlock block, List<String> operands) {
		// TODO There is no check yet that verifies that the operator is valid
		// TODO i.e. and etc

		String result = "";
		
		// First a comment is created that points the variables back to the Simulink model
		result += DINDENT + "# " + SimulinkUtils.getPathName(block) + " -> " + resultNet + "\n";

		// Create the expression
		result += mkOperatorHelper(resultNet, block, operands);

		return result;
	}

	/**
	 * More than two operands are folded into nested binary calls: for [a, b, c] into n4 it emits
	 * tn0 = mk_op(b, c) first, then n4 = mk_op(a, tn0), so every temp net is defined before the
	 * line that uses it. A single operand gives a unary call, and an empty list throws
	 * IndexOutOfBoundsException at get(0).
	 */
	private static String mkOperatorHelper(String net, SimulinkBlock block, List<String> operands) {
		String result = mkOperatorPrefix(net, block);

		if (operands.size() == 1) {
			result += operands.get(0) + ")";

		} else if (operands.size() == 2) {
			result += operands.get(0) + ", " + operands.get(1) + ")";

		} else {
			final String head = operands.get(0);
			final String nextNet = mkTempNet();

			final List<String> tail = new ArrayList<>();
			tail.addAll(operands);
			// Works on a copy so that remove(0) leaves the caller's list unchanged.
			tail.remove(0);

			// Reassigning result drops the prefix built above, because the temp chain must come
			// before the outer call.
			result = mkOperatorHelper(nextNet, block, tail);
			result += "\n";

			String subResult = mkOperatorPrefix(net, block);
			subResult += head + ", " + nextNet + ")";

			result += subResult;
		}

		return result;
	}

	/**
	 * Opens the call context.mk_<operator>( and leaves the arguments and closing parenthesis to
	 * the caller.
	 */
	private static String mkOperatorPrefix(String net, SimulinkBlock block) {
		return DINDENT + net + " = " + CONTEXT + ".mk_" + SimulinkUtils.getOperator(block) + "(";
	}

	/**
	 * Builds only the left-hand side of a subsystem call, e.g. idx 3 with 2 outports gives n3_1,
	 * n3_2 = after the indent. The count comes from the numberOfOutPorts argument, not from the
	 * block's port list.
	 */
	public static String mkSubSystemOutputParameters(Integer idx, final SimulinkBlock block, final Integer numberOfOutPorts) {
		assert(block != null);
		String outputParameters = "";
		String result = "";
		String netPrefix = mkNet(idx) + "_";

		String sep = "";
		for (int i = 1; i <= numberOfOutPorts; i++) {
			outputParameters += sep + netPrefix + i;
			sep = ", ";
		}

		result += DINDENT;
		// Subsystems always have an output but this output
		// should only be returned if the system really has an outport
		if (!block.getOutPorts().isEmpty()) {
			result += outputParameters + " = ";
		}
		return result;
	}

	/**
	 * Returns a bare call expression, self.<name>(args), with no indent or newline, unlike most
	 * helpers here.
	 */
	public static String mkSubSystem(String name, final List<String> operands) {
		String result = SELF + "." + name + "(";

		String sep = "";
		for (String operand : operands) {
			result += sep + operand;
			sep = ", ";
		}

		result += ")";

		return result;
	}

	/**
	 * Also a bare expression: calls the interpreter's scr.mk_scr with the context, the quoted
	 * name, and the bus and mode arguments in the order given.
	 */
	public static String mkScr(String name, String inputBus, String pastInputBus, String modeBus, String pastMode) {
		return INTREPYD + ".scr.mk_scr(" + CONTEXT + ", '" + name + "', " + inputBus + ", " + pastInputBus + ", " + modeBus + ", "
				+ pastMode + ")";
	}
	
	/**
	 * Stores net n<idx> in the targets dictionary under the quoted name.
	 */
	public static String mkTarget(String name, Integer idx) {
		return DINDENT + TARGETS + "['" + name + "'] = " + mkNet(idx);
	}

	public static String pushNamespace(String namespace) {
		return DINDENT + CONTEXT + ".push_namespace('" + namespace + "')";
	}

	/**
	 * The Python call takes no argument; the namespace appears only as a trailing comment.
	 */
	public static String popNamespace(String namespace) {
		return DINDENT + CONTEXT + ".pop_namespace() # " + namespace;
	}

	public static String mkReturn() {
		return DINDENT + "return";
	}

	/**
	 * Emits two lines: it creates the typed input net, then records that net in self.inputs under
	 * the same name.
	 */
	public static String mkInput(Integer idx, String name, String type) {
		String result = "";
		result += DINDENT + mkNet(idx) + " = " + CONTEXT + ".mk_input('" + name + "', " + type + ")";
		result += "\n";
		result += DINDENT + INPUTS + "['" + name +"'] = " + mkNet(idx);

		return result;
	}

	/**
	 * Uses the source of the last inport; when that source is a bus selector or a subsystem, the
	 * net is its one-based output, e.g. n9_2. The net is registered in both outputs and nets.
	 */
	public static String mkOutput(SimulinkBlock block, Integer id) {
		String result = "";

		assert (SimulinkUtils.isOutPort(block));

		SimulinkBlock childBlock = null;
		SimulinkInPort childInPort = null;

		for (SimulinkInPort inPort : block.getInPorts()) {
			childBlock = inPort.getLine().getSrcPort().getBlock();
			childInPort = inPort;
		}
		String net = "";

		// For a bus selector or subsystem source, one is added to computeChildNumber's result to
		// pick the suffixed net.
		if (SimulinkUtils.isBusSelector(childBlock) || SimulinkUtils.isSubSystem(childBlock)) {
			int childNumber = SimulinkUtils.computeChildNumber(childBlock, childInPort.getLine().getSrcPort());
			net = mkNet(id) + "_" + (childNumber + 1);
		} else {
			net = mkNet(id);
		}

		String name = SimulinkUtils.getPathName(block);
		result += DINDENT + "# " + net + " -> " + name + "\n";
		// The output is declared first, then the same net is stored in both the outputs and nets
		// dictionaries under the block's path name.
		result += DINDENT + CONTEXT + ".mk_output(" + net + ")";
		result += "\n";
		result += DINDENT + OUTPUTS + "['" + name + "'] = " + net;
		result += "\n";
		result += DINDENT + NETS + "['" + name + "'] = " + net;
		
		

		return result;
	}

	/**
	 * Emits the name as a comment, then registers net n<id> as an assumption through the context.
	 */
	public static String mkAssumption(String name, Integer id) {
		String result = DINDENT + "# " + name + "\n";
		result += DINDENT + CONTEXT + ".mk_assumption(" + mkNet(id) + ")";
		return result;
	}

	/**
	 * Declares a latch named by the block path; getType gives a delay the type of its first child.
	 */
	public static String mkDelay(Integer idx, SimulinkBlock block) {
		String type = getType(block);
		String name = SimulinkUtils.getPathName(block);

		String result = DINDENT + mkNet(idx) + " = " + CONTEXT + ".mk_latch('" + name + "', " + type + ")";

		return result;
	}

	/**
	 * The init line comes first so that in<init> exists before it is linked, e.g. latch 2, init 2
	 * and next 5 give set_latch_init_next(n2, in2, n5).
	 */
	public static String mkDelayInitNext(Integer latch, Integer init, Integer next, SimulinkBlock block) {
		String result = mkInitForDelay(block, init);
		result += "\n";
		result += DINDENT + CONTEXT + ".set_latch_init_next(" + mkNet(latch) + ", " + mkInitNet(init) + ", " + mkNet(next) + ")";
		return result;
	}

	/**
	 * Passes the second operand to mk_ite first, then the first and the third, e.g. [a, c, b]
	 * gives mk_ite(c, a, b).
	 */
	public static String mkSwitch(SimulinkBlock block, Integer idx, List<String> operands) {
		assert (operands.size() == 3);

		String result = DINDENT + "# " + SimulinkUtils.getPathName(block) + "\n";
		result += DINDENT + mkNet(idx) + " = " + CONTEXT + ".mk_ite(" + operands.get(1) + ", " + operands.get(0) + ", " + operands.get(2)
				+ ")";

		return result;
	}

	/**
	 * A boolean constant becomes mk_false only when Value is exactly "0" and mk_true for any other
	 * string; other types pass Value, quoted, to mk_number with the block's type.
	 */
	public static String mkNumber(Integer idx, SimulinkBlock block) {
		String result = DINDENT + "# " + SimulinkUtils.getPathName(block) + "\n";
		String outPortTypeStr = block.getParameter("OutDataTypeStr");
		assert(outPortTypeStr != null);

		if (outPortTypeStr.equals("boolean")) {
			result += DINDENT + mkNet(idx) + " = " + CONTEXT + ".mk_" + (block.getParameter("Value").equals("0") ? "false" : "true") + "()";
		} else {
			result += DINDENT + mkNet(idx) + " = " + CONTEXT + ".mk_number('" + block.getParameter("Value") + "', " + getType(block) + ")";
		}		
		return result;
	}

	// Creates the initial values for the latches
	public static String mkInitForDelay(SimulinkBlock block, Integer idx) {
		assert (block != null);
		assert (SimulinkUtils.isDelay(block));

		// Whether the value is boolean is decided from the first child's type, while the numeric
		// branch uses getType on the delay itself, which resolves through that same child.
		SimulinkBlock childblock = SimulinkUtils.getFirstChild(block);
		String initValue = block.getParameter("InitialCondition");
		String typeStr = getTypeStr(childblock);

		if (typeStr.equals("boolean")) {
			if (initValue.equals("0"))
				return DINDENT + mkInitNet(idx) + " = " + CONTEXT + ".mk_false()";
			else
				return DINDENT + mkInitNet(idx) + " = " + CONTEXT + ".mk_true()";
		}

		String type = getType(block);
		return DINDENT + mkInitNet(idx) + " = " + CONTEXT + ".mk_number('" + initValue + "', " + type + ")";
	}

	/**
	 * Records net n<idx> in self.nets under the block's path name, the same dictionary mkOutput
	 * fills.
	 */
	public static String mkMapping(SimulinkBlock block, int idx) {
		return DINDENT + NETS + "['" + SimulinkUtils.getPathName(block) + "'" + "] = " + mkNet(idx);
	}

	/**
	 * Wraps the resolved name as a constructor call, e.g. uint8 gives self.context.mk_uint8_type()
	 * and double gives self.context.mk_real_type().
	 */
	public static String getType(SimulinkBlock block) {
		return CONTEXT + ".mk_" + getTypeStr(block) + "_type()";
	}

	/**
	 * Resolution order: a delay takes its first child's type recursively, and otherwise a null
	 * OutDataTypeStr throws. Boolean and the listed integer names pass through unchanged, and
	 * single and double map to real. For any other string, a switch defers to its first child, an
	 * inport throws a message asking for an explicit type, and every other block throws.
	 */
	private static String getTypeStr(SimulinkBlock block) {
		String result = "";

		assert (block != null);

		if (SimulinkUtils.isDelay(block)) {
			SimulinkBlock childBlock = SimulinkUtils.getFirstChild(block);
			result = getTypeStr(childBlock);
		} else {
			String outPortTypeStr = block.getParameter("OutDataTypeStr");
			if (outPortTypeStr == null) {
				throw new TypeException("Cannot determine type for " + block.getName() + ", try to manually assign it the right type");
			} else {
				if (outPortTypeStr.equals("boolean") || outPortTypeStr.equals("int8") || outPortTypeStr.equals("uint8")
						|| outPortTypeStr.equals("int16") || outPortTypeStr.equals("uint16") || outPortTypeStr.equals("int32")
						|| outPortTypeStr.equals("uint32")) {
					result = outPortTypeStr;
				}
				// Floating point types are mapped to real
				else if (outPortTypeStr.equals("single") || outPortTypeStr.equals("double")) {
					result = "real";
				} else if (SimulinkUtils.isSwitch(block)) {
					SimulinkBlock childBlock = SimulinkUtils.getFirstChild(block);
					result = getTypeStr(childBlock);
				} else if (SimulinkUtils.isInPort(block)) {
					throw new TypeException("Type for inport " + block.getName() + " must be explicitly assigned");
				} else {
					throw new TypeException("Cannot determine type for " + block.getName() + ", try to manually assign it the right type");
				}
			}
		}

		return result;
	}

	/**
	 * Returns n copies of DINDENT, eight spaces per level; zero or negative n gives an empty
	 * string.
	 */
	public static String indent(int n) {
		String result = "";
		for (int i = 0; i < n; i++) {
			result += DINDENT;
		}
		return result;
	}

	/**
	 * With id 4, mkNet gives n4 and mkInitNet gives in4.
	 */
	public static String mkNet(Integer id) {
		return NET_PREFIX + id;
	}

	public static String mkInitNet(Integer id) {
		return INIT_NET_PREFIX + id;
	}

	/**
	 * Returns the current counter and then increments it, so the first call in a process gives tn0
	 * and the next gives tn1.
	 */
	private static String mkTempNet() {
		String result = TEMP_NET_PREFIX + tempIdx;
		tempIdx++;
		return result;
	}
}
