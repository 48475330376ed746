/*
 * Turns one space-separated protocol line into a response line. Each registered prototype parser
 * is asked in turn whether it claims the line, and a fresh copy of the first match gets the second
 * token as command id and the remaining tokens as arguments. The raw line is kept for parsers that
 * need unsplit text. A set command fans out over all effect sets through parameterBegin,
 * parameterSet and parameterEnd, in that order.
 */
package dk.obbenia.icesound.proto;

import dk.obbenia.icesound.IceSoundService;
import dk.obbenia.icesound.effects.EffectSet;
import dk.obbenia.icesound.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class Proto {

	/**
	 * Checked in insertion order by findParser. Because canParse needs a space after the tag or an
	 * exact match, "get" does not claim "getversion".
	 */
	private ArrayList<ProtoBase> protoParsers = new ArrayList<ProtoBase>();
	/**
	 * Overwritten on every parse call, before dispatch, so the running parser always sees its own
	 * line.
	 */
	private String protocolLine = "";
	private IceSoundService iceSoundService;

	private Logger logger;
	
	public Proto(IceSoundService iceSoundService) {
		this.iceSoundService = iceSoundService;
		logger = iceSoundService.getLogger();
		protoParsers.add(new ProtoInit(this));
		protoParsers.add(new ProtoGet(this));
		protoParsers.add(new ProtoSet(this));
		protoParsers.add(new ProtoEnable(this));
		protoParsers.add(new ProtoDisable(this));
		protoParsers.add(new ProtoExit(this));
		protoParsers.add(new ProtoPreset(this));
		protoParsers.add(new ProtoGetTuningName(this));
		protoParsers.add(new ProtoSetTuningName(this));
		protoParsers.add(new ProtoGetTuningVersion(this));
		protoParsers.add(new ProtoSetTuningVersion(this));
		protoParsers.add(new ProtoGetParamChecksum(this));
		protoParsers.add(new ProtoSetPresetName(this));
		protoParsers.add(new ProtoGetPresetName(this));
		protoParsers.add(new ProtoGetVersion(this));
		protoParsers.add(new ProtoGetTuningOffModeAllow(this));
		protoParsers.add(new ProtoGetAndroidCpuUsage(this));
	}
	
	public IceSoundService getIceSoundService() {
		return iceSoundService;
	}

	public Logger getLogger() {
		return logger;
	}

	private void setProtocolLine(String line) {
		protocolLine = line;
	}
	
	public String getProtocolLine() {
		return protocolLine;
	}
	
	public void parameterBegin() {
		for (EffectSet effectSet : iceSoundService.getEffectSets()) {
			effectSet.parameterBegin();
		}
	}
	
	/**
	 * Each effect set that accepts the pair also records it in the active preset. The result is
	 * true when at least one set accepted.
	 */
	public boolean parameterSet(int parameter, float value) {
		boolean accepted = false;
		for (EffectSet effectSet : iceSoundService.getEffectSets()) {
			if (effectSet.parameterSet(parameter, value)) {
				iceSoundService.setInActivePreset(parameter, value);
				accepted = true;
			}
		}
		return accepted;
	}
	
	public boolean parameterEnd() {
		boolean success = false;
		for (EffectSet effectSet : iceSoundService.getEffectSets()) {
			if (effectSet.parameterEnd()) {
				success = true;
			}
		}
		
		return success;
	}
	
	private ProtoBase findParser(String line) {
		for (ProtoBase protoBase : protoParsers) {
			if (protoBase.canParse(line)) {
				// Returns a new instance, so the command id set in parse never lands on the shared
				// prototype. A failed creation gives null.
				return protoBase.create();
			}
		}
		
		return null;
	}
	
	private String unknownCmd(String line) {
		String[] parts = line.split(" ");
		String tag;
		if (parts.length > 1) {
			tag = parts[1];
		} else {
			// needed for error message without id
			tag = "-1";
		}
		// "foo 12" gives "err 12 1 unknown command", where 1 is the unknown-command code.
		return "err " + tag + " 1 unknown command" + "\n";
	}
	
	/**
	 * Parse full protocol line and return response.
	 */
	public String parse(String line) {
		setProtocolLine(line);
		
		String cmdId = "-1";

		// split line into command, id and arguments
		String[] parts = line.split(" ");
		if (parts.length >= 2) {
			cmdId = parts[1];
		}
		if (parts.length == 1 && parts[0].length() == 0) {
			return "";
		}
		List<String> args = new ArrayList<String>();
		for (int i = 2; i < parts.length; i++) {
			args.add(parts[i]);
		}

		// try to parser line, otherwise return unknown command
		ProtoBase protoBase = findParser(line);
		if (protoBase != null) {
			protoBase.setCmdId(cmdId);
			return protoBase.parse(this, args);
		} else {
			return unknownCmd(line);
		}
	}
}
