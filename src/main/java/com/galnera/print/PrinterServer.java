package com.galnera.print;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import com.galnera.dbtables.PrinterSettings;

/**
 * Listens for network printers on PrinterSettings.DEFAULT_NETWORK_PORT; each accepted connection
 * is handed to the listener's onConnect from the accept thread. close() stops listening.
 */
public class PrinterServer {

	private final ServerSocket mServerSocket;

	public PrinterServer(final PrinterServerListener listener) throws IOException {
		mServerSocket = new ServerSocket();
		mServerSocket.setReuseAddress(true);
		mServerSocket.bind(new java.net.InetSocketAddress(PrinterSettings.DEFAULT_NETWORK_PORT));
		new Thread(new Runnable() {
			@Override
			public void run() {
				while (!mServerSocket.isClosed()) {
					try {
						Socket socket = mServerSocket.accept();
						listener.onConnect(socket);
					} catch (IOException e) {
						break;
					}
				}
			}
		}, "PrinterServer").start();
	}

	public void close() throws IOException {
		mServerSocket.close();
	}
}
