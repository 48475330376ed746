/*
 * Logs a byte array to the debug log as one line of "0x%02x " entries, e.g. byte -1 prints as
 * 0xff.
 */
package dk.obbenia.icesound.util;

public class Debug {

	private Logger logger;
	
	public Debug(Logger _logger) {
		logger = _logger;
	}
	
	
	
	public void hexdump(byte[] bytes) {
		StringBuilder sb=new StringBuilder(bytes.length*5+100);
		int i;
		for (i=0; i<bytes.length; i++) {
			sb.append(String.format("0x%02x ", bytes[i]));
		}
		logger.d(sb.toString());
	}
	
}
