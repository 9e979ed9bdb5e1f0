// Stand-in for the Simulink model reader library: reads the blocks and lines of an .slx file.
package org.conqat.lib.simulink.builder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.conqat.lib.commons.logging.SimpleLogger;
import org.conqat.lib.simulink.model.SimulinkBlock;
import org.conqat.lib.simulink.model.SimulinkLine;
import org.conqat.lib.simulink.model.SimulinkModel;
import org.conqat.lib.simulink.model.SimulinkOutPort;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Reads simulink/blockdiagram.xml, the systems it holds inline or refers to under
 * simulink/systems/, and the block parameter defaults there or in simulink/bddefaults.xml.
 */
public class SimulinkModelBuilder {
	/** A line end such as "12#out:1": block SID, port kind, port number. */
	private static final Pattern LINE_END = Pattern.compile("(.+)#(\\w+):(\\d+)");

	private final File file;
	private final ZipFile zip;
	/** Parameters per BlockType that a block leaves out. */
	private final Map<String, Map<String, String>> defaults = new HashMap<>();

	/**
	 * The logger argument is ignored and nothing is logged in this stub, unlike the library, which
	 * reports problems it finds while reading a model through the logger it is given.
	 */
	public SimulinkModelBuilder(File file, SimpleLogger logger) throws IOException {
		this.file = file;
		// Only a zipped .slx file can be opened here; a text .mdl model makes ZipFile throw in
		// this stub, unlike the library, which also reads the older .mdl format.
		this.zip = new ZipFile(file);
	}

	public SimulinkModel buildModel() throws SimulinkModelBuildingException {
		Element diagram = read("simulink/blockdiagram.xml");
		Element model = child(diagram, "Model");
		if (model == null) {
			throw new SimulinkModelBuildingException("No Model in " + file);
		}
		readDefaults(diagram);
		if (zip.getEntry("simulink/bddefaults.xml") != null) {
			readDefaults(read("simulink/bddefaults.xml"));
		}
		String name = model.getAttribute("Name");
		if (name.isEmpty()) {
			name = file.getName().replaceFirst("\\.slx$", "");
		}
		SimulinkModel result = new SimulinkModel(name);
		Element system = child(model, "System");
		if (system == null) {
			throw new SimulinkModelBuildingException("No System in " + file);
		}
		readSystem(system, result);
		return result;
	}

	public void close() {
		try {
			zip.close();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private void readDefaults(Element root) {
		NodeList lists = root.getElementsByTagName("BlockParameterDefaults");
		for (int i = 0; i < lists.getLength(); i++) {
			for (Element block : children((Element) lists.item(i), "Block")) {
				readParameters(block, defaults.computeIfAbsent(block.getAttribute("BlockType"), t -> new HashMap<>()));
			}
		}
	}

	/** Reads the blocks of a system, inline or referenced, into parent, then connects its lines. */
	private void readSystem(Element system, SimulinkBlock parent) throws SimulinkModelBuildingException {
		if (system.hasAttribute("Ref")) {
			system = read("simulink/systems/" + system.getAttribute("Ref") + ".xml");
		}
		Map<String, SimulinkBlock> blocks = new HashMap<>();
		for (Element element : children(system, "Block")) {
			String type = element.getAttribute("BlockType");
			Map<String, String> parameters = new HashMap<>(defaults.getOrDefault(type, Map.of()));
			readParameters(element, parameters);
			parameters.put("BlockType", type);
			parameters.put("Name", element.getAttribute("Name"));
			SimulinkBlock block = new SimulinkBlock(parent, parameters);
			blocks.put(element.getAttribute("SID"), block);

			// "[2, 1]": two in ports, one out port
			String ports = parameters.get("Ports");
			if (ports != null) {
				String[] counts = ports.replaceAll("[\\[\\] ]", "").split(",");
				for (int i = 1; !counts[0].isEmpty() && i <= Integer.parseInt(counts[0]); i++) {
					block.getOrCreateInPort(i);
				}
				for (int i = 1; counts.length > 1 && i <= Integer.parseInt(counts[1]); i++) {
					block.getOrCreateOutPort(i);
				}
			}
			Element subSystem = child(element, "System");
			if (subSystem != null) {
				readSystem(subSystem, block);
			}
		}
		for (Element line : children(system, "Line")) {
			readLine(line, null, blocks);
		}
	}

	/**
	 * Connects the line's source, or the one handed down to a branch, to its destination and to
	 * those of its branches. Ends other than in and out ports are skipped.
	 */
	private void readLine(Element line, SimulinkOutPort src, Map<String, SimulinkBlock> blocks)
			throws SimulinkModelBuildingException {
		Matcher end = lineEnd(line, "Src", blocks);
		if (end != null) {
			src = end.group(2).equals("out") ? blocks.get(end.group(1)).getOrCreateOutPort(Integer.parseInt(end.group(3))) : null;
		}
		end = lineEnd(line, "Dst", blocks);
		if (end != null && src != null && end.group(2).equals("in")) {
			new SimulinkLine(src, blocks.get(end.group(1)).getOrCreateInPort(Integer.parseInt(end.group(3))));
		}
		for (Element branch : children(line, "Branch")) {
			readLine(branch, src, blocks);
		}
	}

	/** The parsed line end that the P element of that name holds, or null when there is none. */
	private Matcher lineEnd(Element line, String name, Map<String, SimulinkBlock> blocks)
			throws SimulinkModelBuildingException {
		for (Element p : children(line, "P")) {
			if (p.getAttribute("Name").equals(name)) {
				Matcher end = LINE_END.matcher(p.getTextContent().trim());
				if (!end.matches() || !blocks.containsKey(end.group(1))) {
					throw new SimulinkModelBuildingException("Bad line end " + p.getTextContent() + " in " + file);
				}
				return end;
			}
		}
		return null;
	}

	private static void readParameters(Element block, Map<String, String> parameters) {
		for (Element p : children(block, "P")) {
			parameters.put(p.getAttribute("Name"), p.getTextContent());
		}
	}

	private Element read(String entryName) throws SimulinkModelBuildingException {
		ZipEntry entry = zip.getEntry(entryName);
		if (entry == null) {
			throw new SimulinkModelBuildingException("No " + entryName + " in " + file);
		}
		try (InputStream in = zip.getInputStream(entry)) {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
		} catch (IOException | SAXException | ParserConfigurationException e) {
			throw new SimulinkModelBuildingException("Cannot read " + entryName + " in " + file + ": " + e.getMessage());
		}
	}

	private static List<Element> children(Element parent, String tag) {
		List<Element> result = new ArrayList<>();
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element && node.getNodeName().equals(tag)) {
				result.add((Element) node);
			}
		}
		return result;
	}

	private static Element child(Element parent, String tag) {
		List<Element> found = children(parent, tag);
		return found.isEmpty() ? null : found.get(0);
	}
}
