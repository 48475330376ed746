/*
 * Stores a tuning checksum and a single-word version text given by settuningversion.
 */
package dk.obbenia.icesound.proto;

import java.util.List;

public class ProtoSetTuningVersion extends ProtoBase {

	public ProtoSetTuningVersion(Proto proto) {
		super(proto, "settuningversion");
	}

	@Override
	public String parse(Proto proto, List<String> args) {
		// Exactly two tokens are allowed, so a version text with spaces gives a wrong-number
		// error.
		if (args.size() == 2) {
			try {
				// decodeLong: Decode a string into a Long. Accepts decimal, hexadecimal, and octal numbers
				long checksum = Long.decode(args.get(0));
				String versionString = args.get(1);
				proto.getIceSoundService().setTuningVersion(checksum, versionString);
			} catch (NumberFormatException ex) {
				return error(ERR_ILLEGALNUMBER, "Could not parse number");
			}
			return ok();
		} else {
			return error(ERR_WRONGNUMBEROFARGS, "Wrong number of arguments");
		}
	}
}
