/*
 * Holds a server address, a port and a Server reference for a client thread; run is empty, so
 * starting the thread returns at once without connecting.
 */
package ir.fennolin.test;

import java.net.Socket;

import org.apache.log4j.Logger;

public class Client implements Runnable {
	Socket outputSocket = null;
	private String xmlMsgToSend = "1200";
	private String serverIP;
	private int serverPort;
	Logger logger = Logger.getLogger(Client.class);
	Server server;
	GenericPackagerTestCase genericPackagerTestCase;
	
	public Client(String serverIP, int serverPort, Server server) {
		super();
		this.serverIP = serverIP;
		this.serverPort = serverPort;

		this.server = server;

	}

	public void run() {
	}

}
