package dk.obbenia.icesound;

import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;

import dk.obbenia.icesound.util.Logger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

// This class uses reflection to bind to audioflingers binder object (through ServiceManager),
// and registers a death recipient. If the binder object dies this supervision will bind to the
// new audioflinger instance and report to iceSoundService that it should reinitialize
// its content.   

public class AudioFlingerSupervision {

	// Max number of attempts to bind to audioflinger
	private static int MAXSUPERVISIONATTEMPTS = 20;
	
	// Delay in msec between attempts to bind to audioflinger
	private static int TIMEBETWEENATTEMPTSMS = 1000;
	
	private Handler handler;
	private IceSoundService iceSoundService;
    private Logger logger;
	private Class<?> serviceManagerClass;
	private Method getService;
	private String serviceManagerName="android.os.ServiceManager";
	private String audioFlingerServiceName="media.audio_flinger";
    private IBinder mediaBinder;
    private int numAttempts;
    private boolean verboseLog = false;
	
	public AudioFlingerSupervision (IceSoundService iceSoundService) {
		// The no-argument Handler binds to the looper of the constructing thread, so every retry
		// attempt runs on that thread.
		handler = new Handler();
		this.iceSoundService = iceSoundService;
		this.logger = iceSoundService.getLogger();
		// A failed first bind here is not retried. Retries are scheduled only after a death
		// notification.
		superviseAudioFlinger();
	}
	
	// Tries to bind to the audioflinger binder object, returns true if success, false otherwise.
	// Reflection and binder registration failures are caught and false is returned.
	public boolean superviseAudioFlinger() {
		boolean retval = true;
		
		try {
            serviceManagerClass = Class.forName(serviceManagerName);
            
        	// Use ServiceManager to bind to audioflinger  
        	getService = serviceManagerClass.getMethod("getService",String.class);
        	
        	// getService is static, so the receiver is null. A null result is treated as a failed
        	// attempt below.
        	mediaBinder = (IBinder) getService.invoke(null, audioFlingerServiceName);
        	
        } catch (ClassNotFoundException ex) {
        	retval = false;
    		logger.e(verboseLog,"Class not found: ",ex);
        } catch (NoSuchMethodException ex) {
            retval = false;
        	logger.e(verboseLog,"No such method: ",ex);
        } catch (InvocationTargetException ex) {
            retval = false;
        	logger.e(verboseLog,"Invokation target exception: ",ex);
        } catch (IllegalAccessException ex){
            retval = false;
        	logger.e(verboseLog,"Illegal access exception: ",ex);
        }
		
        if (mediaBinder == null) {
        	retval = false;
        	logger.d(verboseLog,"mediaBinder is null");
        } else {
        	logger.d(verboseLog,"mediaBinder=" + mediaBinder.toString());
	        // Register for notifications when audioflinger has died
        	try {
        		// Flags are 0. If the binder is already dead, linkToDeath throws RemoteException
        		// and the attempt counts as failed.
        		mediaBinder.linkToDeath(deathRecipient, 0);
	        } catch (RemoteException ex) {
	        	retval = false;
	    		logger.e(verboseLog,"Failed to register death recipient for media.audio_flinger",ex);
	        }
        }
        
        return retval;
	}

	// Handle audioflinger death by trying to bind to the new instance
	private void audioflingerDied() {
		logger.v("Audioflinger has died..");
		
		// Reset num attempts that we are willing to try before declaring 
		// that we give up on binding with the new audioflinger instance
		numAttempts = 0;
		
		// Schedule an attempt to bind to the new audioflinger instance
		scheduleAttempt();
	}
	
	private IBinder.DeathRecipient deathRecipient = new IBinder.DeathRecipient() {
		public void binderDied() {
			// This callback arrives on a binder thread. The rebind itself runs later on the
			// handler thread.
			audioflingerDied();
		}
	}; 

	
	// Schedule a supervision attempt
	private void scheduleAttempt() {
		handler.postDelayed(scheduleSupervision, TIMEBETWEENATTEMPTSMS);
	}
	
	// Runnable for doing the next supervision attempt
	private Runnable scheduleSupervision = new Runnable() {
		public void run() {
			attemptSupervision();
		}
	};

	// Called to supervise audioflinger from inside the handler
	private void attemptSupervision() {
		
		// Keep track of the number of attempts made
		++numAttempts;
		
		if (!superviseAudioFlinger()) {
			// Supervision attempt failed

			logger.d(verboseLog,"Attempt at supervising audioflinger failed");
			
			// With 20 attempts 1000 ms apart, retries stop after roughly 20 seconds.
			if (numAttempts < MAXSUPERVISIONATTEMPTS) {

				// Try again to detect audioflinger after a short delay. There is no guarantee that
				// this will actually succeed.
				scheduleAttempt();
				
			} else {
				logger.v("Failed to bind to audioflinger");
			}
			
		} else {
			// Effects are reapplied only after a successful rebind and death registration.
			logger.v("Reinitializing effects");
			
			// Attempt success, let the service reinitialize effects
			iceSoundService.reinitializeAndApplyLastSetting();
		}
	}
}
