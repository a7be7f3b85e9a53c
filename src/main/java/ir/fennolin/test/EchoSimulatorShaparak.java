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

/**
 * The Class EchoSimulatorShaparak.
 */
public class EchoSimulatorShaparak implements Runnable {
	
	/** The server ip. */
	private static String serverIP;
	
	/** The listen. */
	private static boolean listen = true;
	
	/** The listen port. */
	private static int listenPort;
	
	/** The out port. */
	private static int outPort;
	
	/** The repeat count. */
	private static int repeatCount = 0;
	
	/** The temp delayed. */
	private static byte[] tempDelayed = null;
	
	/** The server. */
	Server server;
	
	/** The generic packager test case. */
	GenericPackagerTestCase genericPackagerTestCase;
	
	/** The logger. */
	Logger logger = Logger.getLogger(EchoSimulator.class);		
	
	// -- Limiting data --
    /**
     * The Class LimitingData.
     */
    private class LimitingData {
		
		/** The successful withdrawal cuont. */
		int successfulWithdrawalCuont = 0;
		
		/** The successful purchase count. */
		int successfulPurchaseCount = 0;
		
		/** The successful transfer count. */
		int successfulTransferCount = 0;
		
		/** The today transfer amount. */
		int todayTransferAmount = 0;
		
		/** The today withdrawal amount. */
		int todayWithdrawalAmount = 0;
		
		/** The today purchase amount. */
		int todayPurchaseAmount = 0;
	}

	HashMap<String, LimitingData> ATMLimitData = new HashMap<String, LimitingData>();
	HashMap<String, LimitingData> PINPADLimitData = new HashMap<String, LimitingData>();

	HashMap<String, Boolean> lostCards = new HashMap<String, Boolean>();
	HashMap<String, Boolean> closedCards = new HashMap<String, Boolean>();
	
	/**
	 * Change iso message.
	 *
	 * @param isoMsg the iso msg
	 * @throws ISOException the iso exception
	 */
	private void changeIsoMessage(ISOMsg isoMsg) throws ISOException {
		// put cards
		lostCards.put("6393471100748081", false);
		closedCards.put("6393471202345839", false);

		LimitingData l = null;
		HashMap<String, LimitingData> currentLimitData = null;
		String currentDate = "";

		if ("02".equals(isoMsg.getString(25))) {
			currentLimitData = ATMLimitData;
			
		} else if ("03".equals(isoMsg.getString(25))) {
			currentLimitData = PINPADLimitData;
		}
		
		if("0200".equals(isoMsg.getMTI())) {
			isoMsg.set(5, isoMsg.getString(4));
			isoMsg.set(6, isoMsg.getString(4));
			isoMsg.set(33, isoMsg.getString(100));
			isoMsg.set(50, isoMsg.getString(49));
			isoMsg.set(51, isoMsg.getString(49));
			isoMsg.set(38, "123456");
			isoMsg.set(39, "00");
			isoMsg.set(44, "--");
			isoMsg.set(54, "0102364C0000012399990101364C000001239999");
			
			//Check pinblock
			if( isoMsg.getMTI().equals("0200") && !isoMsg.getValue(3).equals("460000") ) {
				String pin = MACbk.EncryptPIN("9876", isoMsg.getString(2), Hex.decode("1B1B1B1B1B1B1B1B"), false);
				System.out.println("Received PINBlock:" + isoMsg.getString(52));
				System.out.println("9876     PINBlock:" + pin);
				if( !pin.equals(isoMsg.getString(52)) ) {
					isoMsg.set(39,  "55");
				}				
			}
			

			if (isoMsg.getString(39).startsWith("00")) {
				if( l != null ) {
					if( isoMsg.getValue(3).equals("460000") || isoMsg.getValue(3).equals("400000") ) {
						l.successfulTransferCount++;
						l.todayTransferAmount += Integer.parseInt(isoMsg.getString(4));
					}
	
					if( isoMsg.getValue(3).equals("010000") ) {
						l.successfulWithdrawalCuont++;
						l.todayWithdrawalAmount += Integer.parseInt(isoMsg.getString(4));
					}
	
					if( isoMsg.getValue(3).equals("000000") ) {
						l.successfulPurchaseCount++;
						l.todayPurchaseAmount += Integer.parseInt(isoMsg.getString(4));
					}
				}
	
				if( isoMsg.getValue(3).equals("460000") || isoMsg.getValue(3).equals("400000") ) {
				} else if( isoMsg.getValue(3).equals("010000") ) {
				} else if( isoMsg.getValue(3).equals("000000") ) {
				}
			}
			
			String PAN = isoMsg.getString(2);
			if( closedCards.containsKey(PAN) && closedCards.get(PAN) == true ) {
				isoMsg.set(39,  "43");
			} else if( lostCards.containsKey(PAN) && lostCards.get(PAN) == true) {
				isoMsg.set(39,  "41");
			} else if( closedCards.containsKey(PAN) ) {
				isoMsg.set(39,  "43");
			} 			
			

			isoMsg.unset(18);
			isoMsg.unset(19);
			isoMsg.unset(22);
			isoMsg.unset(25);
			isoMsg.unset(26);
			isoMsg.unset(35);
			isoMsg.unset(43);
			isoMsg.unset(48);
			isoMsg.unset(100);
		} else if ("0400".equals(isoMsg.getMTI()) || "0420".equals(isoMsg.getMTI())) {
			isoMsg.set(10, "00000000");
			isoMsg.set(33, "581672000");
			isoMsg.set(44, " ");
			if( isoMsg.getString(39).startsWith("00") && l != null ) {
				if( isoMsg.getValue(3).equals("460000") || isoMsg.getValue(3).equals("400000") ) {
					l.successfulTransferCount--;
					l.todayTransferAmount -= Integer.parseInt(isoMsg.getString(4));
				}
	
				if( isoMsg.getValue(3).equals("010000") ) {
					l.successfulWithdrawalCuont--;
					l.todayWithdrawalAmount -= Integer.parseInt(isoMsg.getString(4));
				}
	
				if( isoMsg.getValue(3).equals("000000") ) {
					l.successfulPurchaseCount--;
					l.todayPurchaseAmount -= Integer.parseInt(isoMsg.getString(4));
				}
			}
			isoMsg.unset(48);
			isoMsg.unset(90);
			isoMsg.unset(100);
		} else if ("0100".equals(isoMsg.getMTI())) {
			isoMsg.set(15, "0617");
			isoMsg.set(38, "");
			isoMsg.set(39, "00");
			isoMsg.set(102, "00");
			
			isoMsg.unset(25);
			isoMsg.unset(42);
			isoMsg.unset(48);
		} else if ("0220".equals(isoMsg.getMTI())) {
			isoMsg.unset(6);
			isoMsg.set(9, "00000000");
			isoMsg.unset(17);
			isoMsg.unset(18);
			isoMsg.unset(19);
			isoMsg.set(33, isoMsg.getString(100));
			isoMsg.set(39, "00");
			isoMsg.unset(43);
			isoMsg.set(44, "--");
			isoMsg.unset(43);
			isoMsg.set(54, "0102364C0000012399990101364C000001239999");
			isoMsg.unset(100);
		}
		if (!"0200".equals(isoMsg.getMTI()))
			isoMsg.set(39, "00");
		String newMTI = (isoMsg.getMTI().substring(0, 2))
				+ Integer.toString(Integer.parseInt(isoMsg.getMTI().substring(2)) + 10);
		isoMsg.setMTI(newMTI);

		if (isoMsg.getMaxField() > 64) {
			isoMsg.set(128, "00000000");
		}
		else{
			isoMsg.set(64, "00000000");
		}
		
		if( l != null ) {
			System.out.println("Date " + currentDate + "\t TERMINAL: " + isoMsg.getString(25) + "\n" +
					"Purchase:\n" +
					"\tCount: " + l.successfulPurchaseCount + "\n" +
					"\tAmount: " + l.todayPurchaseAmount + "\n" +
					"Withdrawal:\n" +
					"\tCount: " + l.successfulWithdrawalCuont + "\n" +
					"\tAmount: " + l.todayWithdrawalAmount + "\n" +
					"Transfer:\n" +
					"\tCount: " + l.successfulTransferCount + "\n" +
					"\tAmount: " + l.todayTransferAmount );			
		}
		
		
		if (!"0210".equals(isoMsg.getMTI()))
			isoMsg.set(39, "00");

	}
	
	/**
	 * Instantiates a new echo simulator.
	 *
	 * @param serverIP : this server address to send a received message to this address
	 * @param listenPort : the port number to receive data
	 * @param outPort : the port number to send data
	 */
	public EchoSimulatorShaparak(String serverIP, int listenPort, int outPort) {
		EchoSimulatorShaparak.serverIP = serverIP;
		EchoSimulatorShaparak.listenPort = listenPort;
		EchoSimulatorShaparak.outPort = outPort;
	}
	
	/**
	 * The main method.
	 *
	 * @param args the arguments
	 */
	public static void main(String[] args) {
		EchoSimulatorShaparak simulator = new EchoSimulatorShaparak(System.getProperty("serverIP", "10.20.12.36"), 61801, 61802);
		Thread simulatorThread = new Thread(simulator);
		simulatorThread.start();

	}

	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {
		ServerSocket serverSocket = null;
		String definitionFileBinary = "/ir/fennolin/tier1/protocol/iso87/shaparaka.xml";
		GenericPackager genericPackager = null;
		try {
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
					ISOMsg isoMsg = new ISOMsg();
					byte[] recievedMsgWithOutLen = new byte[recievedMsg.length - 4];
					System.arraycopy(recievedMsg, 4, recievedMsgWithOutLen, 0,
							recievedMsgWithOutLen.length);
					isoMsg.setPackager(genericPackager);
					isoMsg.unpack(recievedMsgWithOutLen);
					printIsoMessage("Received ISO message:", isoMsg);
					changeIsoMessage(isoMsg);
					printIsoMessage("Sent ISO message:", isoMsg);
					byte[] respMsg = isoMsg.pack();
					int msgLen = respMsg.length;
					int i = 0;
					byte[] respMsgWithLen = new byte[respMsg.length + 4];
					MACbk.shetabMac(respMsg, Hex.decode("1B1B1B1B1B1B1B1B"));
					respMsgWithLen[i++] = (byte) (48 + (msgLen / 1000));
					respMsgWithLen[i++] = (byte) (48 + ((msgLen % 1000) / 100));
					respMsgWithLen[i++] = (byte) (48 + ((msgLen % 100) / 10));
					respMsgWithLen[i++] = (byte) (48 + (msgLen % 10));
					System.arraycopy(respMsg, 0, respMsgWithLen, 4,
							respMsg.length);
					
					if(!isInvalidRs(isoMsg)){
						outSocket = new Socket(serverIP, outPort);
						os = outSocket.getOutputStream();
						os.write(respMsgWithLen);
						os.flush();
						outSocket.close();
					}
					
				} else {
					inSocket.close();
					inSocket = serverSocket.accept();
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}
	
	/**
	 * Checks if is1420.
	 *
	 * @param isoMsg the iso msg
	 * @return true, if is1420
	 * @throws ISOException the iso exception
	 */
	private boolean is1420(ISOMsg isoMsg) throws ISOException {
		if (isoMsg.getMTI().equals("0430")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Checks if is1400.
	 *
	 * @param isoMsg the iso msg
	 * @return true, if is1400
	 * @throws ISOException the iso exception
	 */
	private boolean is1400(ISOMsg isoMsg) throws ISOException {
		if (isoMsg.getMTI().equals("0410")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Checks if is1400470000.
	 *
	 * @param isoMsg the iso msg
	 * @return true, if is1400470000
	 * @throws ISOException the iso exception
	 */
	private boolean is1400470000(ISOMsg isoMsg) throws ISOException {
		if (isoMsg.getMTI().equals("0410") && isoMsg.getValue(3).equals("470000")) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Checks if is1400460000.
	 *
	 * @param isoMsg the iso msg
	 * @return true, if is1400460000
	 * @throws ISOException the iso exception
	 */
	private boolean is1400460000(ISOMsg isoMsg) throws ISOException {
		if (isoMsg.getMTI().equals("0410") && isoMsg.getValue(3).equals("460000")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Checks if is1200460000.
	 *
	 * @param isoMsg the iso msg
	 * @return true, if is1200460000
	 * @throws ISOException the iso exception
	 */
	private boolean is1200460000(ISOMsg isoMsg) throws ISOException {
		if (isoMsg.getMTI().equals("0210") && isoMsg.getValue(3).equals("460000")) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Checks if is1200470000.
	 *
	 * @param isoMsg the iso msg
	 * @return true, if is1200470000
	 * @throws ISOException the iso exception
	 */
	private boolean is1200470000(ISOMsg isoMsg) throws ISOException {
		if (isoMsg.getMTI().equals("0210") && isoMsg.getValue(3).equals("470000")) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Checks if is1200.
	 *
	 * @param isoMsg the iso msg
	 * @return true, if is1200
	 * @throws ISOException the iso exception
	 */
	private boolean is1200(ISOMsg isoMsg) throws ISOException {
		if (isoMsg.getMTI().equals("0210")) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Checks if is1200400000.
	 *
	 * @param isoMsg the iso msg
	 * @return true, if is1200400000
	 * @throws ISOException the iso exception
	 */
	private boolean is1200400000(ISOMsg isoMsg) throws ISOException {
		if (isoMsg.getMTI().equals("0210") && isoMsg.getValue(3).equals("400000")) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Checks if is invalid rs.
	 *
	 * @param isoMsg the iso msg
	 * @return true, if is invalid rs
	 * @throws ISOException the iso exception
	 */
	private boolean isInvalidRs(ISOMsg isoMsg) throws ISOException {
		if( isoMsg.getMTI().equals("0220") || isoMsg.getMTI().equals("0440") ) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Prints the iso message.
	 *
	 * @param title the title
	 * @param isoMsg the iso msg
	 * @throws ISOException the iso exception
	 */
	private void printIsoMessage(String title, ISOMsg isoMsg)
			throws ISOException {
		System.out.println(title);
		for (int i = 0; i < 128; i++) {
			if (isoMsg.hasField(i)) {

				if (i == 52) {
					System.out.println("\t\tField "
							+ i
							+ "=\t"
							+ new String(Hex.encode((byte[]) isoMsg
									.getValue(i))));
				} else {
					System.out.println("\t\tField " + i + "=\t"
							+ isoMsg.getValue(i).toString());
				}
			}
		}
	}

	/**
	 * Read socket.
	 *
	 * @param client the client
	 * @return the byte[]
	 */
	public byte[] readSocket(Socket client) {
		byte[] msg = null;
		DataInputStream inStream = null;
		try {
			inStream = new DataInputStream(client.getInputStream());
			int b1 = inStream.readByte() - 48;
			int b2 = inStream.readByte() - 48;
			int b3 = inStream.readByte() - 48;
			int b4 = inStream.readByte() - 48;
			int len = b1 * 1000 + b2 * 100 + b3 * 10 + b4;
			if (len > 0) {
				byte[] d = new byte[len + 4];
				d[0] = (byte) (b1 + 48);
				d[1] = (byte) (b2 + 48);
				d[2] = (byte) (b3 + 48);
				d[3] = (byte) (b4 + 48);
				int k = 4;
				inStream.readFully(d, k, len);
				k = k + len;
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
	 * Checks if is b stop.
	 *
	 * @return true, if is b stop
	 */
	public boolean isBStop() {
		return listen;
	}

	/**
	 * Stop server.
	 */
	public void stopServer() {
		listen = false;
	}

}
