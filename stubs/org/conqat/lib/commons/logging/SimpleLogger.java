// Stand-in for the Simulink model reader library: the logger that SimulinkModelBuilder takes.
package org.conqat.lib.commons.logging;

/**
 * Nothing in the stand-in logs yet, so it has no members beyond its constructor.
 */
public class SimpleLogger {
}
