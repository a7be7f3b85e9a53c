/*
 * Acts as an ISO 8583 responder over TCP. It accepts one inbound connection on listenPort and
 * reads messages that carry a 4-digit ASCII length prefix. Each message is unpacked with a
 * packager built from an XML definition resource, rewritten into a response by changeIsoMessage,
 * repacked with a new prefix and written to a fresh outbound socket to serverIP:outPort, unless
 * isInvalidRs filters it out. Configuration and the listen flag are static, so every instance
 * shares them, and stopServer clears the flag that run's loop tests between messages.
 */
package ir.fennolin.test;

import ir.fennolin.nanoswitch.interfaces.protocols.iso8583.base.ISOException;
import ir.fennolin.nanoswitch.interfaces.protocols.iso8583.base.ISOMsg;
import ir.fennolin.nanoswitch.interfaces.protocols.iso8583.packager.GenericPackager;
import org.bouncycastle.util.encoders.Hex;
import ir.fennolin.util.mac.MACbk;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;

import org.apache.log4j.Logger;

public class EchoSimulator implements Runnable {
	private static String serverIP;
	/**
	 * Shared by all instances; run tests it before each read, so clearing it ends the loop only
	 * after the current read returns.
	 */
	private static boolean listen = true;
	private static int listenPort;
	private static int outPort;
	private static int repeatCount = 0;
	private static byte[] tempDelayed = null;

	Server server;
	GenericPackagerTestCase genericPackagerTestCase;
	Logger logger = Logger.getLogger(EchoSimulator.class);

	/**
	 * Counters and summed field-4 amounts for transfers, withdrawals and purchases, which
	 * changeIsoMessage raises for approved 0200 requests and lowers for approved 0400/0420
	 * reversals.
	 */
	private class LimitingData {
		public LimitingData() {
			super();
			this.successfulWithdrawalCuont = 0;
			this.successfulPurchaseCount = 0;
			this.successfulTransferCount = 0;
			this.todayTransferAmount = 0;
			this.todayWithdrawalAmount = 0;
			this.todayPurchaseAmount = 0;
		}

		int successfulWithdrawalCuont;
		int successfulPurchaseCount;
		int successfulTransferCount;
		int todayTransferAmount;
		int todayWithdrawalAmount;
		int todayPurchaseAmount;
	}

	/**
	 * Chosen in changeIsoMessage when field 25 is "02"; PINPADLimitData is chosen when it is "03".
	 */
	HashMap<String, LimitingData> ATMLimitData = new HashMap<String, LimitingData>();

	HashMap<String, LimitingData> PINPADLimitData = new HashMap<String, LimitingData>();

	/**
	 * A PAN mapped to true gets response code 41; closedCards entries lead to code 43.
	 */
	HashMap<String, Boolean> lostCards = new HashMap<String, Boolean>();

	HashMap<String, Boolean> closedCards = new HashMap<String, Boolean>();

	/**
	 * Rewrites the request in place into its response: it sets codes per MTI, strips request-only
	 * fields and finally replaces the MTI with the response MTI.
	 */
	private void changeIsoMessage(ISOMsg isoMsg) throws ISOException {
		// These puts run on every call, so both entries go back to false for each message.
		lostCards.put("6393471100748081", false);
		closedCards.put("6393471202345839", false);

		LimitingData l = null;
		HashMap<String, LimitingData> currentLimitData = null;
		String currentDate = "";
		// Any other field-25 value leaves currentLimitData null.
		if ("02".equals(isoMsg.getString(25)))
			currentLimitData = ATMLimitData;
		else if ("03".equals(isoMsg.getString(25)))
			currentLimitData = PINPADLimitData;

		if ("0200".equals(isoMsg.getMTI())) {
			// The authorization ID (field 38) echoes the trace number in field 11.
			isoMsg.set(38, isoMsg.getString(11));
			isoMsg.set(39, "00");
			// The same constant field-54 string goes on every 0200 response.
			isoMsg.set(54, "0102364D0000012399990101364D000001239999");
			// Processing code 460000 skips the PIN check; other codes compare field 52 with a
			// block computed from PIN "9876", the PAN and the fixed key, and a mismatch becomes
			// code 55.
			if (isoMsg.getMTI().equals("0200")
					&& !isoMsg.getValue(3).equals("460000")) {

				String pin = MACbk.EncryptPIN("9876", isoMsg.getString(2),
						Hex.decode("1B1B1B1B1B1B1B1B"), false);
				System.out.println("Received PINBlock:"
						+ isoMsg.getString(52));
				System.out.println("9876     PINBlock:" + pin);
				if (!pin.equals(isoMsg.getString(52)))
					isoMsg.set(39, "55");
			}
			
			// Only approved responses count: 460000 and 400000 count as transfers, 010000 as
			// withdrawals and 000000 as purchases. A field 4 that does not fit an int throws here,
			// and run catches the exception, so no reply is sent.
			if (isoMsg.getString(39).startsWith("00")) {
				if (l != null) {
					if (isoMsg.getValue(3).equals("460000")
							|| isoMsg.getValue(3).equals("400000")) {
						l.successfulTransferCount++;
						l.todayTransferAmount += Integer.parseInt(isoMsg
								.getString(4));
					}
					if (isoMsg.getValue(3).equals("010000")) {
						l.successfulWithdrawalCuont++;
						l.todayWithdrawalAmount += Integer.parseInt(isoMsg
								.getString(4));
					}
					if (isoMsg.getValue(3).equals("000000")) {
						l.successfulPurchaseCount++;
						l.todayPurchaseAmount += Integer.parseInt(isoMsg
								.getString(4));
					}
				}

				if (isoMsg.getValue(3).equals("460000")
						|| isoMsg.getValue(3).equals("400000")) {

				} else if (isoMsg.getValue(3).equals("010000")) {

				} else if (isoMsg.getValue(3).equals("000000")) {

				} else {

				}
			}

			{
				// Runs after the PIN check, so it overrides 00 or 55. A PAN in closedCards gets 43
				// even when mapped to false, through the last branch; lostCards needs a true
				// value.
				String PAN = isoMsg.getString(2);
				if (closedCards.containsKey(PAN) && closedCards.get(PAN))
					isoMsg.set(39, "43");
				else if (lostCards.containsKey(PAN) && lostCards.get(PAN))
					isoMsg.set(39, "41");
				else if (closedCards.containsKey(PAN))
					isoMsg.set(39, "43");				
			}

			// These request-only fields are left out of the 0200 response.
			isoMsg.unset(22);
			isoMsg.unset(35);
			isoMsg.unset(43);
			isoMsg.unset(52);
		} else if ("0400".equals(isoMsg.getMTI()) || "0420".equals(isoMsg.getMTI())) {
			// Reversals are always approved; both processing-code branches set 00.
			isoMsg.set(54, "00");
			if (isoMsg.getValue(3).equals("470000")) {
				isoMsg.set(39, "00");
			} else {
				isoMsg.set(39, "00");
			}

			isoMsg.unset(17);
			isoMsg.unset(22);
			isoMsg.unset(35);
			isoMsg.unset(43);
			isoMsg.unset(90);
			isoMsg.unset(95);
			// Mirrors the 0200 bookkeeping, subtracting the reversed amount.
			if (isoMsg.getString(39).startsWith("00")) {
				if (l != null) {
					if (isoMsg.getValue(3).equals("460000")
							|| isoMsg.getValue(3).equals("400000")) {
						l.successfulTransferCount--;
						l.todayTransferAmount -= Integer.parseInt(isoMsg
								.getString(4));
					}
					if (isoMsg.getValue(3).equals("010000")) {
						l.successfulWithdrawalCuont--;
						l.todayWithdrawalAmount -= Integer.parseInt(isoMsg
								.getString(4));
					}
					if (isoMsg.getValue(3).equals("000000")) {
						l.successfulPurchaseCount--;
						l.todayPurchaseAmount -= Integer.parseInt(isoMsg
								.getString(4));
					}
				}
			}
		} else if ("0100".equals(isoMsg.getMTI()) || "0101".equals(isoMsg.getMTI())) {
			isoMsg.unset(22);
			isoMsg.unset(35);
			// An authorization ID that is already present is kept; only a missing one is taken
			// from field 11.
			if (isoMsg.getValue(38) == null)
				isoMsg.set(38, isoMsg.getValue(11).toString());
			isoMsg.set(39, "00");
			isoMsg.unset(43);
			isoMsg.unset(48);
			isoMsg.unset(52);
		} else if ("0220".equals(isoMsg.getMTI()) || "0230".equals(isoMsg.getMTI())) {
			isoMsg.set(39, "00");
			isoMsg.unset(14);
			isoMsg.unset(22);
			isoMsg.unset(43);
			isoMsg.unset(35);
			isoMsg.unset(52);
		}

		// These steps apply to every MTI, including ones that matched no branch above.
		if (isoMsg.hasField(55)) {
			isoMsg.unset(55);
		}
		if (isoMsg.hasField(90)) {
			isoMsg.unset(90);
		}
		if (!isoMsg.hasField(25))
			isoMsg.set(25, "00");

		// Response MTI: request MTI + 10 (repeat messages ending in 1 get + 9)
		String newMTI;
		// Worked examples: "0200" gives "02" + (0+10) = "0210"; "0420" gives "0430"; "0101" gives
		// "01" + (1+9) = "0110".
		if (isoMsg.getMTI().substring(3).equals("1"))
			newMTI = isoMsg.getMTI().substring(0, 2)
					+ Integer.toString(Integer.parseInt(isoMsg.getMTI()
							.substring(2)) + 9);
		else
			newMTI = isoMsg.getMTI().substring(0, 2)
					+ Integer.toString(Integer.parseInt(isoMsg.getMTI()
							.substring(2)) + 10);

		isoMsg.setMTI(newMTI);

		if (l != null) {
			System.out.println("Date " + currentDate
					+ "\t TERMINAL: " + isoMsg.getString(25)
					+ "\nPurchase:\n\tCount: "
					+ l.successfulPurchaseCount + "\n\tAmount: "
					+ l.todayPurchaseAmount + "\nWithdrawal:"
					+ "\n\tCount: " + l.successfulWithdrawalCuont
					+ "\n\tAmount: " + l.todayWithdrawalAmount
					+ "\nTransfer:" + "\n\tCount: "
					+ l.successfulTransferCount + "\n\tAmount: "
					+ l.todayTransferAmount);
		}
	}

	/**
	 * Writes static fields, so the most recently constructed instance sets the configuration for
	 * all of them.
	 */
	public EchoSimulator(String serverIP, int listenPort, int outPort) {
		EchoSimulator.serverIP = serverIP;
		EchoSimulator.listenPort = listenPort;
		EchoSimulator.outPort = outPort;
	}

	/**
	 * Listens on 61801 and replies to port 61802; the host comes from the serverIP system
	 * property.
	 */
	public static void main(String[] args) {
		EchoSimulator simulator = new EchoSimulator(System.getProperty("serverIP", "192.168.0.106"), 61801, 61802);
		Thread simulatorThread = new Thread(simulator);
		simulatorThread.start();
	}

	@Override
	public void run() {
		ServerSocket serverSocket = null;

		String definitionFileBinary = "/ir/fennolin/tier1/protocol/iso87/shetab87a.xml";

		GenericPackager genericPackager = null;

		try {
			// Failures here are only printed, and run still proceeds to accept.
			genericPackager = new GenericPackager(getClass()
					.getResourceAsStream(definitionFileBinary));
			serverSocket = new ServerSocket(listenPort);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		Socket inSocket = null;
		Socket outSocket = null;
		OutputStream os = null;
		try {
			System.out.println("Simulator ready.");
			// Blocks until one client connects; only one inbound connection is served at a time.
			inSocket = serverSocket.accept();
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		while (listen) {
			try {
				byte[] recievedMsg = readSocket(inSocket);
				// readSocket returns null on end of stream, error or zero length, and the loop
				// then drops this client and waits for the next one.
				if (recievedMsg == null) {
					inSocket.close();
					inSocket = serverSocket.accept();

				} else {
					System.out
							.println("\\\\\\\\\\\\\\nMessage received:"
									+ new String(Hex.encode(recievedMsg)));

					// The packager expects the body without the 4 prefix bytes that readSocket
					// keeps.
					byte[] recievedMsgWithOutLen = new byte[recievedMsg.length - 4];
					System.arraycopy(recievedMsg, 4, recievedMsgWithOutLen,
							0, recievedMsgWithOutLen.length);

					ISOMsg isoMsg = new ISOMsg();
					isoMsg.setPackager(genericPackager);
					isoMsg.unpack(recievedMsgWithOutLen);
					printIsoMessage("Received ISO message:", isoMsg);

					changeIsoMessage(isoMsg);

					printIsoMessage("Sent ISO message:", isoMsg);

					byte[] respMsg = isoMsg.pack();
					byte[] respMsgWithLen = new byte[respMsg.length + 4];
					int msgLen = respMsg.length;
					int i = 0;
					// Writes the length as four ASCII digits, e.g. 123 becomes '0','1','2','3';
					// lengths above 9999 do not fit this form.
					respMsgWithLen[i++] = (byte) ('0' + msgLen / 1000);
					respMsgWithLen[i++] = (byte) ('0' + (msgLen % 1000)
							/ 100);
					respMsgWithLen[i++] = (byte) ('0' + (msgLen % 100) / 10);
					respMsgWithLen[i++] = (byte) ('0' + (msgLen % 10));
					System.arraycopy(respMsg, 0, respMsgWithLen, 4,
							respMsg.length);

					// The check sees the response MTI, so replies to 0210 input (giving 0220) and
					// to 0430 input (giving 0440) are dropped.
					if (!isInvalidRs(isoMsg)) {
						// Each reply opens and closes its own outbound connection; nothing is
						// written back on the inbound socket.
						outSocket = new Socket(serverIP, outPort);
					
						os = outSocket.getOutputStream();
						os.write(respMsgWithLen);
						os.flush();
						outSocket.close();
					}
				}
			} catch (Exception e) {
				// A failure on one message is printed, and the loop goes on reading from the same
				// client.
				e.printStackTrace();
			}
		}
	}

	/**
	 * Tests the response MTI that a 0420 advice produces.
	 */
	@SuppressWarnings("unused")
	private boolean is1420(ISOMsg isoMsg) throws ISOException {
		if (isoMsg.getMTI().equals("0430"))
			return true;
		else
			return false;
	}

	@SuppressWarnings("unused")
	private boolean is1400(ISOMsg isoMsg) throws ISOException {
		if (isoMsg.getMTI().equals("0410"))
			return true;
		else
			return false;
	}

	@SuppressWarnings("unused")
	private boolean is1400470000(ISOMsg isoMsg) throws ISOException {
		if (isoMsg.getMTI().equals("0410")
				&& isoMsg.getValue(3).equals("470000"))
			return true;
		else
			return false;
	}

	@SuppressWarnings("unused")
	private boolean is1400460000(ISOMsg isoMsg) throws ISOException {
		if (isoMsg.getMTI().equals("0410")
				&& isoMsg.getValue(3).equals("460000"))
			return true;
		else
			return false;
	}

	@SuppressWarnings("unused")
	private boolean is1200460000(ISOMsg isoMsg) throws ISOException {
		if (isoMsg.getMTI().equals("0210")
				&& isoMsg.getValue(3).equals("460000"))
			return true;
		else
			return false;
	}

	@SuppressWarnings("unused")
	private boolean is1200470000(ISOMsg isoMsg) throws ISOException {
		if (isoMsg.getMTI().equals("0210")
				&& isoMsg.getValue(3).equals("470000"))
			return true;
		else
			return false;
	}

	@SuppressWarnings("unused")
	private boolean is1200(ISOMsg isoMsg) throws ISOException {
		if (isoMsg.getMTI().equals("0210"))
			return true;
		else
			return false;
	}

	@SuppressWarnings("unused")
	private boolean is1200400000(ISOMsg isoMsg) throws ISOException {
		if (isoMsg.getMTI().equals("0210")
				&& isoMsg.getValue(3).equals("400000"))
			return true;
		else
			return false;
	}

	/**
	 * True only for response MTIs 0220 and 0440, which run then does not send.
	 */
	private boolean isInvalidRs(ISOMsg isoMsg) throws ISOException {
		if (!(isoMsg.getMTI().equals("0220") || isoMsg.getMTI().equals("0440")))
			return false;
		else
			return true;
	}

	private void printIsoMessage(String label, ISOMsg isoMsg)
			throws ISOException {
		System.out.println(label);
		// Field 52 holds binary PIN data, so it is hex-encoded; every other present field is
		// printed as its value's string form.
		for (int i = 0; i < 128; i++)
			if (isoMsg.hasField(i)) {
				if (i == 52) {
					System.out.println("\t\tField " + i + "=\t"
							+ new String(Hex.encode((byte[]) isoMsg
									.getValue(i))));
				} else {
					System.out.println("\t\tField " + i + "=\t"
							+ isoMsg.getValue(i).toString());
				}
			}
	}

	/**
	 * Reads one framed message: four ASCII digits such as "0123" give len 123, and the result is
	 * the prefix plus the body, 127 bytes in total. It returns null on any exception, including
	 * end of stream, and on a length of zero or below.
	 */
	public byte[] readSocket(Socket client) {
		byte[] msg = null;
		DataInputStream inStream = null;
		try {
			inStream = new DataInputStream(client.getInputStream());

			// 4-digit ASCII length prefix
			int b1 = inStream.readByte() - '0';
			int b2 = inStream.readByte() - '0';
			int b3 = inStream.readByte() - '0';
			int b4 = inStream.readByte() - '0';
			int len = b1 * 1000 + b2 * 100 + b3 * 10 + b4;

			if (len > 0) {
				byte[] d = new byte[len + 4];
				// Restores the prefix digits so the returned array matches the bytes on the wire.
				d[0] = (byte) (b1 + '0');
				d[1] = (byte) (b2 + '0');
				d[2] = (byte) (b3 + '0');
				d[3] = (byte) (b4 + '0');

				int k = 4;
				// readFully blocks until exactly len bytes arrive, or throws at end of stream.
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
	 * Returns true while the loop is running, and false after stopServer.
	 */
	public boolean isBStop() {
		return listen;
	}

	public void stopServer() {
		listen = false;
	}
}
