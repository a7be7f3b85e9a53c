/*
 * Converts ISO 8583 messages between an XML form and a binary layout defined by a GenericPackager.
 * pack takes the message from getMsg, which unpacks an XML template with the XMLPackager and may
 * rewrite the PIN block, PAN, track 2, terminal fields and STAN; pack then repacks the same ISOMsg
 * with the generic packager. unPack and doTestUnPackager go the other way: they unpack the binary
 * message, switch it to the XMLPackager and write it as a .run file under PREFIX. Both packagers
 * are built once in the constructor and reused.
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
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Random;

import org.apache.commons.configuration.Configuration;
import org.apache.log4j.Logger;

public class GenericPackagerTestCase
{
    /**
     * Every file here is opened with FileInputStream or FileOutputStream, so this prefix resolves
     * against the process working directory, not the classpath.
     */
    public static final String PREFIX = "ir/fennolin/test/";
    private XMLPackager xmlPackager;
    private GenericPackager genericPackager;
    private Logger logger = Logger.getLogger(GenericPackagerTestCase.class);

    /**
     * The name is resolved as a classpath resource relative to this class's package unless it
     * starts with a slash. A failure is only printed, which can leave either packager field null.
     */
    public GenericPackagerTestCase(String definitionFileBinary) {
        try {
            genericPackager=new GenericPackager(getClass().getResourceAsStream(definitionFileBinary));
            xmlPackager=new XMLPackager();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * The template is msgXMLSrc/NAC/<message>.xml. MTIs are compared as integers, so a template
     * MTI of "0200" counts as 200.
     */
    private ISOMsg getMsg(int id,boolean stressTest,String message,byte[] pinKey,boolean chooseRandom) throws Exception{
        FileInputStream fis = new FileInputStream(PREFIX+"msgXMLSrc/NAC/"+message+".xml");
        byte[] b = new byte[fis.available()];
        fis.read(b);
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
                // The template's fields 52 and 2 go through MACbk's encryption call, and the hex
                // result replaces field 52 as binary. The STAN becomes the epoch milliseconds
                // modulo 1000000: ...123456 gives "123456", but ...005042 gives "5042" with no
                // padding.
                m.set(new ISOBinaryField(52,Hex.decode(MACbk.HasinEncryptPIN(m.getString(52),m.getString(2)))));
                m.set(11,Long.toString(Calendar.getInstance().getTimeInMillis()%1000000));
            } else if (stressTest && chooseRandom) {
              Configuration config = ConfigurationManager.getInstance().getConfiguration("application");
              String queryString;
              Random rnd = new Random();
              int rndCardId = rnd.nextInt(1000);
              // The card is chosen by the caller's id. rndCardId (0 to 999) only feeds the
              // terminal fields below.
              queryString = "CARDS/CARD[@id = '"+id+"']";
              String PIN = config.getString(queryString + "/PIN");
              String track2 = config.getString(queryString + "/TRACK2");
              String PAN = track2.split("=")[0];

                String authPIN = MAC.EncryptPIN(PIN,PAN,pinKey,false);
                System.out.println(authPIN);

                    m.set(new ISOBinaryField(52,ISOUtil.hex2byte(authPIN)));
                    m.set(2,PAN);
                    m.set(35,track2);
                    // With rndCardId 7, field 41 is "10007" and field 42 is "10015". Field 42
                    // therefore ranges over odd values from 10001 to 11999.
                    m.set(41,""+(10000+rndCardId));
                    m.set(42,""+(10001+2*rndCardId));
            }
        }




        // Every MTI except 400 and 220 gets a fresh six-digit STAN, overwriting the one set above.
        // DecimalFormat rounds and zero-pads, so 42099.96 becomes "042100".
        if (Integer.parseInt(m.getMTI())!=400 && Integer.parseInt(m.getMTI())!=220) {
            NumberFormat formatter = new DecimalFormat("000000");
            String s = formatter.format(Math.random() * 999999);
            m.set(11,s);
        }


        b = m.pack();

        fis.close();


        return m;
    }

    /**
     * The .bin file holds hex text, so a file containing "0200" decodes to two bytes.
     */
    private byte[] getImage(String message) throws Exception {
        FileInputStream fis = new FileInputStream(PREFIX+message + ".bin");
        byte[] b = new byte[fis.available()];
        fis.read(b);
        fis.close();
        return  Hex.decode(b);
    }

    private void writeImage(String message, byte[] b) throws Exception {
        FileOutputStream fos = new FileOutputStream(PREFIX+message + ".run");
        fos.write(b);
        fos.close();
        logger.info(message+".run sent:"+ new String(b));
    }
    public void testISO87APackager() throws Exception {
    }


    /**
     * If unpacking throws, whatever was parsed is dumped and still packed to XML and written.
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
     * A parse error returns null and writes nothing. Otherwise the XML is written to destFile.run
     * and also returned.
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
     * The message from getMsg still carries the XMLPackager, so this packager swap is what
     * produces the binary form.
     */
    public byte[] pack(int id,boolean stressTest,String srcXMLFile,String desHexFile,byte[] pinKey,boolean chooseRandom) throws Exception {
        ISOMsg isoMsg = this.getMsg(id,stressTest,srcXMLFile,pinKey,chooseRandom);
        isoMsg.setPackager(genericPackager);
        return isoMsg.pack();
    }



}
