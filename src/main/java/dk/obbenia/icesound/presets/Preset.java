/*
 * Holds one preset's parameter id/value pairs for a mode and path, turns them into per-effect
 * binary settings, applies those to an effect, and writes the preset as text. Adding a parameter
 * marks the preset modified and the binary cache stale. The next apply clears the whole cache,
 * rebuilds settings for the effect's class and marks the cache valid. Settings built for other
 * effect classes stay cached until another parameter is added.
 */
package dk.obbenia.icesound.presets;

import dk.obbenia.icesound.effects.IceEffectBase;
import dk.obbenia.icesound.parameters.Parameter;
import dk.obbenia.icesound.util.BinarySettings;
import dk.obbenia.icesound.util.Logger;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class Preset {

	private static boolean verboseLog = false;

	private String presetName;
	private ArrayList<Parameter> parameters = new ArrayList<Parameter>();
	private Logger logger;

	private PresetId presetId;
	private boolean isModified;
	private boolean isBinaryValid;
	private HashMap<String, BinarySettings> settings;

	public Preset(Logger logger, PresetId presetId) {
		this.logger = logger;
		// Copies the caller's id by value.
		this.presetId = new PresetId(presetId);
		isModified = true;
		// Starting stale makes the first apply build settings.
		isBinaryValid = false;

		logger.v(verboseLog, "Creating preset: mode=" + presetId.getMode() + ", path=" + presetId.getPath());
		settings = new HashMap<String, BinarySettings>();
	}

	public boolean hasName() {
		return presetName != null;
	}

	public String getName() {
		if (presetName != null) {
			return presetName;
		}
		// This placeholder is only shown: hasName stays false, so savePreset writes no name line.
		return "(unnamed)";
	}

	public void setName(String name) {
		presetName = name;
		setModified(true);
	}

	public boolean isModified() {
		return isModified;
	}

	void setModified(boolean isModified) {
		this.isModified = isModified;
	}

	private boolean isBinaryValid() {
		return isBinaryValid;
	}

	private void setIsBinaryValid(boolean isBinaryValid) {
		this.isBinaryValid = isBinaryValid;
	}

	public boolean removeById(Parameter parameter) {
		boolean anyRemoved = false;
		// Removes every entry with the id, compared with ==; the i-- recheck index i after a
		// removal shifts the list, so with ids [3,3,5] both 3s go.
		for (int i=0; i<parameters.size(); i++) {
			Parameter param = parameters.get(i);
			if (param.getId() == parameter.getId()) {
				parameters.remove(i);
				i--;
				anyRemoved = true;
			}
		}
		return anyRemoved;
	}

	public boolean addReplace(Parameter parameter) {
		// Because every entry with the id is removed first, the id appears exactly once
		// afterwards.
		removeById(parameter);
		return add(parameter);
	}

	/**
	 * Duplicate ids are kept, and the result is always true.
	 */
	public boolean add(Parameter parameter) {
		parameters.add(parameter);
		setModified(true);
		setIsBinaryValid(false);
		return true;
	}

	public boolean is(PresetId id) {
		return presetId.is(id);
	}

	public PresetId getId() {
		return presetId;
	}

	private void invalidateBinaryIfInvalid() {
		if (!isBinaryValid()) {
			logger.v(verboseLog, "Invalidating binary presets for " + presetId.toString());
			// Drops the cached settings of every effect class, not just the one being applied.
			settings.clear();
		}
	}

	private boolean hasBinarySetting(IceEffectBase ieb) {
		if (isBinaryValid()) {
			// Keyed by canonical class name, so all effects of one class share one entry.
			return settings.containsKey(ieb.getClass().getCanonicalName());
		} else {
			return false;
		}
	}

	private BinarySettings getBinarySettings(IceEffectBase ieb) {
		return settings.get(ieb.getClass().getCanonicalName());
	}

	private void putBinarySettings(IceEffectBase ieb, BinarySettings binarySettings) {
		settings.put(ieb.getClass().getCanonicalName(), binarySettings);
	}

	private boolean applyBinarySettings(IceEffectBase ieb) {
		BinarySettings binarySettings = getBinarySettings(ieb);
		if (binarySettings == null) {
			return false;
		} else {
			return ieb.resetAndSetParameters(binarySettings);
		}
	}

	public void constructBinarySettings(IceEffectBase ieb) {
		BinarySettings binarySettings = new BinarySettings(logger);

		for (Parameter parameter : parameters) {
			// The effect converts each parameter into binary form, in list order.
			ieb.parameterSet(binarySettings, parameter.getId(), parameter.getValue());
		}

		putBinarySettings(ieb, binarySettings);
		// Marks the whole cache valid even though only this class was built.
		setIsBinaryValid(true);
	}

	public boolean apply(IceEffectBase ieb) {
		invalidateBinaryIfInvalid();

		if (!hasBinarySetting(ieb)) {
			logger.d(verboseLog, "Making new binary setting for effect " + ieb.getClass().getCanonicalName());
			constructBinarySettings(ieb);
		}

		// Returns whatever the effect's reset-and-set reports, or false if no entry exists.
		return applyBinarySettings(ieb);
	}

	public boolean savePreset(BufferedWriter writer) throws IOException {
		// Block layout is a header line, an optional name line, one "id value" line per parameter,
		// and then a blank line.
		writer.write(Presets.KEYWORD_PRESET+" "+presetId.getMode()+" "+presetId.getPath()+"\n");
		if (hasName()) {
			writer.write(Presets.KEYWORD_NAME+" "+getName()+"\n");
		}
		for (Parameter parameter : parameters) {
			writer.write(parameter.getId()+" "+parameter.getValue()+"\n");
		}
		writer.write("\n");
		return true;
	}

}
