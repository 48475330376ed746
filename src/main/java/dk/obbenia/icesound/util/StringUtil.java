package dk.obbenia.icesound.util;

public class StringUtil {

	/**
	 * Removes prefix only when the trimmed text starts with it, then trims again; src must not be
	 * null.
	 */
	public static String trimAndRemove(String src, String prefix) {
		String trimmed = src.trim();
		if (trimmed.startsWith(prefix)) {
			return trimmed.substring(prefix.length()).trim();
		}
		return trimmed;
	}

	/**
	 * Drops up to n leading space-separated tokens; once no space remains the last token is kept,
	 * so "a b" with n=3 returns "b".
	 */
	public static String trimAndRemoveNTokens(String src, int n) {
		String s=src.trim();
		for (int i=0; i<n; i++) {
			int idx = s.indexOf(' ');
			if (idx>=0)
			s = s.substring(idx).trim();
		}
		return s;
	}

	public static String trimAndRemoveLeadingToken(String src) {
		return trimAndRemoveNTokens(src, 1);
	}

	//Joins src[first_token] up to (excluding) src[last_token], separated by spaces
	public static String join(String[] src, int first_token, int last_token) {
		String retval="";

		// A first_token past the end, or an empty range, returns "".
		if (src.length > first_token && first_token < last_token)
			retval = src[first_token];

		for (int i=first_token+1; i<src.length && i < last_token; i++) {
				retval += " " + src[i];
		}

		return retval;
	}
	
}
