/*
 * Runs a single-threaded, line-oriented TCP responder. run accepts one client at a time, and
 * readSocket gathers every line until the peer ends its stream. If that text contains EE0602, the
 * reply is its first 38 characters plus a fixed suffix, written back on the same socket; any other
 * text gets no reply. Each read drains the stream to its end, so the next read on that socket
 * returns null, and run then closes it and accepts the next client; each connection thus yields at
 * most one answer. The run flag and port are static and shared by all instances.
 */
package unnamed;

import ir.fennolin.nanoswitch.interfaces.protocols.iso8583.base.ISOException;
import ir.fennolin.nanoswitch.interfaces.protocols.iso8583.base.ISOMsg;
import ir.fennolin.test.GenericPackagerTestCase;
import ir.fennolin.test.Server;
import org.bouncycastle.util.encoders.Hex;
import ir.fennolin.util.mac.MACbk;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;

import org.apache.log4j.Logger;

public class HsmEchoSimulator implements Runnable {

	private static String serverIP;
	/**
	 * Static, so stopServer on any instance stops every instance, but only after the current
	 * blocking read or accept returns.
	 */
	private static boolean listen = true;
	/**
	 * Set by the constructor and read when run starts, so the last constructed instance decides
	 * the port that a not-yet-started one binds.
	 */
	private static int listenPort = 0;
	private static int outPort = 0;
	Server server;
	GenericPackagerTestCase genericPackagerTestCase;

	private static int repeatCount = 0;
	private static byte tempDelayed[] = null;

	private class LimitingData {
		int successfulWithdrawalCuont = 0;
		int successfulPurchaseCount = 0;
		int successfulTransferCount = 0;
		int todayTransferAmount = 0;
		int todayWithdrawalAmount = 0;
		int todayPurchaseAmount = 0;
	}

	HashMap<String, LimitingData> ATMLimitData = new HashMap<String, LimitingData>();
	HashMap<String, LimitingData> PINPADLimitData = new HashMap<String, LimitingData>();
	HashMap<String, Boolean> lostCards = new HashMap<String, Boolean>();
	HashMap<String, Boolean> closedCards = new HashMap<String, Boolean>();

	private void changeIsoMessage(ISOMsg isoMsg) throws ISOException {
		lostCards.put("6393471100748081", false);
		closedCards.put("6393471202345839", false);

		LimitingData l = null;
		HashMap<String, LimitingData> currentLimitData = null;
		String currentDate = "";
		if ("02".equals(isoMsg.getString(25)))
			currentLimitData = ATMLimitData;
		else if ("03".equals(isoMsg.getString(25)))
			currentLimitData = PINPADLimitData;

		if (isoMsg.getMTI().equals("0200")) {

			isoMsg.set(38, isoMsg.getString(11));
			isoMsg.set(39, "00");
			isoMsg.set(54, "0102364D0000012399990101364D000001239999");
			if (isoMsg.getMTI().equals("0200")
					&& !isoMsg.getValue(3).equals("460000")) {
				String pin = MACbk.EncryptPIN("9876", isoMsg.getString(2),
						Hex.decode("1B1B1B1B1B1B1B1B"), false);
				System.out.println("Received PINBlock:"
						+ isoMsg.getString(52));
				System.out.println("9876     PINBlock:" + pin);
				if (!pin.equals(isoMsg.getString(52))) {
					isoMsg.set(39, "55");
				}

			}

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
						|| isoMsg.getValue(3).equals("400000")
						|| isoMsg.getValue(3).equals("010000")) {
				}
				if (isoMsg.getValue(3).equals("000000"))
					;

			}

			String PAN = isoMsg.getString(2);
			if (closedCards.containsKey(PAN) && closedCards.get(PAN))
				isoMsg.set(39, "43");
			else if (lostCards.containsKey(PAN) && lostCards.get(PAN))
				isoMsg.set(39, "41");
			else if (closedCards.containsKey(PAN))
				isoMsg.set(39, "43");

			isoMsg.unset(22);
			isoMsg.unset(35);
			isoMsg.unset(43);
			isoMsg.unset(52);
		} else if (isoMsg.getMTI().equals("0400") || isoMsg.getMTI().equals("0420")) {
			isoMsg.set(54, "00");

			if (isoMsg.getValue(3).equals("470000"))
				isoMsg.set(39, "00");
			else
				isoMsg.set(39, "01");

			isoMsg.unset(17);
			isoMsg.unset(22);
			isoMsg.unset(35);
			isoMsg.unset(43);

			isoMsg.unset(90);
			isoMsg.unset(95);
			// a successful reversal rolls back the counters
			if (isoMsg.getString(39).startsWith("00") && l != null) {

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
					l.todayPurchaseAmount -= Integer
							.parseInt(isoMsg.getString(4));
				}
			}
		} else if (isoMsg.getMTI().equals("0100")) {

			isoMsg.unset(22);
			isoMsg.unset(35);
			if (isoMsg.getValue(38) == null)
				isoMsg.set(38, isoMsg.getValue(11).toString());
			isoMsg.set(39, "00");
			isoMsg.unset(43);
			isoMsg.unset(48);
			isoMsg.unset(52);
		} else if (isoMsg.getMTI().equals("0220") || isoMsg.getMTI().equals("0230")) {
			isoMsg.set(39, "01");

		}

		if (isoMsg.hasField(55)) {

			isoMsg.set(55, Hex.decode("910A12345678901234563030"));
		}
		if (isoMsg.hasField(90)) {

			isoMsg.unset(90);
		}

		String newMTI = isoMsg.getMTI().substring(0, 2)
				+ Integer.toString(Integer.parseInt(isoMsg.getMTI().substring(2)) + 10);

		isoMsg.setMTI(newMTI);
		if (isoMsg.getMaxField() > 64)
			isoMsg.set(128, "00000000");
		else
			isoMsg.set(64, "00000000");

		if (l != null)
			System.out.println("Date " + currentDate + "\t TERMINAL: "
					+ isoMsg.getString(25) + "\nPurchase:\n\tCount: "
					+ l.successfulPurchaseCount + "\n\tAmount: "
					+ l.todayPurchaseAmount + "\nWithdrawal:\n\tCount: "
					+ l.successfulWithdrawalCuont + "\n\tAmount: "
					+ l.todayWithdrawalAmount + "\nTransfer:\n\tCount: "
					+ l.successfulTransferCount + "\n\tAmount: "
					+ l.todayTransferAmount);

	}

	public HsmEchoSimulator(String serverIP, int listenPort, int outPort) {
		this.serverIP = serverIP;
		this.listenPort = listenPort;
		this.outPort = outPort;
	}

	/**
	 * The started thread is not a daemon, so the JVM stays up after main returns.
	 */
	public static void main(String[] arg) {

		HsmEchoSimulator simulator = new HsmEchoSimulator("192.168.1.31", 9020, 9020);

		Thread simulatorThread = new Thread(simulator);
		simulatorThread.start();
	}

	@Override
	public void run() {
		ServerSocket serverSocket = null;

		try {
			// A bind failure is only printed; serverSocket then stays null.
			serverSocket = new ServerSocket(listenPort);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		Socket inSocket = null;
		DataOutputStream os = null;
		try {
			System.out.println("Simulator ready.");
			// Blocks until the first client connects.
			inSocket = serverSocket.accept();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		while (listen) {
			try {

				// Returns only after the peer ends its stream, so a client that keeps its output
				// open gets no answer.
				String recievedMsg = readSocket(inSocket);
				String sendMessage = null;
				if (recievedMsg != null) {
					System.out.println("\\\\\\\\\\\\\\nMessage received: "
							+ recievedMsg);

					// answer only EE0602 commands, echoing the first 38 characters
					if (recievedMsg.contains("EE0602")) {
						// Text shorter than 38 characters makes substring throw
						// StringIndexOutOfBoundsException; the catch below prints it and nothing
						// is sent. For a 50-character request, characters 0 to 37 are kept and the
						// fixed suffix is appended.
						sendMessage = recievedMsg.substring(0, 38)
								+ "004B02160A227FDDE7";
					}
					System.out.println("\\\\\\\\\\\\\\nMessage Send: "
							+ sendMessage);
					// A null sendMessage means the text had no EE0602, so the client gets no bytes
					// back.
					if (sendMessage != null) {

						os = new DataOutputStream(inSocket.getOutputStream());
						// writeBytes writes only the low byte of each char, and no line terminator
						// is added after the reply.
						os.writeBytes(sendMessage);
						os.flush();
					}

				} else {
					// Null means the peer closed the stream before sending a line, or the read
					// failed before any line arrived, so the loop closes it and waits for the next
					// client.
					inSocket.close();
					// Reached right after any answered message, because that earlier read already
					// consumed the stream to its end.
					inSocket = serverSocket.accept();
				}
			} catch (Exception e) {
				// The loop goes on with the same socket; its next read returns null, which leads
				// to a close and a new accept.
				e.printStackTrace();
			}

		}

	}

	private boolean is1420(ISOMsg isoMsg) throws ISOException {
		if (isoMsg.getMTI().equals("0430"))
			return true;
		else
			return false;
	}

	private boolean is1400(ISOMsg isoMsg) throws ISOException {
		if (isoMsg.getMTI().equals("0410"))
			return true;
		else
			return false;
	}

	private boolean is1400470000(ISOMsg isoMsg) throws ISOException {
		if (isoMsg.getMTI().equals("0410")
				&& isoMsg.getValue(3).equals("470000"))
			return true;
		else
			return false;
	}

	private boolean is1400460000(ISOMsg isoMsg) throws ISOException {
		if (isoMsg.getMTI().equals("0410")
				&& isoMsg.getValue(3).equals("460000"))
			return true;
		else
			return false;
	}

	private boolean is1200460000(ISOMsg isoMsg) throws ISOException {
		if (isoMsg.getMTI().equals("0210")
				&& isoMsg.getValue(3).equals("460000"))
			return true;
		else
			return false;
	}

	private boolean is1200470000(ISOMsg isoMsg) throws ISOException {
		if (isoMsg.getMTI().equals("0210")
				&& isoMsg.getValue(3).equals("470000"))
			return true;
		else
			return false;
	}

	private boolean is1200(ISOMsg isoMsg) throws ISOException {
		if (isoMsg.getMTI().equals("0210"))
			return true;
		else
			return false;
	}

	private boolean is1200400000(ISOMsg isoMsg) throws ISOException {
		if (isoMsg.getMTI().equals("0210")
				&& isoMsg.getValue(3).equals("400000"))
			return true;
		else
			return false;
	}

	private boolean isInvalidRs(ISOMsg isoMsg) throws ISOException {

		if (isoMsg.getMTI().equals("0220") || isoMsg.getMTI().equals("0440"))
			return true;
		else
			return false;
	}

	private void printIsoMessage(String text, ISOMsg isoMsg)
			throws ISOException {
		System.out.println(text);
		for (int i = 0; i < 128; i++) {
			if (isoMsg.hasField(i)) {
				if (i == 52)
					System.out.println("\t\tField " + i + "=\t"
							+ new String(Hex.encode((byte[]) isoMsg.getValue(i))));
				else
					System.out.println("\t\tField " + i + "=\t"
							+ isoMsg.getValue(i).toString());
			}
		}
	}

	/**
	 * readLine drops line terminators, so lines are joined with no separator; null when no line
	 * came. Exceptions are logged, and whatever was read up to that point is returned. The stream
	 * is left open, so the answer goes back on the same socket.
	 */
	public String readSocket(Socket client) {
		String msg = null;
		String strLine = null;
		BufferedReader inStream = null;
		try {

			// A new reader per call is enough here, because each call reads until end of stream
			// and leaves nothing buffered for later.
			inStream = new BufferedReader(new InputStreamReader(
					client.getInputStream()));

			// read lines until the peer closes the stream
			while ((strLine = inStream.readLine()) != null) {
				msg = msg == null ? strLine : msg + strLine;
			}

			// When the peer closes without sending a line, this logs and returns null.
			logger.info("Message recieved from client:  " + msg);
			System.out.println("Message recieved from client:  " + msg);
		} catch (Exception e) {
			logger.error("Exception", e);
		}

		return msg;
	}

	Logger logger = Logger.getLogger(HsmEchoSimulator.class);

	/**
	 * Returns true while the loop is set to run, and false after stopServer.
	 */
	public boolean isBStop() {
		return listen;
	}

	public void stopServer() {
		listen = false;
	}

}
