/*
 * Test client driven by a fixed name or by console input. Each round connects to
 * serverIP:serverPort and takes a message name from the constructor or from standard input. It
 * reads the file of that name, hex-decodes it, sends it behind a two-byte big-endian length, and
 * reads one framed reply before closing the connection. Rounds repeat up to 1000 times; the name
 * "-1" or a call to stopServer ends them.
 */
package ir.fennolin.test;

import ir.fennolin.util.Util;
import org.bouncycastle.util.encoders.Hex;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.Socket;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

public class ATMTester implements Runnable{

	public static final String PREFIX = "ir/fennolin/test/";
	private String xmlMsgToSend = "1200";
	private String serverIP;
	private int serverPort;
	
	
	
	
	private Socket socket = null;
	private boolean listen = true;
	private String outPutXMLFile = "xmlResived";
	Server server;
	GenericPackagerTestCase genericPackagerTestCase;
	Logger logger = Logger.getLogger(ClientWithListenSocket.class);
	byte[] masterKey;
	byte[] macKey;
	byte[] pinKey;
	String msg;

	OutputStream os;

	public ATMTester(String serverIP, int serverPort, int listenPort,
			byte[] origKey, byte[] masterKey, byte[] macKey, byte[] pinKey,
			String msg)

	{
		super();
		this.serverIP = serverIP;
		this.serverPort = serverPort;
		this.masterKey = masterKey;
		this.macKey = macKey;
		this.pinKey = pinKey;
		this.msg = msg;

	}

	/**
	 * An optional argument is the message to send every round; without it each round asks.
	 */
	public static void main(String[] args) {
		ATMTester tester = new ATMTester(System.getProperty("serverIP", "127.0.0.1"),
				Integer.getInteger("serverPort", 9000), 0, null, null, null, null,
				args.length > 0 ? args[0] : null);
		Thread testerThread = new Thread(tester);
		testerThread.start();
	}

	public void run() {

		int ii = 0;
		int max = 1000;
		// An exception is printed and the next round starts; only "-1" or stopServer ends early.
		while (listen && ii++ < max) {
			try {
				String msgNo = "";
				if (msg == null) {
					System.out.print("Message number to send?");
					msgNo = (Util.readString().trim());
				} else {
					msgNo = msg;
				}

				System.out.println("IP: " + serverIP + " " + serverPort);
				// The connection is opened before the "-1" check, so that input still connects
				// once; the finally block closes it.
				socket = new Socket(serverIP, serverPort);
				// A timeout of 0 means reads wait without limit for the reply.
				socket.setSoTimeout(0);

				os = socket.getOutputStream();
				logger.info("Connection opened to "
						+ socket.getRemoteSocketAddress()
						+ " from localport  " + socket.getLocalPort());

				if (!"-1".equals(msgNo)) {

					xmlMsgToSend = msgNo;
					// Path is relative to the working directory, e.g.
					// ir/fennolin/test/msgXMLSrc/atmmsg/1200. It holds hex text decoded to bytes.
					FileInputStream fis = new FileInputStream(PREFIX
							+ "msgXMLSrc/atmmsg/" + xmlMsgToSend);
					byte[] b = new byte[fis.available()];
					fis.read(b);
					fis.close();

					// The file holds hex text: 40 hex characters decode to 20 bytes, which are
					// framed as 0x00 0x14.
					byte[] respMsg = Hex.decode(b);

					System.out.println("Sending:" + xmlMsgToSend);

					byte[] respMsgWithLen = new byte[respMsg.length + 2];
					int msgLen = respMsg.length;
					int i = 0;
					respMsgWithLen[i++] = (byte) (msgLen / 256);
					respMsgWithLen[i++] = (byte) (msgLen % 256);
					System.arraycopy(respMsg, 0, respMsgWithLen, 2,
							respMsg.length);

					// Prints the framed bytes as a String in the platform charset, length bytes
					// included.
					System.out.println("Message to Send "
							+ new String(respMsgWithLen));

					os.write(respMsgWithLen);
					os.flush();
					byte[] recievedMsg = readSocket(socket);
					// A null result, from a zero length or a read exception, leads to the "No
					// response" log.
					if (recievedMsg != null) {

						// Drops the two length bytes that readSocket keeps at the front.
						byte[] recievedMsgWithOutLen = new byte[recievedMsg.length - 2];
						System
								.arraycopy(recievedMsg, 2,
										recievedMsgWithOutLen, 0,
										recievedMsgWithOutLen.length);

						logger
								.info("Recieved Msg without Length:  "
										+ new String(recievedMsgWithOutLen));

					} else {
						logger.info("No response receieved from server");
					}

					// Closing here and again in finally does no harm, since closing a closed
					// socket has no effect.
					if (socket != null && !socket.isClosed()) {
						socket.close();
					}
				} else {
					break;
				}

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				IOUtils.closeQuietly(socket);
			}
		}
	}

	/**
	 * Same framing as ATMServer.readSocket: a two-byte big-endian length, body read in full, null
	 * for a zero length or on any exception.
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

	/**
	 * Returns listen, which is true until stopServer is called.
	 */
	public boolean isBStop() {
		return listen;
	}

	/**
	 * Checked at the top of each round, so a round already in progress still finishes.
	 */
	public void stopServer() {
		this.listen = false;
	}

}
