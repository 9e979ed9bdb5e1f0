/*
 * Unchecked exception that carries only a message, with no cause or extra state.
 */
package exceptions;

public class BlockException extends RuntimeException {
	private static final long serialVersionUID = -2517248661961620800L;

	public BlockException(String msg) {
		super(msg);
	}

}
