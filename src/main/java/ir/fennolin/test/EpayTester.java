package ir.fennolin.test;

import ir.fennolin.util.Util;
import ir.fennolin.util.mac.MACbk;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.Socket;

import org.bouncycastle.util.encoders.Hex;

public class EpayTester
{

	public static void main(String[] args)
	{
		 byte[] masterKey =Hex.decode("22C47014FCE06769090E4C3FDAD0C5AE6C675565D7007021");
		Socket socket = null;
		String serverIP = System.getProperty("serverIP", "10.20.12.75");
		int serverPort = 8383;
		int ii = 0 ;
		try
		{
			
			while (ii++ < 1000)
			{
				String msgNo = "";
				System.out.print("Message number to send?");
				msgNo = Util.readString().trim();
				if("-1".equals(msgNo)) break;
				socket = new Socket(serverIP,serverPort);

				socket.setSoTimeout(0);
				OutputStream os = socket.getOutputStream();

				System.out.println("Sending:" + msgNo);
				FileInputStream fis = new FileInputStream("ir/fennolin/test/msgXMLSrc/epay/" + msgNo + ".xml");
				byte[] xmlMsg = new byte[fis.available()];
				fis.read(xmlMsg);
				System.out.println(xmlMsg);
				byte[] bMsgToSend = MACbk.EPayEncrypt(xmlMsg, masterKey);
				byte[] bMsgToSendWithLen = new byte[bMsgToSend.length + 2];
				int msgLen = bMsgToSend.length;
				int i = 0;
				bMsgToSendWithLen[i++] = (byte) ((msgLen) / 256);
				bMsgToSendWithLen[i++] = (byte) (msgLen % 256);
				
				System.arraycopy(bMsgToSend, 0, bMsgToSendWithLen, 2, bMsgToSend.length);
				os.write(bMsgToSendWithLen);

				os.flush();
				
				System.currentTimeMillis();
				byte[] recievedMsg = readSocket(socket);
				if (recievedMsg != null)
				{
					byte[] recievedMsgWithOutLen = new byte[recievedMsg.length - 2];
					System.arraycopy(recievedMsg, 2, recievedMsgWithOutLen, 0, recievedMsgWithOutLen.length);
					System.out.println( new String(MACbk.EPayDecrypt(recievedMsgWithOutLen, masterKey)));
				}

			}

			if (socket != null && !socket.isClosed())
			{
				socket.close();
			}

		} catch (Exception e)
		{

			e.printStackTrace();
		}
	}

	public static byte[] readSocket(Socket client)
	{

		byte[] msg = null;
		DataInputStream inStream = null;
		try
		{

			inStream = new DataInputStream(client.getInputStream());

			int b1 = inStream.readUnsignedByte() ;
			int b2 = inStream.readUnsignedByte() ;
			 
			int len =  b1*256+b2;
			if (inStream.available() > 0)
			{
				byte[] d = new byte[10000];
				d[0] = (byte) (b1 );
				d[1] = (byte) (b2 );
				int k = 2;
				do
				{
					k += inStream.read(d, k, d.length - k);
				} while (len > (k - 2));
				msg = new byte[k];
				System.arraycopy(d, 0, msg, 0, k);
			}

		} catch (Exception e)
		{
			e.printStackTrace();
		}

		return msg;
	}

}
