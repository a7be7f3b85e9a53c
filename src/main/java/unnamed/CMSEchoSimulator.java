/*
 * Runs a test peer that reads length-prefixed XML messages from one TCP connection and sends each
 * reply over a new outbound connection. run() binds listenPort, accepts one client, then loops
 * while the shared listen flag is true. Each frame comes in through readSocket. The reply sets
 * rsCode to 0 and replaces the <ifx> code from a fixed table. For three of those codes it adds
 * balance tags, and it overwrites any iccCardData. The reply is reframed with a four-digit length
 * and sent to serverIP:outPort.
 */
package unnamed;

import ir.fennolin.test.GenericPackagerTestCase;
import ir.fennolin.test.Server;
import org.bouncycastle.util.encoders.Hex;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.log4j.Logger;

public class CMSEchoSimulator implements Runnable{

	private static String serverIP; 
	/**
	 * Static, so stopServer on any instance stops every simulator. The loop checks it only between
	 * messages, so a blocked accept or read delays the stop.
	 */
	private static boolean listen = true;
	private static int listenPort;
	private static int outPort;
	Server server;
	GenericPackagerTestCase genericPackagerTestCase;
	Logger logger = Logger.getLogger(CMSEchoSimulator.class);

	/**
	 * Writes the static fields, so the most recently built instance sets the ports and target host
	 * for all instances.
	 */
	public CMSEchoSimulator (String serverIP,int listenPort, int outPort ){
		CMSEchoSimulator.serverIP = serverIP;
		CMSEchoSimulator.listenPort = listenPort;
		CMSEchoSimulator.outPort = outPort;
	}

	public static void main(String[] args) {
        // Listens on 3516 and replies to port 2516 on the host named by the serverIP system
        // property, or the default host if the property is unset.
        CMSEchoSimulator simulator = new CMSEchoSimulator(System.getProperty("serverIP", "192.168.0.106"),3516,2516);
        Thread simulatorThread = new Thread(simulator);
        simulatorThread.start();
    }

	@Override
	public void run() {
		//start server
		ServerSocket serverSocket = null;
		byte[] recievedMsg ,recievedMsgWithOutLen;
		String recievedMsgWithOutLenStr,receivedMsgStr;
		String responseMsg = "";
		String beforeTag = "",endTag = "",tagValue = null,afterTag=null,beforeRsCode=null;
		int index = 0;
		try {
			serverSocket = new ServerSocket(listenPort);
		} catch (Exception e1) {
			e1.printStackTrace();
		} 
		Socket inSocket = null,outSocket = null;
		OutputStream os = null;
		try {
			System.out.println("Simulator ready.");
			inSocket = serverSocket.accept();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		while(listen){
			try{
				// A null result means the connection ended or a read error; the else branch then
				// closes it and waits for a new incoming connection.
				recievedMsg = readSocket(inSocket);

				if(recievedMsg!=null){
					//Receive Message
					receivedMsgStr = new String(recievedMsg,"UTF-8");
					System.out.println("Message received: "+receivedMsgStr);

					//create response message
					//cut the 4 length characters, then find where the </msg> tag begins
					recievedMsgWithOutLen = new byte[recievedMsg.length - 4];
					System.arraycopy(recievedMsg, 4, recievedMsgWithOutLen, 0, recievedMsgWithOutLen.length);
					recievedMsgWithOutLenStr = new String(recievedMsgWithOutLen,"UTF-8");
					index = recievedMsgWithOutLenStr.indexOf("</msg>");
					beforeTag = recievedMsgWithOutLenStr.substring(0, index);
					endTag = recievedMsgWithOutLenStr.substring(index, recievedMsgWithOutLenStr.length());
					tagValue = null;
					afterTag = null;
					beforeRsCode = null;
					
					//replace or append rsCode with 0
					if( beforeTag.indexOf("<rsCode>") > 0 ) {
						
						index = beforeTag.indexOf("<rsCode>");
						beforeRsCode = beforeTag.substring(0, index);
						tagValue = beforeTag.substring(index+8, beforeTag.indexOf("</rsCode>"));
						afterTag = beforeTag.substring(beforeTag.indexOf("</rsCode>")+9, beforeTag.length());
						responseMsg = beforeRsCode +"<rsCode>0</rsCode>"+afterTag;
					}else{
						responseMsg = beforeTag +"<rsCode>0</rsCode>";
					}

					//find IFX tag
					index = responseMsg.indexOf("<ifx>");
					// The offsets 5 and 6 are the lengths of <ifx> and </ifx>. If <ifx> is
					// missing, substring throws and the message gets no reply.
					beforeTag = responseMsg.substring(0, index);
					tagValue = responseMsg.substring(index+5, responseMsg.indexOf("</ifx>"));
					afterTag = responseMsg.substring(responseMsg.indexOf("</ifx>")+6, responseMsg.length());

					// For example, an incoming 2 becomes 7, and both 18 and 19 become 20. Codes
					// not in the table keep their original text. A non-numeric value makes
					// parseInt throw, and then no reply is sent.
					switch(Integer.parseInt(tagValue)){
					case 2:
						tagValue = "7";
						break;
					case 1:
						tagValue = "3";
						break;
					case 6:
						tagValue = "8";
						break;
					case 72:
						tagValue = "74";
						break;
					case 73:
						tagValue = "75";
						break;
					case 282:
						tagValue = "283";
						break;
					case 290:
						tagValue = "291";
						break;
					case 292:
						tagValue = "293";
						break;
					case 294:
						tagValue = "295";
						break;
					case 296:
						tagValue = "297";
						break;
					case 298:
						tagValue = "299";
						break;
					case 300:
						tagValue = "301";
						break;
					case 302:
						tagValue = "303";
						break;
					case 304:
						tagValue = "305";
						break;
					case 306:
						tagValue = "307";
						break;
					case 308:
						tagValue = "309";
						break;
					case 384:
						tagValue = "385";
						break;
					case 386:
						tagValue = "387";
						break;
					case 18:
						tagValue = "20";
						break;
					case 19:
						tagValue = "20";
						break;
						
					}

					responseMsg = beforeTag +"<ifx>"+tagValue+"</ifx>"+afterTag;

					//Balance Tags
					if(tagValue == "7" || tagValue == "3" || tagValue == "8")
					{
						// These tags are added after the whole body and before </msg>, so they
						// become the last children of the message.
						responseMsg = responseMsg + "<balLdgAmt>C50000000</balLdgAmt>";
						responseMsg = responseMsg + "<balAvbAmt>C50000000</balAvbAmt>";
						responseMsg = responseMsg + "<balLdgCurCode>364</balLdgCurCode>";
						responseMsg = responseMsg + "<balAvbCurCode>364</balAvbCurCode>";
						responseMsg = responseMsg + "<balLdgAcctType>0</balLdgAcctType>";
						responseMsg = responseMsg + "<balAvbAcctType>0</balAvbAcctType>";

					}

					//set icc data
					if(responseMsg.contains("<iccCardData>")){
						// Everything between the first <iccCardData> and the last </iccCardData>
						// is replaced; 13 is the length of the opening tag.
						index = responseMsg.indexOf("<iccCardData>");
						beforeTag = responseMsg.substring(0, index+13);
						afterTag = responseMsg.substring(responseMsg.lastIndexOf("</iccCardData>"), responseMsg.length());
						tagValue = "91081234567890123456";
						responseMsg = beforeTag +tagValue+afterTag;
					}

					//append last tag
					responseMsg = responseMsg + endTag;

					//create message with length 
					byte[] respMsg = responseMsg.getBytes("UTF-8");
					byte[] respMsgWithLen = new byte[respMsg.length + 4]; 
					int msgLen=respMsg.length,i=0;

					// The digits are written as ASCII by adding 48 ('0'). For example, 1234 bytes
					// gives "1234" and 87 bytes gives "0087". Four digits fit lengths up to 9999.
					respMsgWithLen[i++] = (byte) (48+msgLen/1000);
					respMsgWithLen[i++] = (byte) (48+((msgLen%1000)/100));
					respMsgWithLen[i++] = (byte) (48+((msgLen%100)/10));
					respMsgWithLen[i++] = (byte) (48+(msgLen%10));

					//copy Xml message and length to responseMsgWithLen buffer
					System.arraycopy(respMsg, 0, respMsgWithLen, 4,respMsg.length);


					System.out.println("Message Sent: "+responseMsg);
                    
					//send response message
					outSocket = new Socket(serverIP, outPort);
					os = outSocket.getOutputStream();
					os.write(respMsgWithLen);
					os.flush();
					outSocket.close();
				}else{
					inSocket.close();
					inSocket = serverSocket.accept();	

				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns the whole frame with its prefix, for example 46 bytes for prefix "0042". It returns
	 * null when the length is zero, when the prefix has a non-digit, at end of stream, or on any
	 * read error, after logging the error.
	 */
	public byte[] readSocket(Socket client) {

		byte[] msg = null;
		DataInputStream inStream = null;
		int k=0,b1,b2,b3,b4,len;
		byte[] d = null;

		try {
			inStream = new DataInputStream(client.getInputStream());
			
			 b1 = inStream.readByte() - 48;
			 b2 = inStream.readByte() - 48;
			 b3 = inStream.readByte() - 48;
			 b4 = inStream.readByte() - 48;
			 if (!isDigit(b1) || !isDigit(b2) || !isDigit(b3) || !isDigit(b4)) {
				 throw new IOException("Invalid message length prefix");
			 }
			 len = b1 * 1000 + b2 * 100 + b3 * 10 + b4;
			 
			if (len > 0) {
				// The buffer is at least len+4 bytes. Reads stop at len, so a next message stays
				// unread.
				d = new byte[Math.max(10000, len + 4)];
				d[0] = (byte) (b1 + 48);
				d[1] = (byte) (b2 + 48);
				d[2] = (byte) (b3 + 48);
				d[3] = (byte) (b4 + 48);

				k = 4;
				do {
					// Asks only for the bytes still missing, since read may return fewer than
					// requested.
					int n = inStream.read(d, k, len + 4 - k);
					if (n < 0) {
						throw new IOException("Connection closed before the full message was read");
					}
					k += n;
				} while (len > (k - 4));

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

	private static boolean isDigit(int value) {
		return value >= 0 && value <= 9;
	}

	/**
	 * Returns true while the server is still meant to be running.
	 */
	public boolean isBStop() {
		return listen;
	}

	public void stopServer() {
		listen = false;
	}
}
