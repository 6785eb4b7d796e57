/*
 * Accepts connections in a loop and passes each socket to the owning WebServer's handleClient on
 * this same thread, so clients are served one after another. The loop ends when accept throws,
 * which closeSocket causes from another thread by closing the server socket.
 */
package com.gallalio.android.barmaker.scanner;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

final class AcceptThread extends Thread {
    final WebServer owner;
    private final ServerSocket serverSocket;

    public AcceptThread(WebServer webServer, ServerSocket serverSocket) {
        this.owner = webServer;
        this.serverSocket = serverSocket;
    }

    public final void closeSocket() {
        try {
            this.serverSocket.close();
        } catch (Exception ignored) {
        }
    }

    @Override
    public final void run() {
        setName("AcceptThread");
        // The closed check covers a socket closed before the loop starts; a close during a
        // blocking accept surfaces as the IOException below.
        while ((serverSocket != null) && (!serverSocket.isClosed())) {
            try {
                Socket client = serverSocket.accept();
                this.owner.handleClient(client);
            } catch (IOException ex) {
                break;
            }
        }
    }
}
