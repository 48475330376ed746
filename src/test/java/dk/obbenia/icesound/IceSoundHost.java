package dk.obbenia.icesound;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.Executors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The start: runs the service in Robolectric, doing the device's part and no more. Started with
 * mvn -B -q test -Dtest=IceSoundHost (-Dicesound.seconds=N ends it after N seconds); the tests join
 * the service through the same steps.
 */
@RunWith(RobolectricTestRunner.class)
public class IceSoundHost {

    /**
     * The broadcast that starts the tuning server on port 7373, as TuningServerTest connects to
     * it.
     */
    static final String START_TCP_SERVER = "dk.obbenia.icesound.START_TCP_SERVER";

    /** Delivers BOOT_COMPLETED to the manifest's receivers, then creates and starts the service they asked for. */
    static ServiceController<IceSoundService> boot() {
        // A device process gives the service the AsyncTask executor to itself; in a test JVM the
        // services of earlier tests still hold the shared one.
        ShadowPausedAsyncTask.overrideExecutor(Executors.newSingleThreadExecutor(task -> {
            Thread thread = new Thread(task);
            // Daemon, so a task still queued cannot keep the test JVM alive at the end.
            thread.setDaemon(true);
            return thread;
        }));
        Application app = RuntimeEnvironment.getApplication();
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent started = shadowOf(app).getNextStartedService();
        // The class name is checked as well, so a receiver that starts some other service fails
        // here.
        if (started == null || !IceSoundService.class.getName().equals(started.getComponent().getClassName())) {
            throw new AssertionError("BOOT_COMPLETED started no IceSoundService: " + started);
        }
        // Flags 0 and startId 1: a plain first start.
        return Robolectric.buildService(IceSoundService.class, started).create().startCommand(0, 1);
    }

    static void broadcast(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        // sendBroadcast only queues the receivers on the paused main looper; idling runs them now.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Keeps the main looper going for the given wall time, its clock moving on with it. */
    static void runFor(long millis) throws InterruptedException {
        ShadowLooper mainLooper = shadowOf(Looper.getMainLooper());
        long last = System.currentTimeMillis();
        long end = last + millis;
        while (last < end) {
            // Sleeping in real time lets threads outside the looper, such as the socket threads,
            // make progress.
            Thread.sleep(10);
            long now = System.currentTimeMillis();
            // The looper clock moves by the measured gap: a 12 ms sleep lets 12 ms of scheduled
            // work run.
            mainLooper.idleFor(Duration.ofMillis(now - last));
            last = now;
        }
    }

    @Test
    public void run() throws InterruptedException {
        ShadowLog.stream = System.out;
        ServiceController<IceSoundService> service = boot();
        broadcast(new Intent(START_TCP_SERVER));
        // The default is 600 seconds, which is 600000 ms.
        runFor(Long.getLong("icesound.seconds", 600) * 1000);
        service.destroy();
    }
}
