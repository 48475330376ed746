package dk.obbenia.icesound.util;

/**
 * Reads the device's build properties through the framework's android.os.SystemProperties.
 */
public class SystemProperties {

    public String getProperty(String key) {
        // A hidden framework API, outside the public SDK.
        return android.os.SystemProperties.get(key);
    }
}
