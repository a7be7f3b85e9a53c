/*
 * Builds ISO 8583 test messages from XML templates on the classpath and converts them between an
 * XML form and the binary layout of a GenericPackager definition. Each getMsg overload loads a
 * template through the XMLPackager and can rewrite card, PIN block, terminal and trace fields from
 * the "application" configuration. It then packs once as a check. The public pack methods switch
 * that same ISOMsg to the generic packager to emit bytes, while unPack runs the reverse path: it
 * parses binary with the generic packager and re-packs the result as XML. Both packagers are built
 * once in the constructor and shared by every method.
 */
package ir.fennolin.test;

import ir.fennolin.configuration.ConfigurationManager;
import ir.fennolin.nanoswitch.interfaces.protocols.iso8583.base.ISOBinaryField;
import ir.fennolin.nanoswitch.interfaces.protocols.iso8583.base.ISOException;
import ir.fennolin.nanoswitch.interfaces.protocols.iso8583.base.ISOMsg;
import ir.fennolin.nanoswitch.interfaces.protocols.iso8583.base.ISOPackager;
import ir.fennolin.nanoswitch.interfaces.protocols.iso8583.base.ISOUtil;
import ir.fennolin.nanoswitch.interfaces.protocols.iso8583.base.XMLPackager;
import ir.fennolin.nanoswitch.interfaces.protocols.iso8583.packager.GenericPackager;
import org.bouncycastle.util.encoders.Hex;
import ir.fennolin.util.mac.MAC;
import ir.fennolin.util.mac.MACbk;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

public class GenericPackagerTestCaseForS2M{

    /**
     * Used in two ways: with a leading "/" as a classpath resource prefix in getMsg, and as a path
     * relative to the working directory in getImage and writeImage.
     */
    public static final String PREFIX = "ir/fennolin/test/";
    private XMLPackager xmlPackager;
    private GenericPackager genericPackager;
    private Logger logger = Logger.getLogger(GenericPackagerTestCaseForS2M.class);

    /**
     * The definition path is resolved by getResourceAsStream relative to this class's package
     * unless it starts with "/". Exceptions are printed and swallowed. If the GenericPackager
     * constructor throws, xmlPackager is never assigned either, so both fields remain null.
     */
    public GenericPackagerTestCaseForS2M(String definitionFileBinary) {
        super();
        try {
            this.genericPackager = new GenericPackager(getClass().getResourceAsStream(definitionFileBinary));
            this.xmlPackager = new XMLPackager();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads "/ir/fennolin/test/msgXMLSrc/s2m/<message>.xml" and returns the message still bound to
     * the XMLPackager, so callers must set another packager before packing to a wire format.
     */
    private ISOMsg getMsg(int id, boolean StressTest, String message, byte[] pinKey, boolean chooseRandom) throws Exception {
        InputStream is = getClass().getResourceAsStream("/" + PREFIX + "msgXMLSrc/s2m/" + message + ".xml");
        byte[] b = IOUtils.toByteArray(is);
        is.close();

        ISOMsg m = new ISOMsg();
        m.setPackager(xmlPackager);
        m.unpack(b);

        //Choosing a random card for 0200 msgs.
        if( Integer.parseInt(m.getMTI())==200 && chooseRandom)
        {
	        Configuration config = ConfigurationManager.getInstance().getConfiguration("application");

	        // Choosing a card...
	        int cardsCount = config.getInt("CARDS-Count");
	        Random rnd = new Random();
	        int rndCardId = rnd.nextInt(cardsCount);
	        // nextInt(cardsCount) draws 0 to cardsCount-1, so CARDS-Count must be positive or
	        // nextInt throws IllegalArgumentException. A draw of 3 gives the key "CARDS/CARD[@id =
	        // '3']/PAN".
	        String queryString = "CARDS/CARD[@id = '" + rndCardId + "']";
	        String CARD_PAN = config.getString(queryString + "/PAN");
	        String CARD_PIN = config.getString(queryString + "/PIN");

	        // Choosing a POS...
	        int POSCount = config.getInt("POS-Count");
	        int rndPOSId = rnd.nextInt(POSCount);
	        queryString = "POSGROUP/POS[@id = '" + rndPOSId + "']";
	        String POS_ID = config.getString(queryString + "/ID");
	        String POS_CODE = config.getString(queryString + "/CODE");
	        String POS_MERCHANT = config.getString(queryString + "/MERCHANT");


	        String track2= m.getString(35);
	        CARD_PAN = track2.split("=")[1];
        }
        // Fill-in some values for stress test
        if (StressTest)
        {
        	if(StressTest && !chooseRandom){
                // The template must carry field 52 and PAN field 2 as strings.
                // MACbk.HasinEncryptPIN returns hex text, which Hex.decode turns into raw bytes
                // for the binary field.
                m.set(new ISOBinaryField(52, Hex.decode(MACbk.HasinEncryptPIN(m.getString(52), m.getString(2)))));
                // The trace number is the current millisecond clock modulo 1000000 and is not
                // zero-padded: a clock ending in 004512 gives "4512".
                m.set(11, Long.toString(Calendar.getInstance().getTimeInMillis() % 1000000));
        	}
        	else if(StressTest && chooseRandom){
				Configuration config = ConfigurationManager
						.getInstance().getConfiguration("application");
		
				// Choosing a card...
				Random rnd = new Random();
				// This draw of 0 to 999 feeds only fields 41 and 42 below. The card itself comes
				// from the id argument, so a CARDS/CARD entry with that id must exist.
				int rndCardId = rnd.nextInt(1000);
				String queryString = "CARDS/CARD[@id = '" + id + "']";
				String CARD_PIN = config.getString(queryString + "/PIN");
				String track2= config.getString(queryString + "/TRACK2");
				// The PAN is the TRACK2 text before the first "=", for example "1111=2222" gives
				// "1111". The PIN block below is derived from this PAN.
				String CARD_PAN = track2.split("=")[0];
	            String authPIN = MAC.EncryptPIN(CARD_PIN, CARD_PAN, pinKey, false);
	
				System.out.println(authPIN);
	            // Field 52 comes from authPIN, the block of this card's PIN.
	            m.set(new ISOBinaryField(52, ISOUtil.hex2byte(authPIN)));
				m.set(2, CARD_PAN);
				m.set(35, track2);
				// With a draw of 7, field 41 becomes "10007" and field 42 "10015". Across the draw
				// range, field 41 spans 10000 to 10999 and field 42 the odd numbers 10001 to
				// 11999.
				m.set(41, String.valueOf(10000+rndCardId));
				m.set(42, String.valueOf(10001+2*rndCardId));
	
			}

        }

            // The MTI is parsed as an integer, so "0400" compares as 400. This runs after the
            // stress-test block, so for every MTI other than 400 and 220 it replaces the
            // clock-based trace number. DecimalFormat pads to six digits: a random value of 0.001
            // gives 999.999, which rounds to "001000".
            if((Integer.parseInt(m.getMTI()) != 400)&&(Integer.parseInt(m.getMTI()) != 220)) {
                   java.text.NumberFormat formatter = new java.text.DecimalFormat("000000");
                   String s = formatter.format(Math.random() * 999999);
                   m.set(11, s);
        }

        // Packing through the XMLPackager makes any field left unpackable by the template or the
        // steps above throw here, before the caller switches packagers. The bytes themselves are
        // discarded.
        b = m.pack();//always for checking the validity of messages
        return m;
    }
    
    // some messages need some additional information
    private ISOMsg getMsg(int id, boolean StressTest, String message, byte[] pinKey, boolean chooseRandom, String transDateTimeForRev, String stanForRev) throws Exception {
        // Runs the same card, PIN and trace steps as the five-argument overload, but reads
        // templates from msgXMLSrc/onelink. It also adds date and time fields, a header, reversal
        // data and network-message adjustments.
        InputStream is = getClass().getResourceAsStream("/" + PREFIX + "msgXMLSrc/onelink/" + message + ".xml");
        byte[] b = IOUtils.toByteArray(is);
        is.close();

        ISOMsg m = new ISOMsg();
        m.setPackager(xmlPackager);
        m.unpack(b);

        //Choosing a random card for 0200 msgs.
        if( Integer.parseInt(m.getMTI())==200 && chooseRandom)
        {
	        Configuration config = ConfigurationManager.getInstance().getConfiguration("application");

	        // Choosing a card...
	        int cardsCount = config.getInt("CARDS-Count");
	        Random rnd = new Random();
	        int rndCardId = rnd.nextInt(cardsCount);
	        String queryString = "CARDS/CARD[@id = '" + rndCardId + "']";
	        String CARD_PAN = config.getString(queryString + "/PAN");
	        String CARD_PIN = config.getString(queryString + "/PIN");

	        // Choosing a POS...
	        int POSCount = config.getInt("POS-Count");
	        int rndPOSId = rnd.nextInt(POSCount);
	        queryString = "POSGROUP/POS[@id = '" + rndPOSId + "']";
	        String POS_ID = config.getString(queryString + "/ID");
	        String POS_CODE = config.getString(queryString + "/CODE");
	        String POS_MERCHANT = config.getString(queryString + "/MERCHANT");


	        String track2= m.getString(35);
	        CARD_PAN = track2.split("=")[1];
        }
        // Fill-in some values for stress test
        if (StressTest)
        {
        	if(StressTest && !chooseRandom){
                m.set(new ISOBinaryField(52, Hex.decode(MACbk.HasinEncryptPIN(m.getString(52), m.getString(2)))));
                m.set(11, Long.toString(Calendar.getInstance().getTimeInMillis() % 1000000));
        	}
        	else if(StressTest && chooseRandom){
				Configuration config = ConfigurationManager
					.getInstance().getConfiguration("application");
		
				// Choosing a card...
				Random rnd = new Random();
				int rndCardId = rnd.nextInt(1000);
				String queryString = "CARDS/CARD[@id = '" + id + "']";
				String CARD_PIN = config.getString(queryString + "/PIN");
				String track2= config.getString(queryString + "/TRACK2");
				String CARD_PAN = track2.split("=")[0];
		        String authPIN = MAC.EncryptPIN(CARD_PIN, CARD_PAN, pinKey, false);
		
				System.out.println(authPIN);
		        m.set(new ISOBinaryField(52, ISOUtil.hex2byte(authPIN)));
				m.set(2, CARD_PAN);
				m.set(35, track2);
				m.set(41, String.valueOf(10000+rndCardId));
				m.set(42, String.valueOf(10001+2*rndCardId));

			}

        }
        
        //get the current date-time
        SimpleDateFormat sdf = new SimpleDateFormat("MMddHHmmss");
        // A single Date instance feeds fields 7, 12 and 13, so all three describe the same instant
        // even if a second boundary passes between the format calls.
        Date now = new Date();
        String strDate = sdf.format(now);
        m.set(7, strDate);
        
        sdf = new SimpleDateFormat("HHmmss");
        strDate = sdf.format(now);
        m.set(12, strDate);
        
        sdf = new SimpleDateFormat("MMdd");
        strDate = sdf.format(now);
        m.set(13, strDate);
        
        // getBytes() uses the platform default charset; every character of this text is ASCII, so
        // the header is 18 bytes.
        String header ="ISO423456789012390";
        //make one-link header
        m.setHeader(header.getBytes());
        
        // This has the same trace rule as the five-argument overload: it overwrites field 11 for
        // every MTI except 400 and 220.
        if((Integer.parseInt(m.getMTI()) != 400)&&(Integer.parseInt(m.getMTI()) != 220)) {
        	   java.text.NumberFormat formatter = new java.text.DecimalFormat("000000");
        	   String s = formatter.format(Math.random() * 999999);
        	   m.set(11, s);
        	}

        // For a 420, field 90 is "0200" + STAN + six spaces + date-time + six spaces + date-time.
        // With a six-digit STAN and a ten-character MMddHHmmss value that totals 4+6+6+10+6+10 =
        // 42 characters. The arguments are inserted as given, so their lengths decide the layout.
        if((Integer.parseInt(m.getMTI()) == 420))
        {
        	//Reversal needs its original data elements
        	String ode = "0200" + stanForRev + "      " + transDateTimeForRev + "      " + transDateTimeForRev;
        	m.set(90, ode);   
        }
        
        // MTIs 800 and 820 drop the fields 12 and 13 set above, leaving field 7 as the only time.
        // This step must stay after the date block, or those fields would be set again.
        if((Integer.parseInt(m.getMTI()) == 800)||(Integer.parseInt(m.getMTI()) == 820))
        {
        	m.unset(12); //transaction-local-date
        	m.unset(13); //capture-date

        }
        
        b = m.pack();//always for checking the validity of messages
        return m;
    }

    /**
     * Reads hex text from PREFIX + message + ".bin" relative to the working directory, not the
     * classpath, and decodes it to raw bytes, for example "0A1B" becomes the two bytes 0x0A and
     * 0x1B.
     */
    private byte[] getImage(String message) throws Exception {
        FileInputStream fis = new FileInputStream(PREFIX + message + ".bin");
        byte b[] = new byte[fis.available()];
        fis.read(b);
        fis.close();
        return Hex.decode(b);
    }

    /**
     * Writes the bytes to PREFIX + message + ".run" under the working directory, replacing any
     * existing file. It then logs them decoded with the platform charset.
     */
    private void writeImage(String message, byte[] b) throws Exception {
        FileOutputStream fos = new FileOutputStream(PREFIX + message + ".run");
        fos.write(b);
        fos.close();
        logger.info(message + ".run sent:" + new String(b));
    }

        public void testISO87APackager() throws Exception {
    }

    /**
     * If the parse fails, the fields read so far are dumped and the stack trace printed. The
     * method still re-packs whatever was parsed as XML and writes it out.
     */
    private void doTestUnPackager(ISOPackager packager, String msg, String img) throws Exception {
        byte[] rawMessage = getImage(img);
        ISOMsg isoMsg = new ISOMsg();
        isoMsg.setPackager(packager);
        try {
            isoMsg.unpack(rawMessage);
        } catch (Exception e) {
            isoMsg.dump(System.out, "");
            e.printStackTrace();
        }
        isoMsg.setPackager(xmlPackager);

        byte[] isoXML = isoMsg.pack();
        writeImage(msg, isoXML);
    }

    //Unpack a message (generically)
    public  byte[] unPack(byte[] msg, String destFile) throws Exception {
        // Only an ISOException from unpack yields null. Other exceptions propagate, as do any from
        // XML packing or from writing the .run file. The XML is returned as well as written.
        ISOMsg isoMsg = new ISOMsg();
        isoMsg.setPackager(genericPackager);
        try {
            isoMsg.unpack(msg);
        } catch (ISOException e) {
            e.printStackTrace();
            return null;
        }
        isoMsg.setPackager(xmlPackager);

        byte[] isoXML = isoMsg.pack();
        writeImage(destFile, isoXML);
        return isoXML;
    }

    
    //Unpack a message
    public  byte[] unPack(byte[] msg) throws Exception {
        // Does the same conversion as the overload above, but writes no file.
        ISOMsg isoMsg = new ISOMsg();
        isoMsg.setPackager(genericPackager);
        try {
            isoMsg.unpack(msg);
        } catch (ISOException e) {
            e.printStackTrace();
            return null;
        }
        isoMsg.setPackager(xmlPackager);

        return isoMsg.pack();
    }

    //Pack a message (pack normally)
    public  byte[] pack(int id, boolean StressTest, String srcXMLFile, String desHexFile, byte[] pinKey, boolean chooseRandom) throws Exception {
        // Switching to genericPackager before pack() makes the result the binary layout from the
        // definition file instead of XML.
        ISOMsg isoMsg = getMsg(id, StressTest, srcXMLFile, pinKey, chooseRandom);
        isoMsg.setPackager(genericPackager);

        return isoMsg.pack();
    }
    
    public  byte[] pack(int id, boolean StressTest, String srcXMLFile, String desHexFile, byte[] pinKey, boolean chooseRandom, String transDateTimeForRev, String stanForRev) throws Exception {
        // some messages need some additional information
    	ISOMsg isoMsg = getMsg(id, StressTest, srcXMLFile, pinKey, chooseRandom,transDateTimeForRev, stanForRev);
        
        // Turns the message from the seven-argument getMsg, which also carries fields 7, 12, 13,
        // 90 and the header, into binary with the definition-file layout.
        isoMsg.setPackager(genericPackager);

        return isoMsg.pack();
    }

}
