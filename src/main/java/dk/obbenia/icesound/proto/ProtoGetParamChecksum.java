/*
 * Answers getparamchecksum, taking no arguments, with the service's parameter id checksum as text.
 */
package dk.obbenia.icesound.proto;

import java.util.List;
import java.util.Locale;

public class ProtoGetParamChecksum extends ProtoBase {

	public ProtoGetParamChecksum(Proto proto) {
		super(proto, "getparamchecksum");
	}

	@Override
	public String parse(Proto proto, List<String> args) {
		if (args.size() == 0) {
			long checksum = proto.getIceSoundService().getParameterIdChecksum();
			String text;
			// Here 255 prints as "0x000000ff", with at least eight lowercase hex digits. Negative
			// values are sent as "-1".
			if (checksum >= 0) {
				text = String.format(Locale.US, "0x%08x", checksum);
			} else {
				text = "-1";
			}
			return ok(text);
		} else {
			return error(ERR_WRONGNUMBEROFARGS, "Wrong number of arguments");
		}
	}
}
