/*
 * Runs a single-threaded TCP responder that answers ISO 8583 messages by rewriting them in place.
 * run accepts one client at a time, and readSocket takes one message framed by a four-ASCII-digit
 * length. The body is unpacked with a GenericPackager loaded from a classpath definition, and
 * changeIsoMessage sets response fields and turns the request MTI into a response MTI. The packed
 * reply goes back on the same socket with a fresh prefix, unless isInvalidRs rejects its new MTI.
 * The run flag and port are static, so every instance in the JVM shares them.
 */
package unnamed;

import ir.fennolin.nanoswitch.interfaces.protocols.iso8583.base.ISOException;
import ir.fennolin.nanoswitch.interfaces.protocols.iso8583.base.ISOMsg;
import ir.fennolin.nanoswitch.interfaces.protocols.iso8583.packager.GenericPackager;
import ir.fennolin.test.GenericPackagerTestCase;
import ir.fennolin.test.Server;
import org.bouncycastle.util.encoders.Hex;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;

import org.apache.log4j.Logger;

public class HostEchoSimulator implements Runnable {

	private static String serverIP;
	/**
	 * Static, so stopServer on any instance ends the loop of every instance, but only once the
	 * current blocking read or accept returns.
	 */
	private static boolean listen = true;
	/**
	 * Written by the constructor and read when run starts, so a later instance changes the port an
	 * earlier instance binds if it has not started yet.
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

	/**
	 * Mutates the request into its reply: it sets approval codes per MTI and removes request-only
	 * fields, then always derives the response MTI, which isInvalidRs later reads.
	 */
	private void changeIsoMessage(ISOMsg isoMsg) throws ISOException {
		lostCards.put("6393471100748081", false);
		closedCards.put("6393471202345839", false);

		if (isoMsg.getMTI().equals("0200")) {

			isoMsg.set(39, "00");
			// Field 54 gets the same fixed value on every 0200 reply.
			isoMsg.set(54, "0102364D0000012399990101364D000001239999");
			isoMsg.unset(13);
			isoMsg.unset(14);
			isoMsg.unset(17);
			isoMsg.unset(18);
			isoMsg.unset(22);
			isoMsg.unset(24);
			isoMsg.unset(25);
			isoMsg.unset(26);
			isoMsg.unset(35);
			isoMsg.unset(36);
			isoMsg.unset(43);
			isoMsg.unset(90);

		} else if (isoMsg.getMTI().equals("0100")) {

			isoMsg.unset(22);
			isoMsg.unset(35);
			// Field 38 is copied from field 11 only when 38 is absent; field 11 must be present,
			// since toString is called on its value.
			if (isoMsg.getValue(38) == null)
				isoMsg.set(38, isoMsg.getValue(11).toString());
			isoMsg.set(39, "00");
			isoMsg.unset(43);
			isoMsg.unset(48);
			isoMsg.unset(52);
		} else if (isoMsg.getMTI().equals("0220") || isoMsg.getMTI().equals("0221")
				|| isoMsg.getMTI().equals("0230")) {
			// MTIs 0220, 0221 and 0230 get response code 01, and the default at the next step does
			// not overwrite it.
			isoMsg.set(39, "01");
		}

		// Any other MTI without a response code gets 00.
		if (!isoMsg.hasField(39)) {
			isoMsg.set(39, "00");
		}

		if (isoMsg.hasField(55)) {

			// Whenever field 55 is present, its content is replaced by the same fixed bytes,
			// whatever the request carried.
			isoMsg.set(55, Hex.decode("910A12345678901234563030"));
		}
		if (isoMsg.hasField(90)) {

			isoMsg.unset(90);
		}

		// Response MTI: even request codes get +10, odd (repeat) codes +9
		String newMTI = isoMsg.getMTI().substring(0, 2)
				+ Integer.toString(
						(Integer.parseInt(isoMsg.getMTI().substring(2)) % 2 == 0) ? (Integer
								.parseInt(isoMsg.getMTI().substring(2)) + 10)
								: (Integer.parseInt(isoMsg.getMTI()
										.substring(2)) + 9));

		// Worked examples of the rule above: 0200 becomes 0210 (0 is even, +10); 0221 becomes 0230
		// (21 is odd, +9); 0420 becomes 0430.
		isoMsg.setMTI(newMTI);

	}

	public HostEchoSimulator(String serverIP, int listenPort, int outPort) {
		this.serverIP = serverIP;
		this.listenPort = listenPort;
		this.outPort = outPort;
	}

	/**
	 * The non-daemon thread keeps the JVM alive after main returns.
	 */
	public static void main(String[] arg) {

		HostEchoSimulator simulator = new HostEchoSimulator("192.168.0.106", 9910, 9910);

		Thread simulatorThread = new Thread(simulator);
		simulatorThread.start();
	}

	@Override
	public void run() {
		ServerSocket serverSocket = null;

		// The leading slash makes getResourceAsStream resolve the path from the classpath root,
		// not from this class's package.
		String definitionFileBinary = "/ir/fennolin/tier1/protocol/paymentscheme/isohost.xml";

		GenericPackager genericPackager = null;

		try {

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
			// Blocks until the first client connects; only one client is served at a time.
			inSocket = serverSocket.accept();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		while (listen) {
			try {

				byte[] recievedMsg = readSocket(inSocket);
				if (recievedMsg != null) {
					System.out.println("\\\\\\\\\\\\\\nMessage received:"
							+ new String(Hex.encode(recievedMsg)));

					// strip the four-digit length prefix
					byte[] recievedMsgWithOutLen = new byte[recievedMsg.length - 4];
					System.arraycopy(recievedMsg, 4, recievedMsgWithOutLen, 0,
							recievedMsgWithOutLen.length);

					ISOMsg isoMsg = new ISOMsg();
					isoMsg.setPackager(genericPackager);
					// The packager sees only the body, because the length prefix was cut off in
					// the step above.
					isoMsg.unpack(recievedMsgWithOutLen);

					printIsoMessage("Received ISO message:", isoMsg);
					// The same object is rewritten in place, so the second print shows the reply.
					changeIsoMessage(isoMsg);
					printIsoMessage("Sent ISO message:", isoMsg);

					byte[] respMsg = isoMsg.pack();

					// prepend the length as four ASCII digits
					byte[] respMsgWithLen = new byte[respMsg.length + 4];
					int msgLen = respMsg.length;
					int i = 0;
					// Each digit is offset from ASCII '0' (48); for example, a 245-byte body gives
					// the bytes '0','2','4','5'. A body above 9999 bytes makes the first byte
					// leave the '0'..'9' range.
					respMsgWithLen[i++] = (byte) (48 + msgLen / 1000);
					respMsgWithLen[i++] = (byte) (48 + (msgLen % 1000) / 100);
					respMsgWithLen[i++] = (byte) (48 + (msgLen % 100) / 10);
					respMsgWithLen[i++] = (byte) (48 + msgLen % 10);

					System.arraycopy(respMsg, 0, respMsgWithLen, 4,
							respMsg.length);

					// Checked after the MTI rewrite: requests 0210 or 0211 become 0220, and 0430
					// or 0431 become 0440, and none of these get a reply.
					if (!isInvalidRs(isoMsg)) {

						os = inSocket.getOutputStream();
						os.write(respMsgWithLen);
						os.flush();

					}

				} else {
					// A null read means the stream ended or the read failed, so the loop closes it
					// and waits for the next client.
					inSocket.close();
					// Only after the old client is closed is the next one accepted, which keeps
					// the server to one connection at a time.
					inSocket = serverSocket.accept();
				}
			} catch (Exception e) {
				// Any failure, such as a body that does not unpack, is printed and the loop keeps
				// the same socket. The bytes of that message are already consumed, so the next
				// read starts at the following prefix.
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

	/**
	 * This reads the MTI after changeIsoMessage has rewritten it, not the request MTI.
	 */
	private boolean isInvalidRs(ISOMsg isoMsg) throws ISOException {

		if (isoMsg.getMTI().equals("0220") || isoMsg.getMTI().equals("0440"))
			return true;
		else
			return false;
	}

	/**
	 * Prints fields 0 to 127; field 128 is never printed because the loop stops before it.
	 */
	private void printIsoMessage(String text, ISOMsg isoMsg)
			throws ISOException {
		System.out.println(text);
		for (int i = 0; i < 128; i++) {
			if (isoMsg.hasField(i)) {
				// Field 52 is cast to byte[] and printed as hex, so it must be stored as bytes.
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
	 * Reads the four ASCII length digits (e.g. "0123" means 123 body bytes), then waits for that
	 * many body bytes; bytes of a next message stay unread. Any exception is logged and yields
	 * null.
	 */
	public byte[] readSocket(Socket client) {
		byte[] msg = null;
		DataInputStream inStream = null;
		try {

			inStream = new DataInputStream(client.getInputStream());
			// the message starts with its length as four ASCII digits
			int b1 = inStream.readByte() - 48;
			int b2 = inStream.readByte() - 48;
			int b3 = inStream.readByte() - 48;
			int b4 = inStream.readByte() - 48;
			// A prefix of "0000" gives 0, and non-digit bytes can give zero or a negative value;
			// in both cases null is returned, and run treats that as a finished connection.
			int len = b1 * 1000 + b2 * 100 + b3 * 10 + b4;
			// Continues only when the length is above zero; otherwise null is returned.
			if (len > 0) {
				// The prefix is put back in front of the body, which is why run strips four bytes
				// before unpacking.
				byte[] d = new byte[len + 4];
				int k = 4;
				d[0] = (byte) (b1 + 48);
				d[1] = (byte) (b2 + 48);
				d[2] = (byte) (b3 + 48);
				d[3] = (byte) (b4 + 48);
				// readFully blocks until exactly len bytes arrive; if the stream ends sooner it
				// throws, and null is returned.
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

	Logger logger = Logger.getLogger(HostEchoSimulator.class);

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
