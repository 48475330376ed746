/*
 * Answers getpresetname with a preset name for an explicit mode and path, or with no arguments for
 * the service's default. Any other count is an error.
 */
package dk.obbenia.icesound.proto;

import dk.obbenia.icesound.IceSoundService;

import java.util.List;

public class ProtoGetPresetName extends ProtoBase {

	public ProtoGetPresetName(Proto proto) {
		super(proto, "getpresetname");
	}

	@Override
	public String parse(Proto proto, List<String> args) {
		String presetName;

		IceSoundService iceSoundService = proto.getIceSoundService();
		// Both mode and path must be decimal integers. A null name from the service becomes the
		// no-preset error.
		if (args.size() == 2) {
			try {
				int mode = Integer.parseInt(args.get(0));
				int path = Integer.parseInt(args.get(1));
				
				presetName = iceSoundService.getPresetName(mode, path);
			} catch (NumberFormatException ex) {
				return error(ERR_ILLEGALPARAMETER, "Illegal parameter");
			}
		} else if (args.size() == 0) {
			presetName = iceSoundService.getPresetName();
		} else {
			return error(ERR_WRONGNUMBEROFARGS, "Wrong number of arguments");
		}
			
		if (presetName != null) {
			return ok(presetName);
		} else {
			return error(ERR_NOPRESET, "Preset does not exist");
		}
	}
}
