/*
 * Applies id/value pairs from a set command to all effect sets, with parameterBegin before them
 * and parameterEnd after.
 */
package dk.obbenia.icesound.proto;

import java.util.List;

public class ProtoSet extends ProtoBase {

	public ProtoSet(Proto proto) {
		super(proto, "set");
	}

	@Override
	public String parse(Proto proto, List<String> args) {
		int size = args.size();
		if (size % 2 == 0) {
			proto.parameterBegin();
			try {
				while (!args.isEmpty()) {
					// Pairs are taken from the front, so "set 4 10 0.5" sets parameter 10 to 0.5
					// under id 4.
					int id = Integer.parseInt(args.remove(0));
					float value = Float.parseFloat(args.remove(0));
					
					logger.v("set params from TT ID,value = " + id + " " + value);
					
					// Pairs before the rejected one have already been passed on. Zero arguments
					// run begin and end with no pairs.
					if (!proto.parameterSet(id, value)) {
						// handle unknowns - if nobody likes ID then bomb out
						return error(ERR_ILLEGALPARAMETER, "Unknown parameter");
					}
				}
			} catch (NumberFormatException ex) {
				// ok... so we failed... time to bail
				return error(ERR_ILLEGALNUMBER, "Illegal number format encountered");
			}
			if (proto.parameterEnd()) {
				return ok(0);
			} else {
				return error(ERR_ILLEGALPARAMETER, "Illegal parameter");
			}
		} else {
			return error(ERR_ODDNUMARGS, "Odd number of arguments");
		}
	}
}
