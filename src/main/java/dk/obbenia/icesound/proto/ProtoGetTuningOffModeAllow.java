/*
 * Reports the service's off-mode tuning flag as the text true or false. The tag is matched
 * case-sensitively, and any argument gives a wrong-number error.
 */
package dk.obbenia.icesound.proto;

import java.util.List;

public class ProtoGetTuningOffModeAllow extends ProtoBase {

	public ProtoGetTuningOffModeAllow(Proto proto) {
		super(proto, "getoffmodeTuning");
	}

	@Override
	public String parse(Proto proto, List<String> args) {
		if (args.size() == 0) {
			boolean offModeTuningAllow = proto.getIceSoundService().getOffModeTuningAllow();
			String text;
			if (offModeTuningAllow) {
				text = "true";
			} else {
				text = "false";
			}
			return ok(text);
		} else {
			return error(ERR_WRONGNUMBEROFARGS, "Wrong number of arguments");
		}
	}
}
