/*
 * Maps a device-identifying string to a directory name: the string is hashed with SHA-256,
 * Base64-encoded and looked up in dirMap. "default" is returned for unknown digests or when the
 * digest could not be created. The multi-argument forms replace null parts with "Unknown" and join
 * them without separators, so model "A" with a null fw hashes "AUnknown".
 */
package dk.obbenia.icesound.util;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

public class HashedDirName {

    private static String DEFAULTDIR="default";
    private static boolean bVerboseLog = true;

    private HashMap<String, String> dirMap;

    private MessageDigest messageDigest;

    private Logger logger;

    public HashedDirName(Logger _logger) {
        dirMap = new HashMap<>();
        logger=_logger;
        try {
            messageDigest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            logger.e("Could not instantiate SHA-256 message digest");
        }

        // Keys are trimmed Base64 SHA-256 digests; this single entry maps one known digest to a
        // named directory.
        dirMap.put("17BdvJjtTu9yfEZezzGfWUVzqNfLoG2bgZuuu1lpsxE=", "imx6SabreLight");

    }

    private String lookup(String key) {
        String lookup = dirMap.get(key);
        return lookup==null?DEFAULTDIR:lookup;
    }

    private String sanitize(String in) {
        return in==null?"Unknown":in;
    }

    public String getDirName(final String whichString) {
        if (messageDigest!=null) {
           // getBytes uses the platform default charset, and Base64.DEFAULT ends the text with a
           // newline, which the trim removes before lookup.
           String computedDigest = Base64.encodeToString(messageDigest.digest(whichString.getBytes()), Base64.DEFAULT);
           logger.v("Directory Hash key: "+computedDigest);
           return lookup(computedDigest.trim());
        } else {
            return DEFAULTDIR;
        }
    }

    public String getDirName(final String model, final String fw) { return getDirName(sanitize(model)+sanitize(fw)); }

    public String getDirName(final String model, final String fw, final String revision) { return getDirName(sanitize(model)+sanitize(fw)+sanitize(revision)); }

    public String getDirName(final String manufacturer, final String product, final String model, final String fw) { return getDirName(sanitize(manufacturer)+sanitize(product)+sanitize(model)+sanitize(fw)); }


}
