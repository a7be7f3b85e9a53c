/*
 * Client for load tests or for console use. main starts one or more threads. Each thread opens a
 * new connection per round and packs a message with GenericPackagerTestCase using the NAC.xml
 * definition. It frames the message with a two-byte length plus five fixed bytes, sends it and,
 * when withListen is set, reads one length-framed reply. Card numbers come from the synchronized
 * static getCardNo, so all threads draw from one shared counter. Console mode asks for a message
 * number each round and unpacks the reply; stress mode reuses one template and prints only
 * response times. A round given "-1" ends that thread's loop.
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

public class ClientWithListenSocket implements Runnable {
	private String serverIP;
	private int serverPort;
	private Socket socket = null;
	private boolean listen = true;
	private String outPutXMLFile = "xmlResived";
	Server server;
	GenericPackagerTestCase genericPackagerTestCase;
	Logger logger = Logger.getLogger(ClientWithListenSocket.class);

	byte[] macKey;
	byte[] pinKey;

	OutputStream os;

	boolean stressTest;
	String msg;
	int numMsgsToSend;
	int id;
	boolean chooseRandom;
	boolean withListen;
	/**
	 * Static and shared by every thread; getCardNo reads and advances them under the class lock.
	 */
	public static int lastId;
	public static int cardsCount;
	public static int minLastId;

	public ClientWithListenSocket(int id, String serverIP, int serverPort,
			byte[] macKey, byte[] pinKey, boolean stressTest, String msg,
			int numMsgsToSend, boolean chooseRandom, boolean withListen)

	{
		super();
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
		boolean chooseRandom = args.length > 3 && "random".equals(args[3]);
		// CARDS-Count from the application configuration is read only in random mode; otherwise
		// cardsCount stays 0.
		if (chooseRandom)
			cardsCount = ConfigurationManager.getInstance().getConfiguration("application").getInt("CARDS-Count");
		int threads = stressTest ? Integer.parseInt(args[1]) : 1;
		for (int id = 0; id < threads; id++) {
			// Console mode gets one thread with 1000 rounds and a null message template; every
			// thread is created with withListen set, so each waits for replies.
			ClientWithListenSocket client = new ClientWithListenSocket(id, serverIP, serverPort, null,
					Hex.decode("1B1B1B1B1B1B1B1B"), stressTest, stressTest ? args[0] : null,
					stressTest ? Integer.parseInt(args[2]) : 1000, chooseRandom, true);
			Thread clientThread = new Thread(client);
			clientThread.start();
		}
	}

	public void run() {
		String definitionFileBinary = "/ir/fennolin/tier1/protocol/paymentscheme/NAC.xml";

		// Built inside run, so each thread packs with its own instance.
		this.genericPackagerTestCase = new GenericPackagerTestCase(
				definitionFileBinary);

		int ii = 0;
		int max = numMsgsToSend;

		System.out.println("Connecting to " + serverIP + " on port "
				+ serverPort);

		// ii is 1 on the first pass: with max 3 the rounds run with 1, 2 and 3, the numbers
		// printed in stress output.
		while (listen && ii++ < max) {

			try {

				String msgNo = "";

				if (stressTest) {
					msgNo = msg;
				} else {
					System.out.print("Message number to send?");
					msgNo = (Util.readString().trim());
				}
				if (!stressTest) {
					System.out.println("IP: " + serverIP + " " + serverPort);
				}
				socket = new Socket(serverIP, serverPort);
				// After 10 seconds with no data a read throws, readSocket returns null, and the
				// round logs that no response came.
				socket.setSoTimeout(10000);

				os = socket.getOutputStream();
				if (!"-1".equals(msgNo)) {
					// A card number is drawn every round, so the shared counter advances even when
					// chooseRandom is false.
					byte[] respMsg = genericPackagerTestCase.pack(getCardNo(),
							stressTest, msgNo, "runBinary", this.pinKey,
							chooseRandom);

					byte[] respMsgWithLen = new byte[respMsg.length + 7];
					// The length counts the five fixed bytes too: a 100-byte packed message gives
					// 105, hex "69", padded to "0069", and sent as 0x00 0x69.
					int msgLen = respMsg.length + 5;

					String length = Integer.toHexString(msgLen);
					length = StringUtils.leftPad(length, 4, "0");

					int i = 0;

					respMsgWithLen[i++] = (byte) Integer.parseInt(length
							.substring(0, 2), 16);
					respMsgWithLen[i++] = (byte) Integer.parseInt(length
							.substring(2, 4), 16);

					respMsgWithLen[i++] = 30;
					respMsgWithLen[i++] = 30;
					respMsgWithLen[i++] = 30;
					respMsgWithLen[i++] = 30;
					respMsgWithLen[i++] = 30;

					System.arraycopy(respMsg, 0, respMsgWithLen, 7, respMsg.length);
					System.out.println(new String(respMsgWithLen));
					os.write(respMsgWithLen);
					os.flush();

					if (withListen) {

						System.out.println("Response Routine");

						// Timing starts after the write and ends once the reply has been read.
						long time = System.currentTimeMillis();
						byte[] recievedMsg = readSocket(socket);
						System.out.println("Response Routine: After readSocket");

						byte[] data = null;
						if (recievedMsg != null) {

							if (!stressTest) {
								// Strips the two length bytes and the five leading body bytes, the
								// same seven-byte header size used when sending.
								byte[] recievedMsgWithOutLen = new byte[recievedMsg.length - 7];
								System.arraycopy(recievedMsg, 7,
										recievedMsgWithOutLen, 0,
										recievedMsgWithOutLen.length);
								data = genericPackagerTestCase.unPack(
										recievedMsgWithOutLen, outPutXMLFile);
								System.out.println("Response: "
										+ new String(data));

							}

							if (stressTest) {
								System.out.println("Thread id: " + id
										+ " Time to get response for msg(" + ii
										+ "): "
										+ (System.currentTimeMillis() - time)
										+ "ms");
							} else {
								System.out.println("Time to get response: "
										+ (System.currentTimeMillis() - time)
										+ "ms\n" + new String(data));
							}
						} else {
							logger.info("No response receieved from server");
						}

					}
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
		System.out.println("!!!!After While!!!!");
	}

	/**
	 * Same two-byte length framing as ATMServer.readSocket; the result keeps its length bytes,
	 * which run accounts for when it strips the header.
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

	public boolean isBStop() {
		return listen;
	}

	public void stopServer() {
		this.listen = false;
	}

	/**
	 * Example with cardsCount 3 and minLastId 0: the calls return 1, then 2; the third call
	 * reaches 3, which equals cardsCount, so it returns 0; the next returns 1 again.
	 */
	public static synchronized int getCardNo() {
		lastId++;
		if (lastId == cardsCount) {
			lastId = minLastId;
		}
		return lastId;

	}


}
