/*
 * Sends test payment messages packed with the S2M87a definition over a new TCP connection per
 * message, and optionally reads and unpacks the reply. main takes the host and port from system
 * properties and starts one interactive thread, or the stress threads named by the arguments. On
 * each pass, run packs a message through GenericPackagerTestCaseForS2M, using a card number from
 * the shared synchronized getCardNo counter. It frames the message as four ASCII length digits,
 * then a fixed 18-byte header, then the body. readSocket reads a reply framed by the same four
 * digits, and run strips the 22 leading bytes before unpacking.
 */
package ir.fennolin.test;

import ir.fennolin.configuration.ConfigurationManager;
import ir.fennolin.util.Util;
import org.bouncycastle.util.encoders.Hex;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.Socket;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

public class ClientWithListenSocketforS2M implements Runnable {

	private String serverIP;
	private int serverPort;
	private Socket socket = null;
	/**
	 * Read only at the start of each pass; stopServer clears it, and the current pass still runs
	 * to its end.
	 */
	private boolean listen = true;
	/**
	 * Passed to unPack as its second argument when an interactive reply is decoded.
	 */
	private String outPutXMLFile = "xmlResived";
	Server server;

	GenericPackagerTestCaseForS2M genericPackagerTestCase;

	Logger logger = Logger.getLogger(ClientWithListenSocketforS2M.class);

	byte[] macKey;
	byte[] pinKey;
	
	/**
	 * Stream of the socket opened on the current pass; it is overwritten on each pass.
	 */
	OutputStream os;
	boolean stressTest;
	/**
	 * Fixed message number for stress mode; in interactive mode it is null and the number is read
	 * from the console.
	 */
	String msg;

	int numMsgsToSend;
	int id;
	boolean chooseRandom;
	boolean withListen;

	/**
	 * Static, so all client threads of this class draw from one counter through getCardNo.
	 */
	public static int lastId = 0;
	/**
	 * Loaded from CARDS-Count only when random is given; left at 0 it keeps getCardNo from ever
	 * wrapping.
	 */
	public static int cardsCount;
	public static int minLastId = 0;

	/**
	 * Stores the settings only; the packager and each socket are built later inside run.
	 */
	public ClientWithListenSocketforS2M(int id, String serverIP, int serverPort, byte[] macKey, byte[] pinKey,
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
		// random is recognised only as the fourth argument, after MSG THREADS COUNT.
		boolean chooseRandom = args.length > 3 && "random".equals(args[3]);
		if (chooseRandom)
			cardsCount = ConfigurationManager.getInstance().getConfiguration("application").getInt("CARDS-Count");
		int threads = stressTest ? Integer.parseInt(args[1]) : 1;
		for (int id = 0; id < threads; id++) {
			// An interactive client gets 1000 passes, and entering -1 stops it earlier.
			ClientWithListenSocketforS2M client = new ClientWithListenSocketforS2M(id, serverIP, serverPort, null,
					Hex.decode("1B1B1B1B1B1B1B1B"), stressTest, stressTest ? args[0] : null,
					stressTest ? Integer.parseInt(args[2]) : 1000, chooseRandom, true);
			Thread clientThread = new Thread(client);
			clientThread.start();
		}
	}

	@Override
	public void run() {
		
		String definitionFileBinary = "/ir/fennolin/tier1/protocol/paymentscheme/S2M87a.xml";
		genericPackagerTestCase = new GenericPackagerTestCaseForS2M(definitionFileBinary);
		

		int ii = 0;
		int max = numMsgsToSend;
		System.out.println("Connecting to " + serverIP + " on port " + serverPort);
		// ii rises in the loop test, so passes that throw are counted toward max too.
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
				
				// Each message gets its own connection; with the 10 second timeout, a silent
				// server makes readSocket log the exception and return null.
				socket = new Socket(serverIP, serverPort);
				socket.setSoTimeout(10000);
				
				os = socket.getOutputStream();
				
				// -1 leaves the loop, and the socket opened above is closed in finally.
				if (!"-1".equals(msgNo)) {

					byte[] respMsg = genericPackagerTestCase.pack(getCardNo(), stressTest, msgNo, "runBinary",
							pinKey,chooseRandom);

					// The 22 extra bytes are the 4 length digits plus the 18-byte header.
					byte[] respMsgWithLen = new byte[respMsg.length + 22];
					// The length digits count the header as well as the body. Example: a 200-byte
					// body gives 218, sent as the characters 0, 2, 1, 8.
					int msgLen = respMsg.length + 18;
					
					// four ASCII digits of length, then the 18-byte header
					int i = 0;
					// Adding 48 turns each decimal digit into its ASCII character; four digits
					// hold lengths up to 9999.
					respMsgWithLen[i++]=(byte)(48+(msgLen/1000));
					respMsgWithLen[i++]=(byte)(48+((msgLen % 1000)/100));
					respMsgWithLen[i++]=(byte)(48+((msgLen % 100)/10));
					respMsgWithLen[i++]=(byte)(48+(msgLen % 10));
					String header = "ISO423456789012390";
					
					System.arraycopy(header.getBytes(), 0, respMsgWithLen, 4, header.length());
					
					System.arraycopy(respMsg, 0, respMsgWithLen, 22, respMsg.length);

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
							// Stress replies are only timed; data stays null because only the
							// timing is printed.
							if (!stressTest) {

								// Skips the 4 length digits and the 18-byte header, assuming the
								// reply carries a header of the same size.
								byte[] recievedMsgWithOutLen = new byte[recievedMsg.length - 22];
								System.arraycopy(recievedMsg, 22, recievedMsgWithOutLen, 0, recievedMsgWithOutLen.length);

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
				// A failure is printed and the loop moves on to the next pass.
				e.printStackTrace();
			} finally {
				// Closes the socket on every exit from the pass, including the -1 break.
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
			
			// four ASCII digits carry the message length
			int b1 = inStream.readByte() - 48;
			int b2 = inStream.readByte() - 48;
			int b3 = inStream.readByte() - 48;
			int b4 = inStream.readByte() - 48;
			// Example: the characters 0, 2, 1, 8 give 218.
			int len = b1 * 1000 + b2 * 100+ b3 * 10+b4;
			// The body is read only when the length is above zero. Otherwise null is returned.
			if (len > 0) {
				byte d[] = new byte[len + 4];
				// Rebuilds the original digit characters so the returned array starts with the
				// prefix as received.
				d[0] = (byte) (b1 + 48);
				d[1] = (byte) (b2 + 48);
				d[2] = (byte) (b3 + 48);
				d[3] = (byte) (b4 + 48);
				int k = 4;
				// Waits for the len bytes that follow the prefix. The result keeps the prefix.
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
	 * Returns true until stopServer is called.
	 */
	public boolean isBStop() {
		return listen;
	}

	public void stopServer() {
		listen = false;
	}

	/**
	 * With cardsCount 3 the calls return 1, 2, 0, 1, 2, since 3 is reset to minLastId before it is
	 * returned. With cardsCount 0 the counter never resets.
	 */
	public static synchronized int getCardNo() {
		lastId++;
		if (lastId == cardsCount) {
			lastId = minLastId;
		}
		return lastId;
	}

}
