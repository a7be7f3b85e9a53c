/*
 * Interactive test client that reads an XML request from a numbered file, encrypts it with a
 * master key from the application configuration, and sends it over a new TCP connection for each
 * message. Every frame in both directions starts with a two-byte big-endian length. main builds
 * the outgoing prefix itself; readSocket parses the reply, and main strips that reply's prefix
 * before decrypting it with the same key. Typing -1 or reaching 1000 messages ends the loop.
 * Because the try wraps the whole loop, any exception outside readSocket ends the whole run.
 */
package ir.fennolin.test;

import ir.fennolin.configuration.ConfigurationManager;
import ir.fennolin.util.Util;
import ir.fennolin.util.mac.MACbk;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.Socket;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.util.encoders.Hex;

public class EpayTester3
{
	public static void main(String[] args) throws Exception
	{
        // The configured value is hex text; Hex.decode turns it into the raw key bytes used by
        // both EPayEncrypt and EPayDecrypt.
        byte[] masterKey = Hex.decode(ConfigurationManager.getInstance().getConfiguration("application").getString("EPAY-MasterKey"));
		Socket socket = null;
		String serverIP = System.getProperty("serverIP", "10.21.12.36");
		 int serverPort = 8385;
           int ii = 0;
           try{
       while(ii++ < 1000)
   	{
   		String msgNo =""; 
			System.out.print("Message number to send?");
			msgNo = Util.readString().trim();
			if ("-1".equals(msgNo))
			{
				break;
			}
			
	        	 socket = new Socket(serverIP,serverPort);
	        	
	        	 // A timeout of 0 makes readSocket wait for the reply with no time limit.
	        	 socket.setSoTimeout(0);
	        	 OutputStream os = socket.getOutputStream();
	            
	            System.out.println("Sending:" +msgNo);
	             // The path is relative to the working directory, so input 5 reads
	             // ir/fennolin/test/msgXMLSrc/epay/5.xml.
	             FileInputStream fis = new FileInputStream("ir/fennolin/test/msgXMLSrc/epay/"+msgNo + ".xml");
		       byte[] xmlMsg = new byte[fis.available()];
		        fis.read(xmlMsg);
		        fis.close();
		        System.out.println(xmlMsg);
	             byte[] bMsgToSend = MACbk.EPayEncrypt(xmlMsg,masterKey);
	             byte[] bMsgToSendWithLen = new byte[bMsgToSend.length + 2];
		             int i = 0;
		             
		             // two-byte big-endian length prefix
		             int msgLen = bMsgToSend.length;      
		             // For a 305-byte encrypted message, 305 / 256 = 1 and 305 % 256 = 49 (0x31),
		             // which gives the prefix 0x01 0x31; a length above 65535 does not fit in
		             // these two bytes.
		             bMsgToSendWithLen[i++] = (byte) (msgLen / 256); 
		             bMsgToSendWithLen[i++] = (byte) (msgLen % 256);
					
		             System.arraycopy(bMsgToSend, 0, bMsgToSendWithLen, 2, bMsgToSend.length);
		             os.write(bMsgToSendWithLen);
		             os.flush();
					 byte[] recievedMsg = readSocket(socket);
					
					if (recievedMsg != null) {
						// readSocket keeps the two length bytes, so they are skipped here before
						// decryption; a null reply, from a zero length or a read error, prints
						// nothing.
						byte[] recievedMsgWithOutLen = new byte[recievedMsg.length - 2];
						System.arraycopy(recievedMsg, 2, recievedMsgWithOutLen, 0,recievedMsgWithOutLen.length);
						System.out.println(new String(MACbk.EPayDecrypt(recievedMsgWithOutLen, masterKey)));
					 
					}
					socket.close();

			}
               if ((socket != null) && (! socket.isClosed()))
       		    socket.close();
               
           }catch(Exception e)
           {
               e.printStackTrace();
               IOUtils.closeQuietly(socket);
           }
	       
		 
	} 
	  /**
	   * Reads a reply framed by a two-byte big-endian length. It returns the frame with the prefix
	   * still in front. It returns null for a zero length, or on any exception, such as the
	   * connection closing before the whole frame has come.
	   */
	  public static byte[] readSocket(Socket client)  {
			byte[] msg = null;
			DataInputStream  inStream = null;
			
			try {
				inStream = new DataInputStream(client.getInputStream());
				
				int b1 =  inStream.readUnsignedByte() ;
				int b2 = inStream.readUnsignedByte();
				int len =  (b1 * 256) + b2 ;
				if (len > 0) {
					byte[] d = new byte[len + 2];
					d[0] = (byte) b1;
					d[1] = (byte) b2;
                   
					int k = 2;
					// Reads the len payload bytes that follow the two prefix bytes, waiting for them.
					inStream.readFully(d, k, len);
					k += len;
				
					msg = new byte[k];
					System.arraycopy(d, 0, msg, 0, k);
		
				}
			} catch (Exception e) {
				e.printStackTrace();
			} 
			
			return msg;
			
		}

}
