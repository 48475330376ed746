/*
 * Handles exit by disconnecting the service's link, then answering "ok <id> 0.0", since ok() goes
 * through the float form.
 */
package dk.obbenia.icesound.proto;

import java.util.List;

public class ProtoExit extends ProtoBase {

	public ProtoExit(Proto proto) {
		super(proto, "exit");
	}

	@Override
	public String parse(Proto proto, List<String> args) {
		proto.getIceSoundService().commDisconnect();
		return ok();
	}

}
