package com.gallalio.android.barmaker.scanner;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

final class AcceptThread extends Thread {
    final WebServer owner;
    private final ServerSocket serverSocket;

    public AcceptThread(WebServer paramActivityAnonymousThreadClass, ServerSocket paramServerSocket) {
        this.owner = paramActivityAnonymousThreadClass;
        this.serverSocket = paramServerSocket;
    }

    public final void closeSocket() {
        try {
            this.serverSocket.close();
        } catch (Exception localException) {
        }
    }

    @Override
    public final void run() {
        setName("AcceptThread");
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
