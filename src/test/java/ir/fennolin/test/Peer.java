package ir.fennolin.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import ir.fennolin.nanoswitch.interfaces.protocols.iso8583.base.ISOException;
import ir.fennolin.nanoswitch.interfaces.protocols.iso8583.base.ISOMsg;
import ir.fennolin.nanoswitch.interfaces.protocols.iso8583.packager.GenericPackager;
import ir.fennolin.util.mac.MACbk;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import org.bouncycastle.util.encoders.Hex;

/**
 * The switch's side of the simulators and the forwarder, on 127.0.0.1: free ports, frames of 4
 * ASCII length digits written in one write, answers read back.
 */
public class Peer
{
	public static final String PAN = "6037991100000018";
	/** The card that the simulators hold closed. */
	public static final String CLOSED_PAN = "6393471202345839";

	public static int freePort() throws IOException
	{
		try (ServerSocket s = new ServerSocket(0))
		{
			return s.getLocalPort();
		}
	}

	/** Where a program answers on a new connection; accept and reads give up after 5 s. */
	public static ServerSocket answerPort() throws IOException
	{
		ServerSocket s = new ServerSocket(0);
		s.setSoTimeout(5000);
		return s;
	}

	public static Thread start(Runnable server)
	{
		Thread t = new Thread(server);
		t.setDaemon(true);
		t.start();
		return t;
	}

	/** Connects to 127.0.0.1:port, waiting while the server's thread has not bound it yet. */
	public static Socket connect(int port) throws Exception
	{
		for (int i = 0;; i++)
			try
			{
				Socket s = new Socket("127.0.0.1", port);
				s.setSoTimeout(5000);
				return s;
			} catch (ConnectException e)
			{
				if (i == 50)
					throw e;
				Thread.sleep(100);
			}
	}

	public static void send(Socket s, byte[] body) throws IOException
	{
		s.getOutputStream().write(frame(body));
	}

	public static byte[] frame(byte[] body)
	{
		byte[] frame = new byte[body.length + 4];
		System.arraycopy(String.format("%04d", body.length).getBytes(), 0, frame, 0, 4);
		System.arraycopy(body, 0, frame, 4, body.length);
		return frame;
	}

	/**
	 * Frame a, then frame b in two parts: a and b's first 4 bytes in one write, the rest of b 300 ms
	 * later, as a peer does that sends back to back over a slow link.
	 */
	public static void sendTwo(Socket s, byte[] a, byte[] b) throws Exception
	{
		OutputStream out = s.getOutputStream();
		byte[] first = Arrays.copyOf(a, a.length + 4);
		System.arraycopy(b, 0, first, a.length, 4);
		out.write(first);
		out.flush();
		Thread.sleep(300);
		out.write(b, 4, b.length - 4);
	}

	/**
	 * Relays each connection on listenPort to 127.0.0.1:targetPort, each chunk toward the target
	 * (when toTarget) or back from it (when back) in three writes: its first 4 bytes, then up to its
	 * middle, then the rest, 300 ms apart. A side that ends ends the pair.
	 */
	public static ServerSocket splitting(int listenPort, final int targetPort, final boolean toTarget, final boolean back)
			throws IOException
	{
		final ServerSocket proxy = new ServerSocket(listenPort);
		start(new Runnable()
		{
			public void run()
			{
				try
				{
					while (true)
					{
						Socket near = proxy.accept(), far = connect(targetPort);
						far.setSoTimeout(0);
						start(() -> relay(near, far, toTarget));
						start(() -> relay(far, near, back));
					}
				} catch (Exception e)
				{
					// the test closed the proxy
				}
			}
		});
		return proxy;
	}

	private static void relay(Socket from, Socket to, boolean split)
	{
		try
		{
			byte[] b = new byte[65536];
			for (int n; (n = from.getInputStream().read(b)) > 0;)
			{
				int[] ends = split && n > 4 ? new int[] { 4, (n + 4) / 2, n } : new int[] { n };
				for (int i = 0; i < ends.length; i++)
				{
					if (i > 0)
						Thread.sleep(300);
					to.getOutputStream().write(b, i == 0 ? 0 : ends[i - 1], ends[i] - (i == 0 ? 0 : ends[i - 1]));
				}
			}
		} catch (Exception e)
		{
			// either side closed
		}
		try
		{
			from.close();
			to.close();
		} catch (IOException e)
		{
		}
	}

	/** Reads one frame and returns its body. */
	public static byte[] read(InputStream in) throws IOException
	{
		return in.readNBytes(Integer.parseInt(new String(in.readNBytes(4))));
	}

	/** The body of the frame that comes on the next connection to answers, which then closes. */
	public static byte[] answer(ServerSocket answers) throws IOException
	{
		try (Socket s = answers.accept())
		{
			s.setSoTimeout(5000);
			byte[] body = read(s.getInputStream());
			assertEquals("the answer's connection is closed after it", -1, s.getInputStream().read());
			return body;
		}
	}

	public static ISOMsg unpack(String definition, byte[] body) throws ISOException
	{
		ISOMsg m = new ISOMsg();
		m.setPackager(new GenericPackager(Peer.class.getResourceAsStream(definition)));
		m.unpack(body);
		return m;
	}

	/** A 0200 purchase of the definition's family, its field 52 the block of pin (the simulators': 9876). */
	public static ISOMsg purchase(String definition, String pin) throws ISOException
	{
		ISOMsg m = new ISOMsg();
		m.setMTI("0200");
		m.setPackager(new GenericPackager(Peer.class.getResourceAsStream(definition)));
		m.set(2, PAN);
		m.set(3, "000000");
		m.set(4, "000000010000");
		m.set(11, "123456");
		m.set(35, PAN + "=2812");
		m.set(49, "364");
		m.set(52, Hex.decode(MACbk.EncryptPIN(pin, PAN, Hex.decode("1B1B1B1B1B1B1B1B"), false)));
		return m;
	}

	/** Pairs of field number and value; a null value means the field is absent. */
	public static void assertFields(ISOMsg m, String... pairs)
	{
		for (int i = 0; i < pairs.length; i += 2)
			assertEquals("field " + pairs[i], pairs[i + 1], m.getString(Integer.parseInt(pairs[i])));
	}

	/** After stopServer: closes the open connections, makes one more, and the server's thread ends. */
	public static void endsAfterOneMoreConnection(Thread server, int port, Socket... open) throws Exception
	{
		for (Socket s : open)
			s.close();
		connect(port).close();
		server.join(5000);
		assertFalse("the loop goes on after stopServer", server.isAlive());
	}

	/**
	 * Sends rq (of the definition's family) as a 0210, whose answer (a 0220) is never sent, on one
	 * connection, then as a 0200 on another; the first answer that comes on answers has the fields
	 * given (as in assertFields). Then, on the same connection, rq with a wrong PIN block and rq for
	 * the simulators' closed card go back to back (as in sendTwo): 39 is 55, then 43. Then stops
	 * the simulator.
	 */
	public static void echo(Runnable simulator, Runnable stopServer, int listenPort, ServerSocket answers,
			String definition, ISOMsg rq, String... fields) throws Exception
	{
		Thread t = start(simulator);
		try (Socket first = connect(listenPort))
		{
			rq.setMTI("0210");
			send(first, rq.pack());
		}
		rq.setMTI("0200");
		Socket second = connect(listenPort);
		send(second, rq.pack());
		assertFields(unpack(definition, answer(answers)), fields);
		rq.set(52, Hex.decode(MACbk.EncryptPIN("1111", PAN, Hex.decode("1B1B1B1B1B1B1B1B"), false)));
		byte[] wrongPin = frame(rq.pack());
		rq.set(2, CLOSED_PAN);
		rq.set(35, CLOSED_PAN + "=2812");
		rq.set(52, Hex.decode(MACbk.EncryptPIN("9876", CLOSED_PAN, Hex.decode("1B1B1B1B1B1B1B1B"), false)));
		sendTwo(second, wrongPin, frame(rq.pack()));
		assertEquals("55", unpack(definition, answer(answers)).getString(39));
		assertEquals("43", unpack(definition, answer(answers)).getString(39));
		stopServer.run();
		endsAfterOneMoreConnection(t, listenPort, second);
	}
}
