/*
 * Converts ISO 8583 messages between XML templates and a binary layout defined by a
 * GenericPackager, with templates read from the classpath folder msgXMLSrc/onelink. Each pack
 * overload calls the matching getMsg, which unpacks the template with the XMLPackager and edits
 * fields; pack then switches the same ISOMsg to the generic packager to get bytes. The longer
 * getMsg also stamps the date and time fields, sets field 37, and for MTI 420 builds field 90 from
 * the caller's original STAN and date-time. The unPack overloads reverse the path, turning binary
 * into XML, and one of them also writes a .run file under PREFIX. The constructor creates both
 * packagers once and all later calls share them.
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

public class GenericPackagerTestCaseFor1Link
{
    public static final String PREFIX = "ir/fennolin/test/";
    private XMLPackager xmlPackager;
    private GenericPackager genericPackager;
    private Logger logger = Logger.getLogger(GenericPackagerTestCaseFor1Link.class);

    /**
     * The definition is resolved relative to this class's package unless the name starts with a
     * slash. Errors are only printed, which can leave either packager field null.
     */
    public GenericPackagerTestCaseFor1Link(String definitionFileBinary) {
        try {
            genericPackager=new GenericPackager(getClass().getResourceAsStream(definitionFileBinary));
            xmlPackager=new XMLPackager();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * This builder leaves fields 7, 12, 13 and 37 as the template has them. The leading slash
     * makes the template lookup start at the classpath root, unlike the constructor's relative
     * lookup.
     */
    private ISOMsg getMsg(int id,boolean stressTest,String message,byte[] pinKey,boolean chooseRandom) throws Exception{
        InputStream is = getClass().getResourceAsStream("/"+PREFIX+"msgXMLSrc/onelink/"+message+".xml");
        byte[] b = IOUtils.toByteArray(is);
        is.close();
        ISOMsg m = new ISOMsg();

        m.setPackager(xmlPackager);
        m.unpack(b);

        if (Integer.parseInt(m.getMTI())==200 && chooseRandom) {
            Configuration config = ConfigurationManager.getInstance().getConfiguration("application");
            String queryString;
            int cardsCount = config.getInt("CARDS-Count");
            Random rnd = new Random();
            int rndCardId = rnd.nextInt(cardsCount);
            queryString = "CARDS/CARD[@id = '" + rndCardId + "']";
            String PAN = config.getString(queryString + "/PAN");
            String PIN = config.getString(queryString + "/PIN");

            int POSCount = config.getInt("POS-Count");
            int rndPOSId = rnd.nextInt(POSCount);
            queryString = "POSGROUP/POS[@id = '" + rndPOSId + "']";
            String POSID = config.getString(queryString + "/ID");
            String POSCode = config.getString(queryString + "/CODE");
            String POSMerchant = config.getString(queryString + "/MERCHANT");

            String track2 = m.getString(35);
            String logicalPAN=track2.split("=")[1];
        }

        if (stressTest) {
            if (stressTest && !chooseRandom) {
                // Fields 52 and 2 go through MACbk's encryption call, and the hex result replaces
                // field 52 as binary. The STAN is the epoch milliseconds modulo 1000000, so
                // ...005042 gives "5042", not zero-padded.
                m.set(new ISOBinaryField(52,Hex.decode(MACbk.HasinEncryptPIN(m.getString(52),m.getString(2)))));
                m.set(11,Long.toString(Calendar.getInstance().getTimeInMillis()%1000000));
            } else if (stressTest && chooseRandom) {
              Configuration config = ConfigurationManager.getInstance().getConfiguration("application");
              String queryString;
              Random rnd = new Random();
              int rndCardId = rnd.nextInt(1000);
              // The card is picked by the caller's id. The random value only drives fields 41 and
              // 42.
              queryString = "CARDS/CARD[@id = '"+id+"']";
              String PIN = config.getString(queryString + "/PIN");
              String track2 = config.getString(queryString + "/TRACK2");
              String PAN = track2.split("=")[0];

                String authPIN = MAC.EncryptPIN(PIN,PAN,pinKey,false);
                System.out.println(authPIN);

                    m.set(new ISOBinaryField(52,ISOUtil.hex2byte(authPIN)));
                    m.set(2,PAN);
                    m.set(35,track2);
                    // With rndCardId 7, field 41 is "10007" and field 42 is "10015".
                    m.set(41,""+(10000+rndCardId));
                    m.set(42,""+(10001+2*rndCardId));
            }
        }




        // MTIs 400 and 220 keep their STAN; every other MTI gets a random zero-padded six-digit
        // one, replacing any set above.
        if (Integer.parseInt(m.getMTI())!=400 && Integer.parseInt(m.getMTI())!=220) {
            NumberFormat formatter = new DecimalFormat("000000");
            String s = formatter.format(Math.random() * 999999);
            m.set(11,s);
        }


        b = m.pack();


        return m;
    }


    /**
     * This builder repeats the steps of the other getMsg, then adds fresh date and time fields, a
     * retrieval reference number, and, for MTI 420, field 90 built from stanForRev and
     * transDateTimeForRev.
     */
    private ISOMsg getMsg(int id,boolean stressTest,String message,byte[] pinKey,boolean chooseRandom,
    String transDateTimeForRev,String stanForRev) throws Exception{
        InputStream is = getClass().getResourceAsStream("/"+PREFIX+"msgXMLSrc/onelink/"+message+".xml");
        byte[] b = IOUtils.toByteArray(is);
        is.close();
        ISOMsg m = new ISOMsg();

        m.setPackager(xmlPackager);
        m.unpack(b);

        if (Integer.parseInt(m.getMTI())==200 && chooseRandom) {
            Configuration config = ConfigurationManager.getInstance().getConfiguration("application");
            String queryString;
            int cardsCount = config.getInt("CARDS-Count");
            Random rnd = new Random();
            int rndCardId = rnd.nextInt(cardsCount);
            queryString = "CARDS/CARD[@id = '" + rndCardId + "']";
            String PAN = config.getString(queryString + "/PAN");
            String PIN = config.getString(queryString + "/PIN");

            int POSCount = config.getInt("POS-Count");
            int rndPOSId = rnd.nextInt(POSCount);
            queryString = "POSGROUP/POS[@id = '" + rndPOSId + "']";
            String POSID = config.getString(queryString + "/ID");
            String POSCode = config.getString(queryString + "/CODE");
            String POSMerchant = config.getString(queryString + "/MERCHANT");

            String track2 = m.getString(35);
            String logicalPAN=track2.split("=")[1];
        }

        if (stressTest) {
            if (stressTest && !chooseRandom) {
                m.set(new ISOBinaryField(52,Hex.decode(MACbk.HasinEncryptPIN(m.getString(52),m.getString(2)))));
                m.set(11,Long.toString(Calendar.getInstance().getTimeInMillis()%1000000));
            } else if (stressTest && chooseRandom) {
              Configuration config = ConfigurationManager.getInstance().getConfiguration("application");
              String queryString;
              Random rnd = new Random();
              int rndCardId = rnd.nextInt(1000);
              queryString = "CARDS/CARD[@id = '"+id+"']";
              String PIN = config.getString(queryString + "/PIN");
              String track2 = config.getString(queryString + "/TRACK2");
              String PAN = track2.split("=")[0];

                String authPIN = MAC.EncryptPIN(PIN,PAN,pinKey,false);
                System.out.println(authPIN);

                    m.set(new ISOBinaryField(52,ISOUtil.hex2byte(authPIN)));
                    m.set(2,PAN);
                    m.set(35,track2);
                    m.set(41,""+(10000+rndCardId));
                    m.set(42,""+(10001+2*rndCardId));
            }
        }

        // All three values come from the same Date. Field 7 (MMddHHmmss) therefore equals field 13
        // (MMdd) followed by field 12 (HHmmss).
        SimpleDateFormat sdf = new SimpleDateFormat("MMddHHmmss");
        Date now = new Date();
        String strDate = sdf.format(now);
        m.set(7, strDate);
        sdf = new SimpleDateFormat("HHmmss");
        strDate = sdf.format(now);
        m.set(12, strDate);
        sdf = new SimpleDateFormat("MMdd");
        strDate = sdf.format(now);
        m.set(13, strDate);
            
        // Only 400 is excluded here, so 220 and 420 also get a new STAN. Field 37 is that STAN
        // followed by six more random digits, e.g. "042100" plus "913377" gives "042100913377".
        if (Integer.parseInt(m.getMTI())!=400 ) {
            NumberFormat formatter = new DecimalFormat("000000");
            String s = formatter.format(Math.random() * 999999);
            m.set(11,s);
            m.set(37,s+formatter.format(Math.random() * 999999));
        }
        
        if (Integer.parseInt(m.getMTI())==420 ) {
        	//0200001204      021545      021545
        	String ode = "0200"+stanForRev+"      "+transDateTimeForRev+"      "+transDateTimeForRev;
        	m.set(90,ode);
        }
        
        // MTIs 800 and 820 drop the fields 12 and 13 that were just set, but keep field 7.
        if (Integer.parseInt(m.getMTI())==800 ||Integer.parseInt(m.getMTI())==820 ) {
        	m.unset(12);
        	m.unset(13);
        }


        b = m.pack();


        return m;
    }
    
    

    /**
     * The .bin file holds hex text, which is decoded to raw bytes, e.g. "0200" gives two bytes.
     */
    private byte[] getImage(String message) throws Exception {
        FileInputStream fis = new FileInputStream(PREFIX+message + ".bin");
        byte[] b = new byte[fis.available()];
        fis.read(b);
        fis.close();
        return  Hex.decode(b);
    }

    /**
     * Overwrites <message>.run under PREFIX and logs the bytes as text in the default charset.
     */
    private void writeImage(String message, byte[] b) throws Exception {
        FileOutputStream fos = new FileOutputStream(PREFIX+message + ".run");
        fos.write(b);
        fos.close();
        logger.info(message+".run sent:"+ new String(b));
    }
    public void testISO87APackager() throws Exception {
    }


    /**
     * If unpacking throws, the partly parsed message is dumped, then still packed to XML and
     * written.
     */
    private void doTestUnPackager (
        ISOPackager packager,
        String msg,                   // message id
        String img                    // an informative image name
    ) throws Exception {
        byte[] rawMessage = getImage (img);
        ISOMsg isoMsg   = new ISOMsg();

        isoMsg.setPackager (packager);

        try {
            isoMsg.unpack (rawMessage);
        } catch (Exception e) {
            isoMsg.dump (System.out, "");
            e.printStackTrace();
        }
        isoMsg.setPackager(xmlPackager);
        byte[] isoXML = isoMsg.pack();
        this.writeImage(msg,isoXML);
    }

    /**
     * A parse error returns null with no file. Otherwise the XML is both written to destFile.run
     * and returned.
     */
    public byte[] unPack(byte[] msg, String destFile) throws Exception {
        ISOMsg isoMsg = new ISOMsg();
        isoMsg.setPackager (genericPackager);

        try {
            isoMsg.unpack (msg);
        } catch (ISOException e) {
            e.printStackTrace();
            return null;
        }
        isoMsg.setPackager(xmlPackager);
        byte[] isoXML = isoMsg.pack();
        this.writeImage(destFile,isoXML);
        return isoXML;
    }
    /**
     * Same conversion as above, but nothing is written to disk.
     */
    public byte[] unPack(byte[] msg) throws Exception {
        ISOMsg isoMsg = new ISOMsg();
        isoMsg.setPackager (genericPackager);

        try {
            isoMsg.unpack (msg);
        } catch (ISOException e) {
            e.printStackTrace();
            return null;
        }
        isoMsg.setPackager(xmlPackager);
        return isoMsg.pack();
    }

    /**
     * Uses the getMsg without date stamping, so only the STAN and stress-test fields change from
     * the template.
     */
    public byte[] pack(int id,boolean stressTest,String srcXMLFile,String desHexFile,byte[] pinKey,boolean chooseRandom) throws Exception {
        ISOMsg isoMsg = this.getMsg(id,stressTest,srcXMLFile,pinKey,chooseRandom);
        isoMsg.setPackager(genericPackager);
        return isoMsg.pack();
    }
    
    /**
     * The two extra arguments are only read when the template's MTI is 420, where they fill field
     * 90.
     */
    public byte[] pack(int id,boolean stressTest,String srcXMLFile,String desHexFile,byte[] pinKey,boolean chooseRandom
    ,String transDateTimeForRev,String stanForRev) throws Exception {
        ISOMsg isoMsg = this.getMsg(id,stressTest,srcXMLFile,pinKey,chooseRandom,transDateTimeForRev,stanForRev);
        isoMsg.setPackager(genericPackager);
        return isoMsg.pack();
    }



}
