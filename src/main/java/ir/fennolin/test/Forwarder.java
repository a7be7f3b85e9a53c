/*
 * Relays framed messages from an inbound TCP connection to a server. run accepts a connection on
 * listenPort and reads each frame through readSocket. It writes each frame unchanged, length
 * prefix included, over a new outbound connection to serverIP and outPort, which it closes right
 * after. Frames carry a four-digit ASCII decimal length. When readSocket returns null, run closes
 * the inbound connection and accepts the next one. listen is static, so calling stopServer on any
 * instance stops the loop of every forwarder in the JVM.
 */
package ir.fennolin.test;

import ir.fennolin.nanoswitch.interfaces.protocols.iso8583.base.ISOException;
import ir.fennolin.nanoswitch.interfaces.protocols.iso8583.base.ISOMsg;
import ir.fennolin.nanoswitch.interfaces.protocols.iso8583.packager.GenericPackager;
import org.bouncycastle.util.encoders.Hex;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.log4j.Logger;

public class Forwarder implements Runnable {
	private String serverIP;



	private void changeIsoMessage(ISOMsg isoMsg) throws ISOException {



	return;
	}

	private static boolean listen = true;
	private int listenPort;
	private int outPort;
	Server server;
	GenericPackagerTestCase genericPackagerTestCase;
	
	

	Logger logger = Logger.getLogger(Forwarder.class);
	
	public Forwarder(String serverIP, int listenPort, int outPort) {
		super();
		this.serverIP = serverIP;
		this.listenPort = listenPort;
		this.outPort = outPort;
		
	}

	public static void main(String args[])
	{
		// Both forwarders read the same serverIP property, so setting it points both at one host.
		// Without it, each uses its own default address, and each forwards to the same port it
		// listens on.
		Forwarder forwarder = new Forwarder(System.getProperty("serverIP", "192.168.222.1"),41101,41101);
		Thread forwarderThread = new Thread(forwarder);
		forwarderThread.start();
		Forwarder otherForwarder = new Forwarder(System.getProperty("serverIP", "100.100.100.5"),41102,41102);
		forwarderThread = new Thread(otherForwarder);
		forwarderThread.start();
	}
	@Override
	public void run() {
		
		  ServerSocket serverSocket = null;
			
			String definitionFileBinary = "/ir/fennolin/tier1/protocol/iso87/iso87a.xml";
			GenericPackager genericPackager= null;
		try {
			// A failure while loading the packager or binding the port is only printed.
			genericPackager = new GenericPackager(this.getClass().getResourceAsStream(definitionFileBinary));
		    serverSocket = new ServerSocket(listenPort);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
			Socket inSocket =null;
			Socket outSocket =null;
        OutputStream os =null;
		try {
			System.out.println("Simulator ready.");
			inSocket = serverSocket.accept();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		while (listen) {
			try {

					byte[] recievedMsg = readSocket(inSocket);
					// null means the connection ended or the read failed. The loop then closes it
					// and waits for another inbound connection.
					if (recievedMsg != null) {
						
						System.out.println("\\\\\\\\\\\\\\nMessage received:"+new String(Hex.encode(recievedMsg)));
						// Each frame travels over a fresh outbound connection, and nothing is read
						// back from it.
						outSocket =new Socket(serverIP,outPort);
						os = outSocket.getOutputStream();   
						os.write(recievedMsg);
						os.flush();	
						outSocket.close();

					}
					else {
						inSocket.close();
						inSocket = serverSocket.accept();
					}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	



	/**
	 * True when the MTI is 0430.
	 */
	private boolean is1420(ISOMsg isoMsg) throws ISOException {
		
		if (isoMsg.getMTI().equals("0430")) {
			return true;
		}
		return false;
		
	}
	
	private boolean is1400(ISOMsg isoMsg) throws ISOException {
		
		if (isoMsg.getMTI().equals("0410")) {
			return true;
		}
		return false;
		
	}
	/**
	 * True when the MTI is 0410 and field 3, the processing code, equals 470000.
	 */
	private boolean is1400470000(ISOMsg isoMsg) throws ISOException {
		
		if (isoMsg.getMTI().equals("0410") && isoMsg.getValue(3).equals("470000") ) {
			return true;
		}
		return false;
		
	}
	private boolean is1400460000(ISOMsg isoMsg) throws ISOException {
		
		if (isoMsg.getMTI().equals("0410") && isoMsg.getValue(3).equals("460000") ) {
			return true;
		}
		return false;
		
	}
	private boolean is1200460000(ISOMsg isoMsg) throws ISOException {
		
		if (isoMsg.getMTI().equals("0210") && isoMsg.getValue(3).equals("460000") ) {
			return true;
		}
		return false;
		
	}
	private boolean is1200470000(ISOMsg isoMsg) throws ISOException {
		if (isoMsg.getMTI().equals("0210") && isoMsg.getValue(3).equals("470000") ) {
			return true;
		}
		return false;
		
	}
	private boolean is1200(ISOMsg isoMsg) throws ISOException {
		
		if (isoMsg.getMTI().equals("0210") ) {
			return true;
		}
		return false;
		
	}

	private boolean is1200400000(ISOMsg isoMsg) throws ISOException {
		
		if (isoMsg.getMTI().equals("0210") && isoMsg.getValue(3).equals("400000") ) {
			return true;
		}
		return false;
		
	}

	/**
	 * True for MTI 0220 or 0440.
	 */
	private boolean isInvalidRs(ISOMsg isoMsg) throws ISOException {
		
		if (isoMsg.getMTI().equals("0220") || isoMsg.getMTI().equals("0440") ) {
			return true;
		}
		return false;
		
	}
	private void printIsoMessage(String label, ISOMsg isoMsg) throws ISOException {
		System.out.println(label);
		  // Walks field numbers 0 to 127 and prints each field that is present; field 52's value
		  // is cast to byte[] and shown as hex, and the others are shown through toString.
		  for (int i = 0; i < 128; i++) {
			  if (isoMsg.hasField(i)) {
              	if(i == 52)
              		System.out.println("\t\tField " + i + "=\t" + new String(Hex.encode((byte[])isoMsg.getValue(i))));
              	else
              		System.out.println("\t\tField " + i + "=\t" + isoMsg.getValue(i).toString());
              }
          }
	}
	


	public byte[] readSocket(Socket client)  {
		byte[] msg = null;
		DataInputStream  inStream = null;
		
		try {
		   inStream = new DataInputStream(client.getInputStream());

		   // Each length byte is an ASCII digit, and subtracting 48 ('0') gives its value, so
		   // "0305" becomes 0, 3, 0, 5 and len = 305.
		   int b1 =  inStream.readByte() - 48;
			int b2 = inStream.readByte() - 48;
			int b3 =  inStream.readByte()- 48;
			int b4 =  inStream.readByte() - 48;
			
			int len =  (b1 * 1000) + (b2 * 100) + (b3 * 10) + b4 ;
			// A zero len returns null; non-digit bytes can make len negative, which also returns
			// null.
			if (len > 0) {
				byte[] d = new byte[len + 4];
				// Adding 48 back restores the original digits, so the forwarded frame matches the
				// received bytes exactly.
				d[0] = (byte) (b1+48);
				d[1] = (byte) (b2+48);
				d[2] = (byte) (b3+48);
				d[3] = (byte) (b4+48);
               
				int k = 4;
				// Blocks until all len bytes arrive; if the stream ends first, readFully throws
				// and the catch returns null.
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
	
	public boolean isBStop() {
		return listen;
	}
	
	public void stopServer() {
		listen = false;
	}



	
}
