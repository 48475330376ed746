/*
 * Handles init. Exactly one argument is required; it must parse as a float but is otherwise
 * unused.
 */
package dk.obbenia.icesound.proto;

import dk.obbenia.icesound.IceSoundService;

import java.util.List;

public class ProtoInit extends ProtoBase {

	public ProtoInit(Proto proto) {
		super(proto, "init");
	}

	@Override
	public String parse(Proto proto, List<String> args) {
		// init protocol version
		IceSoundService iceSoundService = proto.getIceSoundService();
		if (args.size() != 1) {
			return error(ERR_WRONGNUMBEROFARGS, "wrong number of arguments");
		}

		try {
			Float.parseFloat(args.get(0));
		} catch (NumberFormatException e) {
			return error(ERR_ILLEGALPARAMETER, "expected a float argument");
		}

		int mode = iceSoundService.getCurrentMode();
		int path = iceSoundService.getCurrentPath();

		// For id 1, mode 2 and path 0 the reply is "ok 1 1.2 2 0".
		return ok(PROTOVERSION, mode, path);
	}
}
