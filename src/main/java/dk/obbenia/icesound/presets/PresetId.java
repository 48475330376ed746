/*
 * Identifies a preset by a mode and path pair; equality and hashing use both numbers.
 */
package dk.obbenia.icesound.presets;

public class PresetId {

	private int mode;
	private int path;

	public PresetId(int mode, int path) {
		this.mode = mode;
		this.path = path;
	}

	public PresetId(PresetId presetId) {
		this.mode = presetId.mode;
		this.path = presetId.path;
	}

	@Override
	public boolean equals(Object o) {
		// Casts without a type check.
		return is((PresetId)o);
	}

	@Override
	public int hashCode() {
		// For mode 2 and path 5, this gives 2*65535+5 = 131075.
		return (mode * 65535) + path;
	}

	public int getPath() {
		return path;
	}

	public int getMode() {
		return mode;
	}

	public boolean is(PresetId id) {
		return (mode == id.mode) && (path == id.path);
	}

	@Override
	public String toString() {
		return "mode="+mode+", path="+path;
	}
}
