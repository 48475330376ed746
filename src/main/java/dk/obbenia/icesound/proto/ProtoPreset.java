/*
 * Handles preset by asking the service to apply the preset for a mode and path, creating it if
 * needed.
 */
package dk.obbenia.icesound.proto;

import dk.obbenia.icesound.IceSoundReceiver;
import dk.obbenia.icesound.IceSoundService;

import java.util.List;

public class ProtoPreset extends ProtoBase {

	public ProtoPreset(Proto proto) {
		super(proto, "preset");
	}

	@Override
	public String parse(Proto proto, List<String> args) {
		// switch system to new mode/path preset
		// preset mode path
		
		if (args.size() != 2) { // check if we have 2 args
			return error(ERR_WRONGNUMBEROFARGS, "Wrong number of arguments");
		}
		
		int mode;
		int path;
		
		try {
			// Both values must be decimal integers. "1.5" or "a" is rejected before the service is
			// touched.
			mode = Integer.parseInt(args.get(0));
			path = Integer.parseInt(args.get(1));
		} catch (NumberFormatException e) {
			return error(ERR_ILLEGALPARAMETER, "Illegal parameter - not an integer");
		}
		
		IceSoundService iceSoundService = proto.getIceSoundService();
		// Only IceSoundReceiver.ERROR_OK counts as success. Any other status is echoed in the
		// error text, for example "status=3".
		int status = iceSoundService.applyOrCreatePreset(mode, path);
		if (status == IceSoundReceiver.ERROR_OK) {
			return ok();
		} else {
			return error(ERR_PRESETAPPLY, "Error setting preset - status=" + status);
		}
	}
}
