package dk.obbenia.icesound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Intent;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class TuningServerTest {

    private PrintWriter out;
    private BufferedReader in;

    /**
     * `ask` pumps the main looper in 20 ms steps until bytes are buffered, then reads one line. If
     * no reply ever comes, it loops forever.
     */
    private String ask(String line) throws Exception {
        out.println(line);
        while (!in.ready()) {
            IceSoundHost.runFor(20);
        }
        return in.readLine();
    }

    private Socket connect() throws Exception {
        // The server binds on its own thread, so connection is retried up to 100 times, 50 ms
        // apart (about 5 seconds), before failing.
        for (int tries = 0; ; tries++) {
            try {
                Socket socket = new Socket("127.0.0.1", 7373);
                out = new PrintWriter(socket.getOutputStream(), true);
                in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                return socket;
            } catch (ConnectException notYet) {
                assertTrue(tries < 100);
                Thread.sleep(50);
            }
        }
    }

    /** The live threads of the server's class with that name. */
    private static List<Thread> serverThreads(String name) {
        List<Thread> found = new ArrayList<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Threads are matched by exact class name, so a renamed nested class would match
            // nothing and make `awaitEnd` pass.
            if (thread.isAlive() && thread.getClass().getName().equals(IceSoundServer.class.getName() + "$" + name)) {
                found.add(thread);
            }
        }
        return found;
    }

    private static void awaitEnd(String name) throws InterruptedException {
        for (Thread thread : serverThreads(name)) {
            // Each thread gets up to 5 seconds. The assertion then reports any still alive under
            // the given name.
            thread.join(5000);
        }
        assertEquals(name, List.of(), serverThreads(name));
    }

    @Test
    public void clientGetsSetsAndReadsBackValuesAndCpuUsage() throws Exception {
        ServiceController<IceSoundService> service = IceSoundHost.boot();
        IceSoundHost.broadcast(new Intent(IceSoundHost.START_TCP_SERVER));
        try (Socket client = connect()) {
            assertEquals("ok 1 1.2 1 0", ask("init 1 1.2"));
            assertEquals("ok 2 100 0 0.5 ", ask("get 2 100"));
            assertEquals("ok 3 0.0", ask("set 3 100 0.75"));
            assertEquals("ok 4 100 0 0.75 ", ask("get 4 100"));

            // A busy thread gives the stand-in top a user share to report.
            Thread busy = new Thread(() -> { while (!Thread.currentThread().isInterrupted()) { } });
            busy.setDaemon(true);
            busy.start();
            String cpu = ask("getandroidcpu 5");
            // The user share can read 0 at first, so the query is repeated every 200 ms for up to
            // 10 seconds.
            for (long end = System.currentTimeMillis() + 10000; cpu.startsWith("ok 5 0 ") && System.currentTimeMillis() < end; ) {
                IceSoundHost.runFor(200);
                cpu = ask("getandroidcpu 5");
            }
            busy.interrupt();
            // The reply must be tag 5, a user share of at least 1, then another number.
            assertTrue(cpu, cpu.matches("ok 5 [1-9][0-9]* [0-9]+"));

            // `exit` makes the server close the connection, so `readLine` sees end of stream and
            // returns null. The timeout keeps a missed close from hanging the test.
            out.println("exit 6");
            IceSoundHost.runFor(200);
            client.setSoTimeout(5000);
            assertEquals(null, in.readLine());
        }
        service.destroy();
    }

    @Test
    public void serverThreadsEndOnABusyPortAResetClientAndStop() throws Exception {
        List<Throwable> uncaught = new ArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
        // Holding port 7373 first makes the server's bind fail. Its thread must then end without
        // an uncaught exception, which the handler would collect.
        try (ServerSocket busyPort = new ServerSocket(7373)) {
            ServiceController<IceSoundService> first = IceSoundHost.boot();
            IceSoundHost.broadcast(new Intent(IceSoundHost.START_TCP_SERVER));
            awaitEnd("ServerThread");
            first.destroy();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        assertEquals(List.of(), uncaught);

        ServiceController<IceSoundService> service = IceSoundHost.boot();
        IceSoundHost.broadcast(new Intent(IceSoundHost.START_TCP_SERVER));
        try (Socket client = connect()) {
            assertEquals("ok 1 1.2 1 0", ask("init 1 1.2"));
            // Zero linger makes `close` reset the connection instead of closing it normally, and
            // the comm thread must still end.
            client.setSoLinger(true, 0);
        }
        awaitEnd("CommThread");

        service.destroy();
        // Destroying the service stops the server thread, so the port then refuses new
        // connections.
        awaitEnd("ServerThread");
        try (Socket late = new Socket("127.0.0.1", 7373)) {
            fail("the stopped server still accepts");
        } catch (ConnectException refused) {
        }
    }
}
