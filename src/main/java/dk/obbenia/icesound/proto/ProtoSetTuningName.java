/*
 * Sets the service's tuning name from the raw line, so the name may contain spaces.
 */
package dk.obbenia.icesound.proto;

import dk.obbenia.icesound.util.StringUtil;

import java.util.List;

public class ProtoSetTuningName extends ProtoBase {

	public ProtoSetTuningName(Proto proto) {
		super(proto, "settuningname");
	}

	@Override
	public String parse(Proto proto, List<String> args) {
		// The argument count only guards against an empty name. The text itself comes from the
		// full line.
		if (args.size() >= 1) {
			String tuningName = proto.getProtocolLine();
			// remove cmd and id
			tuningName = StringUtil.trimAndRemoveNTokens(tuningName, 2);
			proto.getIceSoundService().setTuningName(tuningName);
			return ok();
		} else {
			return error(ERR_WRONGNUMBEROFARGS, "Wrong number of arguments");
		}
	}
}
