/*
 * Drives a test client that packs payment messages with the POSDHI definition and sends each one
 * over a fresh TCP connection, then optionally reads the reply. main reads the host and port from
 * system properties, builds one interactive instance or several stress-test instances, and starts
 * each on its own thread. On each pass, run asks for a message number or reuses a fixed one, packs
 * it through GenericPackagerTestCaseForPOSDHI with a card number from getCardNo, and adds a
 * two-byte big-endian length prefix. It writes the result, then calls readSocket for a reply with
 * the same kind of prefix. The static card counter is shared by all threads of this class, which
 * is why getCardNo is synchronized.
 */
package ir.fennolin.test;

import ir.fennolin.configuration.ConfigurationManager;
import ir.fennolin.util.Util;
import org.bouncycastle.util.encoders.Hex;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.Socket;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

public class ClientWithListenSocketforPOSDHI implements Runnable {

	private String serverIP;
	private int serverPort;
	private Socket socket = null;
	/**
	 * Checked only at the top of each pass in run, so after stopServer clears it the message
	 * already in flight still completes.
	 */
	private boolean listen = true;
	/**
	 * Given to unPack as its second argument for each interactive reply.
	 */
	private String outPutXMLFile = "xmlResived";
	Server server;

	GenericPackagerTestCaseForPOSDHI genericPackagerTestCase;

	Logger logger = Logger.getLogger(ClientWithListenSocketforPOSDHI.class);

	byte[] macKey;
	byte[] pinKey;

	/**
	 * Output stream of the socket opened in the current pass; it is replaced on every pass.
	 */
	OutputStream os;
	boolean stressTest;
	/**
	 * Message number sent on every pass in stress mode; it is null in interactive mode, where the
	 * number is typed instead.
	 */
	String msg;

	int numMsgsToSend;
	int id;

	boolean chooseRandom;
	boolean withListen;

	/**
	 * Shared by every instance of this class, and changed only inside the synchronized getCardNo.
	 */
	public static int lastId = 0;
	/**
	 * Set by main from CARDS-Count only in random mode; otherwise it stays 0 and getCardNo never
	 * wraps.
	 */
	public static int cardsCount;
	public static int minLastId = 0;
	
	/**
	 * Only stores the settings; the packager and sockets are created later in run, on the client's
	 * own thread.
	 */
	public ClientWithListenSocketforPOSDHI(int id, String serverIP, int serverPort, byte[] macKey, byte[] pinKey,
			 boolean stressTest, String msg,
			int numMsgsToSend, boolean chooseRandom, boolean withListen) {

		this.serverIP = serverIP;
		this.serverPort = serverPort;
		this.macKey = macKey;
		this.pinKey = pinKey;
		this.msg = msg;

		this.stressTest = stressTest;

		this.numMsgsToSend = numMsgsToSend;
		this.id = id;

		this.chooseRandom = chooseRandom;

		this.withListen = withListen;

		System.out.println("Thread " + id + " created");
	}

	/**
	 * No arguments: one interactive thread. MSG THREADS COUNT [random]: THREADS stress threads,
	 * each sending template MSG COUNT times; random takes the cards from application.xml.
	 */
	public static void main(String[] args) throws Exception {
		String serverIP = System.getProperty("serverIP", "127.0.0.1");
		int serverPort = Integer.getInteger("serverPort", 9000);
		boolean stressTest = args.length > 0;
		// Random mode needs all four arguments, as in MSG THREADS COUNT random.
		boolean chooseRandom = args.length > 3 && "random".equals(args[3]);
		if (chooseRandom)
			cardsCount = ConfigurationManager.getInstance().getConfiguration("application").getInt("CARDS-Count");
		int threads = stressTest ? Integer.parseInt(args[1]) : 1;
		for (int id = 0; id < threads; id++) {
			// In interactive mode the single thread gets 1000 passes, and typing -1 ends it
			// sooner.
			ClientWithListenSocketforPOSDHI client = new ClientWithListenSocketforPOSDHI(id, serverIP, serverPort, null,
					Hex.decode("1B1B1B1B1B1B1B1B"), stressTest, stressTest ? args[0] : null,
					stressTest ? Integer.parseInt(args[2]) : 1000, chooseRandom, true);
			Thread clientThread = new Thread(client);
			clientThread.start();
		}
	}

	@Override
	public void run() {
		
		String definitionFileBinary = "/ir/fennolin/tier1/protocol/paymentscheme/POSDHI.xml";
		genericPackagerTestCase = new GenericPackagerTestCaseForPOSDHI(definitionFileBinary);
		

		int ii = 0;
		int max = numMsgsToSend;
		System.out.println("Connecting to " + serverIP + " on port " + serverPort);
		// ii is incremented in the loop test before the try, so failed passes also count toward
		// max.
		while (listen && ii++ < max) {
			try {

				String msgNo = "";
				if (stressTest)
					msgNo = msg;
				else {
					System.out.print("Message number to send?");
					msgNo = Util.readString().trim();
				}
				

				if (!stressTest) {
					System.out.println("IP: " + serverIP + " " + serverPort);
				}
				
				// A new connection is opened for every message; the 10 second read timeout makes
				// readSocket log an exception and return null when no reply arrives.
				socket = new Socket(serverIP, serverPort);
				socket.setSoTimeout(10000);
				
				os = socket.getOutputStream();
				
				// Typing -1 ends the loop; the socket just opened is then closed by the finally
				// block.
				if (!"-1".equals(msgNo)) {

					byte[] respMsg = genericPackagerTestCase.pack(getCardNo(), stressTest, msgNo, "runBinary",
							pinKey,chooseRandom);

					byte[] respMsgWithLen = new byte[respMsg.length + 2];
					int msgLen = respMsg.length;
				    // Example: a 300-byte message gives hex 12c, padded to 012c, so the prefix
				    // bytes are 0x01 and 0x2C.
				    String length = Integer.toHexString(msgLen);
				    length = StringUtils.leftPad(length, 4, "0");
					
					// two-byte binary length prefix
					int i = 0;
					respMsgWithLen[i++]=(byte)Integer.parseInt(length.substring(0,2),16);
					respMsgWithLen[i++]=(byte)Integer.parseInt(length.substring(2,4),16);
					
					System.arraycopy(respMsg, 0, respMsgWithLen, 2, respMsg.length);

					System.out.println(new String(respMsgWithLen));
					os.write(respMsgWithLen);
					os.flush();


					if (withListen) {

						System.out.println("Response Routine");
						long time = System.currentTimeMillis();
						byte[] recievedMsg = readSocket(socket);
						System.out.println("Response Routine: After readSocket");

						if (recievedMsg != null) {

							byte[] data = null;
							// In stress mode the reply is only timed, not unpacked, so data stays
							// null and only the timing line uses it.
							if (!stressTest) {

								// Drops the two length bytes that readSocket keeps, leaving the
								// packed message for unPack.
								byte[] recievedMsgWithOutLen = new byte[recievedMsg.length - 2];
								System.arraycopy(recievedMsg, 2, recievedMsgWithOutLen, 0, recievedMsgWithOutLen.length);

								data = genericPackagerTestCase
										.unPack(recievedMsgWithOutLen, outPutXMLFile);
								System.out.println("Response: " + new String(data));

							}
							
							if (stressTest)
								System.out.println("Thread id: " + id + " Time to get response for msg(" + ii + "): "
										+ (System.currentTimeMillis() - time) + "ms");
							else
								System.out.println("Time to get response: " + (System.currentTimeMillis() - time) + "ms\n"
										+ new String(data));

						} else {
							logger.info("No response receieved from server");
						}
					}
					

					if(socket!=null&&!socket.isClosed())
						socket.close();

				} else {
					break;
				}

			} catch (Exception e) {
				// Any failure is printed and the loop goes on to the next pass.
				e.printStackTrace();
			} finally {
				// Runs on success, on failure and on the -1 break, so every opened socket is
				// closed.
				IOUtils.closeQuietly(socket);
			}
		}
		System.out.println("!!!!After While!!!!");
	}

	public byte[] readSocket(Socket client) {
		byte[] msg = null;
		DataInputStream inStream = null;

		try {

			inStream = new DataInputStream(client.getInputStream());
			
			// two bytes carry the message length, big-endian
			int b1 = inStream.readUnsignedByte();
			int b2 = inStream.readUnsignedByte();
			// For example, 0x01 0x2C gives 300.
			int len = b1 * 256 + b2;
			// The body is read only when the length is above zero. Otherwise null is returned.
			if (len > 0) {
				byte d[] = new byte[len + 2];
				d[0] = (byte) b1;
				d[1] = (byte) b2;
				int k = 2;
				// Waits for the len bytes that follow the prefix. The returned array keeps the
				// two prefix bytes.
				inStream.readFully(d, k, len);
				k += len;
				msg = new byte[k];
				System.arraycopy(d, 0, msg, 0, k);
				logger.info("Message recieved from client:  " + new String(msg));
				logger.info("binary Message recieved from client:  " + new String(Hex.encode(msg)));

			}
		} catch (Exception e) {
			logger.error("Exception", e);
		}
		return msg;
	}

	/**
	 * Returns true while run may keep looping, and false after stopServer.
	 */
	public boolean isBStop() {
		return listen;
	}

	public void stopServer() {
		listen = false;
	}

	/**
	 * Example with cardsCount 3: successive calls return 1, 2, 0, 1, 2, because 3 is reset to
	 * minLastId before it is returned. With cardsCount 0 the values simply rise 1, 2, 3.
	 */
	public static synchronized int getCardNo() {
		lastId++;
		if (lastId == cardsCount) {
			lastId = minLastId;
		}
		return lastId;
	}

}
