/*
 * Test server that accepts one connection at a time on listenPort. On each connection it
 * immediately sends a fixed hex-decoded reply behind a two-byte length prefix. It then makes 30
 * framed reads from that client before closing it and accepting the next. run holds the whole
 * lifecycle, readSocket parses one frame per call, and the os field holds the output stream of the
 * current client.
 */
package ir.fennolin.test;

import org.bouncycastle.util.encoders.Hex;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.log4j.Logger;

public class ATMServer implements Runnable{

	ServerSocket serverSocket = null;
	private int listenPort;
	
	/**
	 * Log lines go under the ClientWithListenSocket logger category.
	 */
	Logger			logger = Logger.getLogger (ClientWithListenSocket.class);
	byte[]			masterKey;
	byte[]			macKey;
	byte[]			pinKey;
	OutputStream os;

	public ATMServer( int listenPort,
				byte[]	origKey, 
				byte[]	masterKey, 
				byte[]  macKey, 
				byte[]  pinKey) 
	{
		super();
		this.masterKey      = masterKey;	
		this.macKey         = macKey;		
		this.pinKey         = pinKey;
		this.listenPort		= listenPort;
	}

	public static void main(String[] args) {
		// The port comes from the listenPort system property, 9000 if unset; all keys are passed
		// as null.
		ATMServer server = new ATMServer(Integer.getInteger("listenPort", 9000), null, null, null, null);
		Thread serverThread = new Thread(server);
		serverThread.start();
	}

	public void run() {
		
		try {
			serverSocket = new ServerSocket(listenPort);
			logger.info("Waiting for connection on port " + listenPort);
			Socket clientSocket = null;

			while (true) {
				clientSocket = serverSocket.accept();
				logger.info("Connection accepted from "
						+ clientSocket.getRemoteSocketAddress() + " on port "
						+ clientSocket.getLocalPort());

				os = clientSocket.getOutputStream();

				String msgServer="31001c3030301c3030311c31";
				byte[] respMsg = Hex.decode(msgServer);

				byte[] respMsgWithLen = new byte[respMsg.length + 2];
				int msgLen = respMsg.length;
				int i = 0;
				// Big-endian two-byte length: for example, 520 bytes gives 520/256 = 2 and 520%256
				// = 8, so 0x02 0x08.
				respMsgWithLen[i++] = (byte) (msgLen / 256);
				respMsgWithLen[i++] = (byte) (msgLen % 256);
				System.arraycopy(respMsg, 0, respMsgWithLen, 2, respMsg.length);
				byte[] encodedResp = Hex.encode(respMsgWithLen);

				System.out.println("Message to Send " + new String(encodedResp));

				os.write(respMsgWithLen);
				os.flush();
				long time = System.currentTimeMillis();
				// No read timeout is set, so each read can block until the client sends or closes;
				// after a close, every remaining read logs an exception and returns null.
				for (int count = 0; count < 30; count++) {
					byte[] recievedMsg = readSocket(clientSocket);
					if (recievedMsg != null) {

						// A non-null result from readSocket has at least 3 bytes, so this length
						// is never negative.
						byte[] recievedMsgWithOutLen = new byte[recievedMsg.length - 2];
						System
								.arraycopy(recievedMsg, 2,
										recievedMsgWithOutLen, 0,
										recievedMsgWithOutLen.length);
						logger
								.info("Recieved Msg without Length:  "
										+ new String(recievedMsgWithOutLen));
						// time is taken once, after the send, so every later read reports the time
						// elapsed since that send, not the gap since the previous message.
						System.out.println("Time to get response: "
								+ (System.currentTimeMillis() - time) + "ms\n"
								+ new String(Hex.encode(recievedMsgWithOutLen)));
					} else {
						logger.info("No response receieved from server");
					}

				}
				clientSocket.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads a two-byte big-endian length, e.g. 0x01 0x2C gives 300, then waits for that many body
	 * bytes. It returns the two length bytes plus the body; null for a zero length or on any
	 * exception.
	 */
	public byte[] readSocket(Socket client) {
		byte[] msg = null;
		DataInputStream inStream = null;

		try {
			inStream = new DataInputStream(client.getInputStream());

			int b1 = inStream.readUnsignedByte();
			int b2 = inStream.readUnsignedByte();
			int len = b1 * 256 + b2;
			if (len > 0) {
				// The two length bytes are kept at the front; readFully waits for exactly len body
				// bytes or throws at end of stream.
				byte[] d = new byte[len + 2];
				d[0] = (byte) b1;
				d[1] = (byte) b2;
				int k = 2;
				inStream.readFully(d, k, len);
				k += len;
				msg = new byte[k];
				System.arraycopy(d, 0, msg, 0, k);
				logger.info("Message recieved from client:  " + new String(msg));
				logger.info("binary Message recieved from client:  "
						+ new String(Hex.encode(msg)));
			}
		} catch (Exception e) {
			logger.error("Exception", e);
		}
		return msg;
	}
}
