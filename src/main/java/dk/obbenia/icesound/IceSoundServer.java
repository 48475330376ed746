/*
 * Runs a line-based TCP command channel to IceSoundService on port 7373. The constructor starts a
 * ServerThread that accepts connections. Each accepted socket gets a CommThread, and a new
 * connection ends the previous one, so at most one client is served at a time. Every received line
 * is posted to the Handler and handed to iceSoundService.commReply, and answers go back through
 * reply, which writes to the current CommThread. stop ends accepting, and disconnect ends the
 * current client.
 */
package dk.obbenia.icesound;

import android.os.Handler;

import dk.obbenia.icesound.util.Logger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.concurrent.atomic.AtomicBoolean;

// This class runs a server thread which allows for communication with the iceSoundService
// using the TCP protocol. This is used for testing purposes.

public class IceSoundServer {

	private static int SERVERPORT=7373;
	private ServerThread serverThread;
	/**
	 * Volatile because the accept thread replaces it while reply and disconnect read it from other
	 * threads.
	 */
	private volatile CommThread commThread;
	private boolean verboseLog = false;
	private Logger logger;
	private IceSoundService iceSoundService;
	private Handler handler;
	
	private class ServerThread extends Thread {
		private AtomicBoolean terminate = new AtomicBoolean(false);
		/**
		 * Volatile so that terminate, called from another thread, sees the socket once run has
		 * opened it. If terminate runs first, it skips the close, and the loop never starts
		 * because the flag is already set.
		 */
		private volatile ServerSocket serverSocket;
		
		public void terminate() {
			terminate.set(true);
			
			// Closing the server socket ends a blocking accept
			try {
				if (serverSocket != null) {
					serverSocket.close();
				}
			} catch (IOException ex) {
			}
			
			// Terminate our thread
			interrupt();
		}
		
		public void run() {
			logger.i(verboseLog,"Opening server socket");
			try {
		        // Open server socket
				serverSocket = new ServerSocket(SERVERPORT);
			} catch (IOException ex) {
				logger.e(ex);
				// Opening fails, for example, when the port is already taken; the thread then ends
				// and no client can connect.
				return;
			}
			
			while (!terminate.get() && !Thread.currentThread().isInterrupted()) {
				try {
					// Blocking accept
					Socket socket = serverSocket.accept();
					
					// Terminate previous commthread
					if (commThread != null) {
						// Ends the previous client before replacing the field, so an older
						// connection never keeps receiving replies.
						commThread.terminate();
					}
					
					// Start calling communication thread
					commThread = new CommThread(socket);
					commThread.start();
				} catch (IOException ex) {
					// After terminate closes the server socket, accept throws and lands here; the
					// loop condition then sees the flag and exits.
					logger.e(ex);
				}
			}
			
			logger.i(verboseLog,"Closing server socket");
			try {
				serverSocket.close();
			} catch (IOException ex) {
			}

		}
	}
		
	private class CommThread extends Thread {
		private AtomicBoolean terminate = new AtomicBoolean(false);
		private Socket socket;
		private BufferedReader bufferedReader;
		private BufferedWriter bufferedWriter;
		
		public CommThread(Socket socket) {
			this.socket=socket;
			
			logger.i(verboseLog,"Opening client socket");
			
			try {
				// Disables Nagle's algorithm so short replies are sent at once instead of being
				// held back for coalescing.
				socket.setTcpNoDelay(true);
			}
			catch (SocketException ex){
				logger.d(ex.toString());
			}
			try {
		        // Setup streams
		        bufferedReader = new BufferedReader(new InputStreamReader(this.socket.getInputStream()));
		        bufferedWriter = new BufferedWriter(new OutputStreamWriter(this.socket.getOutputStream()));
			} catch (IOException ex) {
				logger.d(ex.toString());
			}
        }
		
		public void terminate() {
			// Destroy socket
			if (socket != null) {
				try {
					// Closing the socket makes a blocked readLine throw SocketException, which is
					// what actually ends run; the flag and interrupt alone would not unblock the
					// read.
					socket.close();
				} catch (IOException ex) {
				}
			}
			terminate.set(true);
			
			// Terminate our thread
			interrupt();
		}
		
		public void run() {
	        while (!terminate.get()) {	
		        try {
    				// readLine strips the line terminator and returns null once the client has
    				// closed its side.
    				final String read = bufferedReader.readLine();
					if (read != null)  {
						
						// Reply to iceSoundService
						handler.post(new Runnable() {
							public void run() {
								logger.d(verboseLog,"in runnable run for handler");
								iceSoundService.commReply(IceSoundServer.this, read);
							}
						});
						
						logger.d(verboseLog,"Read: " + read);
					} else {
						break;
					}
				} catch (SocketException e) {
					break;
				} catch (IOException e) {
					logger.e(e);
					break;
				}
	        }
	       
    		try {
				if (socket != null && !socket.isClosed()) {
					logger.i(verboseLog,"Closing client socket");
					socket.close();
				}
			} catch (IOException ex) {
				logger.d(ex.toString());
			}

    		// Clearing the writer makes any later reply on this connection do nothing.
    		bufferedWriter = null;
		}

		public void write(String message) {
			// Copied into a local variable so the null check and the write use the same reference,
			// even if run clears the field in between.
			BufferedWriter writer = bufferedWriter;
			logger.d(verboseLog,"in write, bufferedWriter=" + writer);
			if (writer != null) {
				try {
					// The message is sent exactly as given; no line terminator is added.
					writer.write(message);
	       			writer.flush();
				} catch (SocketException e) {
				} catch (IOException e) {
					logger.e(e);
				}
			}
		}
	}

	public IceSoundServer(IceSoundService iceSoundService, Handler handler) {
		this.logger = iceSoundService.getLogger();
		this.iceSoundService = iceSoundService;
		this.handler = handler;
		this.serverThread = new ServerThread();
		serverThread.start();

	}

	/**
	 * Ends only the accepting thread; a connected client stays open until disconnect is called.
	 */
	public void stop() {
		if (serverThread != null) {
			serverThread.terminate();
		}
	}

	public void reply(String message) {
		if (commThread != null && message != null) {
			commThread.write(message);
		}
	}

	public void disconnect() {
		if (commThread != null) {
			commThread.terminate();
		}
	}

}
