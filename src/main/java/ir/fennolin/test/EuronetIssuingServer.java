/*
 * Interactive test harness that waits for a TCP connection on listenPort. For each message number
 * typed at the console, it packs a Euronet message, sends it with a two-byte length prefix, reads
 * the framed reply through readSocket and unpacks it. Depending on the number typed, run first
 * asks for reversal or STIP values, which are passed to pack. The client socket is closed after
 * every exchange, so the next pass accepts a new connection. Typing -1 ends the loop and closes
 * both sockets.
 */
package ir.fennolin.test;

import ir.fennolin.util.Util;
import org.bouncycastle.util.encoders.Hex;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.commons.lang.StringUtils;

public class EuronetIssuingServer implements Runnable{
	
	ServerSocket serverSocket  = null;
	private int listenPort;
	private String outPutXMLFile = "xmlResived";
	private boolean listen = true;
	Server server;
	
	byte[] macKey;
	byte[] pinKey;
	OutputStream os;
	boolean stressTest;
	String msg;
	int numMsgsToSend;
	int id;
	boolean chooseRandom;
	boolean withListen;
    
	public static int lastId ;
	public static int cardsCount;
	public static int minLastId;
	
	
	/**
	 * Only listenPort is set; stressTest, chooseRandom and pinKey keep their field defaults unless
	 * assigned directly, and run passes them to pack.
	 */
	public EuronetIssuingServer(int listenPort) {
		super();
		this.listenPort = listenPort;
		
	}



	@Override
	public void run() {


		String definitionFileBinary = "/ir/fennolin/tier1/protocol/paymentscheme/Euronet.xml";
		GenericPackagerTestCaseForEuronet genericPackagerTestCase = new GenericPackagerTestCaseForEuronet(definitionFileBinary);
		
		Socket clientSocket = null;
		
		
		try {
			serverSocket = new ServerSocket(listenPort);
			System.out.println("Waiting for connection on port "+listenPort);
			clientSocket = serverSocket.accept();
			System.out.println("Connection accepted from "+clientSocket.getRemoteSocketAddress()+" on port "+clientSocket.getLocalPort());
			while (listen) {
				try {
					// Each exchange ends with the socket closed, so this waits for the peer to
					// connect again before the next message.
					if(clientSocket==null || clientSocket.isClosed())
					{
						clientSocket = serverSocket.accept();
					}

					String msgNo = "";
					String transDateTimeForRev = "";
					String stanForRev = "";
					String amountForRev = "";
					
					String authIdForSTIP = "";
					String rrnForSTIP = "";
					String rrnForReq = "";
					
						System.out.print("Message number to send?");
						msgNo = Util.readString().trim();
						// 400, or anything starting with 420, asks for the amount, transmission
						// date time and STAN of the transaction to reverse. 0120 asks for an RRN
						// and a value stored as authIdForSTIP. Every other input, -1 included,
						// asks for an RRN.
						if(msgNo.equals("400") || msgNo.startsWith("420"))
						{
							System.out.print("Enter Transaction Amount (DE-4) for Reversal (if any)?");
							amountForRev = Util.readString().trim();
							System.out.print("Enter Transmission Date Time (DE-7) for Reversal (if any)?");
							transDateTimeForRev = Util.readString().trim();
							System.out.print("Enter STAN (DE-11) for Reversal (if any)?");
							stanForRev = Util.readString().trim();
						}
						else if(msgNo.equals("0120"))
						{
							System.out.print("Enter RRN (DE-37) for STIP (if any)?");
							rrnForSTIP = Util.readString().trim();
							System.out.print("Enter STAN (DE-38) for STIP (if any)?");
							authIdForSTIP = Util.readString().trim();
						}
						else
						{
							System.out.print("Enter RRN (DE-37) for STIP (if any)?");
							rrnForReq = Util.readString().trim();
						}
								
						// Reads then wait at most 58 s; on a timeout readSocket returns null.
						clientSocket.setSoTimeout(58000);
						os = clientSocket.getOutputStream();
						
						// The -1 check comes after the prompts, so the operator answers the RRN
						// prompt before the loop ends.
						if("-1".equals(msgNo)){
							break;
						}
						
						// Card index 0 is passed together with the reversal and STIP values; any
						// value the operator left blank is an empty string.
						byte[] respMsg = genericPackagerTestCase.pack(0,stressTest,msgNo,"runBinary",pinKey, chooseRandom, transDateTimeForRev,  stanForRev, amountForRev, authIdForSTIP, rrnForSTIP, rrnForReq);
						
						byte[] respMsgWithLen = new byte[respMsg.length + 2];
						int msgLen = respMsg.length;

						String length = Integer.toHexString(msgLen);

						length = StringUtils.leftPad(length, 4, "0");

						int i = 0;

						// Same big-endian split as the client, but with no separator bytes: a
						// 200-byte body gives hex c8, padded to 00c8 and sent as 0x00 0xC8.
						respMsgWithLen[i++] = (byte) Integer.parseInt(length.substring(0, 2), 16);
						respMsgWithLen[i++] = (byte) Integer.parseInt(length.substring(2, 4), 16);

						System.arraycopy(respMsg, 0, respMsgWithLen, 2, respMsg.length);
						System.out.println(new String(respMsgWithLen));
						os.write(respMsgWithLen);

						byte[] recievedMsg = readSocket(clientSocket);
						
						// readSocket returns the frame with its two length bytes, and they are
						// removed before unPack.
						byte[] recievedMsgWithOutLen = new byte[recievedMsg.length - 2];
						System.arraycopy(recievedMsg, 2, recievedMsgWithOutLen, 0,recievedMsgWithOutLen.length);
						System.out.println("Recieved Msg's Length:  "+recievedMsgWithOutLen.length);
						System.out.println("Recieved Msg without Length:  "+ new String(recievedMsgWithOutLen));
						
						genericPackagerTestCase.unPack(recievedMsgWithOutLen);

                        clientSocket.close();
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			clientSocket.close();
			serverSocket.close();
		} catch (Exception ex) {
			System.out.println("Exception" + ex);
		}

	}
	
	
	/**
	 * Reads a two-byte big-endian length and blocks until that many bytes arrive or the timeout
	 * expires. Closing the socket's input stream also closes the socket.
	 */
	public byte[] readSocket(Socket client) {
		byte[] msg = null;
		DataInputStream inStream = null;

		try {
			inStream = new DataInputStream(client.getInputStream());
			
			int b1 = inStream.readUnsignedByte();
			int b2 = inStream.readUnsignedByte();
			
			int len = (b1 * 256) + b2;

			// There is no zero-length check here, so a prefix of 0 yields just the two prefix
			// bytes.
			byte[] d = new byte[len + 2];
			d[0] = (byte) b1;
			d[1] = (byte) b2;
			
			int k = 2;
			inStream.readFully(d, k, len);
			k += len;

			msg = new byte[k];
			System.arraycopy(d, 0, msg, 0, k);
			System.out.println("Message recieved from client:  " + new String(msg));
			System.out.println("binary Message recieved from client:  " + new String(Hex.encode(msg)));
			
			inStream.close();
			
		} catch (Exception e) {
			System.out.println("Exception" + e);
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
