/*
 * Builds ISO 8583 test messages and converts them between XML and a binary wire form. The builder
 * methods read an XML message template from the classpath and unpack it with the XML packager.
 * They may rewrite the PIN block, PAN, track 2, terminal and merchant fields, the trace number and
 * the date fields. The pack overloads then switch the message to the generic packager to produce
 * binary output. The unPack methods run the reverse path: binary is decoded with the generic
 * packager, re-packed as XML, and can be written to a .run file. Both packagers are created once
 * in the constructor and shared by every call.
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
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

public class GenericPackagerTestCaseForPOSDHI {

    /**
     * Used two ways: with a leading "/" it is a classpath prefix for the XML templates, and
     * without one it is a path relative to the working directory for the .bin and .run files.
     */
    public static final String PREFIX = "ir/fennolin/test/";
    private XMLPackager xmlPackager;
    private GenericPackager genericPackager;
    private Logger logger = Logger.getLogger(GenericPackagerTestCaseForPOSDHI.class);

    /**
     * The definition is opened with Class.getResourceAsStream, so a name without a leading "/"
     * resolves against this class's package. A failure is only printed, which leaves the packager
     * fields null.
     */
    public GenericPackagerTestCaseForPOSDHI(String definitionFileBinary) {
        try {
            genericPackager = new GenericPackager(this.getClass().getResourceAsStream(definitionFileBinary));
            xmlPackager = new XMLPackager();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

  /**
   * Reads templates from the POSDHI folder. The result keeps the XML packager, so callers must set
   * their own packager before packing to binary.
   */
  private ISOMsg getMsg(int id, boolean stressTest, String message, byte[] pinKey, boolean chooseRandom) throws Exception {
        InputStream is = this.getClass().getResourceAsStream("/" + PREFIX + "msgXMLSrc/POSDHI/" + message + ".xml");
        byte[] b = IOUtils.toByteArray(is);
        is.close();
        ISOMsg m = new ISOMsg();
        m.setPackager(xmlPackager);
        m.unpack(b);
        // The MTI string is parsed as a number, so "0200" compares equal to 200.
        if (Integer.parseInt(m.getMTI()) == 200 && chooseRandom) {

            // Config initializing
            Configuration config = ConfigurationManager.getInstance().getConfiguration("application");

            //Automatic Data generation
            int CardsCount = config.getInt("CARDS-Count");
            Random rnd = new Random();
            int rndCardId = rnd.nextInt(CardsCount);
            String queryString = "CARDS/CARD[@id = '" + rndCardId + "']";
            String rndPAN = config.getString(queryString + "/PAN");
            String rndPIN = config.getString(queryString + "/PIN");

            int POSCount = config.getInt("POS-Count");
            int rndPOSId = rnd.nextInt(POSCount);
            queryString = "POSGROUP/POS[@id = '" + rndPOSId + "']";
            String rndTID = config.getString(queryString + "/ID");
            String rndMerchantCode = config.getString(queryString + "/CODE");
            String rndMerchant = config.getString(queryString + "/MERCHANT");

            String track2 = m.getString(35);
            String PAN = track2.split("=")[1];
        }

        if (stressTest) {
            if (stressTest && !chooseRandom) {
                // Stress mode without random data re-encodes the template's own field 52 with
                // field 2 and stamps a STAN from the clock. For example, milliseconds ending in
                // …123456 give "123456", and a remainder of 1234 gives "1234" with no padding. For
                // MTIs other than 400 and 220, the later step overwrites this STAN.
                m.set(new ISOBinaryField(52, Hex.decode(MACbk.HasinEncryptPIN(m.getString(52), m.getString(2)))));
                m.set(11, Long.toString(Calendar.getInstance().getTimeInMillis() % 1000000));
            } else if (stressTest && chooseRandom) {
                // Config initializing
                Configuration config = ConfigurationManager.getInstance().getConfiguration("application");

                //Automatic Data generation
                Random rnd = new Random();

                // Only drives DE 41 and DE 42 below. The card itself comes from the caller's id.
                int rndCardId = rnd.nextInt(1000);
                String queryString = "CARDS/CARD[@id = '" + id + "']";
                String PIN = config.getString(queryString + "/PIN");
                String track2 = config.getString(queryString + "/TRACK2");
                // Track 2 "A=B" yields PAN "A", the part before the separator.
                String PAN = track2.split("=")[0];
                //Encrypt PIN with the PIN key
                String authPIN = MAC.EncryptPIN(PIN, PAN, pinKey, false);
                System.out.println(authPIN);

                // Field 52 is set from authPIN, the block of this card's PIN.
                m.set(new ISOBinaryField(52, ISOUtil.hex2byte(authPIN)));
                m.set(2, PAN);
                m.set(35,track2);
                //DE 41 (TID) and DE 42 (merchant code) derived from the random id
                m.set(41, (10000 + rndCardId)+"");
                m.set(42, (10001 + 2 * rndCardId)+"");
            }
        }

        // Reversals (400) and advices (220) keep the template's STAN; every other MTI gets a fresh
        // one.
        if(Integer.parseInt(m.getMTI()) != 400 &&Integer.parseInt(m.getMTI()) != 220){
            // The pattern pads to six digits, and the random value spans 0 to 999999 before
            // rounding. For example, 42.7 formats as "000043".
            NumberFormat formatter = new DecimalFormat("000000");
            String s = formatter.format(Math.random() * 999999);
            m.set(11,s);
        }
        b = m.pack();
        return  m;
    }

    /**
     * Variant for templates in the onelink folder. On top of the first builder, it stamps date
     * fields and, for MTI 420, fills field 90 from the caller's STAN and date-time.
     */
    private ISOMsg getMsg(int id, boolean stressTest, String message, byte[] pinKey, boolean chooseRandom,String transDateTimeForRev,String stanForRev) throws Exception {
        InputStream is = this.getClass().getResourceAsStream("/" + PREFIX + "msgXMLSrc/onelink/" + message + ".xml");
        byte[] b = IOUtils.toByteArray(is);
        is.close();
        ISOMsg m = new ISOMsg();
        m.setPackager(xmlPackager);
        m.unpack(b);
        if (Integer.parseInt(m.getMTI()) == 200 && chooseRandom) {

            // Config initializing
            Configuration config = ConfigurationManager.getInstance().getConfiguration("application");

            //Automatic Data generation
            int CardsCount = config.getInt("CARDS-Count");
            Random rnd = new Random();
            int rndCardId = rnd.nextInt(CardsCount);
            String queryString = "CARDS/CARD[@id = '" + rndCardId + "']";
            String rndPAN = config.getString(queryString + "/PAN");
            String rndPIN = config.getString(queryString + "/PIN");

            int POSCount = config.getInt("POS-Count");
            int rndPOSId = rnd.nextInt(POSCount);
            queryString = "POSGROUP/POS[@id = '" + rndPOSId + "']";
            String rndTID = config.getString(queryString + "/ID");
            String rndMerchantCode = config.getString(queryString + "/CODE");
            String rndMerchant = config.getString(queryString + "/MERCHANT");

            String track2 = m.getString(35);
            String PAN = track2.split("=")[1];
        }

        if (stressTest) {
            if (stressTest && !chooseRandom) {
                m.set(new ISOBinaryField(52, Hex.decode(MACbk.HasinEncryptPIN(m.getString(52), m.getString(2)))));
                m.set(11, Long.toString(Calendar.getInstance().getTimeInMillis() % 1000000));
            } else if (stressTest && chooseRandom) {
                // Config initializing
                Configuration config = ConfigurationManager.getInstance().getConfiguration("application");

                //Automatic Data generation
                Random rnd = new Random();

                int rndCardId = rnd.nextInt(1000);
                String queryString = "CARDS/CARD[@id = '" + id + "']";
                String PIN = config.getString(queryString + "/PIN");
                String track2 = config.getString(queryString + "/TRACK2");
                String PAN = track2.split("=")[0];
                //Encrypt PIN with the PIN key
                String authPIN = MAC.EncryptPIN(PIN, PAN, pinKey, false);
                System.out.println(authPIN);

                m.set(new ISOBinaryField(52, ISOUtil.hex2byte(authPIN)));
                m.set(2, PAN);
                m.set(35,track2);
                //DE 41 (TID) and DE 42 (merchant code) derived from the random id
                m.set(41, (10000 + rndCardId)+"");
                m.set(42, (10001 + 2 * rndCardId)+"");
            }
        }
        // One Date instance feeds fields 7, 12 and 13, so the three fields always agree on the
        // same instant.
        SimpleDateFormat sdf = new SimpleDateFormat("MMddHHmmss");
        Date now = new Date();
        String strDate = sdf.format(now);
        m.set(7,strDate);

        sdf = new SimpleDateFormat("HHmmss");
        strDate = sdf.format(now);
        m.set(12,strDate);

        sdf = new SimpleDateFormat("MMdd");
        strDate = sdf.format(now);
        m.set(13,strDate);

        // Same STAN rule as the first builder: 400 and 220 keep the template value.
        if(Integer.parseInt(m.getMTI()) != 400 &&Integer.parseInt(m.getMTI()) != 220){
            NumberFormat formatter = new DecimalFormat("000000");
            String s = formatter.format(Math.random() * 999999);
            m.set(11,s);
        }
        if(Integer.parseInt(m.getMTI()) == 420){
            // Field 90 is "0200", then the STAN, six spaces, the date-time, six spaces and the
            // date-time again. With a 6-character STAN and a 10-character date-time this gives
            // 4+6+6+10+6+10 = 42 characters.
            String ode="0200" + stanForRev + "      " + transDateTimeForRev + "      " + transDateTimeForRev;
            m.set(90,ode);
        }
        // Network messages (800, 820) drop fields 12 and 13 after they were stamped above, so
        // these removals must come after the date step.
        if(Integer.parseInt(m.getMTI()) == 800 || Integer.parseInt(m.getMTI()) == 820){
            m.unset(12);
            m.unset(13);
        }
        b = m.pack();
        return  m;
    }
    private byte[] getImage(String message) throws Exception {
        // Reads from the working directory rather than the classpath. The file content is treated
        // as hex text and decoded into raw message bytes.
        FileInputStream fis = new FileInputStream(PREFIX + message + ".bin");
        byte[] b = new byte[fis.available()];
        fis.read(b);
        fis.close();
        return Hex.decode(b);
    }

    private void writeImage(String message, byte[] b) throws Exception {
        // Writes next to the .bin inputs under the same relative prefix. The log decodes the bytes
        // with the platform default charset.
        FileOutputStream fos = new FileOutputStream(PREFIX + message + ".run");
        fos.write(b);
        fos.close();
        logger.info(message + ".run sent:" + new String(b));
    }

    public void testISO87APackager() throws Exception {
    }

    /**
     * A failed unpack is dumped and printed but not rethrown. Whatever fields were parsed are
     * still converted to XML and written out.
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

    /**
     * Returns null only when unpack throws ISOException; any other exception from unpacking,
     * packing or writing propagates. On success the XML bytes are both saved to destFile.run and
     * returned.
     */
    public byte[] unPack(byte[] msg, String destFile) throws Exception {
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

    /**
     * Same conversion as the overload above, but nothing is written to disk.
     */
    public byte[] unPack(byte[] msg) throws Exception {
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

      /**
       * Builds the message through the POSDHI builder, then re-packs it with the definition-file
       * packager to get binary bytes.
       */
      public byte[] pack(int id,boolean stressTest,String srcXMLFile, String desHexFile, byte[] pinKey, boolean chooseRandom) throws Exception {
        ISOMsg isoMsg = getMsg(id,stressTest,srcXMLFile, pinKey, chooseRandom);
        isoMsg.setPackager(genericPackager);
        return isoMsg.pack();
    }
    /**
     * Binary output for the onelink templates. The two trailing arguments are used only when the
     * template's MTI is 420.
     */
    public byte[] pack(int id,boolean stressTest,String srcXMLFile, String desHexFile, byte[] pinKey, boolean chooseRandom,String transDateTimeForRev,String stanForRev) throws Exception {
        ISOMsg isoMsg = getMsg(id,stressTest,srcXMLFile, pinKey, chooseRandom,transDateTimeForRev,stanForRev);
        isoMsg.setPackager(genericPackager);
        return isoMsg.pack();
    }

}
