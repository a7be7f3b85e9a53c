/*
 * Drives each payment-scheme test case through pack and then unPack and reads the XML that unPack
 * returns into an ISOMsg with XMLPackager. That message is compared field by field with the
 * family's template under msgXMLSrc. FAMILIES pairs each template folder with a Family adapter and
 * the message names to try, so one loop covers every scheme. Further tests call the longer pack
 * overloads directly and check what each one writes into the STAN, time, PIN block, RRN and
 * original-data fields.
 */
package ir.fennolin.test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import ir.fennolin.configuration.ConfigurationManager;
import ir.fennolin.nanoswitch.interfaces.protocols.iso8583.base.ISOMsg;
import ir.fennolin.nanoswitch.interfaces.protocols.iso8583.base.XMLPackager;
import ir.fennolin.util.mac.MACbk;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.io.IOUtils;
import org.bouncycastle.util.encoders.Hex;
import org.junit.Test;

/**
 * Every family's message building: templates through pack and unPack, the stress fill-ins and the
 * reversal / STIP overloads.
 */
public class GenericPackagerTestCasesTest
{
	static final String SCHEME = "/ir/fennolin/tier1/protocol/paymentscheme/";

	/**
	 * Narrows each test-case class to one pack and one unPack call, with the "runBinary" argument
	 * and PIN_KEY fixed, so the loops need not know which class they hold.
	 */
	interface Family
	{
		byte[] pack(int id, boolean stressTest, String msg, boolean chooseRandom) throws Exception;

		byte[] unPack(byte[] packed) throws Exception;
	}

	/**
	 * oneLink and s2m both load S2M87a.xml. They differ in what pack does with it: the 420 test
	 * shows only the 1Link class renewing field 37.
	 */
	static final GenericPackagerTestCase nac = new GenericPackagerTestCase(SCHEME + "NAC.xml");
	static final GenericPackagerTestCaseForS2M s2m = new GenericPackagerTestCaseForS2M(SCHEME + "S2M87a.xml");
	static final GenericPackagerTestCaseFor1Link oneLink = new GenericPackagerTestCaseFor1Link(SCHEME + "S2M87a.xml");
	static final GenericPackagerTestCaseForPOSDHI posdhi = new GenericPackagerTestCaseForPOSDHI(SCHEME + "POSDHI.xml");
	static final GenericPackagerTestCaseForEuronet euronet = new GenericPackagerTestCaseForEuronet(SCHEME + "Euronet.xml");
	static final GenericPackagerTestCaseForSopra sopra = new GenericPackagerTestCaseForSopra(SCHEME + "sopra.xml");
	/**
	 * Same bytes as the key inside MACbk.HasinEncryptPIN, so blocks made by that method and by
	 * EncryptPIN under this key agree.
	 */
	static final byte[] PIN_KEY = Hex.decode("1B1B1B1B1B1B1B1B");

	/**
	 * Each row holds the template folder, the adapter and the messages to run. A message name is
	 * also the template file name; for example Euronet with 0120 reads msgXMLSrc/Euronet/0120.xml.
	 */
	static final Object[][] FAMILIES = {
			{ "NAC", (Family) new Family() {
				public byte[] pack(int id, boolean s, String m, boolean r) throws Exception { return nac.pack(id, s, m, "runBinary", PIN_KEY, r); }
				public byte[] unPack(byte[] b) throws Exception { return nac.unPack(b, "xmlResived"); }
			}, new String[] { "200", "800" } },
			{ "s2m", (Family) new Family() {
				public byte[] pack(int id, boolean s, String m, boolean r) throws Exception { return s2m.pack(id, s, m, "runBinary", PIN_KEY, r); }
				public byte[] unPack(byte[] b) throws Exception { return s2m.unPack(b, "xmlResived"); }
			}, new String[] { "200", "800" } },
			{ "onelink", (Family) new Family() {
				public byte[] pack(int id, boolean s, String m, boolean r) throws Exception { return oneLink.pack(id, s, m, "runBinary", PIN_KEY, r); }
				public byte[] unPack(byte[] b) throws Exception { return oneLink.unPack(b, "xmlResived"); }
			}, new String[] { "200", "800", "420" } },
			{ "POSDHI", (Family) new Family() {
				public byte[] pack(int id, boolean s, String m, boolean r) throws Exception { return posdhi.pack(id, s, m, "runBinary", PIN_KEY, r); }
				public byte[] unPack(byte[] b) throws Exception { return posdhi.unPack(b, "xmlResived"); }
			}, new String[] { "200", "800" } },
			{ "Euronet", (Family) new Family() {
				public byte[] pack(int id, boolean s, String m, boolean r) throws Exception { return euronet.pack(id, s, m, "runBinary", PIN_KEY, r); }
				public byte[] unPack(byte[] b) throws Exception { return euronet.unPack(b, "xmlResived"); }
			}, new String[] { "200", "800", "400", "420", "0120" } },
			{ "sopra", (Family) new Family() {
				public byte[] pack(int id, boolean s, String m, boolean r) throws Exception { return sopra.pack(id, s, m, "runBinary", PIN_KEY, r); }
				public byte[] unPack(byte[] b) throws Exception { return sopra.unPack(b, "xmlResived"); }
			}, new String[] { "200", "800", "1420" } } };

	/**
	 * XMLPackager rebuilds binary fields as bytes, so getString shows them as upper-case hex
	 * again, the same form as the template's.
	 */
	static ISOMsg xml(byte[] xml) throws Exception
	{
		ISOMsg m = new ISOMsg();
		m.setPackager(new XMLPackager());
		m.unpack(xml);
		return m;
	}

	static ISOMsg template(String family, String msg) throws Exception
	{
		return xml(IOUtils.toByteArray(GenericPackagerTestCasesTest.class.getResourceAsStream("/ir/fennolin/test/msgXMLSrc/" + family + "/" + msg + ".xml")));
	}

	/** Every field of the template but those listed comes back from the binary form unchanged. */
	static void assertKeeps(ISOMsg template, ISOMsg unpacked, int... renewed) throws Exception
	{
		// Covers fields 0 to 128, across both bitmaps. A field absent on both sides gives null
		// twice and matches; a field present on one side only fails.
		field: for (int i = 0; i <= 128; i++)
		{
			for (int r : renewed)
				if (r == i)
					continue field;
			assertEquals("field " + i, template.getString(i), unpacked.getString(i));
		}
	}

	@Test
	public void everyTemplatePacksAndUnpacksToItsFieldsWithANewStan() throws Exception
	{
		for (Object[] f : FAMILIES)
			for (String msg : (String[]) f[2])
			{
				Family family = (Family) f[1];
				// Id 0, with stress mode and random choice both off; the next test turns them on.
				byte[] unpackedXml = family.unPack(family.pack(0, false, msg, false));
				ISOMsg template = template((String) f[0], msg);
				ISOMsg unpacked = xml(unpackedXml);
				String mti = template.getMTI();
				// Templates with MTI 0400 or 0220 must keep their STAN. Every other message must
				// get a new six-digit one, so field 11 is left out of the comparison and checked
				// for its form instead.
				if (mti.equals("0400") || mti.equals("0220"))
					assertKeeps(template, unpacked);
				else
				{
					assertKeeps(template, unpacked, 11);
					assertTrue(unpacked.getString(11).matches("\\d{6}"));
				}
				// After each round trip the same XML must also sit in
				// ir/fennolin/test/xmlResived.run, resolved against the working directory.
				assertArrayEquals(unpackedXml, Files.readAllBytes(Paths.get("ir/fennolin/test/xmlResived.run")));
			}
	}

	@Test
	public void stressModeEncryptsTheClearPinOrTakesTheConfiguredCard() throws Exception
	{
		// The cached configuration; card 2's track 2, PAN and PIN are read from it to check the
		// stress message.
		Configuration config = ConfigurationManager.getInstance().getConfiguration("application");
		for (Object[] f : FAMILIES)
		{
			Family family = (Family) f[1];
			ISOMsg template = template((String) f[0], "stress");

			// With id 0 and no random choice, field 52 must hold the block of PIN 9876 with the
			// template's own PAN under the test key. Fields 11 and 52 are excluded from the
			// template comparison.
			ISOMsg encrypted = xml(family.unPack(family.pack(0, true, "stress", false)));
			assertKeeps(template, encrypted, 11, 52);
			assertEquals(f[0].toString(), MACbk.HasinEncryptPIN("9876", template.getString(2)), encrypted.getString(52));

			// With id 2 and random choice, the message takes card 2 from the configuration. Its
			// track 2 goes in field 35, the part before '=' in field 2, and the block of that
			// card's configured PIN in field 52.
			ISOMsg card = xml(family.unPack(family.pack(2, true, "stress", true)));
			String track2 = config.getString("CARDS/CARD[@id = '2']/TRACK2");
			assertEquals(track2, card.getString(35));
			assertEquals(track2.split("=")[0], card.getString(2));
			assertEquals(MACbk.EncryptPIN(config.getString("CARDS/CARD[@id = '2']/PIN"), card.getString(2), PIN_KEY, false), card.getString(52));
			// Fields 41 and 42 are trimmed before use. Terminal ids fall in 10000 to 10999 and fix
			// the merchant id; for example terminal 10003 gives 10001 + 2 * 3 = 10007.
			int terminal = Integer.parseInt(card.getString(41).trim());
			assertTrue(terminal >= 10000 && terminal < 11000);
			assertEquals(String.valueOf(10001 + 2 * (terminal - 10000)), card.getString(42).trim());
			assertKeeps(template, card, 2, 11, 35, 41, 42, 52);
		}
		// the reversal / STIP overloads put the block of the card's own PIN (1234) in field 52 too
		String block = MACbk.EncryptPIN("1234", config.getString("CARDS/CARD[@id = '1']/PAN"), PIN_KEY, false);
		// The reversal / STIP overloads take two extra strings, Euronet's six, all empty here.
		// They run with id 1 and random choice on. oneLink, posdhi and euronet are unpacked here
		// with the one-argument unPack.
		assertEquals(block, xml(oneLink.unPack(oneLink.pack(1, true, "stress", "runBinary", PIN_KEY, true, "", ""))).getString(52));
		assertEquals(block, xml(s2m.unPack(s2m.pack(1, true, "stress", "runBinary", PIN_KEY, true, "", ""), "xmlResived")).getString(52));
		assertEquals(block, xml(posdhi.unPack(posdhi.pack(1, true, "stress", "runBinary", PIN_KEY, true, "", ""))).getString(52));
		assertEquals(block, xml(euronet.unPack(euronet.pack(1, true, "stress", "runBinary", PIN_KEY, true, "", "", "", "", "", ""))).getString(52));
	}

	/** S2M, POSDHI and 1Link read onelink/ and stamp the time, renew 11 and build 90 for a 420. */
	@Test
	public void oneLinkOverloadsStampTheTimeAndBuildField90() throws Exception
	{
		// Time 1217103000 and original STAN 000001 go in as the two extra strings. All three
		// families must build the same field 90 from them.
		byte[][] reversals = {
				s2m.unPack(s2m.pack(0, false, "420", "runBinary", PIN_KEY, false, "1217103000", "000001")),
				oneLink.unPack(oneLink.pack(0, false, "420", "runBinary", PIN_KEY, false, "1217103000", "000001")),
				posdhi.unPack(posdhi.pack(0, false, "420", "runBinary", PIN_KEY, false, "1217103000", "000001")) };
		ISOMsg template = template("onelink", "420");
		for (byte[] b : reversals)
		{
			ISOMsg m = xml(b);
			// reversals[1] is the 1Link result, the one of the three whose field 37 differs from
			// the template.
			if (b == reversals[1])
			{
				// 1Link renews the RRN as the new STAN and six more digits
				assertKeeps(template, m, 7, 11, 12, 13, 37, 90);
				assertTrue(m.getString(37).startsWith(m.getString(11)));
			} else
				assertKeeps(template, m, 7, 11, 12, 13, 90);
			// Traced: 0200, then STAN 000001, then six spaces and 1217103000, then six spaces and
			// 1217103000 again.
			assertEquals("0200000001      1217103000      1217103000", m.getString(90));
			// Field 7 holds the new stamp. Its last six characters must equal field 12 and its
			// first four must equal field 13, and it must differ from the template's field 7.
			assertEquals(m.getString(7).substring(4), m.getString(12));
			assertEquals(m.getString(7).substring(0, 4), m.getString(13));
			assertNotEquals(template.getString(7), m.getString(7));
		}
		// A POSDHI 800 gets field 7 but neither 12 nor 13. A 1Link 200 gets 12 and 13 but no field
		// 90.
		ISOMsg echo = xml(posdhi.unPack(posdhi.pack(0, false, "800", "runBinary", PIN_KEY, false, "", "")));
		assertFalse(echo.hasField(12) || echo.hasField(13));
		assertTrue(echo.hasField(7));
		ISOMsg request = xml(oneLink.unPack(oneLink.pack(0, false, "200", "runBinary", PIN_KEY, false, "", "")));
		assertFalse(request.hasField(90));
		assertTrue(request.hasField(12) && request.hasField(13));
	}

	@Test
	public void euronetOverloadKeepsReversalStanAndAppliesItsOverrides() throws Exception
	{
		// Euronet's extra strings after time and STAN set further fields. In this reversal, 500
		// becomes field 4 zero-padded to twelve digits, 000000000500, while the STAN is kept.
		ISOMsg reversal = xml(euronet.unPack(euronet.pack(0, false, "420", "runBinary", PIN_KEY, false, "1217103000", "000001", "500", "", "", "")));
		ISOMsg template = template("Euronet", "420");
		assertKeeps(template, reversal, 4, 7, 12, 13, 90);
		assertEquals("000000000500", reversal.getString(4));
		// Field 90 begins with 0100 where the other families put 0200, then STAN 000001 and the
		// time 1217103000.
		assertEquals("0100000001121710300058167258167", reversal.getString(90).substring(0, 31));
		assertEquals(reversal.getString(7).substring(4), reversal.getString(12));

		// In a 0120, the fourth extra string goes to field 38 and the fifth to field 37.
		ISOMsg advice = xml(euronet.unPack(euronet.pack(0, false, "0120", "runBinary", PIN_KEY, false, "", "", "", "654321", "111111111111", "")));
		assertEquals("654321", advice.getString(38));
		assertEquals("111111111111", advice.getString(37));

		// Field 37 in a 200 is set by the fifth extra string when the sixth is empty. It becomes
		// the STAN plus six more digits when both are empty, and takes the sixth when that is
		// given.
		ISOMsg request = xml(euronet.unPack(euronet.pack(0, false, "200", "runBinary", PIN_KEY, false, "", "", "", "", "111111111111", "")));
		assertEquals("111111111111", request.getString(37));
		assertEquals(template("Euronet", "200").getString(4), request.getString(4));
		request = xml(euronet.unPack(euronet.pack(0, false, "200", "runBinary", PIN_KEY, false, "", "", "", "", "", "")));
		assertTrue(request.getString(37).startsWith(request.getString(11)) && request.getString(37).matches("\\d{12}"));
		request = xml(euronet.unPack(euronet.pack(0, false, "200", "runBinary", PIN_KEY, false, "", "", "", "", "111111111111", "222222222222")));
		assertEquals("222222222222", request.getString(37));
	}

	@Test
	public void sopraOverloadOverridesFields3_11_37AndKeepsOnlyAReversalStan() throws Exception
	{
		// Sopra's extra strings are field 3, the STAN and field 37. In a 1420 all three are
		// applied.
		ISOMsg reversal = xml(sopra.unPack(sopra.pack(0, false, "1420", "runBinary", PIN_KEY, false, "010000", "000009", "123412341234"), "xmlResived"));
		assertKeeps(template("sopra", "1420"), reversal, 3, 11, 37);
		assertEquals("010000", reversal.getString(3));
		assertEquals("000009", reversal.getString(11));
		assertEquals("123412341234", reversal.getString(37));

		// With all three empty, the 1420 template comes back whole, its STAN included.
		ISOMsg kept = xml(sopra.unPack(sopra.pack(0, false, "1420", "runBinary", PIN_KEY, false, "", "", ""), "xmlResived"));
		assertKeeps(template("sopra", "1420"), kept);

		// In a 200 the STAN argument 000009 does not end up in field 11.
		ISOMsg request = xml(sopra.unPack(sopra.pack(0, false, "200", "runBinary", PIN_KEY, false, "", "000009", ""), "xmlResived"));
		assertNotEquals("000009", request.getString(11));
	}
}
