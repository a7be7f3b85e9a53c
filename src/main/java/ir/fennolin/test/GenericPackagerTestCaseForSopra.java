/*
 * Builds ISO 8583 test messages from XML templates under msgXMLSrc/sopra and converts them to and
 * from the binary layout of a GenericPackager definition. The five-argument getMsg can replace
 * card, PIN block, terminal and trace fields. The eight-argument getMsg instead overrides only the
 * processing code, STAN and RRN of the template. Public pack methods take the message from getMsg
 * and re-pack it with the generic packager. unPack parses binary with it and writes the XML form
 * to a .run file. Both packagers come from the constructor and are shared.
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
import java.util.Calendar;
import java.util.Random;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

public class GenericPackagerTestCaseForSopra {

    public static final String PREFIX = "ir/fennolin/test/";
    private XMLPackager xmlPackager;
    private GenericPackager genericPackager;
    private Logger logger = Logger.getLogger(GenericPackagerTestCaseForSopra.class);

    /**
     * Exceptions are printed and swallowed. If the GenericPackager constructor throws, xmlPackager
     * is not assigned either.
     */
    public GenericPackagerTestCaseForSopra(String definitionFileBinary) {
        super();
        try {
            this.genericPackager = new GenericPackager(getClass().getResourceAsStream(definitionFileBinary));
            this.xmlPackager = new XMLPackager();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private ISOMsg getMsg(int id, boolean StressTest, String message, byte[] pinKey, boolean chooseRandom) throws Exception {
        InputStream is = getClass().getResourceAsStream("/" + PREFIX + "msgXMLSrc/sopra/" + message + ".xml");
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
	        // nextInt(cardsCount) draws 0 to cardsCount-1, so CARDS-Count must be positive.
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
                // The template must hold fields 52 and 2 as strings. The hex result is decoded
                // into bytes for the binary field.
                m.set(new ISOBinaryField(52, Hex.decode(MACbk.HasinEncryptPIN(m.getString(52), m.getString(2)))));
                // Millisecond clock modulo 1000000, unpadded: a clock ending in 004512 gives
                // "4512".
                m.set(11, Long.toString(Calendar.getInstance().getTimeInMillis() % 1000000));
        	}
        	else if(StressTest && chooseRandom){
				Configuration config = ConfigurationManager
						.getInstance().getConfiguration("application");
		
				// Choosing a card...
				Random rnd = new Random();
				// This draw feeds only fields 41 and 42. The card comes from the id argument, so
				// that CARDS/CARD entry must exist.
				int rndCardId = rnd.nextInt(1000);
				String queryString = "CARDS/CARD[@id = '" + id + "']";
				String CARD_PIN = config.getString(queryString + "/PIN");
				String track2= config.getString(queryString + "/TRACK2");
				// The PAN is the TRACK2 text before the first "=", for example "1111=2222" gives
				// "1111".
				String CARD_PAN = track2.split("=")[0];
	            String authPIN = MAC.EncryptPIN(CARD_PIN, CARD_PAN, pinKey, false);
	
				System.out.println(authPIN);
	            m.set(new ISOBinaryField(52, ISOUtil.hex2byte(authPIN)));
				m.set(2, CARD_PAN);
				m.set(35, track2);
				m.set(41, String.valueOf(10000+rndCardId));
				// A draw of 7 gives field 41 "10007" and field 42 "10015".
				m.set(42, String.valueOf(10001+2*rndCardId));
	
			}

        }

            // This runs after the stress-test block, so for MTIs other than 400 and 220 it
            // replaces the clock-based trace number with a six-digit random one, for example 0.001
            // gives "001000".
            if((Integer.parseInt(m.getMTI()) != 400)&&(Integer.parseInt(m.getMTI()) != 220)) {
                   java.text.NumberFormat formatter = new java.text.DecimalFormat("000000");
                   String s = formatter.format(Math.random() * 999999);
                   m.set(11, s);
        }

        // Packing through the XMLPackager throws here if any field is unpackable; the bytes are
        // discarded.
        b = m.pack();//always for checking the validity of messages
        return m;
    }
    
    // some messages need some additional information
    private ISOMsg getMsg(int id, boolean StressTest, String message, byte[] pinKey, boolean chooseRandom, 
    		String procCodeForRev, 
    		String stanForRev, 
    		String rrnforRev) throws Exception {
        InputStream is = getClass().getResourceAsStream("/" + PREFIX + "msgXMLSrc/sopra/" + message + ".xml");
        byte[] b = IOUtils.toByteArray(is);
        is.close();

        ISOMsg m = new ISOMsg();
        m.setPackager(xmlPackager);
        m.unpack(b);

        // Each override applies only when its argument is not the empty string, so passing ""
        // keeps the template's field 3, 11 or 37.
        if(!"".equals(procCodeForRev))
        {
        	m.set(3, procCodeForRev );
        }
        
        if(!"".equals(stanForRev))
        {
        	m.set(11, stanForRev );
        }
        
        if(!"".equals(rrnforRev))
        {
        	m.set(37, rrnforRev );
        }
        
        
        // MTI 1420 is also exempt here. A STAN passed for 400, 1420 or 220 therefore survives,
        // while for any other MTI the override above is replaced by a random six-digit value.
        if((Integer.parseInt(m.getMTI()) != 400)&&(Integer.parseInt(m.getMTI()) != 1420)&&(Integer.parseInt(m.getMTI()) != 220)) {
        	   java.text.NumberFormat formatter = new java.text.DecimalFormat("000000");
        	   String s = formatter.format(Math.random() * 999999);
        	   m.set(11, s);
        	}
                
        b = m.pack();//always for checking the validity of messages
        return m;
    }

    /**
     * Reads hex text from PREFIX + message + ".bin" under the working directory and decodes it to
     * bytes.
     */
    private byte[] getImage(String message) throws Exception {
        FileInputStream fis = new FileInputStream(PREFIX + message + ".bin");
        byte b[] = new byte[fis.available()];
        fis.read(b);
        fis.close();
        return Hex.decode(b);
    }

    /**
     * Replaces PREFIX + message + ".run" under the working directory and logs the content as text.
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
     * On a parse failure, the partly filled message is dumped and still re-packed as XML and
     * written.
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

    //Unpack a message
    public  byte[] unPack(byte[] msg, String destFile) throws Exception {
        // Only an ISOException yields null; other failures propagate. The XML is both written to
        // destFile's .run file and returned.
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

    //Pack a message (pack normally)
    public  byte[] pack(int id, boolean StressTest, String srcXMLFile, String desHexFile, byte[] pinKey, boolean chooseRandom) throws Exception {
        // getMsg leaves the message on the XMLPackager, so the packager is switched to produce the
        // definition-file layout.
        ISOMsg isoMsg = getMsg(id, StressTest, srcXMLFile, pinKey, chooseRandom);
        isoMsg.setPackager(genericPackager);

        return isoMsg.pack();
    }
    
    public  byte[] pack(int id, boolean StressTest, String srcXMLFile, String desHexFile, byte[] pinKey, boolean chooseRandom, 
    		String procCodeForRev, 
    		String stanForRev,
    		String rrnForRev) throws Exception {
        // Empty strings in the last three arguments keep the template's processing code, STAN and
        // RRN.
        ISOMsg isoMsg = getMsg(id, StressTest, srcXMLFile, pinKey, chooseRandom,procCodeForRev, stanForRev, rrnForRev);
        isoMsg.setPackager(genericPackager);

        return isoMsg.pack();
    }
    
}
