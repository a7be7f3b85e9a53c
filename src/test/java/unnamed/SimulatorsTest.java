/*
 * Tests the host, Euronet, CMS and HSM simulators over loopback, using Peer for ports, framing and
 * field checks. The host, Euronet and HSM simulators are given one port for both listening and
 * answering, and their answers are read back on the request's own socket. The CMS simulator
 * answers on a new connection to a separate answer port. Euronet frames carry a 2-byte length,
 * built and read by euronetFrame and euronetAnswer, and the HSM simulator takes newline-ended
 * lines. Each test stops its simulator and checks that its thread ends after one more connection.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import ir.fennolin.test.Peer;
import ir.fennolin.nanoswitch.interfaces.protocols.iso8583.base.ISOMsg;
import ir.fennolin.util.mac.MACbk;

import java.io.DataInputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;

import org.bouncycastle.util.encoders.Hex;
import org.junit.Test;

/**
 * The simulators that answer on the same socket, and the CMS one that answers on a new connection;
 * each also reads two requests sent back to back, the second one's body coming later. Each test
 * ends with stopServer (listen is static, so each class is used by one test only).
 */
public class SimulatorsTest
{
	/**
	 * Folder of the payment-scheme definitions used to pack requests and unpack answers.
	 */
	static final String SCHEME = "/ir/fennolin/tier1/protocol/paymentscheme/";

	/** Euronet's frame: a 2-byte big-endian length, then the body. */
	static byte[] euronetFrame(byte[] body)
	{
		// putShort writes big-endian, ByteBuffer's default order, and euronetAnswer reads the
		// length back unsigned, so lengths are meant to stay within 0 to 65535.
		return ByteBuffer.allocate(body.length + 2).putShort((short) body.length).put(body).array();
	}

	static byte[] euronetAnswer(DataInputStream in) throws Exception
	{
		// A length of 0x0123, for example, gives a 291-byte buffer, and readFully waits for all of
		// it or throws EOFException.
		byte[] answer = new byte[in.readUnsignedShort()];
		in.readFully(answer);
		return answer;
	}

	@Test(timeout = 30000)
	public void hostEchoSimulatorAnswersOnTheSameSocket() throws Exception
	{
		int port = Peer.freePort();
		HostEchoSimulator sim = new HostEchoSimulator("127.0.0.1", port, port);
		Thread t = Peer.start(sim);
		ISOMsg rq = Peer.purchase(SCHEME + "isohost.xml", "9876");
		Socket s = Peer.connect(port);
		Peer.send(s, rq.pack());
		Peer.assertFields(Peer.unpack(SCHEME + "isohost.xml", Peer.read(s.getInputStream())), "0", "0210",
				"39", "00", "54", "0102364D0000012399990101364D000001239999", "35", null);
		// The STANs 000002 and 000003 tell the two back-to-back answers apart and show that they
		// come back in order.
		rq.set(11, "000002");
		byte[] second = rq.pack();
		rq.set(11, "000003");
		// The second frame's 4 length digits arrive together with the first frame, so the
		// simulator must not read them as part of the first body.
		Peer.sendTwo(s, Peer.frame(second), Peer.frame(rq.pack()));
		assertEquals("000002", Peer.unpack(SCHEME + "isohost.xml", Peer.read(s.getInputStream())).getString(11));
		assertEquals("000003", Peer.unpack(SCHEME + "isohost.xml", Peer.read(s.getInputStream())).getString(11));
		sim.stopServer();
		Peer.endsAfterOneMoreConnection(t, port, s);
	}

	@Test(timeout = 30000)
	public void euronetEchoSimulatorAnswersOnTheSameSocket() throws Exception
	{
		int port = Peer.freePort();
		EuronetEchoSimulator sim = new EuronetEchoSimulator("127.0.0.1", port, port);
		Thread t = Peer.start(sim);
		ISOMsg rq = Peer.purchase(SCHEME + "Euronet.xml", "9876");
		Socket s = Peer.connect(port);
		// The frame is written directly because Peer.send prefixes 4 ASCII digits, not Euronet's
		// 2-byte length.
		s.getOutputStream().write(euronetFrame(rq.pack()));
		DataInputStream in = new DataInputStream(s.getInputStream());
		Peer.assertFields(Peer.unpack(SCHEME + "Euronet.xml", euronetAnswer(in)), "0", "0210", "38", "123456",
				"39", "00", "54", "0102364D0000012399990101364D000001239999", "35", null, "52", null);
		// a wrong PIN, then the closed card with the right one
		byte[] wrongPin = Peer.purchase(SCHEME + "Euronet.xml", "1111").pack();
		// Only 2 and 52 change for the closed card, and 35 keeps the first PAN, unlike Peer.echo,
		// which also rewrites 35.
		rq.set(2, Peer.CLOSED_PAN);
		rq.set(52, Hex.decode(MACbk.EncryptPIN("9876", Peer.CLOSED_PAN, Hex.decode("1B1B1B1B1B1B1B1B"), false)));
		Peer.sendTwo(s, euronetFrame(wrongPin), euronetFrame(rq.pack()));
		assertEquals("55", Peer.unpack(SCHEME + "Euronet.xml", euronetAnswer(in)).getString(39));
		assertEquals("43", Peer.unpack(SCHEME + "Euronet.xml", euronetAnswer(in)).getString(39));
		sim.stopServer();
		Peer.endsAfterOneMoreConnection(t, port, s);
	}

	@Test(timeout = 30000)
	public void cmsEchoSimulatorMapsIfx2To7WithBalances() throws Exception
	{
		try (ServerSocket answers = Peer.answerPort())
		{
			int in = Peer.freePort();
			CMSEchoSimulator sim = new CMSEchoSimulator("127.0.0.1", in, answers.getLocalPort());
			Thread t = Peer.start(sim);
			Socket s = Peer.connect(in);
			// The expected answer maps ifx 2 to 7, adds rsCode 0, and fills the ledger and
			// available balance fields.
			Peer.send(s, "<msg><ifx>2</ifx></msg>".getBytes("UTF-8"));
			assertEquals("<msg><ifx>7</ifx><rsCode>0</rsCode><balLdgAmt>C50000000</balLdgAmt><balAvbAmt>C50000000</balAvbAmt>"
					+ "<balLdgCurCode>364</balLdgCurCode><balAvbCurCode>364</balAvbCurCode>"
					+ "<balLdgAcctType>0</balLdgAcctType><balAvbAcctType>0</balAvbAcctType></msg>",
					new String(Peer.answer(answers), "UTF-8"));
			// The two back-to-back requests map 73 to 75 and 72 to 74, and their answers arrive on
			// new connections in the order sent.
			Peer.sendTwo(s, Peer.frame("<msg><ifx>73</ifx></msg>".getBytes("UTF-8")), Peer.frame("<msg><ifx>72</ifx></msg>".getBytes("UTF-8")));
			assertEquals("<msg><ifx>75</ifx><rsCode>0</rsCode></msg>", new String(Peer.answer(answers), "UTF-8"));
			assertEquals("<msg><ifx>74</ifx><rsCode>0</rsCode></msg>", new String(Peer.answer(answers), "UTF-8"));
			sim.stopServer();
			Peer.endsAfterOneMoreConnection(t, in, s);
		}
	}

	@Test(timeout = 30000)
	public void hsmEchoSimulatorAnswersEE0602Only() throws Exception
	{
		int port = Peer.freePort();
		HsmEchoSimulator sim = new HsmEchoSimulator("127.0.0.1", port, port);
		Thread t = Peer.start(sim);
		// Because of the 500 ms timeout, both end of stream and a timeout leave first at -1, so
		// either one counts as no answer to a command other than EE0602.
		try (Socket other = Peer.connect(port))
		{
			other.getOutputStream().write("0001NC\n".getBytes());
			other.shutdownOutput();
			other.setSoTimeout(500);
			int first = -1;
			try
			{
				first = other.getInputStream().read();
			} catch (SocketTimeoutException e)
			{
			}
			assertEquals("no answer", -1, first);
		}
		// The expected reply is the first 38 characters of the two lines joined, then a fixed
		// 18-character suffix, 56 characters in all.
		String line1 = "0002EE0602", line2 = "U0123456789ABCDEF0123456789ABCDEF0123";
		Socket s = Peer.connect(port);
		s.getOutputStream().write((line1 + "\n" + line2 + "\n").getBytes());
		// Shutting down output gives the simulator end of stream after the second line, and
		// readNBytes(56) then waits for the whole reply.
		s.shutdownOutput();
		assertEquals((line1 + line2).substring(0, 38) + "004B02160A227FDDE7", new String(s.getInputStream().readNBytes(56)));
		sim.stopServer();
		Peer.endsAfterOneMoreConnection(t, port, s);
	}
}
