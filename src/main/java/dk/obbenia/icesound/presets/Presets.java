/*
 * Keeps a tuning's presets keyed by PresetId (mode and path), loads them from a plain-text
 * definition file, applies them to effects and writes them back in the same format.
 * readPresets(String) tries a fixed list of locations and stops at the first one whose parse does
 * not fail; readPresets(BufferedReader) turns lines into presets, with "name" and "version" lines
 * setting tuning-wide metadata. The modified state lives in each Preset rather than here:
 * tuning-level setters set every preset's flag, and isModified is true when any preset is
 * modified, so with no presets loaded those setters mark nothing. The current file and line fields
 * are parse state used only to build error messages.
 */
package dk.obbenia.icesound.presets;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.SystemProperties;

import dk.obbenia.icesound.IceSoundService;
import dk.obbenia.icesound.config.Config;
import dk.obbenia.icesound.effects.EffectSet;
import dk.obbenia.icesound.effects.IceEffectBase;
import dk.obbenia.icesound.parameters.Parameter;
import dk.obbenia.icesound.util.Logger;
import dk.obbenia.icesound.util.StringUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;

public class Presets {

  private static String PARAMETERSDIR = "parameters";
  private static String ASUSPARAMETERSDIR = "parameters_asus";
  private static String PRESETSDIR = "presets";
  private static String PRESETSFILENAME = "presets.def";
  private static String ASUSPRESETSFILENAME = "asus_presets.def";
  private static String SYSTEMPRESETDIRNAME = "/system/etc";
  private static String SYSTEMASUSPRESETDIRNAME = "/asusfw";
  private static String SYSTEMPRESETFILENAME = "icesoundpresets.def";
  /**
   * Static and reassigned by ParseAsusPresetFile_by_product, so every instance shares the most
   * recently chosen product file name.
   */
  private static String ASUS_ZEN_PRODUCT_PRESETFILENAME = "icesoundpresets.def";
  /**
   * Each keyword is matched against the first space-separated token of a line.
   */
  public static String KEYWORD_PRESET = "preset";
  public static String KEYWORD_VERSION = "version";
  public static String KEYWORD_NAME = "name";
  /**
   * Sentinel for an unnamed tuning; hasName compares tuningName against it.
   */
  private static String NONAME = "";

  private static boolean verboseLog = true;

  /**
   * One preset per id; a later put with an equal id replaces the earlier preset.
   */
  private HashMap<PresetId,Preset> presets = new HashMap<PresetId, Preset>();

  /**
   * Set as each file and line is read so parseError can report where a problem was found.
   */
  private String currentFileName = "<no file>";
  private String currentLine = "<no line>";
  private int currentLineNumber = 0;
  private int currentMode = 0;
  private int currentPath = 0;

  /**
   * parameterid checksum for the entire preset file
   */
  private long checksum = -1;
  /**
   * Stays at this default until a version line parses successfully.
   */
  private String versionString = "unknown_version";
  /**
   * a name for this tuning
   */
  private String tuningName = NONAME;
  private boolean isChecksumAvailable = false;

  private Logger logger;
  private Context context;
  private Config config;
  private IceSoundService iceSoundService;

  /**
   * Logger, context and config are taken from the service once, so the service must already
   * provide them when this is constructed.
   */
  public Presets(IceSoundService iceSoundService) {
    this.iceSoundService = iceSoundService;
    logger = iceSoundService.getLogger();
    context = iceSoundService.getApplicationContext();
    config = iceSoundService.getConfig();
  }

  /**
   * Replaces any preset already stored under the same id.
   */
  public void add(Preset p) {
    presets.put(p.getId(),p);
  }

  public Preset getPreset(PresetId presetId) {
    return presets.get(presetId);
  }

  public Preset getPreset(int mode,int path) {
    return getPreset(new PresetId(mode,path));
  }

  public boolean hasPreset(PresetId presetId) {
    return presets.containsKey(presetId);
  }

  public boolean hasPreset(int mode,int path) {
    return hasPreset(new PresetId(mode, path));
  }

  /**
   * Returns null when no preset exists for the id.
   */
  public String getPresetName(int mode,int path) {
    Preset preset = getPreset(mode,path);
    if (preset != null) {
      return preset.getName();
    }
    return null;
  }

  /**
   * Returns false, changing nothing, when no preset exists for the id.
   */
  public boolean setPresetName(int mode,int path,String name) {
    Preset preset = getPreset(mode, path);
    if (preset != null) {
      preset.setName(name);
      return true;
    }
    return false;
  }

  /**
   * Set the parameterId checksum and mark it as available
   */
  private void setVersionChecksum (long checksum ) {
    // Unlike setVersionInfo, this leaves the modified flags alone, because it runs while a file is
    // being parsed.
    this.isChecksumAvailable = true;
    this.checksum = checksum;
  }

  public boolean hasChecksum() {
    // A version line with a negative checksum, e.g. "version -1 x", sets the flag but still fails
    // here, so savePresets then omits the version line.
    return this.isChecksumAvailable && this.checksum >= 0;
  }

  public long getChecksum() {
    return this.checksum;
  }

  public String getVersionString() {
    return this.versionString;
  }

  private void setVersionString(String version) {
    this.versionString = version;
  }

  /**
   * Marks every preset modified so savePresetsIfModified writes the new version line out.
   */
  public void setVersionInfo (long checksum,String version) {
    this.checksum = checksum;
    this.versionString = version;
    isChecksumAvailable = true;
    setModifiedStatus(true);
  }

  public boolean hasName() {
    return !NONAME.equals(this.tuningName);
  }

  public void setName(String name) {
    this.tuningName = name;
    setModifiedStatus(true);
  }

  public String getName() {
    return tuningName;
  }

  public boolean isModified() {
      // True if at least one preset is modified; false for an empty set.
      for (Preset preset : presets.values()) {
          if (preset.isModified()) {
              return true;
          }
      }
      return false;
  }

    private void setModifiedStatus(boolean status) {
        // Metadata such as the name and checksum has no flag of its own, so changes to it are
        // recorded on every preset.
        for (Preset preset : presets.values()) {
            preset.setModified(status);
        }
    }

  public boolean apply(IceEffectBase iceSoundEffect,PresetId presetId) {
    // Returns false when no preset has this id; otherwise Preset.apply decides the result.
    Preset preset = getPreset(presetId);
    if (preset != null) {
      return preset.apply(iceSoundEffect);
    }
    return false;
  }

  public boolean apply(IceEffectBase iceSoundEffect,int mode,int path) {
    return apply(iceSoundEffect,new PresetId(mode, path));
  }

  public boolean apply(EffectSet effectSet,PresetId presetId) {
    boolean result = false;
    // Every effect is tried even after one succeeds; the result is true if at least one effect
    // accepted the preset.
    for (IceEffectBase iceSoundEffect : effectSet.getEffects()) {
      if (apply(iceSoundEffect,presetId)) {
        result = true;
      }
    }
    return result;
  }

  public boolean apply(EffectSet effectSet,int mode,int path) {
    return apply(effectSet,new PresetId(mode,path));
  }

  private void parseError(String message) {
    // Logs the file name and message, then the line number and text recorded by setCurrentLine.
    logger.e("Parse error in preset file " + getCurrentFile() + ": " + message);
    logger.e(Integer.toString(getCurrentLineNumber()) + ": " + getCurrentLine());
  }

  private PresetId parsePresetDefinition(String[] tokens) {
    // Needs exactly three tokens: "preset 1 2" gives PresetId(1,2), while "preset 1 2 x" returns
    // null without logging anything.
    if ((tokens.length == 3) && KEYWORD_PRESET.equals(tokens[0])) {
      try {
        int mode = Integer.parseInt(tokens[1]);
        int path = Integer.parseInt(tokens[2]);
        return new PresetId(mode,path);
      } catch (NumberFormatException e) {
        parseError("Number format error");
      }
    }
    return null;
  }

  private void parseVersion(String line,String[] tokens) {
    if ( (tokens.length >= 3) &&
         KEYWORD_VERSION.equals(tokens[0]) ) {
      try {
        // Long.decode accepts decimal, "0x" or "#" hex and leading-zero octal, so "version 0x1a2b
        // v1" gives checksum 6699.
        long checksum = Long.decode(tokens[1]);
        setVersionChecksum(checksum);
        // The version string comes from StringUtil.trimAndRemoveNTokens applied to the whole line
        // with a count of 2.
        setVersionString(StringUtil.trimAndRemoveNTokens(line, 2));
      } catch (NumberFormatException e) {
        // A bad number is logged, and any checksum and version string already set are left
        // unchanged.
        logger.e("Number format error preset file for parameteridchecksum",e);
      }
    } else {
      parseError("Wrong number of arguments");
    }
  }

  private String parseName(String line,String[] tokens) {
    // A bare "name" line has one token, so it logs an error and returns null.
    if ( (tokens.length >= 2) &&
        KEYWORD_NAME.equals(tokens[0]) ) {
      return StringUtil.trimAndRemoveLeadingToken(line);
    } else {
      parseError("Wrong number of arguments");
    }
    return null;
  }

  /**
   * Parse parameter & value
   */
  private void parsePresetParameter(Preset preset,String[] tokens) {
    // Requires exactly two tokens, e.g. "12 0.5" adds Parameter(12, 0.5f); because splitting is on
    // single spaces, "12  0.5" yields three tokens and is ignored without a message.
    if (tokens.length == 2) {
      try {
        int id = Integer.parseInt(tokens[0]);
        float value = Float.parseFloat(tokens[1]);
        preset.add(new Parameter(id, value));
      } catch (NumberFormatException e) {
        logger.e("Formatting error in preset file",e);
      }
    }
  }

  public Preset createNewPreset(int mode, int path) {
    PresetId presetId = new PresetId(mode,path);
    // Replaces any existing preset with the same id, then marks all presets, including the new
    // one, as modified.
    Preset preset = new Preset(logger,presetId);
    presets.put(presetId, preset);
    setModifiedStatus(true);
    return preset;
  }

  private void setCurrentFile(String fileName) {
    currentFileName = fileName;
  }

  private String getCurrentFile() {
    return currentFileName;
  }

  private void setCurrentLine(String line,int lineNumber) {
    this.currentLine = line;
    this.currentLineNumber = lineNumber;
  }

  private String getCurrentLine() {
    return currentLine;
  }

  private int getCurrentLineNumber() {
    return currentLineNumber;
  }

  /**
   * Returns the number of preset headers parsed, or -1 if reading throws. Presets are added to the
   * existing map without clearing it, so parsing another file merges into what is already loaded.
   */
  private int readPresets(BufferedReader reader) {
    int numberOfPresets = 0;
    Preset currentPreset = null;
    String line;
    // Line numbers are 1-based and advance for every line, comment lines included.
    int number = 1;
    try {
      while ((line = reader.readLine()) != null) {
          char firstChar;
          setCurrentLine(line, number);
          number++;
          if (line.length() > 0) {
              firstChar = line.charAt(0);
          } else {
              // Treating an empty line as '#' makes it a comment line and so skips it.
              firstChar = '#';
          }
          if (firstChar != '#' && firstChar != ';') {
              // A line of spaces only, e.g. " ", splits to an empty array, which the length check
              // below skips.
              String[] tokens = line.split(" ");
              if (tokens.length > 0) {
                  if (KEYWORD_PRESET.equals(tokens[0])) {
                      PresetId presetId = parsePresetDefinition(tokens);
                      if (presetId != null) {
                          currentPreset = new Preset(logger, presetId);
                          // A duplicate header replaces the earlier preset but is still counted.
                          presets.put(presetId, currentPreset);
                          numberOfPresets++;
                      }
                  } else if (KEYWORD_VERSION.equals(tokens[0])) {
                      parseVersion(line, tokens);
                  } else if (KEYWORD_NAME.equals(tokens[0])) {
                      String name = parseName(line, tokens);
                      if (name != null) {
                          // A name before any preset header names the whole tuning; after a header
                          // it names that preset.
                          if (currentPreset != null) {
                              currentPreset.setName(name);
                          } else {
                              setName(name);
                          }
                      }
                  } else if (currentPreset != null) {
                      // Any other line is read as a parameter of the preset most recently
                      // declared; such lines before the first header are dropped.
                      parsePresetParameter(currentPreset, tokens);
                  }
              }
          }
      }
      return numberOfPresets;
    } catch (IOException e) {
      logger.e("IOException read parameter definition",e);
    } catch (NumberFormatException e) {
      logger.e(e);
    }
    // -1 tells readPresets(String) that this source failed so it moves on to the next one.
    return -1;
  }

  /**
   * Selects the product specific preset file name from the device model
   */
  public void ParseAsusPresetFile_by_product(){
    String model = SystemProperties.get("ro.product.model");
    logger.i("asus product model is "+model);
    if (model.equals("ASUS_T00J")||model.equals("ASUS_T00F")||model.equals("ASUS_T00J-D")) {
      ASUS_ZEN_PRODUCT_PRESETFILENAME = "icesoundpresets_a500cg.def";
      logger.i("Expect preset read from " + SYSTEMPRESETFILENAME);
    } else if (model.equals("ASUS_T00G")||model.equals("ASUS_Z002")) {
      ASUS_ZEN_PRODUCT_PRESETFILENAME = "icesoundpresets_a600cg.def";
      logger.i("Expect preset read from " + SYSTEMPRESETFILENAME);
    } else  if (model.equals("ASUS_T00K")) {
      ASUS_ZEN_PRODUCT_PRESETFILENAME = "icesoundpresets_a502cg.def";
      logger.i("Expect preset read from " + SYSTEMPRESETFILENAME);
    } else {
      ASUS_ZEN_PRODUCT_PRESETFILENAME = "icesoundpresets_" +model+".def";
      logger.i("Expect preset read from " + ASUS_ZEN_PRODUCT_PRESETFILENAME);
    }
  }

  /**
   * Writes the app's version name and the parameter library version to "icesound_info" in the
   * files directory, replacing any earlier content.
   */
  public void WriteInfo(String path) {
    int main_verison;
    int minor_version;
    int version;
    int dev_version;
    String pkgName;
    pkgName = context.getPackageName();
    long versionCode = iceSoundService.getParameterLibraryVersion();
    // The version code is split into decimal digits: 1234 gives main 1, minor 2, version 3 and dev
    // 4.
    main_verison = (int) (versionCode/1000);
    // This is the hundreds digit, the remainder below 1000 divided by 100.
    minor_version = (int) ((versionCode - versionCode/1000*1000)/100);
    version = (int) ( (versionCode - main_verison*1000 - minor_version*100)/10 );
    dev_version = (int) (versionCode - main_verison*1000 - minor_version*100 - version*10);
    // Try-with-resources closes the writer even when a write fails.
    try (FileWriter fwstream = new FileWriter(new File(context.getFilesDir().getAbsolutePath(),"icesound_info"))) {
      try {
        fwstream.write("icesound version: " + context.getPackageManager().getPackageInfo(pkgName, 0).versionName);
      } catch (PackageManager.NameNotFoundException e) {}
      fwstream.write("\n");
      if (main_verison==0) {
        // With main 0, code 234 is written as "2.34"; with main 1, code 1234 is written as
        // "1.23DEV4".
        fwstream.write("icesound library version: " + minor_version + "." + version + dev_version);
      } else {
        fwstream.write("icesound library version: " + main_verison + "." + minor_version + version +"DEV" + dev_version);
      }
      fwstream.write("\n");
    } catch (IOException e1) {
      logger.i(e1.toString());
    }
  }

  /**
   * Tries, in order: files/parameters/presets.def, icesoundpresets.def in the config folder, the
   * product-specific file in /system/etc, /system/etc/icesoundpresets.def, then the asset
   * presets/<dspModeSuffix>/presets.def. It returns the count from the first source that opens and
   * parses without error, or -1 if none does.
   */
  public int readPresets(String dspModeSuffix) {

    /* Select the product specific preset file name */
    ParseAsusPresetFile_by_product();

    /* Read from <files dir>/parameters/presets.def    */

    try {
      logger.d(verboseLog, "Trying to read from " + PRESETSFILENAME);
      File dir = new File(context.getFilesDir().getAbsolutePath(), PARAMETERSDIR);
      File file = new File(dir, PRESETSFILENAME);
      setCurrentFile(file.getAbsolutePath());
      FileReader filereader = new FileReader(file.getAbsoluteFile());
      BufferedReader reader = new BufferedReader(filereader);
      int numberOfPresets = readPresets(reader);
      // Presets just loaded match the file, so they are cleared here and savePresetsIfModified
      // will not write them back unchanged.
      setModifiedStatus(false);
      reader.close();
      if (hasName()) {
        logger.v(String.format("Presets %s read from %s",getName(),file.getAbsolutePath()));
      } else {
        logger.v(String.format("Unnamed presets read from %s",file.getAbsolutePath()));
      }
      // On -1 the next source is tried, but presets parsed from this file before the failure stay
      // in the map.
      if (numberOfPresets >= 0) {
        return numberOfPresets;
      }
    } catch (IOException e) {
      // Just try the next possibility
    }

    /* Read from <config location folder>/icesoundpresets.def */

    try {
      logger.d(verboseLog, "Trying to read from " + config.getConfigLocationFolder() + "/" + SYSTEMPRESETFILENAME);
      File file = new File(config.getConfigLocationFolder(), SYSTEMPRESETFILENAME);
      logger.d(verboseLog, "file.getAbsoluteFile()=" + file.getAbsoluteFile());
      setCurrentFile(file.getAbsolutePath());
      FileReader filereader = new FileReader(file.getAbsoluteFile());
      BufferedReader reader = new BufferedReader(filereader);
      int numberOfPresets = readPresets(reader);
      setModifiedStatus(false);
      reader.close();
      logger.d("Presets read from " + file.getAbsolutePath());
      if (numberOfPresets >= 0) {
        return numberOfPresets;
      }
    } catch (IOException e) {
      // Just try the next possibility
    }
    /* Read from /system/etc/icesoundpresets_PRODUCTMODEL.def */
    try {
      logger.d(verboseLog, "Trying to read from " + SYSTEMPRESETDIRNAME + "/" + ASUS_ZEN_PRODUCT_PRESETFILENAME);
      File file = new File(SYSTEMPRESETDIRNAME,ASUS_ZEN_PRODUCT_PRESETFILENAME);
      logger.d(verboseLog, "file.getAbsoluteFile()=" + file.getAbsoluteFile());
      setCurrentFile(file.getAbsolutePath());
      FileReader filereader = new FileReader(file.getAbsoluteFile());
      BufferedReader reader = new BufferedReader(filereader);
      int numberOfPresets = readPresets(reader);
      setModifiedStatus(false);
      reader.close();
      logger.v("Presets read from " + file.getAbsolutePath());
      if (numberOfPresets >= 0) {
        return numberOfPresets;
      }
      } catch (IOException e) {
        // Just try the next possibility
    }


    /* Read from /system/etc */

    try {
      logger.d(verboseLog, "Trying to read from " + SYSTEMPRESETDIRNAME + "/" + SYSTEMPRESETFILENAME);
      File file = new File(SYSTEMPRESETDIRNAME,SYSTEMPRESETFILENAME);
      logger.d(verboseLog, "file.getAbsoluteFile()=" + file.getAbsoluteFile());
      setCurrentFile(file.getAbsolutePath());
      FileReader filereader = new FileReader(file.getAbsoluteFile());
      BufferedReader reader = new BufferedReader(filereader);
      int numberOfPresets = readPresets(reader);
      setModifiedStatus(false);
      reader.close();
      logger.v("Presets read from " + file.getAbsolutePath());
      if (numberOfPresets >= 0) {
        return numberOfPresets;
      }
    } catch (IOException e) {
      // Just try the next possibility
    }

    /* Read from assets presets/<product dir>/presets.def    */

    try {
      // The relative path is used as the asset path; its absolute form only appears in log
      // messages.
      File dir =  new File(PRESETSDIR,dspModeSuffix);
      File file = new File(dir, PRESETSFILENAME);
      setCurrentFile(file.getAbsolutePath());
      logger.d(verboseLog, "Trying to read from assets " + file.getPath());
      InputStream inputstream = context.getAssets().open(file.getPath());
      InputStreamReader reader = new InputStreamReader(inputstream,Charset.forName("UTF-8"));
      BufferedReader bufferedReader = new BufferedReader(reader);
      int numberOfPresets = readPresets(bufferedReader);
      bufferedReader.close();
      logger.v("Presets read from " + file.getAbsolutePath());
      if (numberOfPresets >= 0) {
        return numberOfPresets;
      }
    } catch (IOException e) {
    }

    logger.i("No presets found");
    return -1;
  }

  /**
   * Output uses the format readPresets parses: an optional name line, an optional version line, a
   * blank line, then each preset as written by Preset.savePreset, in HashMap iteration order. It
   * returns false on an IOException and does not clear the modified flags.
   */
  public boolean savePresets(File parameterDirectory,String fileName) {
    boolean result;
    FileWriter fwstream = null;
    BufferedWriter bwriter = null;
    parameterDirectory.mkdirs();
    File file = new File(parameterDirectory,fileName);
    try {
      fwstream = new FileWriter(file);
      bwriter = new BufferedWriter(fwstream);
      if (hasName()) {
        bwriter.write(KEYWORD_NAME + " " + getName() + "\n");
      }
      if (hasChecksum()) {
        // The checksum is zero-padded to at least eight hex digits, e.g. 6699 becomes
        // "0x00001a2b", which Long.decode reads back.
        bwriter.write(KEYWORD_VERSION + " " + String.format("0x%08x",getChecksum()) + " " + getVersionString() + "\n");
      }
      bwriter.write("\n");
      for (Preset preset : presets.values()) {
        preset.savePreset(bwriter);
      }
      result = true;
    } catch (IOException e) {
      logger.i(e.toString());
      result = false;
    } finally {
      if (bwriter != null) {
        try {
          bwriter.close();
        } catch (IOException e) {
          logger.i(e.toString());
        }
      }
      if (fwstream != null) {
        try {
          fwstream.close();
        } catch (IOException e) {
          logger.i(e.toString());
        }
      }
    }
    return result;
  }

  public boolean savePresets(File parameterDirectory) {
    logger.d(verboseLog, "savePreset in preset.java");
    return savePresets(parameterDirectory,PRESETSFILENAME);
  }

  public boolean saveAsusPresets(File parameterDirectory) {
    logger.d(verboseLog, "saveAsusPreset in preset.java");
    return savePresets(parameterDirectory,ASUSPRESETSFILENAME);
  }

  public boolean savePresetsIfModified() {
    if (isModified()) {
      // This target is the first location readPresets(String) tries, so a saved tuning is used at
      // the next load. It returns false when nothing is modified.
      return savePresets(new File(context.getFilesDir(),PARAMETERSDIR));
    }
    return false;
  }

  public boolean saveAsusPresetsIfModified() {
    if (isModified()) {
      // Writes asus_presets.def under parameters_asus; readPresets(String) does not look in this
      // directory.
      return saveAsusPresets(new File(context.getFilesDir(), ASUSPARAMETERSDIR));
    }
    return false;
  }

}
