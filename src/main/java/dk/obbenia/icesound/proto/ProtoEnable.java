/*
 * Handles enable. The first argument names the effect, extra arguments are ignored, and no
 * argument gives a missing-argument error.
 */
package dk.obbenia.icesound.proto;

import java.util.List;

public class ProtoEnable extends ProtoBase {
	public ProtoEnable(Proto proto) {
		super(proto, "enable");
	}

	@Override
	public String parse(Proto proto, List<String> args) {
		if (args.size() > 0) {
			String effect = args.get(0);
			return setEffectEnable(effect, true);
		}
		return error(ERR_MISSINGARGUMENT, "Missing argument");
     }
}
