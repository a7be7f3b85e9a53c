package ir.fennolin.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ir.fennolin.stubs.EuronetSwitchStandIn;
import ir.fennolin.stubs.ServerStandIn;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Test;

import unnamed.EuronetIssuingSimulator;

/**
 * Each tester started by its main against its stand-in or peer on 127.0.0.1.
 */
public class TestersTest
{
	interface Main
	{
		void main(String[] args) throws Exception;
	}

	@After
	public void clearSettings()
	{
		System.clearProperty("serverIP");
		System.clearProperty("serverPort");
		System.clearProperty("listenPort");
	}

	/**
	 * Interactive: the typed message goes out and its parsed reply, which comes in three parts, is
	 * printed and written to xmlResived.run. Stress: 2 threads send the template 3 times each.
	 */
	static String sendsAndStresses(String family, Main main, String[] typed, String... stress) throws Exception
	{
		int port = Peer.freePort(), proxyPort = Peer.freePort();
		Peer.start(new ServerStandIn(family, port));
		try (Console console = new Console(typed); ServerSocket replyInParts = Peer.splitting(proxyPort, port, false, true))
		{
			System.setProperty("serverPort", String.valueOf(proxyPort));
			main.main(new String[0]);
			String printed = console.await("!!!!After While!!!!", 1);
			String reply = new String(Files.readAllBytes(Paths.get("ir/fennolin/test/xmlResived.run")));
			assertTrue(printed, printed.contains("Response: " + reply));
			assertTrue(reply, reply.contains("<field id=\"39\" value=\"00\"/>"));

			System.setProperty("serverPort", String.valueOf(port));
			main.main(stress);
			printed = console.await("!!!!After While!!!!", 3);
			assertEquals(printed, 6, Console.count(printed, "Time to get response for msg("));
			return reply;
		}
	}

	@Test(timeout = 60000)
	public void nacTester() throws Exception
	{
		String reply = sendsAndStresses("nac", ClientWithListenSocket::main, new String[] { "200", "-1" }, "stress", "2", "3", "random");
		assertTrue(reply.contains("<field id=\"0\" value=\"0210\"/>"));
	}

	@Test(timeout = 60000)
	public void euronetTester() throws Exception
	{
		sendsAndStresses("euronet", EuronetClientWithListenSocket::main, new String[] { "800", "-1" }, "stress", "2", "3", "random");
	}

	@Test(timeout = 60000)
	public void s2mTester() throws Exception
	{
		sendsAndStresses("s2m", ClientWithListenSocketforS2M::main, new String[] { "200", "-1" }, "stress", "2", "3", "random");
	}

	@Test(timeout = 60000)
	public void posdhiTester() throws Exception
	{
		sendsAndStresses("posdhi", ClientWithListenSocketforPOSDHI::main, new String[] { "200", "-1" }, "stress", "2", "3");
	}

	@Test(timeout = 60000)
	public void sopraTesterReversalPromptsReachFields3_11_37() throws Exception
	{
		String reply = sendsAndStresses("sopra", ClientWithListenSocketforSopra::main,
				new String[] { "1420", "010000", "000009", "123412341234", "-1", "", "", "" }, "200", "2", "3");
		assertTrue(reply.contains("<field id=\"0\" value=\"1430\"/>"));
		assertTrue(reply.contains("<field id=\"3\" value=\"010000\"/>"));
		assertTrue(reply.contains("<field id=\"11\" value=\"000009\"/>"));
		assertTrue(reply.contains("<field id=\"37\" value=\"123412341234\"/>"));
	}

	/** The switch's answers come in three parts. */
	@Test(timeout = 60000)
	public void euronetIssuerSendsARequestAndAReversal() throws Exception
	{
		int port = Peer.freePort(), proxyPort = Peer.freePort();
		Peer.start(new EuronetSwitchStandIn("127.0.0.1", proxyPort));
		try (Console console = new Console(String.valueOf(port), "200", "", "420", "500", "1217103000", "000001", "-1", "");
				ServerSocket answersInParts = Peer.splitting(proxyPort, port, true, false))
		{
			EuronetIssuingSimulator.main(new String[0]);
			String printed = console.await("Enter RRN (DE-37) for STIP (if any)?", 2);
			assertTrue(printed.contains("Enter STAN (DE-11) for Reversal (if any)?"));
			String[] replies = printed.split("Recieved Msg without Length:  ");
			assertEquals(3, replies.length);
			assertTrue(replies[1].startsWith("0210"));
			assertTrue(replies[2].startsWith("0430"));
			assertTrue(replies[2].contains("000000000500"));
			assertTrue(replies[2].contains("0100000001121710300058167258167"));
		}
	}

	@Test(timeout = 60000)
	public void ePayTestersPrintTheDecryptedReply() throws Exception
	{
		System.setProperty("serverIP", "127.0.0.1");
		Main[] testers = { EpayTester::main, EpayTester2::main, EpayTester3::main };
		for (int i = 0; i < testers.length; i++)
		{
			Peer.start(new ServerStandIn("epay", 8383 + i));
			try (Console console = new Console("1", "-1"))
			{
				testers[i].main(new String[0]);
				assertTrue(console.printed(), console.printed().contains("<stan>000001</stan>\n<responseCode>00</responseCode></request>"));
			}
		}
	}

	/** Each side's message comes to the other in three parts. */
	@Test(timeout = 60000)
	public void atmTesterAndAtmServerExchangeMessages() throws Exception
	{
		int port = Peer.freePort(), proxyPort = Peer.freePort();
		System.setProperty("listenPort", String.valueOf(port));
		System.setProperty("serverPort", String.valueOf(proxyPort));
		try (Console console = new Console("1", "-1"); ServerSocket inParts = Peer.splitting(proxyPort, port, true, true))
		{
			ATMServer.main(new String[0]);
			console.await("Waiting for connection on port " + port, 1);
			ATMTester.main(new String[0]);
			String printed = console.await("Recieved Msg without Length:  ", 2);
			assertTrue(printed.contains("Recieved Msg without Length:  1\u0000\u001c000\u001c001\u001c1"));
			String sent = new String(Files.readAllBytes(Paths.get("ir/fennolin/test/msgXMLSrc/atmmsg/1"))).toLowerCase();
			assertTrue(console.await("ms\n" + sent, 1) != null);
		}
	}
}
