/*
 * Answers gettuningname with the service's tuning name as ok text, ignoring any arguments.
 */
package dk.obbenia.icesound.proto;

import java.util.List;

public class ProtoGetTuningName extends ProtoBase {

	public ProtoGetTuningName(Proto proto) {
		super(proto, "gettuningname");
	}

	@Override
	public String parse(Proto proto, List<String> args) {
		String tuningName = proto.getIceSoundService().getTuningName();
		return ok(tuningName);
	}
}
