package dk.obbenia.icesound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TuningServerTest {

    private PrintWriter out;
    private BufferedReader in;

    private String ask(String line) throws Exception {
        out.println(line);
        while (!in.ready()) {
            IceSoundHost.runFor(20);
        }
        return in.readLine();
    }

    @Test
    public void clientGetsSetsAndReadsBackValuesAndCpuUsage() throws Exception {
        IceSoundHost.boot();
        IceSoundHost.broadcast(new Intent(IceSoundHost.START_TCP_SERVER));
        Socket socket = null;
        for (int tries = 0; socket == null; tries++) {
            try {
                socket = new Socket("127.0.0.1", 7373);
            } catch (java.net.ConnectException notYet) {
                assertTrue(tries < 100);
                Thread.sleep(50);
            }
        }
        try (Socket client = socket) {
            out = new PrintWriter(client.getOutputStream(), true);
            in = new BufferedReader(new InputStreamReader(client.getInputStream()));

            assertEquals("ok 1 1.2 1 0", ask("init 1 1.2"));
            assertEquals("ok 2 100 0 0.5 ", ask("get 2 100"));
            assertEquals("ok 3 0.0", ask("set 3 100 0.75"));
            assertEquals("ok 4 100 0 0.75 ", ask("get 4 100"));

            // A busy thread gives the stand-in top a user share to report.
            Thread busy = new Thread(() -> { while (!Thread.currentThread().isInterrupted()) { } });
            busy.setDaemon(true);
            busy.start();
            String cpu = ask("getandroidcpu 5");
            for (long end = System.currentTimeMillis() + 10000; cpu.startsWith("ok 5 0 ") && System.currentTimeMillis() < end; ) {
                IceSoundHost.runFor(200);
                cpu = ask("getandroidcpu 5");
            }
            busy.interrupt();
            assertTrue(cpu, cpu.matches("ok 5 [1-9][0-9]* [0-9]+"));

            out.println("exit 6");
            IceSoundHost.runFor(200);
            client.setSoTimeout(5000);
            assertEquals(null, in.readLine());
        }
    }
}
