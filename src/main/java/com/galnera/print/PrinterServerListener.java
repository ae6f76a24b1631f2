/*
 * Callback whose onConnect method receives a newly connected socket.
 */
package com.galnera.print;

import java.net.Socket;

public interface PrinterServerListener {
	
	public abstract void onConnect(Socket socket);

}
