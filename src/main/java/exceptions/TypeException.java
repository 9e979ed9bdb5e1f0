/*
 * Unchecked, message-only exception; getTypeStr in PythonUtils throws it when a block's type
 * cannot be resolved.
 */
package exceptions;

public class TypeException extends RuntimeException {
	private static final long serialVersionUID = -5884489233297757900L;

	public TypeException(String msg) {
		super(msg);
	}

}
