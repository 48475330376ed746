/*
 * Renames the preset for a mode and path, taking the name from the raw line.
 */
package dk.obbenia.icesound.proto;

import dk.obbenia.icesound.util.StringUtil;

import java.util.List;

public class ProtoSetPresetName extends ProtoBase {

	public ProtoSetPresetName(Proto proto) {
		super(proto, "setpresetname");
	}

	@Override
	public String parse(Proto proto, List<String> args) {
		boolean success;
		// At least one name word is required after mode and path. Because the name comes from the
		// raw line, it may contain spaces.
		if (args.size() >= 3) {
			try {
				String presetName = proto.getProtocolLine();
				// remove cmd, id, mode and path
				presetName = StringUtil.trimAndRemoveNTokens(presetName, 4);
				// For "setpresetname 7 1 2 My Preset" the mode is 1, the path is 2 and the name is
				// "My Preset".
				int mode = Integer.parseInt(args.get(0));
				int path = Integer.parseInt(args.get(1));
				success = proto.getIceSoundService().setPresetName(mode, path, presetName);
			} catch (NumberFormatException ex) {
				return error(ERR_ILLEGALNUMBER, "Could not parse mode and path");
			}

			// False from the service, for example when no such preset exists, becomes the
			// no-preset error.
			if (success) {
				return ok();
			} else {
				return error(ERR_NOPRESET, "Could not set name for specified preset");
			}
		} else {
			return error(ERR_WRONGNUMBEROFARGS, "Wrong number of arguments");
		}
	}
}
