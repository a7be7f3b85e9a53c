/*
 * Test client that packs payment messages with the sopra definition and sends each over its own
 * TCP connection, optionally unpacking the reply. main reads the host and port from system
 * properties and starts one interactive thread or several stress threads. In interactive mode, run
 * also reads a processing code, STAN and RRN and passes them to
 * GenericPackagerTestCaseForSopra.pack along with a card number from the shared synchronized
 * getCardNo. The packed body is framed by two big-endian length bytes and two zero bytes, then a
 * 33-byte text header carrying the body length and a timestamp. readSocket reads a reply with the
 * same four-byte prefix, and run strips 37 bytes before unpacking.
 */
package ir.fennolin.test;

import ir.fennolin.configuration.ConfigurationManager;
import ir.fennolin.util.Util;
import org.bouncycastle.util.encoders.Hex;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

public class ClientWithListenSocketforSopra implements Runnable {

	private String serverIP;
	private int serverPort;
	private Socket socket = null;
	/**
	 * Tested only when a pass begins; after stopServer clears it, the message in progress still
	 * finishes.
	 */
	private boolean listen = true;
	/**
	 * Handed to unPack as its second argument for interactive replies.
	 */
	private String outPutXMLFile = "xmlResived";
	Server server;

	GenericPackagerTestCaseForSopra genericPackagerTestCase;

	Logger logger = Logger.getLogger(ClientWithListenSocketforSopra.class);

	byte[] macKey;
	byte[] pinKey;

	/**
	 * Output stream of the socket for the current pass; each pass replaces it.
	 */
	OutputStream os;
	boolean stressTest;
	/**
	 * Message number repeated on every stress pass; null in interactive mode.
	 */
	String msg;

	int numMsgsToSend;
	int id;

	boolean chooseRandom;
	boolean withListen;

	/**
	 * One counter for every instance of this class, advanced only in the synchronized getCardNo.
	 */
	public static int lastId = 0;
	/**
	 * Filled from CARDS-Count only in random mode; at 0 the counter never wraps.
	 */
	public static int cardsCount;
	public static int minLastId = 0;
	
	/**
	 * Stores the settings only; run creates the packager and the sockets.
	 */
	public ClientWithListenSocketforSopra(int id, String serverIP, int serverPort, byte[] macKey, byte[] pinKey,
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
		// random must be the fourth argument, following MSG THREADS COUNT.
		boolean chooseRandom = args.length > 3 && "random".equals(args[3]);
		if (chooseRandom)
			cardsCount = ConfigurationManager.getInstance().getConfiguration("application").getInt("CARDS-Count");
		int threads = stressTest ? Integer.parseInt(args[1]) : 1;
		for (int id = 0; id < threads; id++) {
			// The interactive client gets 1000 passes, and -1 ends it earlier.
			ClientWithListenSocketforSopra client = new ClientWithListenSocketforSopra(id, serverIP, serverPort, null,
					Hex.decode("1B1B1B1B1B1B1B1B"), stressTest, stressTest ? args[0] : null,
					stressTest ? Integer.parseInt(args[2]) : 1000, chooseRandom, true);
			Thread clientThread = new Thread(client);
			clientThread.start();
		}
	}

	@Override
	public void run() {
		
		String definitionFileBinary = "/ir/fennolin/tier1/protocol/paymentscheme/sopra.xml";
		genericPackagerTestCase = new GenericPackagerTestCaseForSopra(definitionFileBinary);
		

		int ii = 0;
		int max = numMsgsToSend;
		System.out.println("Connecting to " + serverIP + " on port " + serverPort);
		// ii is incremented in the loop test, so passes that throw also use up max.
		while (listen && ii++ < max) {
			try {

				String msgNo = "";
				// These stay empty in stress mode, and pack receives them as empty strings.
				String procCodeForRev = "";
				String stanForRev = "";
				String rrnForRev = "";
				if (stressTest)
					msgNo = msg;
				else {
					System.out.print("Message number to send?");
					msgNo = Util.readString().trim();
					
					System.out.print("Enter Processing Code (DE-3) for Reversal (if any)?");
					procCodeForRev = Util.readString().trim();
					
					System.out.print("Enter STAN (DE-11) for Reversal (if any)?");
					stanForRev = Util.readString().trim();
					
					System.out.print("Enter RRN (DE-37) for Reversal (if any)?");
					rrnForRev = Util.readString().trim();
				}
				

				if (!stressTest) {
					System.out.println("IP: " + serverIP + " " + serverPort);
				}
				
				// A fresh connection is opened per message; the 10 second timeout makes a missing
				// reply end as a logged exception and a null from readSocket.
				socket = new Socket(serverIP, serverPort);
				socket.setSoTimeout(10000);
				
				os = socket.getOutputStream();
				
				// -1 breaks out, and finally closes the socket that was just opened.
				if (!"-1".equals(msgNo)) {

					byte[] respMsg = genericPackagerTestCase.pack(getCardNo(), stressTest, msgNo, "runBinary",
							pinKey,chooseRandom,procCodeForRev,stanForRev,rrnForRev);

					int msgLen = respMsg.length;
				    // Lower-case hex of the body length. Example: 200 gives c8, padded to 00c8.
				    String length = Integer.toHexString(msgLen);
				    length = StringUtils.leftPad(length, 4, "0");
				    
				    String dateTime = new SimpleDateFormat("yyMMddHHmmss").format(new Date());
				    // Header is 3 + 4 + 4 + 12 + 10 = 33 characters: ISO, the hex body length,
				    // 0200, a yyMMddHHmmss timestamp and a fixed tail.
				    String header = "ISO" + length + "0200" + dateTime + "0001000000";
				    byte[] headerBytes = header.getBytes();
				    
				    // two-byte binary length followed by two zero bytes, then header and message
				    String finallength = Integer.toHexString(respMsg.length + headerBytes.length);
				    finallength = StringUtils.leftPad(finallength, 4, "0");
				    finallength = StringUtils.rightPad(finallength, 4, "0");
				    // The 4 extra bytes are the two length bytes and the two zero bytes; the
				    // length itself counts only header and body.
				    int finalLength = respMsg.length + headerBytes.length + 4;
				    byte[] respMsgWithHeader = new byte[finalLength] ;
				    
				    respMsgWithHeader[0]=(byte)Integer.parseInt(finallength.substring(0,2),16);
				    respMsgWithHeader[1]=(byte)Integer.parseInt(finallength.substring(2,4),16);
				    respMsgWithHeader[2]=0;
				    respMsgWithHeader[3]=0;

					System.arraycopy(headerBytes, 0, respMsgWithHeader, 4, headerBytes.length);
					
					System.arraycopy(respMsg, 0, respMsgWithHeader, headerBytes.length + 4, respMsg.length);

					System.out.println(new String(Hex.encode(respMsgWithHeader)));
					System.out.println(new String(respMsgWithHeader));
					os.write(respMsgWithHeader);
					os.flush();


					if (withListen) {

						System.out.println("Response Routine");
						long time = System.currentTimeMillis();
						byte[] recievedMsg = readSocket(socket);
						System.out.println("Response Routine: After readSocket");

						if (recievedMsg != null) {

							byte[] data = null;
							// Stress replies are only timed, so data stays null and only the
							// timing line is printed.
							if (!stressTest) {
								System.out.println(new String(Hex.encode(recievedMsg)));
								System.out.println(new String(recievedMsg));
								// 37 is the four prefix bytes plus a 33-byte header, assuming the
								// reply header matches the one sent.
								byte[] recievedMsgWithOutLen = new byte[recievedMsg.length - 37];
								System.arraycopy(recievedMsg, 37, recievedMsgWithOutLen, 0, recievedMsgWithOutLen.length);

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
				// A failure is printed and the next pass begins.
				e.printStackTrace();
			} finally {
				// Runs after success, failure or the -1 break, so the socket of every pass is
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
			
			// two bytes carry the length of header plus message, big-endian; two zero bytes follow
			int b1 = inStream.readUnsignedByte();
			int b2 = inStream.readUnsignedByte();
			// The third and fourth prefix bytes are read so the body starts at the right place,
			// but they do not enter the length.
			int b3 = inStream.readUnsignedByte();
			int b4 = inStream.readUnsignedByte();
			// For example, 0x00 0xE9 gives 233.
			int len = b1 * 256 + b2;
			// The body is read only when the length is above zero. Otherwise null is returned.
			if (len > 0) {
				byte d[] = new byte[len + 4];
				d[0] = (byte) b1;
				d[1] = (byte) b2;
				d[2] = (byte) b3;
				d[3] = (byte) b4;
				int k = 4;
				// Waits for the len bytes that follow the prefix. The result keeps the four
				// prefix bytes.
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
	 * Returns true until stopServer clears the loop flag.
	 */
	public boolean isBStop() {
		return listen;
	}

	public void stopServer() {
		listen = false;
	}

	/**
	 * With cardsCount 3, successive calls return 1, 2, 0, 1, 2, since 3 is reset to minLastId
	 * before it is returned. With cardsCount 0 the values keep rising.
	 */
	public static synchronized int getCardNo() {
		lastId++;
		if (lastId == cardsCount) {
			lastId = minLastId;
		}
		return lastId;
	}

}
