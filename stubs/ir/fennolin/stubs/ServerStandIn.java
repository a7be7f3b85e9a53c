package ir.fennolin.stubs;

import ir.fennolin.configuration.ConfigurationManager;
import ir.fennolin.nanoswitch.interfaces.protocols.iso8583.base.ISOException;
import ir.fennolin.nanoswitch.interfaces.protocols.iso8583.base.ISOMsg;
import ir.fennolin.nanoswitch.interfaces.protocols.iso8583.packager.GenericPackager;
import ir.fennolin.util.mac.MACbk;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import org.bouncycastle.util.encoders.Hex;

/**
 * STAND-IN for the servers that the testers send to, the payment switch and the ePay server; the
 * real ones are not part of this project. It listens on a port and reads each request in the
 * framing of one tester family.
 * <ul>
 * <li>nac, euronet, s2m, posdhi, sopra: it unpacks the request with the family's definition and
 * answers MTI + 10, field 39 "00", the request's other fields kept, in the same framing with the
 * same header bytes.</li>
 * <li>epay: the request is a 2-byte length and an XML text encrypted with MACbk.EPayEncrypt under
 * the testers' master key (EPAY-MasterKey in application.xml); the answer is that XML with a
 * &lt;responseCode&gt;00&lt;/responseCode&gt; element before its closing root tag, encrypted the same
 * way.</li>
 * </ul>
 * Each answer goes out in one write.
 *
 * Start (from target/classes): java -DlistenPort=9000 -cp ".:../test-classes:../lib/*"
 * ir.fennolin.stubs.ServerStandIn nac|euronet|s2m|posdhi|sopra|epay
 */
public class ServerStandIn implements Runnable
{
	private static final String SCHEME = "/ir/fennolin/tier1/protocol/paymentscheme/";

	private final ServerSocket serverSocket;
	/** The family's definition; null for epay. */
	private final GenericPackager packager;
	/** 4 ASCII digits, else 2 bytes big-endian. */
	private final boolean asciiLength;
	/** Bytes between the length and the message. */
	private final int headerLength;
	/** Header bytes that the length does not count (Sopra's two zero bytes). */
	private final int uncounted;

	public ServerStandIn(String family, int listenPort) throws ISOException, IOException
	{
		String definition;
		switch (family)
		{
		case "nac":
			definition = "NAC.xml";
			asciiLength = false;
			headerLength = 5;
			uncounted = 0;
			break;
		case "euronet":
			definition = "Euronet.xml";
			asciiLength = false;
			headerLength = 5;
			uncounted = 0;
			break;
		case "s2m":
			definition = "S2M87a.xml";
			asciiLength = true;
			headerLength = 18;
			uncounted = 0;
			break;
		case "posdhi":
			definition = "POSDHI.xml";
			asciiLength = false;
			headerLength = 0;
			uncounted = 0;
			break;
		case "sopra":
			definition = "sopra.xml";
			asciiLength = false;
			headerLength = 35;
			uncounted = 2;
			break;
		case "epay":
			definition = null;
			asciiLength = false;
			headerLength = 0;
			uncounted = 0;
			break;
		default:
			throw new IllegalArgumentException("family: nac, euronet, s2m, posdhi, sopra or epay");
		}
		packager = definition == null ? null : new GenericPackager(getClass().getResourceAsStream(SCHEME + definition));
		serverSocket = new ServerSocket(listenPort);
	}

	public static void main(String[] args) throws Exception
	{
		int listenPort = Integer.getInteger("listenPort", 9000);
		Thread standInThread = new Thread(new ServerStandIn(args[0], listenPort));
		standInThread.start();
		System.out.println("Stand-in (" + args[0] + ") listening on port " + listenPort);
	}

	@Override
	public void run()
	{
		try
		{
			while (true)
			{
				Socket socket = serverSocket.accept();
				new Thread(() -> serve(socket)).start();
			}
		} catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	/** Answers the requests of one connection until the tester closes it. */
	private void serve(Socket socket)
	{
		try (Socket client = socket)
		{
			DataInputStream in = new DataInputStream(client.getInputStream());
			while (true)
			{
				int length;
				if (asciiLength)
				{
					byte[] digits = new byte[4];
					in.readFully(digits);
					length = Integer.parseInt(new String(digits));
				} else
					length = in.readUnsignedShort();
				byte[] frame = new byte[length + uncounted];
				in.readFully(frame);
				byte[] request = Arrays.copyOfRange(frame, headerLength, frame.length);
				byte[] answer = packager == null ? ePayAnswer(request) : answer(packager, request);

				ByteArrayOutputStream out = new ByteArrayOutputStream();
				int answerLength = answer.length + headerLength - uncounted;
				if (asciiLength)
					out.write(String.format("%04d", answerLength).getBytes());
				else
					new DataOutputStream(out).writeShort(answerLength);
				out.write(frame, 0, headerLength);
				out.write(answer);
				client.getOutputStream().write(out.toByteArray());
			}
		} catch (EOFException e)
		{
			// the tester closed the connection
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/** The answer to a packed request: MTI + 10 and field 39 "00", every other field kept. */
	static byte[] answer(GenericPackager packager, byte[] request) throws ISOException
	{
		ISOMsg msg = new ISOMsg();
		msg.setPackager(packager);
		msg.unpack(request);
		msg.setMTI(String.format("%04d", Integer.parseInt(msg.getMTI()) + 10));
		msg.set(39, "00");
		System.out.println("Stand-in answers " + msg.getMTI());
		return msg.pack();
	}

	private static byte[] ePayAnswer(byte[] request) throws Exception
	{
		byte[] masterKey = Hex.decode(ConfigurationManager.getInstance().getConfiguration("application").getString("EPAY-MasterKey"));
		String xml = new String(MACbk.EPayDecrypt(request, masterKey), "UTF-8").trim();
		int rootEnd = xml.lastIndexOf("</");
		xml = xml.substring(0, rootEnd) + "<responseCode>00</responseCode>" + xml.substring(rootEnd);
		return MACbk.EPayEncrypt(xml.getBytes("UTF-8"), masterKey);
	}
}
