/*
 * Answers getandroidcpu with current user and system CPU usage. For id 5 with 12 and 3 the reply
 * is "ok 5 12 3". Any argument gives a wrong-number error.
 */
package dk.obbenia.icesound.proto;

import dk.obbenia.icesound.IceSoundService;

import java.util.List;

public class ProtoGetAndroidCpuUsage extends ProtoBase {

	public ProtoGetAndroidCpuUsage(Proto proto) {
		super(proto, "getandroidcpu");
	}

	@Override
	public String parse(Proto proto, List<String> args) {
		IceSoundService iceSoundService = proto.getIceSoundService();
		if (args.size() == 0) {
			int userCpu = iceSoundService.getCurrentCpuUserUsage();
			int systemCpu = iceSoundService.getCurrentCpuSystemUsage();
			return ok(userCpu, systemCpu);
		} else {
			return error(ERR_WRONGNUMBEROFARGS, "Wrong number of arguments");
		}
	}
}
