/*
 * Answers gettuningversion with the tuning checksum and version text, ignoring any arguments.
 */
package dk.obbenia.icesound.proto;

import dk.obbenia.icesound.IceSoundService;

import java.util.List;
import java.util.Locale;

public class ProtoGetTuningVersion extends ProtoBase {

	public ProtoGetTuningVersion(Proto proto) {
		super(proto, "gettuningversion");
	}

	@Override
	public String parse(Proto proto, List<String> args) {
		IceSoundService iceSoundService = proto.getIceSoundService();
		long checksum = iceSoundService.getTuningVersionChecksum();
		String versionString = iceSoundService.getTuningVersionString();
		String response;
		// Checksum 4096 with version text 2.1 gives "0x00001000 2.1". A negative checksum is sent
		// as "-1" before the text.
		if (checksum >= 0) {
			response = String.format(Locale.US, "0x%08x", checksum) +
					" " + versionString;
		} else {
			response = "-1 " + versionString;
		}
		return ok(response);
	}
}
