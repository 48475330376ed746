/*
 * Handles disable. The first argument names the effect, extra arguments are ignored, and no
 * argument gives a missing-argument error.
 */
package dk.obbenia.icesound.proto;

import java.util.List;

public class ProtoDisable extends ProtoBase {
	public ProtoDisable(Proto proto) {
		super(proto, "disable");
	}

	@Override
	public String parse(Proto proto, List<String> args) {
		if (args.size() > 0) {
			String effect = args.get(0);
			return setEffectEnable(effect, false);
		}
		return error(ERR_MISSINGARGUMENT, "Missing argument");
	}
}
