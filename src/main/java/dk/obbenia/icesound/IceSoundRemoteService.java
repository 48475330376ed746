/*
 * Exposes IceSoundService to front-end clients as a binder interface, which getBinder returns.
 * Every remote call wraps its access to the service in a SyncWork, which runs on the looper thread
 * of the Handler given to the constructor and blocks the binder thread until the value comes back.
 * Service state is therefore only read and changed on that one thread, whichever thread the call
 * came in on. Each call builds a fresh SyncWork and unboxes its result into the int or float the
 * interface returns.
 */
package dk.obbenia.icesound;

import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;

import dk.obbenia.icesound.util.Logger;

import java.util.concurrent.atomic.AtomicBoolean;

// This class contains the bridge to the front end



public class IceSoundRemoteService  {
	
    private Logger logger;
    /**
     * All service work runs on this handler's looper thread; the caller of the constructor decides
     * which thread that is.
     */
    private Handler handler;
	private IceSoundService iceSoundService;
    private boolean verboseLog = false;
	
	public IceSoundRemoteService(IceSoundService iceSoundService, Handler handler) {
		this.iceSoundService = iceSoundService;
		this.logger = iceSoundService.getLogger();
		this.handler = handler;
	}
	
    /**
     * Returns the same stub instance on every call, because it is built once when this object is
     * constructed.
     */
    public IBinder getBinder() {
        return iceSoundRemoteService;
    }
	


	// Helper class for synchronizing work between handler threads and caller thread
	private abstract class SyncWork<T> implements Runnable {
		
		/**
		 * Written by whichever thread runs work(). The synchronized signal and wait pair make this
		 * write visible to the waiting caller before it reads the value back.
		 */
		private T result;
		/**
		 * Single-use flag: it is set once the result is stored and never cleared, which is why
		 * each call builds a new SyncWork.
		 */
		private AtomicBoolean resultReady;
		Handler handler;
		
		public SyncWork() {
			resultReady = new AtomicBoolean(false);
			// Captures the outer handler at construction, so the work always targets that looper.
			handler = IceSoundRemoteService.this.handler;
		}

		private boolean isHandlerThread() {
			// Compares against the looper's thread, so the check holds for any handler on the same
			// looper.
			return (Thread.currentThread() ==  handler.getLooper().getThread());
		}
		
		// Block caller thread until runnable has completed
		private synchronized void waitForCompletion() {
			// Loops on the flag rather than waiting once, so spurious wakeups and interrupts go
			// back to waiting. If the work finished before this method was entered, the flag is
			// already true and no wait happens.
			while (!resultReady.get()) {
				try {
					wait();
				} catch (InterruptedException e) {
			    }
			}
		}
		
		private synchronized void signalCompletion() {
			// The flag is set while holding the monitor the waiter also holds, so the waiter
			// cannot check the flag and then miss the notify.
			resultReady.set(true);
			notify();
		}				
		
		public void run() {
			// Runs on the handler thread when posted. The result is stored before the signal, so
			// the waiter finds it in place.
			setResult(work());
			signalCompletion();
		}
		
		// This function gets executed on the handler thread and should be overridden
		public abstract T work();

		// Use handler to perform work
		private void doWork() {

			// Don't use handler because we are already in correct thread
			if (isHandlerThread()) {
				// Runs the work inline when already on the handler thread. Posting to our own
				// queue and then blocking would deadlock, because the queue could never run the
				// posted work.
				setResult(work());
				
				// Nobody waits here, so no signaling is needed
				resultReady.set(true);
				
			} else {
				
				// Use handler to execute work on the correct thread and wait for
				// work to complete.
				handler.post(this);
				// The calling thread blocks here until run on the handler thread signals. The wait
				// has no time limit, so a stalled handler thread also stalls the remote caller.
				waitForCompletion();
			}
		}

		private void setResult(T result) {
			this.result = result;
		}

		public T getResult() {
			// Every getResult call triggers doWork, and each instance here has getResult called
			// exactly once.
			doWork();
			return result;
		}
	}

	
    /**
     * Each method is a binder entry point running on a binder thread, and each returns only after
     * its SyncWork has finished on the handler thread.
     */
    private final IIceSoundRemoteService.Stub iceSoundRemoteService = new IIceSoundRemoteService.Stub() {
    	public int getMode() throws RemoteException { 
  			SyncWork<Integer> s = new SyncWork<Integer>() {
  				public Integer work() {
					logger.v(verboseLog,"In RPC getMode, mode=" + iceSoundService.getCurrentMode());
  					return iceSoundService.getCurrentMode();
  				}
  			};
  			return s.getResult().intValue();
    	}

    	// Keeps the current path and changes only the mode; e.g. setMode(2) with current path 1
    	// calls applyPreset(2, 1). The path is read inside work(), so it is read on the handler
    	// thread, in order with other changes.
    	public int setMode(final int mode) throws RemoteException {
    		SyncWork<Integer> s = new SyncWork<Integer>() {
    			public Integer work() {
					logger.v(verboseLog,"In RPC setMode, mode=" + mode + ", currentPath=" + iceSoundService.getCurrentPath());
    				// Apply new preset
    		    	return iceSoundService.applyPreset(mode,iceSoundService.getCurrentPath());
    			}
    		};
    		return s.getResult().intValue();
    	}
    	
    	public int getPath() throws RemoteException { 
  			SyncWork<Integer> s = new SyncWork<Integer>() {
  				public Integer work() {
					logger.v(verboseLog,"In RPC getPath, path=" + iceSoundService.getCurrentPath());
  					return iceSoundService.getCurrentPath();
  				}
  			};
  			return s.getResult().intValue();
    	}

    	// Mirror of setMode: the current mode is kept and the path is replaced, both read on the
    	// handler thread.
    	public int setPath(final int path) throws RemoteException {
    		SyncWork<Integer> s = new SyncWork<Integer>() {
    			public Integer work() {
					logger.v(verboseLog,"In RPC setPath, getCurrentMode=" + iceSoundService.getCurrentMode() + ", path=" + path);
    				// Apply new preset
    		    	return iceSoundService.applyPreset(iceSoundService.getCurrentMode(),path);
    			}
    		};
    		return s.getResult().intValue();
    	}
    	
    	// Sets both values in a single applyPreset call, so no preset with only one of the two
    	// changed is ever applied in between.
    	public int setModeAndPath(final int mode, final int path) throws RemoteException {
    		SyncWork<Integer> s = new SyncWork<Integer>() {
    			public Integer work() {
					logger.v(verboseLog,"In RPC setModeAndPath, mode=" + mode + ", path=" + path);
    				// Apply new preset
    		    	return iceSoundService.applyPreset(mode,path);
    			}
    		};
    		return s.getResult().intValue();
    	}
    	// Forwards all four arguments unchanged; enable arrives as a float, like in the level
    	// setters below.
    	public int setFreqBandandGain(final int band,final float gain, final float enable, final float q) throws RemoteException {
    		SyncWork<Integer> s = new SyncWork<Integer>() {
    			public Integer work() {
					logger.v(verboseLog,"In RPC setFreqBandandGain, band=" + band + ", gain=" + gain+ ",enable is "+ enable + ", Q is" +q );
    				// Apply bandgain
    		    	return iceSoundService.setFreqBandandGain(band,gain,enable,q);
    			}
    		};
    		return s.getResult().intValue();
    	}
    	public int setDialogEnhancerLevel(final float levelDB, final float enable) throws RemoteException {
    		SyncWork<Integer> s = new SyncWork<Integer>() {
    			public Integer work() {
					logger.v(verboseLog,"In RPC setDialogEnhancerLevel, DBlevel = "+levelDB+",enable is "+enable);
    				// Apply  Dialog enhancer level
    		    	return iceSoundService.setDialogEnhancerLevel(levelDB, enable);
    			}
    		};
    		return s.getResult().intValue();
    	}
    	
    	public int setSmartBassLevel (final float levelDB, final float enable) throws RemoteException {
    		SyncWork<Integer> s = new SyncWork<Integer>() {
    			public Integer work() {
					logger.v(verboseLog,"In RPC setSmartBassLevel, DBlevel = "+levelDB+",enable is "+enable);
    				// Apply SmartBass level
    		    	return iceSoundService.setSmartBassLevel(levelDB, enable);
    			}
    		};
    		return s.getResult().intValue();
    	}
    	
    	public int setSmartTrebleLevel (final float levelDB, final float enable) throws RemoteException {
    		SyncWork<Integer> s = new SyncWork<Integer>() {
    			public Integer work() {
					logger.v(verboseLog,"In RPC setSmartTrebleLevel, DBlevel = "+levelDB+",enable is "+enable);
    				// Apply SmartTreble level
    		    	return iceSoundService.setSmartTrebleLevel(levelDB, enable);
    			}
    		};
    		return s.getResult().intValue();
    	}
    	
    	public int setLoudnessLevel (final float levelDB) throws RemoteException {
    		SyncWork<Integer> s = new SyncWork<Integer>() {
    			public Integer work() {
					logger.v(verboseLog,"In RPC setLoudnessLevel, DBlevel = "+levelDB);
    				// Apply Loudness level
    		    	return iceSoundService.setLoudnessLevel(levelDB);
    			}
    		};
    		return s.getResult().intValue();
    	}
    	
    	// The log message is built before logger.v checks verboseLog, so getFreqBandandGain runs
    	// twice per call whether or not logging is on.
    	public float getFreqBandandGain(final int band) throws RemoteException{
    		SyncWork<Float> s = new SyncWork<Float>() {
    			public Float work() {
					logger.v(verboseLog,"In RPC getFreqBandandGain, band ="+band+",gain ="+ iceSoundService.getFreqBandandGain(band));
    		    	return iceSoundService.getFreqBandandGain(band );
    			}
    		};
   		return s.getResult().floatValue(); 	
   	}
    	
    	public float getDialogEnhancerLevel() throws RemoteException{
    		SyncWork<Float> s = new SyncWork<Float>() {
    			public Float work() {
					logger.v(verboseLog,"In RPC getDialogEnhancerLevel() DBlevel ="+ iceSoundService.getDialogEnhancerLevel());
    		    	return iceSoundService.getDialogEnhancerLevel();
    			}
    		};
   		return s.getResult().floatValue(); 	
   	}
    	
    	public float getSmartBassLevel() throws RemoteException{
    		SyncWork<Float> s = new SyncWork<Float>() {
    			public Float work() {
					logger.v(verboseLog,"In RPC getSmartBassLevel() DBlevel ="+ iceSoundService.getSmartBassLevel());
    		    	return iceSoundService.getSmartBassLevel();
    			}
    		};
   		return s.getResult().floatValue(); 	
   	}
    	
    	public float getSmartTrebleLevel() throws RemoteException{
    		SyncWork<Float> s = new SyncWork<Float>() {
    			public Float work() {
					logger.v(verboseLog,"In RPC getSmartTrebleLevel() DBlevel ="+ iceSoundService.getSmartTrebleLevel());
    		    	return iceSoundService.getSmartTrebleLevel();
    			}
    		};
   		return s.getResult().floatValue(); 	
   	}
    	
    	// Same pattern as the other level getters: one read to build the log message and one
    	// returned read, both on the handler thread.
    	public float getLoudnessLevel() throws RemoteException{
    		SyncWork<Float> s = new SyncWork<Float>() {
    			public Float work() {
					logger.v(verboseLog,"In RPC getLoudnessLevel() Enable ="+ iceSoundService.getLoudnessLevel());
    		    	return iceSoundService.getLoudnessLevel();
    			}
    		};
   		return s.getResult().floatValue(); 	
   	}

    };

}
