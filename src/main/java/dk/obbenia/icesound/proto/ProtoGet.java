/*
 * Answers get by reading the listed parameter ids from the first get-capable effect of the latest
 * effect set. It reports each as id, status and value, or gives one error code per failure stage.
 */
package dk.obbenia.icesound.proto;

import dk.obbenia.icesound.IceSoundService;
import dk.obbenia.icesound.effects.EffectSet;
import dk.obbenia.icesound.effects.IceEffectBase;
import dk.obbenia.icesound.parameters.Parameter;

import java.util.ArrayList;
import java.util.List;

public class ProtoGet extends ProtoBase {
	private static boolean bVerboseLog = false;
	
	public ProtoGet(Proto proto) {
		super(proto, "get");
	}

	/**
	 * One non-integer argument such as "x" makes the whole list null, which parse reports as a
	 * formatting error.
	 */
	private List<Parameter> createParameterList(List<String> args) {
		List<Parameter> getParameters = new ArrayList<Parameter>(); 
		for (String arg : args) {
			try {
				int id = Integer.parseInt(arg);
				getParameters.add(new Parameter(id));
			} catch (NumberFormatException ex) {
				return null;
			}
		}
		return getParameters;
	}
	
	/**
	 * Ids 3 and 7 give "3 <status> <value> 7 <status> <value> ", with a trailing space before the
	 * newline that ok adds.
	 */
	private String formatParameterResponse(List<Parameter> parameters) {
		StringBuilder builder = new StringBuilder(1024);
		for (Parameter parameter : parameters) {
			builder.append(parameter.getId());
			builder.append(' ');
			builder.append(parameter.getStatus());
			builder.append(' ');
			builder.append(parameter.getValue());
			builder.append(' ');
		}
		return builder.toString();
	}
	
	@Override
	public String parse(Proto proto, List<String> args) {
		// This default survives only when the service has no effect sets.
		String retValue = error(ERR_NOEFFECT, "No effect found");

		logger.d(bVerboseLog, "get command start");
		
		IceSoundService iceSoundService = proto.getIceSoundService();
		// find the latest effect set
		Iterable<EffectSet> effectSets = iceSoundService.getEffectSets();
		EffectSet latestEffectSet = null;
		// Folds the sets pairwise through getLatest from the first one, so a single set is used as
		// is.
		for (EffectSet effectSet : effectSets) {
			if (latestEffectSet == null) {
				latestEffectSet = effectSet;
			} else {
				latestEffectSet = latestEffectSet.getLatest(effectSet);
			}
		}
		
		IceEffectBase effectTmp = null;
		
		if (latestEffectSet != null) {
			// use the first effect that supports get
			for (IceEffectBase iceEffect : latestEffectSet.getEffects()) {
				if (iceEffect.supportsGet()) {
					effectTmp = iceEffect;
					break;
				}
			}
			
			// A missing get-capable effect and an inactive one both give the not-active error.
			if (effectTmp != null && effectTmp.isActive()) {
				List<Parameter> parameters = createParameterList(args);
				if (parameters != null) {
					// retrieve values from parameter list
					if (parameters.size() > 0) {
						// The response reads the same Parameter objects afterwards. Only a return
						// of 0 counts as success.
						int retval = effectTmp.getParameter(parameters);
						if (retval == 0) {
							String response = formatParameterResponse(parameters);
							retValue = ok(response);
						} else {
							retValue = error(ERR_PARAMETERGET,
								"Error reading parameters from effect, retval=" + retval);
						}
					} else {
						retValue = error(ERR_MISSINGARGUMENT, "Missing arguments");
					}
				} else {
					retValue = error(ERR_ILLEGALPARAMETER, "Formatting error in parameter list");
				}
			} else {
				retValue = error(ERR_NOTACTIVE, "Effect is not active");
			}
		}

		logger.d(bVerboseLog, "get commend end");
		
		return retValue;
	}
}
