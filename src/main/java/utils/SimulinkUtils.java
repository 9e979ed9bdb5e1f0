package utils;

import exceptions.BlockException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.conqat.lib.commons.collections.UnmodifiableCollection;
import org.conqat.lib.simulink.model.SimulinkBlock;
import org.conqat.lib.simulink.model.SimulinkInPort;
import org.conqat.lib.simulink.model.SimulinkOutPort;

public class SimulinkUtils {

	public static enum PortType {
		INPORT, OUTPORT
	}
	
	/**
	 * Returns true if the block is an output port
	 * @param block
	 * @return
	 */
	public static boolean isOutPort(SimulinkBlock block) {
		// Like the other null checks here, this only runs when assertions are enabled.
		assert(block != null);
		return block.getType().equals("Outport");
	}
	
	/**
	 * Returns true if the block is an input port
	 * @param block
	 * @return
	 */
	public static boolean isInPort(SimulinkBlock block) {
		assert(block != null);
		return block.getType().equals("Inport");
	}
	
	/**
	 * Returns true if the block is an one-step delay
	 * @param block
	 * @return
	 */
	public static boolean isDelay(SimulinkBlock block) {
		assert(block != null);
		return block.getType().equals("UnitDelay");
	}
	
	public static boolean isAdd(SimulinkBlock block) {
		assert(block != null);
		return block.getType().equals("Sum");
	}
	
	public static boolean isMul(SimulinkBlock block) {
		assert(block != null);
		return block.getType().equals("Product");
	}
	
	public static boolean isSwitch(SimulinkBlock block) {
		assert(block != null);
		return block.getType().equals("Switch");
	}
	
	public static boolean isSubSystem(SimulinkBlock block) {
		assert(block!=null);
		return block.getType().equals("SubSystem");
	}
	
	/**
	 * Returns the text after the first "SCR:" in the name of a subsystem block, e.g. "ctrl
	 * SCR:abc" gives "abc". An empty string means no match, and it is also what a name ending in
	 * "SCR:" gives.
	 */
	public static String getScrName(SimulinkBlock block) {
		assert(block!=null);
		if(!isSubSystem(block))
			return "";
		String name = block.getName();
		int index = name.indexOf("SCR:");
		if(index!=-1)
			return name.substring(index + "SCR:".length(), name.length());
		return "";
	}
	
	public static boolean isBusSelector(SimulinkBlock block) {
		assert(block!=null);
		return block.getType().equals("BusSelector");
	}
	
	public static boolean isBusCreator(SimulinkBlock block) {
		assert(block!=null);
		return block.getType().equals("BusCreator");
	}
	

	/**
	 * This method tests whether a Simulink outport block is a proof objective
	 * 
	 * @param block
	 * @return
	 */
	public static boolean isProofObjective(SimulinkBlock block) {
		assert(block != null);
		// TODO: The SourceType parameter may not exist. Is this sufficient to
		// check?
		String parameter = block.getParameter("SourceType");
		if (parameter == null)
			return false;
		return parameter.equals("Design Verifier Proof Objective");
	}

	/**
	 * This method tests whether a Simulink outport block is an assumption
	 * 
	 * @param block
	 * @return
	 */
	public static boolean isAssumption(SimulinkBlock block) {
		assert(block != null);
		// TODO: The SourceType parameter may not exist. Is this sufficient to
		// check?
		String parameter = block.getParameter("SourceType");
		if (parameter == null)
			return false;
		return parameter.equals("Design Verifier Assumption");
	}
	
	public static boolean isConstant(SimulinkBlock block) {
		assert(block != null);
		return block.getParameter("BlockType").equals("Constant");
	}

	/**
	 * This method tests wheher a Simulink block is an operator
	 * 
	 * @param block
	 * @return
	 */
	public static boolean isOperator(SimulinkBlock block) {
		assert(block != null);
		// Every block type not listed here counts as an operator, including Switch and bus blocks,
		// so getOperator may still reject them.
		if (isInPort(block) || isOutPort(block) || isDelay(block)
				|| isAssumption(block) || isProofObjective(block) || isSubSystem(block) || isConstant(block))
			return false;
		return true;
	}

	private static String PATH_SEPARATOR = "/";

	/**
	 * Keys are either the block's Operator parameter value or its block type; values are the
	 * operator names returned by getOperator.
	 */
	private static final Map<String, String> operator2string;

	static {
		Map<String, String> tmpMap = new HashMap<String, String>();
		tmpMap.put("AND", "and");
		tmpMap.put("NAND", "nand");
		tmpMap.put("NOR", "nor");
		tmpMap.put("NOT", "not");
		tmpMap.put("NXOR", "iff");
		tmpMap.put("OR", "or");
		tmpMap.put("XOR", "xor");
		tmpMap.put("<=", "leq");
		tmpMap.put("<", "lt");
		tmpMap.put(">", "gt");
		tmpMap.put(">=", "geq");
		tmpMap.put("==", "eq");
		tmpMap.put("~=", "neq");
		tmpMap.put("Sum", "add");
		tmpMap.put("Product", "mul");
		tmpMap.put("UnaryMinus", "uminus");

		operator2string = Collections.unmodifiableMap(tmpMap);
	}

	/**
	 * This method returns the name of the operator corresponding to an
	 * operator-block
	 * 
	 * @param block
	 * @return
	 */
	public static String getOperator(SimulinkBlock block) {
		assert(block != null);
		assert isOperator(block);

		String result = "";
		// The Operator parameter is tried first, for logic and relational blocks. Blocks that have
		// none, such as Sum, Product or UnaryMinus, fall back to their block type.
		String str = block.getParameter("Operator");
		// TODO: Could the Operator parameter be not specified?
		if (str != null && operator2string.containsKey(str)) {
			result = operator2string.get(str);
		} else {
			str = block.getType();
			if (str != null && operator2string.containsKey(str)) {
				result = operator2string.get(str);
			} else {
				// Prints the block's parameter names before throwing, so an unsupported block can
				// be identified.
				System.out.println(block.getParameterNames());
				throw new BlockException("Unsupported " + block);
			}
		}

		return result;
	}

	/**
	 * This method returns the first child of a block
	 * 
	 * @param block
	 * @return
	 */
	public static SimulinkBlock getFirstChild(SimulinkBlock block) {
		// Input port indices are 1-based. Returns the source block of the port with index 1, or
		// null when no such port exists.
		int ind = 0;
		SimulinkBlock childBlock = null;

		for (SimulinkInPort inPort : block.getInPorts()) {
			childBlock = inPort.getLine().getSrcPort().getBlock();
			ind = Integer.valueOf(inPort.getIndex());

			if (ind == 1)
				return childBlock;
		}
		return null;
	}

	/**
	 * This method returns the sorted list of ports Ex: inport 1, inport 2,
	 * inport 3...
	 * @param subBlockList
	 * @param portType 
	 * @return
	 */
	public static List<SimulinkBlock> getSortedPorts(UnmodifiableCollection<SimulinkBlock> subBlockList, PortType portType) {
		List<SimulinkBlock> result = new ArrayList<SimulinkBlock>();
		for (SimulinkBlock block : subBlockList) {
			if (portType == PortType.INPORT && isInPort(block)) {
				result.add(block);
			}
			if (portType == PortType.OUTPORT && isOutPort(block)) {
				result.add(block);
			}
		}
		Collections.sort(result, new Comparator<SimulinkBlock>() {

			@Override
			public int compare(SimulinkBlock b1, SimulinkBlock b2) {
				// Port numbers are compared as integers, so port 10 sorts after port 2. A missing
				// or non-numeric Port parameter throws when parsed.
				return Integer.valueOf(b1.getParameter("Port")).compareTo(Integer.valueOf(b2.getParameter("Port")));
			}

		});

		return result;
	}
	
	public static List<SimulinkInPort> getSortedInPorts(UnmodifiableCollection<SimulinkInPort> children) {
		// Sorts a new list, so the collection passed in is never changed.
		List<SimulinkInPort> sortedChildren = new ArrayList<SimulinkInPort>();
		sortedChildren.addAll(children);
		Collections.sort(sortedChildren, new Comparator<SimulinkInPort>() {

			@Override
			public int compare(SimulinkInPort p1, SimulinkInPort p2) {
				return Integer.valueOf(p1.getIndex()).compareTo(
						Integer.valueOf(p2.getIndex()));
			}

		});
		return sortedChildren;
	}

	/**
	 * This method returns the complete path of an object in the form of a
	 * string with '/' as a separation symbol between the hierarchy levels
	 * example: ums/over1/not2
	 * 
	 * @param block
	 * @return
	 */
	public static String getPathName(SimulinkBlock block) {
		SimulinkBlock itBlock = block;
		List<String> names = new ArrayList<String>();
		names.add(itBlock.getName());
		while (itBlock.getParent() != null) {
			itBlock = itBlock.getParent();
			names.add(itBlock.getName());
		}
		// Names are gathered from the block up to the root, so reversing puts the root first. For
		// example, block not2 inside over1 inside ums gives "ums/over1/not2".
		Collections.reverse(names);

		String result = "";
		// The separator is empty before the first name, so the path has no leading "/".
		String sep = "";
		for (String name : names) {
			result = result + sep + name;
			sep = PATH_SEPARATOR;
		}
		return result;
	}

	/**
	 * Computes a number representing the chidNumber parameter of a BusSelector Block used to select a particular signal from a bus<br/>
	 * This matches the order in which outgoing signals are connected to the bus<br/>
	 * It is assumed these edges are ordered in the order they should be considered
	 * 
	 * NB: This method assumes the given input bus is actually connected to at least one BusSelector
	 * @param busBlock Simulink Block modelling a bus
	 * @param destPort The port at the end of the edge whose signal is selected
	 * @return
	 */
	public static int computeChildNumber(SimulinkBlock busBlock, SimulinkOutPort destPort) {
		// The result is the zero-based position of destPort in the bus's outport order. For
		// example, the third outport gives 2.
		int portNumber = 0;
		for (SimulinkOutPort outPort : busBlock.getOutPorts()) {
			if(outPort.equals(destPort)) return portNumber;
			portNumber++;
		}
		// This assertion only fires when assertions are enabled. Otherwise a port that is not
		// found gives -1.
		assert false;
		return -1;
	}

	

}
