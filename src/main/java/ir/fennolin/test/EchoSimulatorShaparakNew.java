/*
 * Simulates the remote ISO 8583 host so a switch can be tested without it. run() accepts one
 * inbound connection on listenPort and reads each message behind its four-ASCII-digit length
 * prefix. It unpacks the message with a GenericPackager built from an XML definition resource, and
 * changeIsoMessage rewrites the request in place into a response. The response is repacked,
 * reframed and written over a new outbound connection to serverIP:outPort. The static listen flag,
 * cleared by stopServer, ends the loop. The connection settings are static and written by the
 * constructor, so every instance shares the values from the last construction.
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

public class EchoSimulatorShaparakNew implements Runnable {

	private static String serverIP;
	GenericPackagerTestCase genericPackagerTestCase;
	private static boolean listen = true;
	private static int listenPort;
	private static int outPort;
	private static int repeatCount = 0;
	private static byte[] tempDelayed = null;
	Server server;
	Logger logger = Logger.getLogger(EchoSimulatorShaparakNew.class);
	/**
	 * Per-terminal-type counters and running totals of approved transfers, withdrawals and
	 * purchases, in the amount units of field 4.
	 */
	private class LimitingData {
		int successfulWithdrawalCuont = 0;
		int successfulPurchaseCount = 0;
		int successfulTransferCount = 0;
		int todayTransferAmount = 0;
		int todayWithdrawalAmount = 0;
		int todayPurchaseAmount = 0;
	}
	/**
	 * Keyed by String in the same way as the card maps below; changeIsoMessage picks one of these
	 * two maps by field 25.
	 */
	HashMap<String, LimitingData> ATMLimitData = new HashMap<String, LimitingData>();
	HashMap<String, LimitingData> PINPADLimitData = new HashMap<String, LimitingData>();
	HashMap<String, Boolean> lostCards = new HashMap<String, Boolean>();
	HashMap<String, Boolean> closedCards = new HashMap<String, Boolean>();

	/**
	 * Turns a request into its response in place by branching on MTI: 0200 financial requests,
	 * 0400/0420 reversals, 0100 authorizations and 0220 advices. Every branch is followed by the
	 * shared steps that force the response code for non-0200 messages, raise the MTI by 10 and set
	 * a zero MAC placeholder.
	 */
	private void changeIsoMessage(ISOMsg isoMsg) throws ISOException {
		// Each call registers these PANs with flag false. The closed card therefore still gets 43
		// through the containsKey-only branch below, while the lost card passes the flagged lost
		// check unchanged.
		lostCards.put("6393471100748081", false);
		closedCards.put("6393471202345839", false);
		LimitingData limitData = null;
		HashMap<String, LimitingData> currentLimitData = null;
		String currentDate = "";
		// Field 25 value 02 selects the ATM map and 03 the PIN pad map; any other value leaves
		// currentLimitData null.
		if("02".equals(isoMsg.getString(25))){
			currentLimitData = ATMLimitData;
		} else if ("03".equals(isoMsg.getString(25))){
			currentLimitData = PINPADLimitData;
		}
		 if( "0200".equals(isoMsg.getMTI()) ){
		// Copies the amount into fields 5 and 6 and the currency into 50 and 51, and zeroes the
		// conversion rates in 9 and 10, so the response carries consistent amount fields.
		isoMsg.set(5, isoMsg.getString(4));
		isoMsg.set(6, isoMsg.getString(4));
		isoMsg.set(9, "00000000");
		isoMsg.set(10, "00000000");
		isoMsg.set(33, isoMsg.getString(100));
		isoMsg.set(50, isoMsg.getString(49));
		isoMsg.set(51, isoMsg.getString(49));
		isoMsg.set(38,"123456");
		isoMsg.set(39,"00");
		isoMsg.set(44, "--");
		isoMsg.set( 54 , "0102364D0000012399990101364D000001239999" );
		
		// Processing code 460000 skips the PIN check. For all others, the expected block is built
		// from a fixed PIN, the PAN and a fixed key, then compared with field 52; a mismatch gives
		// response code 55.
		if(isoMsg.getMTI().equals("0200") && isoMsg.getValue(3).equals("460000") == false ) { // PIN Block Control
			String PIN = "9876";
			String PINBlock = MACbk.EncryptPIN(PIN,isoMsg.getString(2),Hex.decode("1B1B1B1B1B1B1B1B"),false);
			
			System.out.println("Received PINBlock:"+isoMsg.getString(52));
			System.out.println(PIN + "     PINBlock:"+PINBlock);
			
			
			if(! PINBlock.equals(isoMsg.getString(52)) ) {
				isoMsg.set(39,"55");
			}
		}
		
		// Counters move only for responses whose code starts with 00, so requests that failed the
		// PIN check are not counted. Amounts are parsed from field 4 as int.
		if(isoMsg.getString(39).startsWith("00") ) {
			if(limitData != null){
				if(isoMsg.getValue(3).equals("460000") || isoMsg.getValue(3).equals("400000"))
				{
					limitData.successfulTransferCount ++;
					limitData.todayTransferAmount += Integer.parseInt(isoMsg.getString(4));
				}
				if(isoMsg.getValue(3).equals("010000"))
				{
					limitData.successfulWithdrawalCuont ++;
					limitData.todayWithdrawalAmount += Integer.parseInt(isoMsg.getString(4));
				}
				if(isoMsg.getValue(3).equals("000000"))
				{
					limitData.successfulPurchaseCount ++;
					limitData.todayPurchaseAmount += Integer.parseInt(isoMsg.getString(4));
				}
			}
			if(!isoMsg.getValue(3).equals("460000") && !isoMsg.getValue(3).equals("400000")
					&& !isoMsg.getValue(3).equals("010000")) {
				isoMsg.getValue(3).equals("000000");
			}
		}
		// Runs after the PIN check, so a card status overrides 55. Order: closed with flag true
		// gives 43, lost with flag true gives 41, and any other closed entry gives 43.
		String PAN = isoMsg.getString(2);
		if(closedCards.containsKey(PAN) && closedCards.get(PAN) ) {
			isoMsg.set(39,"43");
		}
		else if(lostCards.containsKey(PAN) && lostCards.get(PAN) ) {
			isoMsg.set(39,"41");
		}
		else if(closedCards.containsKey(PAN)  ) {
			isoMsg.set(39,"43");
		}
		
		// Removes request-only fields such as track data, the PIN block and field 100 so that they
		// are not echoed in the response.
		isoMsg.unset(14);
		isoMsg.unset(17);
		isoMsg.unset(18);
		isoMsg.unset(19);
		isoMsg.unset(22);
		isoMsg.unset(25);
		isoMsg.unset(26);
		isoMsg.unset(35);
		isoMsg.unset(43);
		isoMsg.unset(48);
		isoMsg.unset(52);
		isoMsg.unset(100);
	} else if("0400".equals(isoMsg.getMTI()) || "0420".equals(isoMsg.getMTI())){
		isoMsg.set(10, "00000000");
		isoMsg.set(33, "581672000");
		isoMsg.set(44, " ");
		if(isoMsg.getString(39).startsWith("00") ) {
			if(limitData != null){
				if(isoMsg.getValue(3).equals("460000") || isoMsg.getValue(3).equals("400000"))
				{
					limitData.successfulTransferCount --;
					limitData.todayTransferAmount -= Integer.parseInt(isoMsg.getString(4));
				}
				if(isoMsg.getValue(3).equals("010000"))
				{
					limitData.successfulWithdrawalCuont --;
					limitData.todayWithdrawalAmount -= Integer.parseInt(isoMsg.getString(4));
				}
				if(isoMsg.getValue(3).equals("000000"))
				{
					limitData.successfulPurchaseCount --;
					limitData.todayPurchaseAmount -= Integer.parseInt(isoMsg.getString(4));
				}
			}
		}
		isoMsg.unset(48);
		isoMsg.unset(90);
		isoMsg.unset(100);
	} else if ("0100".equals(isoMsg.getMTI())){
		isoMsg.set(15, "0617");
		isoMsg.set(38, "");
		isoMsg.set(39, "00");
		isoMsg.set(102, "00");
		isoMsg.unset(25);
		isoMsg.unset(42);
		isoMsg.unset(48);
	} else if("0220".equals(isoMsg.getMTI())){
		isoMsg.unset(6);
		isoMsg.set(9, "00000000");
		isoMsg.unset(10);
		isoMsg.unset(17);
		isoMsg.unset(18);
		isoMsg.unset(19);
		isoMsg.set(33, isoMsg.getString(100));
		isoMsg.set(39, "00");
		isoMsg.unset(43);
		isoMsg.set(44, "--");
		isoMsg.unset(43);
		isoMsg.unset(48);
		isoMsg.set(54, "0102364D0000012399990101364D000001239999");
		isoMsg.unset(100);
	}
		// Non-0200 responses are always approved here, overwriting any earlier code; 0200 keeps
		// the PIN and card result.
		if(!"0200".equals(isoMsg.getMTI()))
			isoMsg.set(39, "00");
		// Adds 10 to the last two MTI digits: "0200" gives "02" + "10" = "0210", and "0420" gives
		// "04" + "30" = "0430".
		String newMTI = isoMsg.getMTI().substring(0,2)
				+ Integer.toString(Integer.parseInt(isoMsg.getMTI().substring(2)) + 10);
		isoMsg.setMTI(newMTI);

		// A field number above 64 means a secondary bitmap is in use, so the MAC goes in 128;
		// otherwise it goes in 64. Either way it is eight zero characters.
		if( isoMsg.getMaxField() > 64 )
			isoMsg.set(128, "00000000");
		else{
			isoMsg.set(64, "00000000");
		}
	
		if(limitData != null ){
			System.out.println("Date "+currentDate+"\t TERMINAL: "+isoMsg.getString(25)+"\n" + 
					"Purchase:\n" + 
					"\tCount: "+limitData.successfulPurchaseCount+"\n" + 
					"\tAmount: "+limitData.todayPurchaseAmount+"\n" + 
					"Withdrawal:\n" + 
					"\tCount: "+limitData.successfulWithdrawalCuont+"\n" + 
					"\tAmount: "+limitData.todayWithdrawalAmount+"\n" + 
					"Transfer:\n" + 
					"\tCount: "+limitData.successfulTransferCount+"\n" + 
					"\tAmount: "+limitData.todayTransferAmount+"");
		}
	}

	/**
	 * Writes static fields through this, so a later instance changes the settings for one already
	 * running.
	 */
	public EchoSimulatorShaparakNew(String serverIP, int listenPort, int outPort) {
		this.serverIP = serverIP;
		this.listenPort = listenPort;
		this.outPort = outPort;
	}

	/**
	 * Fixed ports: requests arrive on 61801 and responses go out to 61802 on the host given by the
	 * serverIP system property.
	 */
	public static void main(String[] args) {
		EchoSimulatorShaparakNew simulator = new EchoSimulatorShaparakNew(System.getProperty("serverIP", "10.21.12.16"), 61801, 61802);
		Thread simulatorThread = new Thread(simulator);
		simulatorThread.start();

	}

	@Override
	public void run() {
		ServerSocket serverSocket = null;
		String definitionFileBinary = "/ir/fennolin/tier1/protocol/iso87/shaparaka.xml";

		GenericPackager genericPackager = null;
		try {
			// Load failures of the packager or the server socket are only printed, and run()
			// carries on.
			genericPackager = new GenericPackager(

					this.getClass().getResourceAsStream(definitionFileBinary));
			serverSocket = new ServerSocket(listenPort);

		} catch (Exception e1) {
			e1.printStackTrace();
		}

		Socket inSocket = null;
		Socket outSocket = null;
		OutputStream os = null;

		try {
			System.out.println("Simulator ready.");
			// Serves one client at a time; accept blocks until the switch connects.
			inSocket = serverSocket.accept();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		while (listen) {
			try {
				
				byte[] recievedMsg = readSocket(inSocket);
				if (recievedMsg != null) 
				{

					System.out.println("\\\\\\\\\\\\\\nMessage received:" + new String(Hex.encode(recievedMsg)));
					// Drops the four-byte length prefix that readSocket keeps, because unpack
					// expects the bare message.
					byte[] recievedMsgWithOutLen = new byte[recievedMsg.length - 4];
					System.arraycopy(recievedMsg, 4, recievedMsgWithOutLen, 0, recievedMsgWithOutLen.length);
					ISOMsg isoMsg = new ISOMsg();
					isoMsg.setPackager(genericPackager);
					isoMsg.unpack(recievedMsgWithOutLen);
					printIsoMessage("Received ISO message:",isoMsg);
					changeIsoMessage(isoMsg);
					printIsoMessage("Sent ISO message:",isoMsg);

					byte[] respMsg = isoMsg.pack();
					byte[] respMsgWithLen = new byte[respMsg.length + 4];

					int msgLen = respMsg.length;
					// compute MAC (the result is not used)
					MACbk.shetabMac(respMsg, Hex.decode("1B1B1B1B1B1B1B1B"));

					// Encodes the length as four ASCII digits, e.g. 123 gives "0123". For 10000 or
					// more, the first byte goes past '9' (10000 gives ':').
					int i = 0;
					respMsgWithLen[i++] = (byte) (0x30 + (msgLen) / 1000);
					respMsgWithLen[i++] = (byte) (0x30 + (msgLen % 1000) / 100);
					respMsgWithLen[i++] = (byte) (0x30 + (msgLen % 100) / 10);
					respMsgWithLen[i++] = (byte) (0x30 + (msgLen % 10));

					System.arraycopy(respMsg, 0, respMsgWithLen, 4, respMsg.length);

					// A response whose final MTI is 0220 or 0440 is built and logged but not sent.
					// For example, a 0430 request becomes 0440 and is dropped.
					if (!isInvalidRs(isoMsg)) {
						outSocket = new Socket(serverIP, outPort);
						os = outSocket.getOutputStream();
						os.write(respMsgWithLen);
						os.flush();
						outSocket.close();
					}

				} else {
					// readSocket returns null on a zero length, a closed peer or a read error, so
					// the old connection is closed and the next client is awaited.
					inSocket.close();
					inSocket = serverSocket.accept();
				}

			} catch (Exception e) {
				
				// Any failure during processing is printed and the loop keeps reading from the
				// same inbound socket.
				e.printStackTrace();
			}

		}
	}

	/**
	 * True only for MTI 0430, which is what a 0420 request becomes after changeIsoMessage.
	 */
	private boolean is1420(ISOMsg isoMsg) throws ISOException {
		if (isoMsg.getMTI().equals("0430")) {
			return true;
		}
		return false;
	}

	/**
	 * The predicates below test the response MTI, and some also test processing code field 3; each
	 * returns false on any other value.
	 */
	private boolean is1400(ISOMsg isoMsg) throws ISOException {
		if (isoMsg.getMTI().equals("0410")) {
			return true;
		}
		return false;
	}

	private boolean is1400470000(ISOMsg isoMsg) throws ISOException {
		if (isoMsg.getMTI().equals("0410") && isoMsg.getValue(3).equals("470000")) {
			return true;
		}
		return false;
	}

	private boolean is1400460000(ISOMsg isoMsg) throws ISOException {
		if (isoMsg.getMTI().equals("0410") && isoMsg.getValue(3).equals("460000")) {
			return true;
		}
		return false;
	}

	private boolean is1200460000(ISOMsg isoMsg) throws ISOException {
		if (isoMsg.getMTI().equals("0210") && isoMsg.getValue(3).equals("460000")) {
			return true;
		}
		return false;
	}

	
	private boolean is1200470000(ISOMsg isoMsg) throws ISOException {
		if (isoMsg.getMTI().equals("0210") && isoMsg.getValue(3).equals("470000")) {
			return true;
		}
		return false;
	}

	private boolean is1200(ISOMsg isoMsg) throws ISOException {
		if (isoMsg.getMTI().equals("0210")) {
			return true;
		}
		return false;
	}

	private boolean is1200400000(ISOMsg isoMsg) throws ISOException {
		if (isoMsg.getMTI().equals("0210") && isoMsg.getValue(3).equals("400000")) {
			return true;
		}
		return false;
	}

		/**
		 * Decides whether run() sends the response; true for MTI 0220 or 0440.
		 */
		private boolean isInvalidRs(ISOMsg isoMsg) throws ISOException {
		if (isoMsg.getMTI().equals("0220") || isoMsg.getMTI().equals("0440")) {
			return true;
		}
		return false;
	}

	/**
	 * Prints fields 0 to 127, so the MAC in 128 is never shown. Field 52 is hex-encoded because
	 * its value is taken as a byte array.
	 */
	private void printIsoMessage(String label, ISOMsg isoMsg) throws ISOException {
		System.out.println(label);
		for (int i = 0; i < 128; i++) {
			if (isoMsg.hasField(i)) {
				if (i == 52) {
					System.out.println("\t\tField " + i + "=\t" + new String(Hex.encode((byte[]) isoMsg.getValue(i))));
				} else {
					System.out.println("\t\tField " + i + "=\t" + isoMsg.getValue(i).toString());
				}
			}
		}
	}

	/**
	 * Decodes four ASCII digits by subtracting 0x30 each, e.g. "0045" gives 45, then reads exactly
	 * that many body bytes. It returns prefix plus body, or null when the length is not positive
	 * or any exception occurs.
	 */
	public byte[] readSocket(Socket client) {

		byte[] msg = null;
		DataInputStream inStream = null;
		try {

			inStream = new DataInputStream(client.getInputStream());
			int b1 = inStream.readByte() - 0x30;
			int b2 = inStream.readByte() - 0x30;
			int b3 = inStream.readByte() - 0x30;
			int b4 = inStream.readByte() - 0x30;
			int len = b1 * 1000 + b2 * 100 + b3 * 10 + b4;
			if (len > 0) {
				byte[] d = new byte[len + 4];
				d[0] = (byte) (b1+0x30);
				d[1] = (byte) (b2 + 0x30);
				d[2] = (byte) (b3 + 0x30);
				d[3] = (byte) (b4 + 0x30);
				int k = 4;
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
	 * Returns true while the loop is running, despite the name.
	 */
	public boolean isBStop() {
		return listen;
	}

	public void stopServer() {
		listen = false;
	}

}
