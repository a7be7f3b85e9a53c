/*
 * Simulates the far end of an ISO 8583 link over TCP. It accepts one connection at a time and
 * reads frames that carry a two-byte length prefix. Each frame is unpacked with a packager built
 * from an XML definition resource, rewritten into a response by changeIsoMessage, and written back
 * with the same kind of prefix. The listen flag is static, so stopServer on any instance ends
 * every instance's loop at the next loop check. When a read returns null, the current socket is
 * closed and the next client is accepted.
 */
package unnamed;

import ir.fennolin.nanoswitch.interfaces.protocols.iso8583.base.ISOException;
import ir.fennolin.nanoswitch.interfaces.protocols.iso8583.base.ISOMsg;
import ir.fennolin.nanoswitch.interfaces.protocols.iso8583.packager.GenericPackager;
import ir.fennolin.test.GenericPackagerTestCase;
import ir.fennolin.test.Server;
import org.bouncycastle.util.encoders.Hex;
import ir.fennolin.util.mac.MACbk;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Scanner;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class EuronetEchoSimulator implements Runnable {

	/**
	 * These connection settings are static, so each new instance's constructor overwrites the
	 * values that run uses for all instances.
	 */
	private static String serverIP;
	private static boolean listen = true;
	private static int listenPort;
	private static int outPort;
	private static int repeatCount =0;
	private static byte[] tempDelayed = null;
	
	
	Server server;
	GenericPackagerTestCase genericPackagerTestCase;
	Logger logger = Logger.getLogger(EuronetEchoSimulator.class);
	
	/**
	 * Per-terminal counts of successful transfers, withdrawals and purchases, with their amounts
	 * summed from field 4.
	 */
	private class LimitingData{
		int successfulWithdrawalCuont=0, successfulPurchaseCount=0, successfulTransferCount=0;
		int todayTransferAmount=0 , todayWithdrawalAmount=0, todayPurchaseAmount=0;
	}
	/**
	 * Keyed by String; changeIsoMessage picks the ATM map when field 25 is "02" and the PIN pad
	 * map when it is "03".
	 */
	HashMap<String, LimitingData> ATMLimitData = new HashMap<String, EuronetEchoSimulator.LimitingData>(); 
	HashMap<String, LimitingData> PINPADLimitData = new HashMap<String, EuronetEchoSimulator.LimitingData>();
	/**
	 * Maps a PAN to a status flag; changeIsoMessage consults these after the approval and PIN
	 * steps.
	 */
	HashMap<String, Boolean> lostCards = new HashMap<String, Boolean>();
	HashMap<String, Boolean> closedCards = new HashMap<String, Boolean>();

	/**
	 * Turns a request into its response in place: it sets the response code and other fields by
	 * MTI, then rewrites the MTI.
	 */
	private void changeIsoMessage(ISOMsg isoMsg) throws ISOException {
		/**
		 * cards and accounts that are closed or are stolen
		 */
		lostCards.put("6393471100748081", false);
		closedCards.put("6393471202345839", false);

		
		/**
		 * LImitData of a terminal for checking its transactions limit. 
		 */
		LimitingData limitingData = null;
		HashMap<String, LimitingData> currentLimitData= null; 
		String currentDate ="";
		// Any other field 25 value leaves currentLimitData null.
		if("02".equals(isoMsg.getString(25))){
			currentLimitData= ATMLimitData;
		}else if ("03".equals(isoMsg.getString(25))){
			currentLimitData= PINPADLimitData;
		}
		
		if ("0200".equals(isoMsg.getMTI())) {
			// For a 0200 request, the approval code in field 38 copies the STAN from field 11, and
			// field 39 starts as approved ("00").
			isoMsg.set(38, isoMsg.getString(11));
			isoMsg.set(39, "00");
			isoMsg.set(54, "0102364D0000012399990101364D000001239999");
			// Every 0200 request except processing code 460000 has its field 52 PIN block compared
			// with the block computed for PIN 9876 and the PAN in field 2.
			if(isoMsg.getMTI().equals("0200") && !isoMsg.getValue(3).equals("460000")){
				// if it is withdrawal or purchase
				String pin = MACbk.EncryptPIN("9876", (isoMsg.getString(2)),
						Hex.decode("1B1B1B1B1B1B1B1B"), false);
				
				System.out.println("Received PINBlock:" +isoMsg.getString(52));
				System.out.println("9876     PINBlock:" +pin);
				// A mismatch sets response code 55.
				if(!pin.equals(isoMsg.getString(52))){
					isoMsg.set(39, "55");
				}
				
			}
		
			if(isoMsg.getString(39).startsWith("00")){
				// Field 4 is parsed as an int, so a non-numeric amount throws here; the exception
				// reaches run's catch and no response is sent.
				if(limitingData!=null){
					// if is transfer from transaction
					if(isoMsg.getValue(3).equals("460000") ||isoMsg.getValue(3).equals("400000") ){
						limitingData.successfulTransferCount++;
						limitingData.todayTransferAmount+=Integer.parseInt(isoMsg.getString(4));
					}
					// if is withdrawal from income
					if(isoMsg.getValue(3).equals("010000")){
						limitingData.successfulWithdrawalCuont++;
						limitingData.todayWithdrawalAmount+=Integer.parseInt(isoMsg.getString(4));
					}			
					// if is purchase from account
					if(isoMsg.getValue(3).equals("000000")){
						limitingData.successfulPurchaseCount++;
						limitingData.todayPurchaseAmount+=Integer.parseInt(isoMsg.getString(4));
					}
				}
				if(isoMsg.getValue(3).equals("460000")|| isoMsg.getValue(3).equals("400000" )|| isoMsg.getValue(3).equals("010000")|| isoMsg.getValue(3).equals("000000")){
				}
			}
			
			// Status checks run after the PIN check and override its code. A PAN that is in
			// closedCards gets 43 whatever its flag. A PAN in lostCards gets 41 only when its flag
			// is true.
			String PAN=isoMsg.getString(2);
			// Check if the account was closed
			if(closedCards.containsKey(PAN)&& closedCards.get(PAN))
				isoMsg.set(39, "43");
			// Check if the card or account was stolen
			else
				if(lostCards.containsKey(PAN)&& lostCards.get(PAN))
					isoMsg.set(39, "41");
				else
					if(closedCards.containsKey(PAN))
						isoMsg.set(39, "43");
			
			// Removes these request fields so they are not packed into the response.
			isoMsg.unset(22);
			isoMsg.unset(23);
			isoMsg.unset(26);
			isoMsg.unset(35);
			isoMsg.unset(52);
			
		} else if ("0400".equals(isoMsg.getMTI()) || "0420".equals(isoMsg.getMTI())) {
			// Reversals and reversal advices (0400/0420) are answered with code 00 on both
			// branches of the processing-code test.
			isoMsg.set(54, "00");
			if (isoMsg.getValue(3).equals("470000")) { // Balance Inquiry
														// expectation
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

			// A successful reversal subtracts from the same counters that an approved 0200 adds
			// to.
			if(isoMsg.getString(39).startsWith("00") && limitingData!=null){
					// if is transfer from transaction
					if((isoMsg.getValue(3).equals("460000")) ||isoMsg.getValue(3).equals("400000") ){
						limitingData.successfulTransferCount--;
						limitingData.todayTransferAmount-=Integer.parseInt(isoMsg.getString(4));
					}
					// if is withdrawal from income
					if(isoMsg.getValue(3).equals("010000")){
						limitingData.successfulWithdrawalCuont--;
						limitingData.todayWithdrawalAmount-=Integer.parseInt(isoMsg.getString(4));
					}			
					// if is purchase from account
					if(isoMsg.getValue(3).equals("000000")){
						limitingData.successfulPurchaseCount--;
						limitingData.todayPurchaseAmount-=Integer.parseInt(isoMsg.getString(4));
					}
			}
		} else if ("0100".equals(isoMsg.getMTI())) { // Normal Balance Inquiry
			isoMsg.unset(35);
			// Field 38 is filled from field 11 only when the request lacks it; an existing value
			// is kept.
			if (isoMsg.getValue(38) == null) {
				isoMsg.set(38, isoMsg.getValue(11).toString());
			}
			isoMsg.set(39, "00");
			isoMsg.unset(43);
			isoMsg.unset(48);
			isoMsg.unset(52);
		} else if ("0220".equals(isoMsg.getMTI()) || "0230".equals(isoMsg.getMTI())) {
			isoMsg.set(39, "00");
			isoMsg.unset(42);
		}

		// Any field 55 present is replaced with a fixed value.
		if(isoMsg.hasField(55))
			isoMsg.set(55, "91101234567890123456F0F0");
		if (isoMsg.hasField(90))
			isoMsg.unset(90);
		// This guarantees that every response carries a field 39, for example for MTIs that no
		// branch above handles.
		if (!isoMsg.hasField(39))
			isoMsg.set(39, "00");

		String newMTI;
		// The last two MTI digits are raised to the next response code. Even MTIs add 10 ("0420"
		// gives "04" + "30" = "0430"). Odd MTIs add 9 ("0201" gives "0210").
		if (Integer.parseInt(isoMsg.getMTI()) % 2 != 0) {
			newMTI = isoMsg.getMTI().substring(0, 2)
					+ Integer.toString(Integer.parseInt(isoMsg.getMTI()
							.substring(2)) + 9);
		} else {
			newMTI = isoMsg.getMTI().substring(0, 2)
					+ Integer.toString(Integer.parseInt(isoMsg.getMTI()
							.substring(2)) + 10);
		}
		isoMsg.setMTI(newMTI);
		if(limitingData!=null)
			System.out.println("Date "+currentDate+"\t TERMINAL: "+isoMsg.getString(25)+"\nPurchase:\n\tCount: "+limitingData.successfulPurchaseCount+"\n\tAmount: "+limitingData.todayPurchaseAmount+"\nWithdrawal:\n\tCount: "+limitingData.successfulWithdrawalCuont+"\n\tAmount: "+limitingData.todayWithdrawalAmount+"\nTransfer:\n\tCount: "+limitingData.successfulTransferCount+"\n\tAmount: "+limitingData.todayTransferAmount);
	}

	/**
	 * These parameters set static fields, not instance fields.
	 */
	public EuronetEchoSimulator(String serverip ,int listenport , int outport) {
		serverIP = serverip;
		listenPort = listenport;	
		outPort=outport;
	}
	/**
	 * Reads the port from standard input and uses it as both the listen and out port, then runs
	 * the simulator on its own thread.
	 */
	public static void main(String[] args) {
		Scanner scanner = new Scanner(System.in);
		System.out.println("Please Enter Port: ");
		int serverPort=Integer.parseInt(scanner.next()); 
		String serverIP="192.168.15.14";
		EuronetEchoSimulator simulator = new EuronetEchoSimulator(serverIP,serverPort, serverPort);
		Thread simulatorThread = new Thread(simulator);
		simulatorThread.start();
	}
	public void run() {
		ServerSocket serverSocket = null;
		String definitionFileBinary = "/ir/fennolin/tier1/protocol/paymentscheme/Euronet.xml";
		// Create packager
		GenericPackager genericPackager = null;
		try {
			// The packager definition is loaded from the classpath. Failures here are only
			// printed, and run continues.
			genericPackager = new GenericPackager(this.getClass()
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
			// Blocks until the first client connects.
			inSocket = serverSocket.accept();
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		while (listen) {
			try {
				byte[] recievedMsg = readSocket(inSocket);
				// readSocket returns null on a zero-length header, on disconnect or on a read
				// error, so the simulator drops this client and waits for the next one.
				if (recievedMsg == null) {
					inSocket.close();
					inSocket = serverSocket.accept();
					continue;
				}
				System.out.println("\\\\\\\\\\\\\\nMessage received:"
						+ new String(Hex.encode(recievedMsg)));
				
				// Strips the two-byte length prefix before unpacking.
				byte[] recievedMsgWithOutLen = new byte[recievedMsg.length - 2];
				System.arraycopy(recievedMsg, 2, recievedMsgWithOutLen, 0,
						recievedMsgWithOutLen.length);
				// Create ISO message
				ISOMsg isoMsg = new ISOMsg();
				isoMsg.setPackager(genericPackager);
				// Unpack message
				isoMsg.unpack(recievedMsgWithOutLen);

				// Print received message info
				printIsoMessage("Received ISO message:", isoMsg);

				// Send Response
				changeIsoMessage(isoMsg);

				// Print response info
				printIsoMessage("Sent ISO message:", isoMsg);

				// Pack response message
				byte[] respMsg = isoMsg.pack();

				byte[] respMsgWithLen = new byte[respMsg.length + 2];
				int i = 0;
				int msgLen = respMsg.length;
				// The length becomes two big-endian bytes through a four-digit hex string; for
				// example, 300 bytes gives "012c", which yields the bytes 0x01 and 0x2C.
				String length = Integer.toHexString(msgLen);
				length = StringUtils.leftPad(length, 4, "0");
				respMsgWithLen[i++] = (byte) Integer.parseInt(
						length.substring(0, 2), 16);
				respMsgWithLen[i++] = (byte) Integer.parseInt(
						length.substring(2, 4), 16);

				System.arraycopy(respMsg, 0, respMsgWithLen, 2, respMsg.length);

				// Responses whose MTI is 0220 or 0440 are packed but not written, so a 0210 or
				// 0430 request gets no reply.
				if (!isInvalidRs(isoMsg)) {
					os = inSocket.getOutputStream();
					os.write(respMsgWithLen);
					os.flush();
				}
			} catch (Exception e) {
				// A failure on one message is printed, and the loop reads the next frame from the
				// same socket.
				e.printStackTrace();
			}
		}
	}

	/**
	 * True when the response MTI is 0430; the is* checks that follow test 0410 and 0210 responses,
	 * some also by processing code.
	 */
	private boolean is1420(ISOMsg isoMsg) throws ISOException {
		if (isoMsg.getMTI().equals("0430"))
			return true;
		return false;
	}

	private boolean is1400(ISOMsg isoMsg) throws ISOException {
		if (isoMsg.getMTI().equals("0410"))
			return true;
		return false;
	}

	private boolean is1400470000(ISOMsg isoMsg) throws ISOException {
		if (isoMsg.getMTI().equals("0410") && isoMsg.getValue(3).equals("470000"))
			return true;
		return false;
	}

	private boolean is1400460000(ISOMsg isoMsg) throws ISOException {
		if (isoMsg.getMTI().equals("0410") && isoMsg.getValue(3).equals("460000"))
			return true;
		return false;
	}

	private boolean is1200460000(ISOMsg isoMsg) throws ISOException {
		if (isoMsg.getMTI().equals("0210") && isoMsg.getValue(3).equals("460000"))
			return true;
		return false;
	}

	private boolean is1200470000(ISOMsg isoMsg) throws ISOException {
		if (isoMsg.getMTI().equals("0210") && isoMsg.getValue(3).equals("470000"))
			return true;
		return false;
	}
	
	private boolean is1200(ISOMsg isoMsg) throws ISOException {
		if (isoMsg.getMTI().equals("0210"))
			return true;
		return false;
	}

	private boolean is1200400000(ISOMsg isoMsg) throws ISOException {
		if (isoMsg.getMTI().equals("0210") && isoMsg.getValue(3).equals("400000"))
			return true;
		return false;
	}

	/**
	 * Decides which packed responses run withholds from the client.
	 */
	private boolean isInvalidRs(ISOMsg isoMsg) throws ISOException {
		if (isoMsg.getMTI().equals("0220") || isoMsg.getMTI().equals("0440"))
			return true;
		return false;
	}
	private void printIsoMessage(String title , ISOMsg isoMsg) throws ISOException{
		System.out.println(title);
		// Prints only the fields present, from 0 to 127.
		for (int i = 0; i < 128; i++) {
			if (isoMsg.hasField(i))
				System.out.println("\t\tField " + i + "=\t"
						+ isoMsg.getValue(i).toString());
		}
	}
	public byte[] readSocket(Socket client) {
		byte[] msg = null;
	 
		DataInputStream inStream = null;
		try {
			inStream = new DataInputStream(client.getInputStream());
			 
			// 2-byte big-endian length header
			int b1 = inStream.readUnsignedByte();
			int b2 = inStream.readUnsignedByte();
			// Decodes the big-endian header; for example, bytes 0x01 and 0x2C give a length of
			// 300.
			int len = b1 * 256 + b2;
			// A zero length leaves msg null, so run treats it like a disconnect.
			if (len > 0) {
				byte[] d = new byte[len + 2];
				d[0] = (byte) b1;
				d[1] = (byte) b2;
				int k = 2;
				// readFully blocks until all len bytes arrive. The returned array keeps the two
				// header bytes, which run strips.
				inStream.readFully(d, k, len);
				k += len;
				msg = new byte[k];
				System.arraycopy(d, 0, msg, 0, k);
				logger.info("Message recieved from client:  "+new String(msg) );
				logger.info("binary Message recieved from client:  "+new String(Hex.encode(msg)) );
				

			}
		} catch (Exception e) {
			// End of stream also lands here, because readUnsignedByte throws EOFException, and
			// null is returned.
			logger.error("Exception", e);
		} 
		return msg;

	}

		

		/**
		 * Returns the shared listen flag, which stays true until stopServer is called.
		 */
		public boolean isBStop() {
			return listen;
		}

		/**
		 * Clearing the static flag stops the loop in run only when it next checks the flag, after
		 * the current read returns.
		 */
		public void stopServer() {
			listen = false;
		}
}
