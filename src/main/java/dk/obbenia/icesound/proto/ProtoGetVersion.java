/*
 * Answers getversion with the fixed ok text "Not implemented", whatever the arguments.
 */
package dk.obbenia.icesound.proto;

import java.util.List;

public class ProtoGetVersion extends ProtoBase {

	public ProtoGetVersion(Proto proto) {
		super(proto, "getversion");
	}

	@Override
	public String parse(Proto proto, List<String> args) {
		return ok("Not implemented");
	}
}
