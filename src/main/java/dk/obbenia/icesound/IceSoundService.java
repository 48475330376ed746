/*
 * Runs as a sticky Android service that owns the audio effect sets, keyed in mAudioSessions, and
 * keeps them in step with the chosen preset (mode and path) and with the music volume. In onCreate
 * it loads the presets for this device and registers broadcast receivers. It then builds effects
 * on session 0 or on the fast-track outputs, or builds them per session from open/close
 * broadcasts, and applies a first preset. Public preset and user-parameter methods fan out to
 * every effect set, and preset edits are saved after a delay on the main handler. A background
 * task samples CPU load from top while a tuning connection is active, and an optional poller
 * follows alarm and ring streams to set the master volume.
 */
package dk.obbenia.icesound;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.AudioSystem;
import android.media.audiofx.AudioEffect;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

import dk.obbenia.icesound.config.Config;
import dk.obbenia.icesound.effects.EffectSet;
import dk.obbenia.icesound.effects.EffectSetConfig;
import dk.obbenia.icesound.effects.EffectSetFactory;
import dk.obbenia.icesound.effects.IceEffectBase;
import dk.obbenia.icesound.parameters.Parameter;
import dk.obbenia.icesound.presets.Preset;
import dk.obbenia.icesound.presets.Presets;
import dk.obbenia.icesound.proto.Proto;
import dk.obbenia.icesound.receivers.BluetoothA2dpReceiver;
import dk.obbenia.icesound.receivers.UsbAudioReceiver;
import dk.obbenia.icesound.util.HashedDirName;
import dk.obbenia.icesound.util.LogVersion;
import dk.obbenia.icesound.util.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

public class IceSoundService extends Service {

    /**
     * Fast-track outputs map to negative session keys that count down from each START constant to
     * its END. This keeps the three device kinds from sharing a key with each other or with
     * session 0.
     */
    private static int FAST_TRACK_POSTMIX_EFFECT_START = -1000;
    private static int FAST_TRACK_POSTMIX_EFFECT_END = -1100;

    private static int FAST_TRACK_A2DP_POSTMIX_EFFECT_START = -2000;
    private static int FAST_TRACK_A2DP_POSTMIX_EFFECT_END = -2100;

    private static int FAST_TRACK_USBAUDIO_POSTMIX_EFFECT_START = -3000;
    private static int FAST_TRACK_USBAUDIO_POSTMIX_EFFECT_END = -3100;

    /**
     * Inclusive band range that setFreqBandandGain and getFreqBandandGain accept; other band
     * numbers are rejected.
     */
    private static int max_user_eq_band_num = 5;
    private static int min_user_eq_band_num = 1;
    private static int MAX_NUM_MODE = 5;
    private static int MAX_NUM_PATH = 2 ;
    private static int POSTMIX_EFFECT = 0 ;
    private int mInterval = 10;

	static private Logger logger = new Logger();

	/**
	 * Delays in milliseconds for the debounced handler posts: preset save, tuning tool mode update
	 * and A2DP effect creation.
	 */
	static private int PRESETSTOREDELAYMS = 5000;
	static private int UPDATEMODEDELAYMS = 50;
    static private int postDelayA2DPDELAYMS = 500;

	private String presetDirName;
	/**
	 * Main-looper handler, created in onCreate, for the debounced runnables. The runnables are
	 * kept in the fields below so that removeCallbacks can cancel the pending copy.
	 */
	private Handler handler;
	private Runnable presetStoreRunnable;
	private Runnable updateModeRunnable;
    private Runnable postDelayA2DPRunnable;
    private boolean streamType_state_changed  = false ;
	/**
	 * The latest result of the alarm/ring poll and the result of the poll before it;
	 * mStatusChecker acts only when the two differ.
	 */
	private boolean isNoneMusicActive = false ;
	private boolean isNoneMusicActivePreviousState = false ;
	/**
	 * Handler for mStatusChecker. It is created only when non-media stream polling is configured
	 * and is null otherwise, which onDestroy checks.
	 */
	private Handler mHandler ;
	private AudioManager audioManager;
    private AudioFlingerSupervision mediaserviceMonitor;
	private UsbAudioReceiver usbAudioReceiver;
	private BluetoothA2dpReceiver bluetoothA2dpReceiver;

	private Config config;
	private EffectSetConfig effectSetConfig;
	private EffectSetFactory effectSetFactory;
	private IceSoundReceiver iceSoundReceiver;
	private IceSoundRemoteService iceSoundRemoteService;
	private Presets presets;

	/**
	 * Both stay null until startTcpServer runs; commReply and the mode update path check the
	 * server for null.
	 */
	private IceSoundServer iceSoundServer;
	private Proto proto;

	/**
	 * The applied preset key. Mode 0 means processing is off, and path 1 is chosen at start when a
	 * wired headset is on. Both start at 0, so the first applyPreset with mode 1 is never skipped
	 * as unchanged.
	 */
	private int currentMode = 0;
	private int currentPath = 0;
	/**
	 * Latest CPU percentages parsed from top. They are written by the background task, read by the
	 * getters, and keep their last values when a parse fails.
	 */
	private int UserCpuUsageNumber = 0;
	private int SystemCpuUsageNumber = 0;
	private IceEffectBase.Mode mode = IceEffectBase.Mode.SPEAKER;

	private boolean verboseLog = true;
	private boolean useRoutingReceiver = false;
	private boolean useBroadcastIntents = false;
	/**
	 * Set by applyPreset(int, int). The next smart bass or treble call sleeps 100 ms once and
	 * clears it.
	 */
	private boolean hasPresetApplied = false;
	/**
	 * Gates sampling in CpuStateCheckOperation; startTcpServer turns it on and commDisconnect
	 * turns it off.
	 */
	private boolean startSyncCpuUsageStatus = false;
	private CpuStateCheckOperation cpuStateCheckOperation;



    /**
     * Loops once a second until cancelled, sampling CPU load only while startSyncCpuUsageStatus is
     * set. cancel(true) in onDestroy interrupts the sleep, the exception is logged, and the
     * isCancelled check then ends the loop.
     */
    private class CpuStateCheckOperation extends AsyncTask<Integer, Void, Void> {
        @Override
        protected Void doInBackground(Integer... params) {
            while(!isCancelled()) {
                try {
                    Thread.sleep(1000);
                    if (startSyncCpuUsageStatus) {
                        getAndroidCpuUsage();
                    }
                } catch (InterruptedException e) {
                    logger.v("exception");
                }
            }
            return null;
        }

        protected void onProgressUpdate() {

        }

        protected void onPostExecute() {

        }
    }

	/**
	 * Strips the labels, commas and percent signs from the first line of top, leaving numbers
	 * separated by spaces, and takes the first two as user and system load. For example "User 5%,
	 * System 3%, IOW 0%, IRQ 0%" becomes "5 3 0 0", which gives user 5 and system 3. A line of
	 * another shape fails to parse and the old values stay.
	 */
	private void getAndroidCpuUsage() {
		String topCpuStr = executeTopCommand();
		if (topCpuStr == null) {
			return;
		}
		topCpuStr = topCpuStr.replaceAll(",", "");
		topCpuStr = topCpuStr.replaceAll("User","");
		topCpuStr = topCpuStr.replaceAll("System","");
		topCpuStr = topCpuStr.replaceAll("IOW","");
		topCpuStr = topCpuStr.replaceAll("IRQ","");
		topCpuStr = topCpuStr.replaceAll("%","");
		// Each pass turns every pair of spaces into one, so a run of n spaces shrinks to about
		// n/2. Ten passes collapse runs of up to 1024 spaces before the split.
		for (int i = 0; i < 10; i++) {
			topCpuStr = topCpuStr.replaceAll("  ", " ");
		}
		topCpuStr = topCpuStr.trim();
		String[] fields = topCpuStr.split(" ");
		try {
			UserCpuUsageNumber = Integer.parseInt(fields[0].trim());
			SystemCpuUsageNumber = Integer.parseInt(fields[1].trim());
		} catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
			logger.v("getAndroidCpuUsage, unexpected first line of top: " + topCpuStr);
		}
	}

	/**
	 * Runs top once and returns its first non-empty output line. It returns null when the output
	 * ends first or reading fails before any line is read. The process is destroyed in the finally
	 * block once the line is taken.
	 */
	private String executeTopCommand() {
		Process process = null;
		BufferedReader reader = null;
		String topline= null;
		try {
			process = Runtime.getRuntime().exec("top -n 1");
			reader = new BufferedReader(
					new InputStreamReader(process.getInputStream()));

			// Read until the first non-empty line, or the end of the output.
			while (topline == null || topline.contentEquals("")) {
				topline = reader.readLine();
				if (topline == null) {
					break;
				}
			}
		} catch (IOException e) {
			logger.v("executeTopCommand, error in getting first line of top");
			e.printStackTrace();
		}finally {
			try {
				reader.close();
				process.destroy();
			} catch (IOException e) {
				logger.v("executeTopCommand, error in closing and destroying top process");
				e.printStackTrace();
			}
		}

		return topline;

	}

	/**
	 * Handles the per-session effect broadcasts. An open builds an effect set with the current
	 * preset and music volume unless the session already has one, so a repeated open is ignored. A
	 * close removes and releases the session's set, and a close for an unknown session does
	 * nothing. The content type defaults to music when the extra is absent.
	 */
	private void receiveAudioControl(Context context, Intent intent) {
		final String action = intent.getAction();
		final int sessionId = intent.getIntExtra(AudioEffect.EXTRA_AUDIO_SESSION, 0);
		int type = intent.getIntExtra(AudioEffect.EXTRA_CONTENT_TYPE,
				AudioEffect.CONTENT_TYPE_MUSIC);
		logger.d(verboseLog, "Received intent action=" + action + ", sessionId="
				+ sessionId + ", type=" + type);
		logger.d(verboseLog, "CurrentThread=" + Thread.currentThread().getName());
		if (action.equals(AudioEffect.ACTION_OPEN_AUDIO_EFFECT_CONTROL_SESSION)) {
			logger.i(verboseLog, "New audio session, sessionId=" + sessionId);
			if (!mAudioSessions.containsKey(sessionId)) {
				final EffectSet effectSet = createEffectSet(sessionId, mode,type,0);
				applyPreset(effectSet, currentMode, currentPath);
				// The set must be in the map before setMasterVolume runs, because that method only
				// walks mAudioSessions.
				mAudioSessions.put(sessionId, effectSet);
				setMasterVolume();

			}
		}
		if (action.equals(AudioEffect.ACTION_CLOSE_AUDIO_EFFECT_CONTROL_SESSION)) {
			logger.i(verboseLog, "Audio session removed, sessionId=" + sessionId);
			final EffectSet effectSet = mAudioSessions.remove(sessionId);
			if (effectSet != null) {
				effectSet.release();
			}
		}
	}

	/**
	 * Builds an effect set under the given session key, passing priority as the thread argument.
	 * Only a set that reports isConstructed gets the current preset, is stored and receives the
	 * music volume; otherwise false is returned and nothing is stored.
	 */
	private boolean createSpecificSessionEffect(int effect, int priority)
	{
		EffectSet effectSet = createEffectSet(effect,mode, 0,priority);

		if (effectSet.isConstructed())
		{
			applyPreset(effectSet, currentMode, currentPath);
			mAudioSessions.put(effect, effectSet);
			setMasterVolume();
			return true;
		}
		return false;
	}

    private boolean createSession0Effect()
    {
        return createSpecificSessionEffect(POSTMIX_EFFECT,0);
    }

	/**
	 * The session key is START minus the output index, so output 3 gives -1003. Outputs 0 to 100
	 * fit the range down to END. Output 101 gives -1101, which is below -1100, so nothing is
	 * created and false is returned.
	 */
	private boolean createFastTrackPostEffect(int output)
	{
		int session = FAST_TRACK_POSTMIX_EFFECT_START -
				output;

		if (session >= (FAST_TRACK_POSTMIX_EFFECT_END))
			return createSpecificSessionEffect(session,0);
		else
			return false;

	}


	/**
	 * Same mapping for A2DP outputs: output 2 gives key -2002, and keys are valid down to -2100.
	 */
	private boolean createA2dpFastTrackPostEffect(int output)
	{
		int session = FAST_TRACK_A2DP_POSTMIX_EFFECT_START -
				output;

		if (session >= (FAST_TRACK_A2DP_POSTMIX_EFFECT_END) )
		{
			logger.v("Creating a2dp effect for a2dp thread "+ output);
			return createSpecificSessionEffect(session,0);
		}
		else
			return false;
	}

	/**
	 * Same mapping for USB audio outputs: output 1 gives key -3001, and keys are valid down to
	 * -3100.
	 */
	private boolean createUsbAudioFastTrackPostEffect(int output)
	{
		int session = FAST_TRACK_USBAUDIO_POSTMIX_EFFECT_START -
				output;

		if (session >= (FAST_TRACK_USBAUDIO_POSTMIX_EFFECT_END) )
		{
			logger.v("Creating usbaudio effect for usbaudio thread "+ output);
			return createSpecificSessionEffect(session,0);
		}
		else
			return false;
	}

	/**
	 * Uses the same key as creation. Returns false when nothing was stored under that key, for
	 * example when creation had failed.
	 */
	public boolean removeA2dpEffect(int output)
	{
		return removeEffect(FAST_TRACK_A2DP_POSTMIX_EFFECT_START -
				output);
	}

	public boolean removeUsbAudioEffect(int output)
	{
		return removeEffect(FAST_TRACK_USBAUDIO_POSTMIX_EFFECT_START -
				output);
	}

	/**
	 * True for keys from -2000 down to -2100 inclusive, the block the A2DP outputs use.
	 */
	private boolean isA2dpEffect(int session)
	{
		if ((session <=  FAST_TRACK_A2DP_POSTMIX_EFFECT_START) &&
				(session >=  FAST_TRACK_A2DP_POSTMIX_EFFECT_END) )
		{
			return true;
		}
		else
		{
			return false;
		}

	}

	/**
	 * True for keys from -3000 down to -3100 inclusive, the block the USB audio outputs use.
	 */
	private boolean isUsbAudioEffect(int session)
	{
		if ((session <=  FAST_TRACK_USBAUDIO_POSTMIX_EFFECT_START) &&
				(session >=  FAST_TRACK_USBAUDIO_POSTMIX_EFFECT_END) )
		{
			return true;
		}
		else
		{
			return false;
		}

	}

	private boolean removeEffect(int session)
	{
		// The set is taken out of the map before it is released, so no later fan-out loop reaches
		// a released set.
		final EffectSet effectSet = mAudioSessions.remove(session);

		if (effectSet != null)
		{
			effectSet.release();
			return true;
		}

		return false;
	}

	/**
	 * Walks every configured A2DP output and ignores the per-output results, so outputs without an
	 * effect are skipped and true is always returned.
	 */
	private boolean removeA2dpEffects()
	{
		for (int output = 0; output < config.getNumA2dpFastTrackOutputs(); output++)
			removeA2dpEffect(output);

		return true;
	}

	private boolean removeUsbAudioEffects()

	{
		for (int output = 0; output < config.getNumUsbAudioFastTrackOutputs(); output++)
			removeUsbAudioEffect(output);

		return true;
	}

	private boolean createA2dpEffects()
	{
		for (int output = 0; output < config.getNumA2dpFastTrackOutputs(); output++)
			createA2dpFastTrackPostEffect(output);

		return true;
	}

	private boolean createUsbAudioEffects()
	{
		for (int output = 0; output < config.getNumUsbAudioFastTrackOutputs(); output++)
			createUsbAudioFastTrackPostEffect(output);

		return true;
	}


	/**
	 * Creates fast-track effects output by output and stops at the first failure, so the outputs
	 * after it get none.
	 */
	private void createFastTrackEffectOnAllOutputs()
	{
		for (int output = 0; output < config.getNumFastTrackOutputs();output++)
		{
			boolean constructed = createFastTrackPostEffect(output);
			if (!constructed)
			{
				logger.v(verboseLog, "Failed to create fast track effect on output thread "+ output);
				break;
			}
			else
			{
				logger.v("Created fast track effect on output thread "+ output);
			}
		}
	}

	/**
	 * A2DP effect creation goes through the 500 ms debounced post, so a quick series of connect
	 * events creates the effects once.
	 */
	public void a2dpConnected() {
		
		logger.v("IceSoundService a2dp connected called");
		scheduleA2DPefectCreation();
		applyPreset(currentMode, currentPath);
	}

	/**
	 * USB audio effects are created at once, and each new set gets the current preset inside
	 * createSpecificSessionEffect.
	 */
	public void usbaudioConnected() {
		
		logger.v("IceSoundService usbaudio connected called");
		createUsbAudioEffects();
		applyPreset(currentMode, currentPath);
	}



	public void a2dpDisconnected() {
		
		logger.v("IceSoundService a2dp disconnected called");
		removeA2dpEffects();
	}

	public void usbaudioDisconnected() {
		
		logger.v("IceSoundService usbaudio disconnected called");
		removeUsbAudioEffects();
	}

	public Logger getLogger() {
		return logger;
	}

	public Config getConfig() {
		return config;
	}

	public EffectSetConfig getEffectSetConfig() {
		return effectSetConfig;
	}

	/**
	 * Pass-through to the factory; the thread argument is forwarded unchanged.
	 */
	public EffectSet createEffectSet(int audioSession, IceEffectBase.Mode mode, int type, int thread) {
		return effectSetFactory.createEffectSet(audioSession, mode, type,thread);
	}

	/**
	 * Builds a fresh map in which every effect set is replaced by one the factory rebuilds from
	 * it, keyed by its session id. The fresh map then takes the old map's place.
	 */
	public void reinitialize() {
		final Map<Integer, EffectSet> oldAudioSessions = mAudioSessions;
		mAudioSessions = new HashMap<Integer, EffectSet>();
		for (EffectSet effectSet : oldAudioSessions.values()) {
			mAudioSessions.put(effectSet.getSessionId(), effectSetFactory.recreateEffectSet(effectSet));
		}
	}

	/**
	 * Unlike reinitialize, this keeps the same EffectSet objects and asks each one to rebuild its
	 * effect and reapply its own settings.
	 */
	public void reinitializeAndApplyLastSetting() {
		for (EffectSet effectSet : mAudioSessions.values()) {
			effectSet.recreateEffectAndApplySettings();
		}
	}

	/**
	 * Keys are audio session ids for per-session effects, 0 for the session 0 effect, and the
	 * negative fast-track keys; every fan-out loop walks its values.
	 */
	@SuppressLint("UseSparseArrays")
	protected Map<Integer, EffectSet> mAudioSessions = new HashMap<Integer, EffectSet>();

	/**
	 * Debounced save: each call cancels the pending save and posts a new one. A burst of edits is
	 * therefore written once, five seconds after the last.
	 */
	private void schedulePresetStore() {
		if (presetStoreRunnable == null) {
			presetStoreRunnable = new Runnable() {
				@Override
				public void run() {
					logger.v("Saving presets");
					presets.savePresetsIfModified();
				}
			};
		}
		handler.removeCallbacks(presetStoreRunnable);
		handler.postDelayed(presetStoreRunnable, PRESETSTOREDELAYMS);
	}

	/**
	 * Debounced notice to the tuning tool. Mode and path are read when it runs, so several changes
	 * within 50 ms send one line with the latest values.
	 */
	private void scheduleModeUpdateTuningTool() {
		if (updateModeRunnable == null) {
			updateModeRunnable = new Runnable() {
				@Override
				public void run() {
					logger.v("update tuning tool "+currentMode+" "+currentPath+
							"with delay "+ UPDATEMODEDELAYMS);
					if (iceSoundServer!=null) iceSoundServer.reply("update "+currentMode+" "+currentPath+'\n');
				}
			};
		}
		handler.removeCallbacks(updateModeRunnable);
		handler.postDelayed(updateModeRunnable, UPDATEMODEDELAYMS);
	}
    
    /**
     * Runs createA2dpEffects on the main handler 500 ms after the last connect event.
     */
    private void scheduleA2DPefectCreation() {
        if (postDelayA2DPRunnable == null) {
            postDelayA2DPRunnable = new Runnable() {
                @Override
                public void run() { createA2dpEffects(); }
            };
        }
        handler.removeCallbacks(postDelayA2DPRunnable);
        handler.postDelayed(postDelayA2DPRunnable, postDelayA2DPDELAYMS);
    }

    /**
	 * Sets one parameter directly in the currently active preset.
	 * 
	 * @param id
	 *            Parameter ID.
	 * @param value
	 *            Parameter value.
	 * @return true if an active preset exists.
	 */
	public boolean setInActivePreset(int id, float value) {
		// Changes only the stored preset for the current mode and path and schedules a save;
		// presets.apply is not called here.
		final Preset preset = presets.getPreset(currentMode, currentPath);
		if (preset != null) {
			preset.addReplace(new Parameter(id, value));
			logger.v("in IcesoundService:setInActivePreset id is "+ id + ", value is "+ value);
			schedulePresetStore();
			return true;
		}
		return false;
	}

	/**
	 * Returns the map's live values view rather than a copy, so it reflects later adds and
	 * removes.
	 */
	public Iterable<EffectSet> getEffectSets() {
		return mAudioSessions.values();
	}

	public int getCurrentMode() {
		return currentMode;
	}

	public int getCurrentPath() {
		return currentPath;
	}

	/**
	 * Values from the last successful top parse, 0 until one succeeds.
	 */
	public int getCurrentCpuUserUsage() {
		return UserCpuUsageNumber;
	}

	public int getCurrentCpuSystemUsage() {
		return SystemCpuUsageNumber;
	}

	/**
	 * Starts a parameter transaction on one set, then applies the preset for mode and path. Mode 0
	 * means off: the crossfade flag is sent when configured, the set is soft-switched off and true
	 * is returned. Otherwise false means no preset exists for that mode and path.
	 */
	public boolean applyPreset(EffectSet effects, int mode, int path) {
		effects.setParameterTransactionBegin();
		/* Disable effect */
		if (mode == 0) {
			enableCrossfade(effects);
			effects.softOff();
			return true;
		}
		
		if (presets.hasPreset(mode, path)) {
			presets.apply(effects, mode, path);
			
			return true;
		}
		return false;
	}

	/**
	 * Sends the named volume slope parameter with value 1 inside a begin/end pair, only when the
	 * config asks for an explicit enable.
	 */
	private void enableCrossfade(EffectSet effects) {
		int PARAM_SYSTEM_VOLUME_SLOPE_ENABLE = 40939;
		if (config.useExplicitEnableCrossfade()) {
			effects.parameterBegin();
			effects.parameterSet(PARAM_SYSTEM_VOLUME_SLOPE_ENABLE, 1.0f);
			effects.parameterEnd();
		}
	}

	/**
	 * Applies a preset to every effect set and returns a receiver status code. Asking for the
	 * current mode and path returns OK with no work. Mode 0 turns every set off unless off-mode
	 * tuning is supported, in which case it is handled like any other preset key. A missing preset
	 * gives ERROR_NOPRESET and keeps the current mode and path.
	 */
	public int applyPreset(int mode, int path) {
		int status = IceSoundReceiver.ERROR_UNAVAILABLE;
		if ((currentMode == mode) && (currentPath == path)) {
			return IceSoundReceiver.ERROR_OK;
		}

		// Restore master volume when changing path.
		if (currentPath != path) {
			// The volume is sent again on a path change, before the new preset is applied.
			setMasterVolume();
		}
		if (mode == 0 && !config.isSupportOffModeTuning()) {
			logger.v("icesoundservice turning audioprocessing off");
			for (EffectSet effects : getEffectSets()) {
				enableCrossfade(effects);
				effects.softOff();
			}
			status = IceSoundReceiver.ERROR_OK;
		} else if (presets.hasPreset(mode, path)) {
			final Preset preset = presets.getPreset(mode, path);
			if (preset != null && preset.hasName()) {
				logger.v("icesoundservice apply preset \"" + preset.getName() + "\" ("
						+ "mode=" + mode + ", path=" + path + ")");
			} else {
				logger.v("icesoundservice apply preset for mode=" + mode + ", path=" + path);
			}
			
			for (EffectSet effects : getEffectSets()) {
				effects.setParameterTransactionBegin();
				// Crossfade is enabled only when the path stays the same, that is, for a mode
				// change on the current output.
				if (path == currentPath) {
					enableCrossfade(effects);
				}
				presets.apply(effects, mode, path);
			}
			status = IceSoundReceiver.ERROR_OK;
		} else {
			status = IceSoundReceiver.ERROR_NOPRESET;
		}

		// Only a successful change updates the current mode and path and notifies a connected
		// tuning tool.
		if (status == IceSoundReceiver.ERROR_OK) {
			currentMode = mode;
			currentPath = path;
			if (iceSoundServer != null) {
				scheduleModeUpdateTuningTool();
			}
		}
		// Set on every call that gets this far, whatever the status, so the next smart bass or
		// treble call waits 100 ms.
		hasPresetApplied = true ;
		
		return status;
	}

	/**
	 * Creates a preset for a missing mode and path, except mode 0, schedules a save and then
	 * applies it. Mode 0 goes straight to applyPreset.
	 */
	public int applyOrCreatePreset(int mode, int path) {
		if (mode != 0 && !presets.hasPreset(mode, path)) {
			presets.createNewPreset(mode, path);
			schedulePresetStore();
		}
		return applyPreset(mode, path);
	}

	public String getTuningName() {
		return presets.getName();
	}

	public void setTuningName(String name) {
		presets.setName(name);
		schedulePresetStore();
	}

	public String getPresetName(int mode, int path) {
		return presets.getPresetName(mode, path);
	}

	public String getPresetName() {
		return getPresetName(currentMode, currentPath);
	}

	public boolean setPresetName(int mode, int path, String name) {
		boolean res = presets.setPresetName(mode, path, name);
		if (res)
			schedulePresetStore();
		return res;
	}

	public boolean setPresetName(String name) {
		return setPresetName(currentMode, currentPath, name);
	}

	public long getTuningVersionChecksum() {
		return presets.getChecksum();
	}

	public String getTuningVersionString() {
		return presets.getVersionString();
	}

	public void setTuningVersion(long checksum, String versionName) {
		presets.setVersionInfo(checksum, versionName);
		schedulePresetStore();
	}

	/**
	 * Returns the first non-negative library version any effect set reports. It returns -1 when
	 * none reports one or there are no sets.
	 */
	public long getParameterLibraryVersion() {
		for (EffectSet effects : getEffectSets()) {
			long version = effects.getParameterIDLibraryVersion();
			if (version >= 0) {
				return version;
			}
		}
		return -1;
	}

	/**
	 * Same search for the parameter id checksum. With no sets it returns -1, which then differs
	 * from any stored preset checksum.
	 */
	public long getParameterIdChecksum() {
		for (EffectSet effects : getEffectSets()) {
			long checksum = effects.getParameterIdChecksum();
			if (checksum >= 0) {
				return checksum;
			}
		}
		return -1;
	}

	public boolean getOffModeTuningAllow() {
		return config.isSupportOffModeTuning();
	}

	private final BroadcastReceiver mAudioSessionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			/*
			 * Per-session effects are only created from these broadcasts when
			 * neither the session 0 effect nor the fast track effects are used.
			 */
			final boolean usePerSessionEffects = !config.useSession0() && !config.useFastTrackEffects();
			if (usePerSessionEffects)
				receiveAudioControl(context, intent);
		}
	};

	/**
	 * Every volume change sends the music volume ratio again; setMasterVolume() skips it while an
	 * alarm or ring stream is active.
	 */
	private final BroadcastReceiver mVolumeChange = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			
			setMasterVolume(); // Apply current volume.
		}
	};

	/**
	 * Only logs; it is registered only when useRoutingReceiver is true.
	 */
	private final BroadcastReceiver mRoutingReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			logger.i("mRoutingReceiver onReceive called");
		}
	};

    /**
     * Logs the stream type from extra "i" and changes no state.
     */
    private final BroadcastReceiver mNonMusicStreamStartReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle b = intent.getExtras();
			if (b != null) { 
				if (b.containsKey("i")) {
					logger.v("get intent : android.media.android.media."
									+ "non_music_stream_start_notify with streamType: "
									+ b.getString("i"));
				}
			}
		}
    };

    private final BroadcastReceiver mNonMusicStreamEndReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle b = intent.getExtras();
			if (b != null) { 
				if (b.containsKey("i")) {
					logger.v("get intent : android.media.android.media."
							+ "non_music_stream_finsh_notify with streamType: "
							+ b.getString("i"));
				}
			}
		}
    };
    
    /**
     * Parses the dump command from extra "i" as a number and applies it to every effect set; a
     * value that is not a number is logged and ignored. Registration requires the sender to hold
     * MODIFY_AUDIO_SETTINGS.
     */
    private final BroadcastReceiver mICEsoundPCMdumpCommandReceiver = new BroadcastReceiver() {
    	@Override
    	public void onReceive(Context context, Intent intent) {
			Bundle b = intent.getExtras();
			if (b != null) { 
				if (b.getString("i") != null) {
					try {
						setICEsoundPcmDumpCommand(Float.valueOf(b.getString("i")));
					} catch (NumberFormatException e) {
						logger.e("android.media.pcmdump.command with a command that is no number: " + b.getString("i"));
						return;
					}
					logger.v("get intent : android.media.pcmdump.command with start = " + b.getString("i"));
				}
			}
		}
    };

    /**
     * Sets one user EQ band on every effect set. In mode 0, or with a band outside 1 to 5, nothing
     * is sent, yet ERROR_OK is still returned. Q is clamped to 0.1..20, so 25 becomes 20. The dB
     * gain becomes the linear factor 10^(dB/20): 6 dB gives about 1.995, -6 dB about 0.501 and 0
     * dB exactly 1.
     */
    public int setFreqBandandGain (int band, float gainDB, float enable, float q) {
		
		 if (currentMode == 0) {
			logger.v("Setting User Parameters in mode 0 is not allowed");
			return IceSoundReceiver.ERROR_OK;		
		} 
		if (band < min_user_eq_band_num || band > max_user_eq_band_num) {
			logger.v("out of range of band (only 1 to 5 available)");	
			return IceSoundReceiver.ERROR_OK; 
		}
		if (q < 0.1f) { q = 0.1f; }
		if (q > 20.0f) { q = 20.0f; }
		float gain = (float)Math.pow(10.0, gainDB/20);
		logger.d(verboseLog, "setting band and gain to  "+ band + "and" + gainDB + "enable is " + enable + ", Q is " + q);
		for (EffectSet effects : getEffectSets()) {
			effects.setFreqBandandGain(band, gain, enable, q);
		}
		return IceSoundReceiver.ERROR_OK; 
    }
    
    /**
     * The same dB-to-linear conversion is used for the dialog level, so 3 dB gives about 1.413;
     * the call is skipped in mode 0.
     */
    public int setDialogEnhancerLevel (float levelDB, float enable) {
		if (currentMode == 0) {
			logger.v("Setting User Parameters in mode 0 is not allowed");	
			return IceSoundReceiver.ERROR_OK; 
		
		} 
		
		float levelGain = (float)Math.pow(10.0, levelDB/20);
		logger.d(verboseLog, "setting Diaglog enable is " + enable);
		for (EffectSet effects : getEffectSets()) {
			effects.setDialogEnhancerLevel(levelGain, enable);
		}  	
		return IceSoundReceiver.ERROR_OK; 
    }
    
    /**
     * Right after a preset change, the first call sleeps 100 ms on the caller's thread before
     * sending. When enable is 0 the level is forced to 0.5, which getSmartBassLevel reports as
     * 0.333.
     */
    public int setSmartBassLevel (float level, float enable) {
    	if (hasPresetApplied) {
    		logger.v("delay setBass right after apply preset");	
    		try { Thread.sleep(100); } 
    		catch (InterruptedException ignored) { }
    		hasPresetApplied = false;
    	}
		if (currentMode == 0) {
			logger.v("Setting User Parameters in mode 0 is not allowed");	
			return IceSoundReceiver.ERROR_OK; 
		
		} 
		
		if (0.0f == enable) {
			level = 0.5f;
		}
		logger.d(verboseLog, "setting SmartBassLevel to" + level + ", enable is " + enable);
		for (EffectSet effects : getEffectSets()) {
			effects.setSmartBassLevel(level, enable);
		}  	
		return IceSoundReceiver.ERROR_OK;
    }
    
    /**
     * Same rules as the bass setter: one 100 ms wait after a preset change, and level 0.5 when
     * enable is 0.
     */
    public int setSmartTrebleLevel (float level, float enable) {
    	if (hasPresetApplied) {
    		logger.v("delay set smartTreble right after preset apply");	
    		try { Thread.sleep(100); } 
    		catch (InterruptedException ignored) { }
    		hasPresetApplied = false;
    	}
		if (currentMode == 0) {
			logger.v("Setting User Parameters in mode 0 is not allowed");
			return IceSoundReceiver.ERROR_OK;
		}
		if (0.0f == enable) {
			level = 0.5f;
		}
		logger.d(verboseLog, "setting SmartTrebleLevel to" + level + "enable is " + enable);
		for (EffectSet effects : getEffectSets()) {
			effects.setSmartTrebleLevel(level, enable);
		}
		return IceSoundReceiver.ERROR_OK;
    }
    
    /**
     * Passes the enable value straight to every set; skipped in mode 0 with ERROR_OK.
     */
    public int setLoudnessLevel (float enable) {   	
		if (currentMode == 0) {
			logger.v("Setting User Parameters in mode 0 is not allowed");
			return IceSoundReceiver.ERROR_OK;
		} 	
		logger.d(verboseLog, "setting LoudnessLevel to" + enable);
		for (EffectSet effects : getEffectSets()) {
			effects.setLoudnessLevel(enable);
		}
		return IceSoundReceiver.ERROR_OK; 
    }    

    /**
     * Forwards the PCM dump command to every set; in mode 0 it is refused but still returns
     * ERROR_OK.
     */
    public int setICEsoundPcmDumpCommand (float PcmDumpCmd) {
		if (currentMode == 0) {
			logger.v("Setting PcmDumpCommand in mode 0 is not allowed");
			return IceSoundReceiver.ERROR_OK;
		} 
		for (EffectSet effects : getEffectSets()) {
			effects.setICEsoundPcmDumpCommand(PcmDumpCmd);
		}
		return IceSoundReceiver.ERROR_OK;
    }
    
    /**
     * Reads only the first effect set and returns the linear gain it reports; the dB value is
     * computed only for the log. -100000 signals a band outside 1 to 5 or no effect sets.
     */
    public float getFreqBandandGain (int band) {
		if (band < min_user_eq_band_num || band > max_user_eq_band_num) {
			logger.v("out of range of band (only 1 to 5 available)");	
			return -100000; }
		for (EffectSet effects : getEffectSets()) {
			float gain = effects.getFreqBandandGain (band);
			float gainDB = (float) (20*Math.log10(gain));
			logger.d(verboseLog, "getting band and gainDB as  "+ band + "and" + gainDB);	
			logger.d(verboseLog, "getting band and gain as  "+ band + "and" + gain);	
			return gain;
		} 
		return -100000;
    }
    
    /**
     * Returns the first effect set's value, or -100000 when there are no sets.
     */
    public float getDialogEnhancerLevel () {
		for (EffectSet effects : getEffectSets()) {
			logger.d(verboseLog, "getting DIAG enable/disable as" +effects.getDialogEnhancerLevel());
			return effects.getDialogEnhancerLevel();
		}
		return -100000;
    }
    
    /**
     * A stored level of exactly 0.5, the value written when disabled, is reported as 0.333. Any
     * other level is returned as stored, and -100000 means there are no sets.
     */
    public float getSmartBassLevel () {
		for (EffectSet effects : getEffectSets()) {
			float level = effects.getSmartBassLevel();
			if (0.5f == level) {
				logger.d(verboseLog, "getting SmartBassLevel as 0.333");
				return 0.333f; }
			logger.d(verboseLog, "getting SmartBassLevel as"+ level);
			return level;
		}
		return -100000;
    }
    
    /**
     * Same mapping as getSmartBassLevel for treble: 0.5 is reported as 0.333.
     */
    public float getSmartTrebleLevel () {
		for (EffectSet effects : getEffectSets()) {
			float level = effects.getSmartTrebleLevel();
			if (0.5f == level) {
				logger.d(verboseLog, "getting SmartTrebleLevel as 0.333");
				return 0.333f; }
			logger.d(verboseLog, "getting SmartTrebleLevel as"+ level);
			return level;
		}
		return -100000;
    }
    
    /**
     * Returns the first set's loudness value, or -100000 when there are no sets.
     */
    public float getLoudnessLevel () {
		for (EffectSet effects : getEffectSets()) {
			float enable = effects.getLoudnessLevel();
			logger.d(verboseLog, "getting LoudnessLevel as"+ enable);
			return enable;
		}		
		return -100000;
    }
    
    /**
     * Parses one line from the tuning client with the protocol object and sends the reply back.
     * Nothing happens until startTcpServer has created proto and a server is passed in.
     */
    public void commReply (IceSoundServer iceSoundServer, String readLine) {
    	logger.d(verboseLog, "In commReply");
    	if (iceSoundServer != null) 
    		if (proto != null) {
    			String reply = proto.parse(readLine);
        	    iceSoundServer.reply(reply);
    		}
    	
    }
    
    /**
     * Creates the server and the protocol parser once and starts CPU sampling; a second call only
     * logs.
     */
    public void startTcpServer() {
    	if (iceSoundServer == null) {
	    	logger.i("Starting TCP server");
	    	iceSoundServer  = new IceSoundServer(this, new Handler());
	    	proto = new Proto(this);
			startSyncCpuUsageStatus = true;
	    } else {
	    	logger.i("TCP server already running");
	    }
    }
    
    /**
     * Disconnects the client and stops CPU sampling but keeps the server object, so a later
     * startTcpServer takes the already-running branch.
     */
    public void commDisconnect() {
    	if (iceSoundServer != null) {
	    	iceSoundServer.disconnect();
			startSyncCpuUsageStatus = false;
	    }
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		logger.i(verboseLog, "onStartCommand called");
		// START_STICKY asks the system to recreate the service after it is killed.
		return START_STICKY;
	}

	/**
	 * Logs every Java system property with its value.
	 */
	private void dumpProperties() {		
		Properties p = System.getProperties();
		Iterator<String> i = p.stringPropertyNames().iterator();
		while (i.hasNext()) {
			String k = i.next();
			logger.i("k=" + k + ", v=" + p.getProperty(k));
		}
	}

	/** Used to get preset directory per hardware combination. */
	private String presetDirName() {
		// Computed once from the build manufacturer, model, board and device, then cached. Presets
		// are read from and info is written to that same directory.
		if (presetDirName== null) {
			HashedDirName hd = new HashedDirName(logger);
			presetDirName = hd.getDirName(Build.MANUFACTURER, Build.MODEL, Build.BOARD, Build.DEVICE);
		}
		return presetDirName;
	}

	/**
	 * Warns only when the stored presets carry a checksum and it differs from the one the effect
	 * sets report. It runs after effects are built, since with no sets the effects checksum is -1.
	 */
	private void checkPresetsVersion() {
		if (presets.hasChecksum()) {
			long presetsChecksum = presets.getChecksum();
			long effectsChecksum = getParameterIdChecksum();
			if (presetsChecksum != effectsChecksum) {
				logger.w("Warning: libicepower.so and preset ID checksum do not match");
				logger.w(String.format(
						Locale.US,
						"Preset version: %s, Preset checksum: 0x%08x, effects checksum: 0x%08x",
						presets.getVersionString(), presetsChecksum, effectsChecksum));
			}
		}
	}

	/**
	 * Open/close session broadcasts are listened for only when neither session 0 nor fast-track
	 * effects are configured. The volume, non-music stream and PCM dump receivers are always
	 * registered. The A2DP and USB receivers are registered only when onCreate built them.
	 */
	private void registerReceivers() {
		final boolean usePerSessionEffects = !config.useSession0() && !config.useFastTrackEffects();
		
		if (usePerSessionEffects)
		{
			final IntentFilter mAudioSessionFilter = new IntentFilter();
			mAudioSessionFilter.addAction(AudioEffect.ACTION_OPEN_AUDIO_EFFECT_CONTROL_SESSION);
			mAudioSessionFilter.addAction(AudioEffect.ACTION_CLOSE_AUDIO_EFFECT_CONTROL_SESSION);
			registerReceiver(mAudioSessionReceiver, mAudioSessionFilter);
		}

		if (useRoutingReceiver) {
			final IntentFilter mRoutingFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
			mRoutingFilter.addAction("android.bluetooth.a2dp.profile.action.CONNECTION_STATE_CHANGED");
			mRoutingFilter.addAction("android.media.action.USB_AUDIO_ACCESSORY_PLUG");
			mRoutingFilter.addAction("android.media.action.USB_AUDIO_DEVICE_PLUG");
			mRoutingFilter.addAction(android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY);
			registerReceiver(mRoutingReceiver, mRoutingFilter);
		}

		final IntentFilter mVolumeFilter = new IntentFilter();
		mVolumeFilter.addAction("android.media.VOLUME_CHANGED_ACTION");
		registerReceiver(mVolumeChange, mVolumeFilter);

		if (bluetoothA2dpReceiver != null)
			bluetoothA2dpReceiver.register();
    	
		if (usbAudioReceiver != null)
			usbAudioReceiver.register();

        final IntentFilter mNonMusicStreamStartFilter = new IntentFilter();
        mNonMusicStreamStartFilter.addAction("android.media.non_music_stream_start_notify");
        registerReceiver(mNonMusicStreamStartReceiver, mNonMusicStreamStartFilter);

        final IntentFilter mNonMusicStreamEndFilter = new IntentFilter();
        mNonMusicStreamEndFilter.addAction("android.media.non_music_stream_finish_notify");
        registerReceiver(mNonMusicStreamEndReceiver, mNonMusicStreamEndFilter);
        
        final IntentFilter mICEsoundPCMdumpCommandFilter = new IntentFilter();
        mICEsoundPCMdumpCommandFilter.addAction("android.media.icesound.pcmdump.command");
        registerReceiver(mICEsoundPCMdumpCommandReceiver, mICEsoundPCMdumpCommandFilter,
                Manifest.permission.MODIFY_AUDIO_SETTINGS, null);
	}

	/**
	 * Uses the same config checks as registerReceivers, so unregisterReceiver is never called for
	 * a receiver that was not registered.
	 */
	private void unregisterReceivers() {
		// Only unregister what registerReceivers() actually registered.
		if (!config.useSession0() && !config.useFastTrackEffects())
			unregisterReceiver(mAudioSessionReceiver);
		if (useRoutingReceiver)
			unregisterReceiver(mRoutingReceiver);
		unregisterReceiver(mVolumeChange);
		unregisterReceiver(mNonMusicStreamStartReceiver);
		unregisterReceiver(mNonMusicStreamEndReceiver);
		unregisterReceiver(mICEsoundPCMdumpCommandReceiver);
		if (bluetoothA2dpReceiver != null)
			bluetoothA2dpReceiver.unregister();
		if (usbAudioReceiver != null)
			usbAudioReceiver.unregister();
        // iceSoundReceiver is created in onCreate, so it is non-null here.
        iceSoundReceiver.unregister();
	}

    /**
     * Runs the first poll at once on the calling thread; later polls repost themselves on
     * mHandler.
     */
    void StartCheckisNonMusicStreamActive() 
    {
    	mStatusChecker.run(); 
    }
    
    /*
     * Polls whether an alarm or ring stream is active and, when that state
     * changes, sets the master volume from the stream that is playing.
     */
    Runnable mStatusChecker = new Runnable() 
    {
		@Override 
		public void run() 
		{
			isNoneMusicActive  = 
					AudioSystem.isStreamActive(AudioSystem.STREAM_ALARM, 0) ||
						AudioSystem.isStreamActive(AudioSystem.STREAM_RING,0);
			
			// Acts only when the alarm-or-ring state changes. When both streams stop, the music
			// volume is restored. When an alarm plays without music, the alarm volume is used;
			// otherwise a ring without music uses the ring volume. If music is also playing, the
			// volume is left alone but the new state is still recorded.
			if ((isNoneMusicActive != isNoneMusicActivePreviousState)) {
				if (!isNoneMusicActive) { 
					int currentVolume = audioManager.getStreamVolume(AudioSystem.STREAM_MUSIC);
					int maxVolume = audioManager.getStreamMaxVolume(AudioSystem.STREAM_MUSIC);
					
					// The volume is the stream level over its maximum, so level 9 of 15 gives 0.6.
					float volume = (float)currentVolume / maxVolume;
				
					setMasterVolume(volume);
					logger.v("non-music stream dis-active, updata the final music_stream volume" + volume + " to library");
				} else if ( AudioSystem.isStreamActive(AudioSystem.STREAM_ALARM, 0) 
						&& (!AudioSystem.isStreamActive(AudioSystem.STREAM_MUSIC, 0)) ) {
					
					int currentVolume = audioManager.getStreamVolume(AudioSystem.STREAM_ALARM);
					int maxVolume = audioManager.getStreamMaxVolume(AudioSystem.STREAM_ALARM);
					
					float volume = (float)currentVolume / maxVolume;
					
					setMasterVolume(volume);
					logger.v("alarm stream active, updata the alarm_stream volume" + volume + " to library");
				} else if (!AudioSystem.isStreamActive(AudioSystem.STREAM_MUSIC, 0)) {					
					int currentVolume = audioManager.getStreamVolume(AudioSystem.STREAM_RING);
					int maxVolume = audioManager.getStreamMaxVolume(AudioSystem.STREAM_RING);
					
					float volume = (float)currentVolume / maxVolume;
					
					setMasterVolume(volume);
					logger.v("ring stream active, updata the ring_stream volume" + volume + " to library");
				}
				
				isNoneMusicActivePreviousState = isNoneMusicActive;
			}
		    	// Reposts itself at the configured interval on every run, changed or not;
		    	// onDestroy removes the pending post.
		    	mHandler.postDelayed(mStatusChecker, config.intervalNonMediaStreamPollingMs());
		}
    };

	/**
	 * Sends the music volume ratio only while neither ring nor alarm is active, so it does not
	 * overwrite the volume mStatusChecker set for those streams.
	 */
	private void setMasterVolume() {
		// Use music stream volume as master volume.
		int currentVolume = audioManager.getStreamVolume(AudioSystem.STREAM_MUSIC);
		int maxVolume = audioManager.getStreamMaxVolume(AudioSystem.STREAM_MUSIC);
		boolean ringIsActive = AudioSystem.isStreamActive(AudioSystem.STREAM_RING, 0);
		boolean alarmIsActive = AudioSystem.isStreamActive(AudioSystem.STREAM_ALARM, 0);
		
		if (!alarmIsActive && !ringIsActive) {
			float volume = (float)currentVolume / maxVolume;
			setMasterVolume(volume);
		}
	}

	/**
	 * Pushes the given ratio to every effect set in mAudioSessions.
	 */
	private void setMasterVolume(float masterVolume) {
		logger.d(verboseLog, "setting master volume to " + masterVolume);
		for (EffectSet effects : mAudioSessions.values()) {
			effects.setMasterVolume(masterVolume);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		LogVersion.LogVersionInfo(this);
		// Setup order matters. The config, factory and presets must exist before receivers are
		// registered and effects are built, and effects must exist before checkPresetsVersion and
		// the first applyPreset can reach them.
		handler = new Handler(getMainLooper());
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        mediaserviceMonitor = new AudioFlingerSupervision(this);
		config = new Config(this);
		effectSetConfig = new EffectSetConfig(logger);
		effectSetFactory = new EffectSetFactory(this, effectSetConfig);
		iceSoundReceiver = new IceSoundReceiver(this);
		iceSoundRemoteService = new IceSoundRemoteService(this, new Handler());

		presets = new Presets(this);
		presets.readPresets(presetDirName());

		if (config.a2dpSupport()) {
			bluetoothA2dpReceiver = new BluetoothA2dpReceiver(this);
		}
		if (config.UsbAudioSupport()) {
			usbAudioReceiver = new UsbAudioReceiver(this);
		}
		registerReceivers();
		
		
		if (config.useSession0())
		{
			createSession0Effect();
			checkPresetsVersion();
		}

		if (config.useFastTrackEffects()) {
			createFastTrackEffectOnAllOutputs();
			checkPresetsVersion();
		}
		
		
		// Apply headset preset if headset is connected.
		int path = 0;
        if (audioManager.isWiredHeadsetOn()) {
            path = 1;
        }
		// Applied only when mode 1 has a preset for this path. Because currentMode starts at 0,
		// the call is not skipped as unchanged.
		if (presets.hasPreset(1, path)) {
			applyPreset(1, path);
		}

		presets.WriteInfo(presetDirName());
		
		if (config.UseNonMediaStreamPolling())
		{
			logger.v("polling for non-media stream starts !! polling interval = "
		  +	config.intervalNonMediaStreamPollingMs());
			mHandler = new Handler();
			StartCheckisNonMusicStreamActive();
		}
		
		try {
			// Gives other users read and execute access to the app's files directory and
			// everything under it; if chmod cannot be run, the error is ignored.
			Runtime.getRuntime().exec("chmod -R 755 " + getFilesDir().getAbsolutePath());
		} catch (IOException ignored) {}
        // Started every time, but it only samples while startTcpServer has enabled sampling.
        cpuStateCheckOperation = new CpuStateCheckOperation();
        cpuStateCheckOperation.execute(1);
	}

	@Override
	public void onDestroy() {
		// Stops the tuning server, unregisters the receivers, stops the poller and the CPU task,
		// then releases and drops every effect set.
		super.onDestroy();
		logger.i("Stopping server");
		if (iceSoundServer!=null) {
			iceSoundServer.stop();
		}
		logger.i("Stopping service.");
		unregisterReceivers();
		if (mHandler != null) {
			mHandler.removeCallbacks(mStatusChecker);
		}
		cpuStateCheckOperation.cancel(true);
		for (EffectSet effects : mAudioSessions.values()) {
			effects.release();
		}
		mAudioSessions.clear();
	}

	@Override
	public IBinder onBind(Intent arg0) {
		logger.v(verboseLog, "onBind called");
		// The binder comes from the remote service created in onCreate; null is returned only if
		// that object does not exist.
		if (iceSoundRemoteService != null) {
			return iceSoundRemoteService.getBinder();
		} else {
			return null;
		}
	}

}
