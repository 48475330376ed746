/*
 * Keeps parameter mappings in a HashMap keyed by parameter id, so adding a second mapping under
 * the same id replaces the first.
 */
package dk.obbenia.icesound.mapping;

import android.annotation.SuppressLint;

import dk.obbenia.icesound.util.Logger;

import java.util.HashMap;

public class IceParamMappings
{
    private Logger                        logger;
    /**
     * Suppresses the lint hint to use SparseArray; the map boxes its int keys.
     */
    @SuppressLint("UseSparseArrays")
    private HashMap<Integer, IceParamMapping> configParams = new HashMap<>();

    public IceParamMappings(Logger logger)
    {
        this.logger = logger;
    }

    public void add(int id, IceParamMapping iceParamMapping)
    {
        configParams.put(id, iceParamMapping);
    }

    public void add(IceParamMapping iceParamMapping)
    {
        // Keys the mapping by its own parameter id rather than its effect parameter id.
        add(iceParamMapping.getParameterId(), iceParamMapping);
    }

    public IceParamMapping lookup(int id)
    {
        // Returns null when no mapping was added under this id.
        return configParams.get(id);
    }
}
