/*
 * Stand-in for the xdataset5 library, which no package registry serves: only what this project calls.
 */
package xdataset5.exception;

public class XDataException extends Exception {

	private static final long serialVersionUID = 1L;

	public XDataException(String message) {
		super(message);
	}
}
