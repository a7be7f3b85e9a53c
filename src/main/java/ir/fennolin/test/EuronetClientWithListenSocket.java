/*
 * Load-test and interactive client for a Euronet-format server. Each thread runs the loop in run:
 * it packs a message from a numbered template through GenericPackagerTestCaseForEuronet, sends it
 * over a new socket, and can then wait for the reply and time it. Outgoing frames are a two-byte
 * length, five 0x1E separators and the packed body, while readSocket reads replies framed by a
 * two-byte length alone. Threads share the static card counter behind getCardNo, which is
 * synchronized so that each pack call gets its own card index. stopServer clears listen, and the
 * loop exits at its next check.
 */
package ir.fennolin.test;

import ir.fennolin.configuration.ConfigurationManager;
import ir.fennolin.util.Util;
import org.bouncycastle.util.encoders.Hex;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.Socket;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

public class EuronetClientWithListenSocket implements Runnable{
	private String serverIP;
	private int serverPort;
	private Socket socket = null;
	private boolean listen = true;
	private String outPutXMLFile = "xmlResived";
	Server server;
	GenericPackagerTestCaseForEuronet genericPackagerTestCase;
	Logger logger = Logger.getLogger(EuronetClientWithListenSocket.class);
	byte[] macKey;
	byte[] pinKey;
	OutputStream os;
	boolean stressTest;
	String msg;
	int numMsgsToSend;
	int id;
	boolean chooseRandom;
	boolean withListen;
	/**
	 * lastId, cardsCount and minLastId are static, so every client thread in the JVM shares one
	 * card sequence; cardsCount is read from CARDS-Count only in random mode.
	 */
	public static int lastId;
	public static int cardsCount;
	public static int minLastId;
	
	public EuronetClientWithListenSocket(int id, String serverIP, int serverPort, byte[] macKey, byte[] pinKey, boolean stressTest, String msg, int numMsgsToSend, boolean chooseRandom, boolean withListen) {

		this.serverIP = serverIP;
		this.serverPort = serverPort;
		this.macKey = macKey;
		this.pinKey = pinKey;
		this.msg = msg;
		this.stressTest = stressTest;
		this.numMsgsToSend = numMsgsToSend;
		this.id = id;
		this.chooseRandom = chooseRandom;
		this.withListen = withListen;
		System.out.println("Thread "+id+" created");
		
	}

	/**
	 * No arguments: one interactive thread. MSG THREADS COUNT [random]: THREADS stress threads,
	 * each sending template MSG COUNT times; random takes the cards from application.xml.
	 */
	public static void main(String[] args) throws Exception {
		String serverIP = System.getProperty("serverIP", "127.0.0.1");
		// Integer.getInteger reads the serverPort system property and falls back to 9000 when it
		// is absent or not a number.
		int serverPort = Integer.getInteger("serverPort", 9000);
		boolean stressTest = args.length > 0;
		boolean chooseRandom = args.length > 3 && "random".equals(args[3]);
		if (chooseRandom)
			cardsCount = ConfigurationManager.getInstance().getConfiguration("application").getInt("CARDS-Count");
		// Interactive mode runs a single prompting thread. Stress mode needs args[1] and args[2]
		// as integers, and both are parsed before the first thread starts.
		int threads = stressTest ? Integer.parseInt(args[1]) : 1;
		for (int id = 0; id < threads; id++) {
			EuronetClientWithListenSocket client = new EuronetClientWithListenSocket(id, serverIP, serverPort, null,
					Hex.decode("1B1B1B1B1B1B1B1B"), stressTest, stressTest ? args[0] : null,
					stressTest ? Integer.parseInt(args[2]) : 1000, chooseRandom, true);
			Thread clientThread = new Thread(client);
			clientThread.start();
		}
	}

	@Override
	public void run() {
		
		String definitionFileBinary = "/ir/fennolin/tier1/protocol/paymentscheme/Euronet.xml";
		
		// Each thread creates its own packager instance from the Euronet field definition.
		genericPackagerTestCase = new GenericPackagerTestCaseForEuronet(definitionFileBinary);
		int ii = 0;
        int max = this.numMsgsToSend;
        System.out.println("Connecting to "+serverIP+" on port "+serverPort);
                // ii counts passes, so at most max messages are sent; in stress mode every pass
                // sends the same template msg.
                while(listen && ii++ < max)
			{
				String msgNo = "";
					try
				    {
					if(stressTest)
					{
						msgNo = msg;
					}else{
						System.out.print("Message number to send?");
						msgNo = Util.readString().trim();
					}
					
				    // A new connection is opened on every pass, even before -1 is checked, and the
				    // finally block closes it.
				    if(stressTest==false)
					{
						System.out.println("IP: "+serverIP+" "+serverPort);
						socket = new Socket(serverIP,serverPort);
	      
					}else{
						socket = new Socket(serverIP,serverPort);
			
					}			        	
	        	
		        	 // With a 10 s read timeout, readSocket returns null if no reply comes in
		        	 // time, and that is logged as no response.
		        	 socket.setSoTimeout(10000);
		        	 os = socket.getOutputStream();
		            if(!"-1".equals(msgNo))
		            {
			             // getCardNo advances the shared card index on every send, whether or not
			             // chooseRandom is set.
			             byte[] respMsg = genericPackagerTestCase.pack(getCardNo(),stressTest,msgNo,"runBinary",pinKey, chooseRandom);
			             byte[] respMsgWithLen = new byte[respMsg.length + 7];
			             
			             int i = 0;
			             // The length counts the five separator bytes and the body but not itself.
			             // For example, a 300-byte body gives 305, hex 131, padded to 0131 and
			             // sent as 0x01 0x31, in a 307-byte frame.
			             int msgLen = respMsg.length+5;
			             
			             String length = Integer.toHexString(msgLen);
			             length = StringUtils.leftPad(length, 4, "0");
			             respMsgWithLen[i++] = (byte) Integer.parseInt(length.substring(0, 2), 16);
			             respMsgWithLen[i++] = (byte) Integer.parseInt(length.substring(2, 4), 16);
			             
			             respMsgWithLen[i++] = 0x1E;// X'1E' Record Separator
			             respMsgWithLen[i++] = 0x1E;//REC SEP
			             respMsgWithLen[i++] = 0x1E;//REC SEP
			             respMsgWithLen[i++] = 0x1E;//REC SEP
			             respMsgWithLen[i++] = 0x1E;//REC SEP
			             
			             System.arraycopy(respMsg, 0, respMsgWithLen, 7, respMsg.length); 
			             System.out.println(new String(respMsgWithLen));
			             os.write(respMsgWithLen);
			             os.flush();
			             
			             if(withListen)
			             {
			        		    System.out.println("Response Routine");
		
			        		    long time = System.currentTimeMillis();
								byte[] recievedMsg = readSocket(socket);
								System.out.println("Response Routine: After readSocket");
								if (recievedMsg != null) {
									byte[] data = null ;
									if(!stressTest)
									{
										// The reply is taken to carry the same seven-byte header
										// as the request, so those bytes are dropped before
										// unPack.
										byte[] recievedMsgWithOutLen = new byte[recievedMsg.length - 7];
										System.arraycopy(recievedMsg, 7, recievedMsgWithOutLen, 0,recievedMsgWithOutLen.length);
										 data = genericPackagerTestCase.unPack(recievedMsgWithOutLen,outPutXMLFile);
										System.out.println("Response: "+(new String(data)));
										
									}
									
									// Stress mode skips unpacking and logs only the thread id,
									// message count and round-trip time.
									if(stressTest)
									{
										System.out.println("Thread id: "+id + " Time to get response for msg("+ii+"): "+(System.currentTimeMillis()-time)+"ms");
									}else{
										System.out.println("Time to get response: "+(System.currentTimeMillis()-time)+"ms" + "\n" +(new String(data)));
									}
								} else {
									logger.info("No response receieved from server");
								}
						        
			             }
						
		             if ((socket != null) && (! socket.isClosed()))
			       		    socket.close();
		             // Both this continue and the one in the catch skip the break, so only -1,
		             // stopServer or running out of messages ends the loop.
		             continue;
                }
		           		}catch(Exception e)
				       {
				           e.printStackTrace();
				           continue;
				       }finally
				       {
				           IOUtils.closeQuietly(socket);
				       }
					break;

			}
                 System.out.println("!!!!After While!!!!");
	}
	
	  /**
	   * Reads a reply whose first two bytes give the length of what follows, big-endian. For
	   * example, 0x01 0x31 means 305 bytes. The result keeps those two bytes. It returns null for a
	   * zero length, or on timeout or any other exception.
	   */
	  public byte[] readSocket(Socket client)  {
			byte[] msg = null;
			DataInputStream  inStream = null;
			
			try {
			inStream = new DataInputStream(client.getInputStream());
				
			
				int b1 =  inStream.readUnsignedByte();
				int b2 = inStream.readUnsignedByte();
				
				int len =  (b1 * 256) + b2 ;
				if (len > 0) {
					byte[] d = new byte[len + 2];
					d[0] = (byte) b1;
					d[1] = (byte) b2;
                   
					int k = 2;
					// Waits for the len bytes that follow the two length bytes.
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
	 * Returns listen, which stays true until stopServer is called.
	 */
	public boolean isBStop() {
		return listen;
	}
	
	public void stopServer() {
		listen = false;
	}
	
	/**
	 * Advances the shared index and wraps it at cardsCount: with cardsCount 3 and minLastId 0,
	 * successive calls return 1, 2, 0, 1, and so on. When cardsCount is 0, as outside random mode,
	 * the index is not reset here and keeps counting up.
	 */
	public static synchronized int getCardNo(){
		
		lastId++;
		if (lastId == cardsCount)
			lastId = minLastId;
		
		return lastId;
	}
}
