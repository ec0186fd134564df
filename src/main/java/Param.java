/**
 * Holds one shared constant, the double-quote character, as a separator.
 */
public class Param {
	public static String separator = "\"";
	
}
