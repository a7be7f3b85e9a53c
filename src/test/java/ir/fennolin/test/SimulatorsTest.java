/*
 * Drives the three echo simulators and the forwarder over loopback through Peer's helpers. Each
 * test takes a free listen port and an answer port whose accept and reads give up after 5 s, and
 * passes both to the class under test. Peer.echo runs the sequence that the simulator tests share,
 * so what differs between them is the request they build and the answer fields they expect. The
 * forwarder test checks that two instances keep their traffic apart and that a frame split across
 * writes arrives whole. Every test stops its server and checks that its thread ends.
 */
package ir.fennolin.test;

import static org.junit.Assert.assertArrayEquals;

import ir.fennolin.nanoswitch.interfaces.protocols.iso8583.base.ISOMsg;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import org.junit.Test;

/**
 * Each simulator answers a 0200 on the answer port and nothing for a 0210, and declines a wrong PIN
 * and a closed card; two forwarders relay at once, a frame that comes in parts too. Each test ends
 * with stopServer (listen is static, so each class is used by one test only).
 */
public class SimulatorsTest
{
	/**
	 * Peer.purchase and Peer.unpack load the shetab87a and shaparaka definitions from this
	 * classpath folder.
	 */
	static final String ISO87 = "/ir/fennolin/tier1/protocol/iso87/";

	/**
	 * The 30 s limit covers the whole exchange, while each accept and read in Peer gives up after
	 * 5 s.
	 */
	@Test(timeout = 30000)
	public void echoSimulatorAnswers0200() throws Exception
	{
		try (ServerSocket answers = Peer.answerPort())
		{
			int in = Peer.freePort();
			// The simulator listens on in and sends its answer on a new connection to the answers
			// port, so that port is opened first.
			EchoSimulator sim = new EchoSimulator("127.0.0.1", in, answers.getLocalPort());
			// The expected answer carries in 38 the same 123456 that purchase put in field 11, and
			// a null value asserts that 35 and 52 are absent.
			Peer.echo(sim, sim::stopServer, in, answers, ISO87 + "shetab87a.xml",
					Peer.purchase(ISO87 + "shetab87a.xml", "9876"), "0", "0210",
					"38", "123456", "39", "00", "54", "0102364D0000012399990101364D000001239999", "35", null, "52", null);
		}
	}

	@Test(timeout = 30000)
	public void echoSimulatorShaparakAnswers0200() throws Exception
	{
		try (ServerSocket answers = Peer.answerPort())
		{
			int in = Peer.freePort();
			ISOMsg rq = Peer.purchase(ISO87 + "shaparaka.xml", "9876");
			// Field 100 is set before the call so the answer can be checked to carry it in 33 and
			// to drop it from 100.
			rq.set(100, "581672000");
			EchoSimulatorShaparak sim = new EchoSimulatorShaparak("127.0.0.1", in, answers.getLocalPort());
			Peer.echo(sim, sim::stopServer, in, answers, ISO87 + "shaparaka.xml", rq, "0", "0210", "5", "000000010000", "6", "000000010000",
					"33", "581672000", "38", "123456", "39", "00", "44", "--", "50", "364", "51", "364",
					"54", "0102364C0000012399990101364C000001239999", "64", "00000000", "35", null, "100", null);
		}
	}

	@Test(timeout = 30000)
	public void echoSimulatorShaparakNewAnswers0200() throws Exception
	{
		try (ServerSocket answers = Peer.answerPort())
		{
			int in = Peer.freePort();
			ISOMsg rq = Peer.purchase(ISO87 + "shaparaka.xml", "9876");
			// This is the same request as the previous test, but the expected answer has 9 instead
			// of 6 and no 51, and it asserts 52 absent rather than 100.
			rq.set(100, "581672000");
			EchoSimulatorShaparakNew sim = new EchoSimulatorShaparakNew("127.0.0.1", in, answers.getLocalPort());
			Peer.echo(sim, sim::stopServer, in, answers, ISO87 + "shaparaka.xml", rq, "0", "0210", "5", "000000010000", "9", "00000000",
					"33", "581672000", "38", "123456", "39", "00", "44", "--", "50", "364",
					"54", "0102364D0000012399990101364D000001239999", "64", "00000000", "35", null, "52", null);
		}
	}

	@Test(timeout = 30000)
	public void twoForwardersRelayFramesUnchanged() throws Exception
	{
		try (ServerSocket outA = Peer.answerPort(); ServerSocket outB = Peer.answerPort())
		{
			// Each forwarder gets its own in port and its own answer socket, so crossed traffic
			// would show up as a wrong body.
			int inA = Peer.freePort(), inB = Peer.freePort();
			Forwarder a = new Forwarder("127.0.0.1", inA, outA.getLocalPort());
			Thread ta = Peer.start(a);
			Thread tb = Peer.start(new Forwarder("127.0.0.1", inB, outB.getLocalPort()));
			Socket sa = Peer.connect(inA), sb = Peer.connect(inB);
			// Two rounds on the same connections check that each forwarder keeps its destination
			// for more than one frame.
			for (int i = 0; i < 2; i++)
			{
				Peer.send(sa, ("0800A" + i).getBytes());
				Peer.send(sb, ("0800B" + i).getBytes());
				assertArrayEquals(("0800A" + i).getBytes(), Peer.answer(outA));
				assertArrayEquals(("0800B" + i).getBytes(), Peer.answer(outB));
			}
			// 9999 bytes is the largest body that a 4-digit ASCII length can state, and sendTwo
			// delivers only its length digits with the 0800C frame.
			byte[] longest = new byte[9999];
			Arrays.fill(longest, (byte) 'A');
			Peer.sendTwo(sa, Peer.frame("0800C".getBytes()), Peer.frame(longest));
			assertArrayEquals("0800C".getBytes(), Peer.answer(outA));
			assertArrayEquals(longest, Peer.answer(outA));
			// Only a is stopped, yet tb is also expected to end below, so the stop reaches both
			// instances.
			a.stopServer();
			// Closing the open socket and making one more connection lets the blocked accept
			// return, so the loop can see the stop.
			Peer.endsAfterOneMoreConnection(ta, inA, sa);
			Peer.endsAfterOneMoreConnection(tb, inB, sb);
		}
	}
}
