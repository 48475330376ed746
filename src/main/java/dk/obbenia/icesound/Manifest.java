package dk.obbenia.icesound;

/**
 * Container for constant values referenced in source code.
 */
public final class Manifest {
    /**
     * Permissions that are known about by the application (used
     * to protect the application's components).
     */
    public static final class permission {
        /**
         * This must equal the permission string IceSoundReceiver requires of broadcast senders.
         */
        public static final java.lang.String MODIFY_AUDIO_SETTINGS = "dk.obbenia.icesound.MODIFY_AUDIO_SETTINGS";
    }
}
