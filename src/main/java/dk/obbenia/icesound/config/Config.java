/*
 * Loads the sound service's settings once, during construction, from a plain-text keyword file and
 * exposes them through read-only getters. The constructor takes the logger and application context
 * from the service. It then tries the system-wide file, and only if opening that file fails, a
 * file in the app's private files folder. Each line that is not a comment is split on single
 * spaces: the first token picks a field, and parseBoolean or parseInteger checks the second token
 * through a small mutable holder before the field is overwritten. Any field that no line names, or
 * whose line fails to parse, keeps its initializer default.
 */
package dk.obbenia.icesound.config;

import android.content.Context;

import dk.obbenia.icesound.IceSoundService;
import dk.obbenia.icesound.util.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class Config {
    /**
     * This folder and the next name give the first file tried. The folder is absolute, so this
     * path does not depend on where the app's storage is.
     */
    private static String SYSTEMCONFIGDIRNAME = "/system/etc";
    private static String SYSTEMCONFIGFILENAME = "icesoundconfig.def";
    /**
     * A relative name, resolved against the app's private files folder and used only when the
     * system file cannot be opened.
     */
    private static String CONFIGFILENAME 	= "config.def";

    // Configuration keywords

    private static String KEYWORD_SESSION0 = "session0";                        // Whether we want to add effects to session 0
    private static String KEYWORD_FASTTRACK = "fasttrack";                        // Whether we allow "fast track" audio
    private static String KEYWORD_READ_USER_PRESET = "userpreset";                 // Whether we allow user tuning to directly read the user presets
    private static String KEYWORD_FASTTRACKOUTPUTS = "fasttrackoutputs";          // How many fast-track outputs we have
    private static String KEYWORD_LIBICEPOWERDEBUGLEVEL = "libicepowerdebuglevel"; // Library debug level
    private static String KEYWORD_EXPLICITENABLECROSSFADE = "explicitenablecrossfade"; // Whether crossfade is enabled explicitly
    private static String KEYWORD_CONFIGLOCATION = "configlocation"; // Folder the presets are read from
    /**
     * The keywords from here down to the USB output count have no trailing note. a2dp and usbaudio
     * take a boolean; the two output-count keywords take an integer.
     */
    private static String KEYWORD_A2DP						= "a2dp";
    private static String KEYWORD_A2DP_FASTTRACKOUTPUTS	= "a2dpfasttrackoutputs";
    private static String KEYWORD_USBAUDIO				= "usbaudio";
    private static String KEYWORD_USBAUDIO_FASTTRACKOUTPUTS	= "usbaudiofasttrackoutputs";
    private static String KEYWORD_OFFMODE_TUNE = "offmodetuning"; // Whether we allow offmode presets tune
    /**
     * These two keywords feed the non-media polling switch and its interval. The interval accepts
     * any value Integer.decode can read, so 0x1F4 sets it to 500.
     */
    private static String KEYWORD_USE_NONMEDIA_POLLING = "nonemedia_polling_enable"; // use non-media stream polling
    private static String KEYWORD_INTERVAL_NONMEDIA_POLLING = "nonemedia_polling_interval"; // interval of non-media stream polling

    /**
     * These are the defaults. A value read from the file overwrites its default, and a later line
     * for the same keyword replaces an earlier one because the assignments happen in file order.
     */
    private int numFastTrackOutputs= 2;                 // How many fast track output we have
    private boolean bSession0= false;                   // Start with session 0 off
    private boolean bFastTrack= true;                   // Start with fast track on
    private int libObbeNiaDebugLevel = 0;              // Start with library debug level 0
    private boolean bExplicitEnableCrossfade = true;    // Use crossfade explicit setting
    /**
     * Empty until a configlocation line supplies a folder. Only the token after the first space is
     * kept, so a folder path that contains a space is cut off at that space.
     */
    private String ASUSCONFIGLOCATION = "";            // Preset configuration location
    private boolean isReadFromUserPreset = false;
    private boolean verboseLog= false;					// Verbose debug
    private boolean bA2dpSupport= false;				// A2dp Support
    private int numA2dpFastTrackOutputs= 1;			// How many fast track output A2dp has
    private boolean bUsbAudioSupport= false;			// USB Audio Support
    private int numUsbAudioFastTrackOutputs= 2;		// How many fast track output USB Audio has
    private boolean OffModeTuningAllow = false; 		// if it's true -system have offmode tuning support
    private boolean bNonMediaPolling= false; 			// Polling Non-Media stream
    private int intervalNonMediaPollingMs= 500;  		// Polling Non-Media stream polling interval

    /**
     * The constructor sets these from the service before the file is read, because both readers
     * log through logger and the fallback file is resolved through context.
     */
    private IceSoundService iceSoundService;
    private Logger logger;
    private Context context;

    public Config(IceSoundService iceSoundService) {
        this.iceSoundService= iceSoundService;
        this.logger= iceSoundService.getLogger();
        this.context= iceSoundService.getApplicationContext();
        // Must come after the three assignments above, since parsing needs the logger and the
        // fallback path needs the context.
        readConfiguration();
    }

    // Getters for the configured values:
    public boolean useSession0() {return bSession0;}
    public boolean useFastTrackEffects() {return bFastTrack;}
    public boolean useExplicitEnableCrossfade() {return bExplicitEnableCrossfade;}
    public int getNumFastTrackOutputs() {return numFastTrackOutputs;}
    /**
     * Any non-zero level counts as set, negative values included.
     */
    public boolean hasLibObbeNiaDebugLevel() {return libObbeNiaDebugLevel != 0;}
    public int getLibObbeNiaDebugLevel() {return libObbeNiaDebugLevel;}
    public boolean a2dpSupport() {return bA2dpSupport;}
    public boolean UsbAudioSupport() {return bUsbAudioSupport;}
    public boolean UseNonMediaStreamPolling() {return bNonMediaPolling;}
    public int intervalNonMediaStreamPollingMs() {return intervalNonMediaPollingMs;}
    public int getNumA2dpFastTrackOutputs() {return numA2dpFastTrackOutputs;}
    public int getNumUsbAudioFastTrackOutputs() {return numUsbAudioFastTrackOutputs;}
    public String getConfigLocationFolder() {return ASUSCONFIGLOCATION;}
    public boolean getIsReadFromUserPreset() {return isReadFromUserPreset;}
    public boolean isSupportOffModeTuning () {return OffModeTuningAllow;}

    /**
     * Succeeds only when the line has exactly two tokens and the second is 1, 0, or true/false in
     * any letter case. For example, "fasttrack TRUE" sets true, while "fasttrack 1 # on" splits
     * into four tokens and is rejected. Every failure logs a warning and leaves the holder
     * untouched, so the caller keeps the field's old value.
     */
    private boolean parseBoolean(String line, String arg[], BooleanValue returnValue) {
        boolean bOK= false;
        if (arg.length == 2) {
            String value= arg[1].trim();
            // Accept "1"/"true" and "0"/"false"
            if ((value.compareTo("1") == 0) || (value.compareToIgnoreCase("true") == 0)) {
                returnValue.set(true);
                bOK= true;
            } else if ((value.compareTo("0") == 0) || (value.compareToIgnoreCase("false") == 0)) {
                returnValue.set(false);
                bOK= true;
            }
        }
        if (bOK == false) {
            parseError(line, "Not a valid boolean value");
        }
        return bOK;
    }

    /**
     * Uses Integer.decode, so decimal, 0x or # hex and leading-zero octal are all accepted: "010"
     * gives 8 and "-0x10" gives -16. A value outside int range, such as 3000000000, throws and is
     * rejected with a warning. The result is true only when a value was stored.
     */
    private boolean parseInteger(String line, String arg[], IntegerValue returnValue) {
        boolean bOK= false;
        if (arg.length == 2) {
            String value= arg[1].trim();
            try {
                int x= Integer.decode(value);
                returnValue.set(x);
                bOK= true;
            } catch(NumberFormatException e) {
                bOK= false;
                parseError(line, "Not a valid integer value");
            }
        }
        return bOK;
    }

    /**
     * Logs at warning level only; parsing carries on with the next line.
     */
    private void parseError(String line, String errorString) {
        logger.w("Parse error in configuration file: "+errorString);
        logger.w("Offending line: "+line);
    }

    // Read configuration from bufferedReader supplied
    private void readConfiguration(BufferedReader bufferedReader) {
        // Reads to the end of the stream. An IOException partway through is logged and stops
        // parsing, and the settings from lines already read stay in place.
        try {
            String line;

            while((line = bufferedReader.readLine()) != null) {
                // An empty line keeps the default '#' and is skipped like a comment. A line is a
                // comment only when # or ; is its very first character; a marker later in the line
                // is not treated as one.
                char ch= '#';
                if (line.length() > 0) { ch = line.charAt(0); }

                if ((ch != '#') && (ch != ';')) {
                    // Split with space
                    final String delims = " ";
                    // Splitting on one space drops trailing spaces, so "session0 1  " still gives
                    // two tokens. Two spaces between keyword and value produce an empty middle
                    // token and three tokens in total, which the parsers reject.
                    String[] arg = line.split(delims);
                    // A line of only spaces splits into an empty array, and this check skips it.
                    // Otherwise the first token must equal a keyword exactly, letter case
                    // included. A leading space makes that token empty, so indented or unknown
                    // lines fall through every branch without a warning.
                    if (arg.length > 0) {
                        // New holders are made for each line; their starting values are only read
                        // after a parse reports success.
                        BooleanValue boolReturnValue = new BooleanValue(false);
                        IntegerValue intReturnValue = new IntegerValue(0);
                        // Is session 0 enabled
                        if (KEYWORD_SESSION0.equals(arg[0])) {
                            if (parseBoolean(line, arg, boolReturnValue)) {
                                logger.d(verboseLog, "Setting session0 to " + boolReturnValue.get());
                                bSession0 = boolReturnValue.get();
                            }
                            // Is fast track effects allowed?
                        } else if (KEYWORD_FASTTRACK.equals(arg[0])) {
                            if (parseBoolean(line, arg, boolReturnValue)) {
                                logger.d(verboseLog, "Setting fasttrack to " + boolReturnValue.get());
                                bFastTrack = boolReturnValue.get();
                            }
                            // How many fast track outputs
                        } else if (KEYWORD_FASTTRACKOUTPUTS.equals(arg[0])) {
                            if (parseInteger(line, arg, intReturnValue)) {
                                logger.d(verboseLog, "Setting number of fast track outputs to " + intReturnValue.get());
                                numFastTrackOutputs = intReturnValue.get();
                            }
                            // Initial level for ICE sound debug 
                        } else if (KEYWORD_LIBICEPOWERDEBUGLEVEL.equals(arg[0])) {
                            if (parseInteger(line, arg, intReturnValue)) {
                                logger.d(verboseLog, "Setting libicepowerdebuglevel to " + intReturnValue.get());
                                libObbeNiaDebugLevel = intReturnValue.get();
                            }
                            // explicit enable crossfade
                        } else if (KEYWORD_EXPLICITENABLECROSSFADE.equals(arg[0])) {
                            if (parseBoolean(line, arg, boolReturnValue)) {
                                logger.d(verboseLog, "Setting crossfade to " + boolReturnValue.get());
                                bExplicitEnableCrossfade = boolReturnValue.get();
                            }
                            // config file location
                        }else if (KEYWORD_CONFIGLOCATION.equals(arg[0])) {
                            // Unlike the other keywords, this one takes the second token without a
                            // count check or a warning. Extra tokens are ignored, and a keyword on
                            // its own leaves the folder unchanged.
                            if (arg.length > 1) {
                                ASUSCONFIGLOCATION = arg[1].trim();
                                logger.d(verboseLog, "Preset read from vendor folder: " + ASUSCONFIGLOCATION);
                            }
                            // For read user config
                        } else if (KEYWORD_READ_USER_PRESET.equals(arg[0])) {
                            if (parseBoolean(line, arg, boolReturnValue)) {
                                logger.d(verboseLog, "Setting isReadFromUserPreset to " + boolReturnValue.get());
                                isReadFromUserPreset = boolReturnValue.get();
                            }
                            // Is A2DP audio allowed?
                        } else if (KEYWORD_A2DP.equals(arg[0])) {
                            if (parseBoolean(line, arg, boolReturnValue)) {
                                logger.d(verboseLog, "Setting a2dp support to " + boolReturnValue.get());
                                bA2dpSupport = boolReturnValue.get();
                            }
                            // How many fast track outputs for A2DP
                        } else if (KEYWORD_A2DP_FASTTRACKOUTPUTS.equals(arg[0])) {
                            if (parseInteger(line, arg, intReturnValue)) {
                                logger.d(verboseLog, "Setting number of a2dp fast track outputs to " + intReturnValue.get());
                                numA2dpFastTrackOutputs = intReturnValue.get();
                            }
                            // For USB Audio Support
                        } else if (KEYWORD_USBAUDIO.equals(arg[0])) {
                            if (parseBoolean(line, arg, boolReturnValue)) {
                                logger.d(verboseLog, "Setting usb support to " + boolReturnValue.get());
                                bUsbAudioSupport = boolReturnValue.get();
                            }
                            // How many fast track outputs for USB Audio
                        } else if (KEYWORD_USBAUDIO_FASTTRACKOUTPUTS.equals(arg[0])) {
                            if (parseInteger(line, arg, intReturnValue)) {
                                logger.d(verboseLog, "Setting number of usbaudio fast track outputs to " + intReturnValue.get());
                                numUsbAudioFastTrackOutputs = intReturnValue.get();
                            }
                            //For Off Mode Tuning
                        } else if (KEYWORD_OFFMODE_TUNE.equals(arg[0])) {
                            if (parseBoolean(line, arg, boolReturnValue)) {
                                logger.d(verboseLog, "Setting support off mode tuning to " + boolReturnValue.get());
                                OffModeTuningAllow = boolReturnValue.get();
                            }				
                            //Enable Non-Media stream Polling
                        } else if (KEYWORD_USE_NONMEDIA_POLLING.equals(arg[0])) {
                            if (parseBoolean(line, arg, boolReturnValue)) {
                                logger.d(verboseLog, "Setting  Non-Media stream Polling feature enable to " + boolReturnValue.get());
                                bNonMediaPolling = boolReturnValue.get();
                            }				
                            //Polling Interval of Non-media stream 
                        } else if (KEYWORD_INTERVAL_NONMEDIA_POLLING.equals(arg[0])) {
                            if (parseInteger(line, arg, intReturnValue)) {
                                logger.d(verboseLog, "Setting  Non-Media stream Polling interval to " + intReturnValue.get());
                                intervalNonMediaPollingMs = intReturnValue.get();
                            }				
                        }
                    }
                }
            }
        } catch (IOException e) {
            logger.e("IOException reading configuration file", e);


        }
    }

    /**
     * The fallback runs only when an IOException comes from opening or closing the system file,
     * normally because it is missing or unreadable; once that file opens, the app file is not
     * read. Errors inside the line loop are caught by the parser, so they never trigger the
     * fallback.
     */
    private void readConfiguration() {
        try {
            // Try the system configuration folder first
            logger.d(verboseLog, "Trying to read from " + SYSTEMCONFIGDIRNAME + "/" + SYSTEMCONFIGFILENAME);
            File iceSoundConfigFile = new File(SYSTEMCONFIGDIRNAME, SYSTEMCONFIGFILENAME);
            FileReader fileReader = new FileReader(iceSoundConfigFile.getAbsoluteFile());
            BufferedReader bufferedReader = new BufferedReader(fileReader);
            readConfiguration(bufferedReader);
            // Closing the BufferedReader also closes the FileReader it wraps.
            bufferedReader.close();
            logger.v("Configuration read from " + iceSoundConfigFile.getAbsolutePath());
        } catch (IOException e) {
            // Try the application's files folder
            try {
                logger.d(verboseLog, "Trying to read from " + CONFIGFILENAME);
                // Resolved against Context.getFilesDir(), the app's private internal storage
                // folder. If this file cannot be opened either, nothing is logged and every
                // default stays.
                File iceSoundConfigFile = new File(context.getFilesDir(), CONFIGFILENAME);
                FileReader fileReader = new FileReader(iceSoundConfigFile.getAbsoluteFile());
                BufferedReader bufferedReader = new BufferedReader(fileReader);
                readConfiguration(bufferedReader);
                bufferedReader.close();
                logger.v("Configuration read from " + iceSoundConfigFile.getAbsolutePath());
            } catch (IOException f) {
                // Nope we couldn't read the file, do nothing, just use the defaults that were already set up.
            }
        }
    }

    /**
     * A mutable holder, so parseBoolean can return success as its result and pass the parsed flag
     * back through this object.
     */
    private class BooleanValue {
        public BooleanValue(boolean v) {
            this.value= v;

        }
        boolean value;
        public boolean get() {return value;}
        public void set(boolean v) { value= v;}
    }
    /**
     * The integer counterpart of BooleanValue, filled in by parseInteger.
     */
    private class IntegerValue {
        public IntegerValue(int v) {
            this.value= v;
        }
        int value;
        public int get() {return value;}
        public void set(int v) { value= v;}
    }
}
