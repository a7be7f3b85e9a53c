/*
 * Builds and converts ISO 8583 test messages between an XML form and the binary layout given by a
 * GenericPackager definition. The getMsg overloads load an XML template from the classpath, parse
 * it with the XML packager, then overwrite fields such as the PIN block, card data, terminal IDs,
 * STAN, RRN, timestamps and reversal data. The public pack overloads then switch the message to
 * the generic packager and pack it. unPack goes the other way, parsing binary with the generic
 * packager and repacking as XML. Both packagers are built once in the constructor and shared by
 * every call.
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
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class GenericPackagerTestCaseForEuronet {
    public static final String PREFIX = "ir/fennolin/test/";
    private XMLPackager xmlPackager;
    /**
     * Set in the constructor; if building it throws, the exception is only printed and this field
     * stays null.
     */
    private GenericPackager genericPackager;
    private Logger logger = Logger.getLogger(GenericPackagerTestCaseForEuronet .class);
    /**
     * definitionFileBinary is resolved by Class.getResourceAsStream, so it is relative to this
     * class's package unless it starts with '/'.
     */
    public GenericPackagerTestCaseForEuronet(String definitionFileBinary) {
        try {
            genericPackager = new GenericPackager(getClass().getResourceAsStream(definitionFileBinary));
            xmlPackager = new XMLPackager();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the template message still bound to the XML packager; callers must set another
     * packager before packing to binary. id selects the configured card only when stressTest and
     * chooseRandom are both true.
     */
    private ISOMsg getMsg(int id ,boolean stressTest , String message, byte[] pinKey,boolean chooseRandom) throws Exception{

        // Templates are read from the classpath root at
        // /ir/fennolin/test/msgXMLSrc/Euronet/<message>.xml.
        InputStream is = getClass().getResourceAsStream("/"+ PREFIX + "msgXMLSrc/"+"Euronet/"+message +".xml");
        byte[] b = IOUtils.toByteArray(is);
        is.close();




        ISOMsg m = new ISOMsg();
        m.setPackager(xmlPackager);
        m.unpack(b);
        // Picks a card index in [0, CARDS-Count) and a POS index in [0, POS-Count) from the
        // "application" configuration; these values are only read into locals here.
        if(Integer.parseInt(m.getMTI())==200 &&chooseRandom)
        {   Configuration config = ConfigurationManager.getInstance().getConfiguration("application");
            int cardsCount = config.getInt("CARDS-Count");
            Random rnd=new Random();
            int rndCardId = rnd.nextInt(cardsCount);

            String queryString = "CARDS/CARD[@id = '"+rndCardId+"']";
            String PAN = config.getString(queryString+"/PAN");
            String PIN= config.getString(queryString+"/PIN");
            int POSCount = config.getInt("POS-Count");
            int rndPOSId = rnd.nextInt(POSCount);
            queryString = "POSGROUP/POS[@id = '"+rndPOSId+"']";
            String POSID = config.getString(queryString+"/ID");
            String POSCODE = config.getString(queryString+"/CODE");
            String MERCHANT = config.getString(queryString+"/MERCHANT");
            String track2 = m.getString(35);
            // Throws ArrayIndexOutOfBoundsException if field 35 has no '=' or nothing after it.
            String s = track2.split("=")[1];



        }
        if(stressTest) {
            // Treats template field 52 as a clear PIN, encrypts it with field 2 through MACbk, and
            // stores the hex-decoded result as a binary field.
            if(stressTest&& !chooseRandom)
            {  m.set(new ISOBinaryField(52,
                    Hex.decode(MACbk.HasinEncryptPIN(m.getString(52),
                            m.getString(2)))));

                // Millis mod 1000000 without padding, so a time ending in 1000042 gives "42", not
                // "000042".
                m.set(11, Long.toString(Calendar.getInstance().getTimeInMillis()%1000000L));
            }
            else if(stressTest&& chooseRandom) {
               
                Configuration config = ConfigurationManager.getInstance().getConfiguration("application");
                Random rnd=new Random();
                int rndCardId = rnd.nextInt(1000);

                // The card entry comes from the id argument, not from rndCardId.
                String queryString = "CARDS/CARD[@id = '"+id+"']";
                String PIN = config.getString(queryString+"/PIN");
                String track2 = config.getString(queryString+"/TRACK2");
                // The PAN is the part of TRACK2 before the first '='.
                String PAN = track2.split("=")[0];

                // EncryptPIN returns hex text, which hex2byte turns into the binary PIN block.
                String authPIN =MAC.EncryptPIN(PIN , PAN , pinKey,false);
                System.out.println(authPIN);
                m.set(new ISOBinaryField(52,ISOUtil.hex2byte(authPIN)));
                m.set(2,PAN);
                m.set(35,track2);
                // With r in [0, 999], field 41 is 10000+r and field 42 is 10001+2r; for r = 7 they
                // are "10007" and "10015".
                m.set(41, 10000 + rndCardId +"") ;
                m.set(42,10001 + 2*rndCardId +"");
            }
        }
        // MTI 400 and 220 keep the template STAN; any other MTI gets a random one here, replacing
        // the STAN set in the stress-test branch.
        if (Integer.parseInt(m.getMTI()) != 400 && Integer.parseInt(m.getMTI()) != 220){
        NumberFormat formatter =new DecimalFormat("000000");
        // DecimalFormat rounds and pads to six digits, so 42.7 becomes "000043".
        String s = formatter.format(Math.random() * 999999);
        m.set(11,s);
        }
        b = m.pack();

        return m;
    }
    /**
     * Same template and stress-test handling as the shorter overload, then stamps times and
     * applies reversal and RRN overrides. Null or empty override strings leave the template fields
     * as they are.
     */
    private ISOMsg getMsg(int id ,boolean stressTest , String message, byte[] pinKey,boolean chooseRandom,String transDateTimeForRev , String stanForRev ,String amountForRev,String authIdForSTIP,String rrnForSTIP,String rrnForReq) throws Exception{

        InputStream is = getClass().getResourceAsStream("/"+ PREFIX + "msgXMLSrc/"+"Euronet/"+message +".xml");
        byte[] b = IOUtils.toByteArray(is);
        is.close();




        ISOMsg m = new ISOMsg();
        m.setPackager(xmlPackager);
        m.unpack(b);
        if(Integer.parseInt(m.getMTI())==200 &&chooseRandom)
        {   Configuration config = ConfigurationManager.getInstance().getConfiguration("application");
            int cardsCount = config.getInt("CARDS-Count");
            Random rnd=new Random();
            int rndCardId = rnd.nextInt(cardsCount);

            String queryString = "CARDS/CARD[@id = '"+rndCardId+"']";
            String PAN = config.getString(queryString+"/PAN");
            String PIN= config.getString(queryString+"/PIN");
            int POSCount = config.getInt("POS-Count");
            int rndPOSId = rnd.nextInt(POSCount);
            queryString = "POSGROUP/POS[@id = '"+rndPOSId+"']";
            String POSID = config.getString(queryString+"/ID");
            String POSCODE = config.getString(queryString+"/CODE");
            String MERCHANT = config.getString(queryString+"/MERCHANT");
            String track2 = m.getString(35);
            String s = track2.split("=")[1];



        }
        if(stressTest) {
            if(stressTest&& !chooseRandom)
            {  m.set(new ISOBinaryField(52,
                    Hex.decode(MACbk.HasinEncryptPIN(m.getString(52),
                            m.getString(2)))));

                m.set(11, Long.toString(Calendar.getInstance().getTimeInMillis()%1000000L));
            }
            else if(stressTest&& chooseRandom) {

                Configuration config = ConfigurationManager.getInstance().getConfiguration("application");
                Random rnd=new Random();
                int rndCardId = rnd.nextInt(1000);

                String queryString = "CARDS/CARD[@id = '"+id+"']";
                String PIN = config.getString(queryString+"/PIN");
                String track2 = config.getString(queryString+"/TRACK2");
                String PAN = track2.split("=")[0];

                String authPIN =MAC.EncryptPIN(PIN , PAN , pinKey,false);
                System.out.println(authPIN);
                m.set(new ISOBinaryField(52,ISOUtil.hex2byte(authPIN)));
                m.set(2,PAN);
                m.set(35,track2);
                m.set(41, 10000 + rndCardId +"") ;
                m.set(42,10001 + 2*rndCardId +"");
            }
        }
        // Fields 7, 12 and 13 all come from one Date, so they describe the same instant even if
        // the clock ticks between formats.
        SimpleDateFormat sdf = new SimpleDateFormat("MMddHHmmss");
        Date now=new Date();
        String strDate = sdf.format(now);
        m.set(7, strDate);

        sdf = new SimpleDateFormat("HHmmss");
        strDate = sdf.format(now);
        m.set(12, strDate);

        sdf = new SimpleDateFormat("MMdd");
        strDate = sdf.format(now);
        m.set(13, strDate);
        // Also excludes 420; field 37 becomes the six-digit STAN followed by six more random
        // digits, twelve digits in all.
        if (Integer.parseInt(m.getMTI()) != 400 && Integer.parseInt(m.getMTI()) != 420 &&
                Integer.parseInt(m.getMTI()) != 220){
            NumberFormat formatter =new DecimalFormat("000000");
            String s = formatter.format(Math.random() * 999999);
            m.set(11,s);
            m.set(37,s+formatter.format(Math.random() * 999999));
        }

       // Field 90 is the literal "0100", then stanForRev, transDateTimeForRev and the message's
       // own fields 32 and 33 in that order.
       if (Integer.parseInt(m.getMTI()) == 420) {
            String ode = "0100"+stanForRev+transDateTimeForRev+m.getString(32)+m.getString(33);
               m.set(90,ode);
           }
         // Removes the fields 12 and 13 stamped above for MTI 800 and 820.
         if (Integer.parseInt(m.getMTI()) == 800 || Integer.parseInt(m.getMTI()) == 820) {
             m.unset(12);
             m.unset(13);
            }
        // Left-pads the amount to twelve digits, so "5000" becomes "000000005000".
        if(amountForRev!=null&&!amountForRev.isEmpty())
             m.set(4, StringUtils.leftPad(amountForRev,12,"0"));
        if(authIdForSTIP!=null&&!authIdForSTIP.isEmpty())
             m.set(38,authIdForSTIP);
        if(rrnForSTIP!=null&&!rrnForSTIP.isEmpty())
             m.set(37,rrnForSTIP);
        // Applied last, so rrnForReq wins over both rrnForSTIP and the random RRN.
        if(rrnForReq!=null&&!rrnForReq.isEmpty())
             m.set(37,rrnForReq);
        b = m.pack();

        return m;
    }

    /**
     * Reads from the file system relative to the working directory, not the classpath; the file
     * holds hex text that is decoded to bytes. The file size is taken from available().
     */
    private byte[] getImage(String message) throws Exception{

        FileInputStream fis =  new FileInputStream (PREFIX +  message +".bin");
        byte[] b = new byte[fis.available()];
        fis.read(b);
        fis.close();
        return Hex.decode(b);
    }

    /**
     * Writes next to the .bin input with a .run suffix and logs the bytes decoded with the
     * platform charset.
     */
    private void writeImage(String message,byte[] b) throws Exception{

        FileOutputStream fos =  new FileOutputStream (PREFIX +  message +".run");
        fos.write(b);
        fos.close();
        logger.info(message + ".run sent:" + new String(b));
    }

    public void testISO87APackager() throws Exception{

    }

    /**
     * An unpack failure only dumps whatever fields were parsed and prints the stack trace, so a
     * partial message is still written out as XML.
     */
    private void doTestUnPackager(ISOPackager packager,String msg, String img) throws Exception {


        byte[] rawMessage = getImage(img);

        //unpacking
        ISOMsg isoMsg = new ISOMsg();
        isoMsg.setPackager(packager);

        try {
            isoMsg.unpack(rawMessage);
        } catch (Exception e) {
            isoMsg.dump(System.out, "");
            e.printStackTrace();
        }

        //packing as xml...
        isoMsg.setPackager(xmlPackager);
        byte[] isoXML = isoMsg.pack();

        writeImage(msg,isoXML);

    }
    /**
     * Returns null when the generic packager throws ISOException; other exceptions propagate. On
     * success the XML form is both returned and written to destFile.run.
     */
    public byte[] unPack (byte[] msg , String destFile) throws Exception{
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

        writeImage(destFile,isoXML);

        return isoXML;
    }

    /**
     * Same conversion without writing a file.
     */
    public byte[] unPack (byte[] msg ) throws Exception{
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
     * getMsg leaves the XML packager set, so the packager must be switched here before packing to
     * the binary layout.
     */
    public byte[] pack(int id ,boolean stressTest,String srcXMLFile , String desHexFile, byte[] pinKey,boolean chooseRandom) throws Exception {
        ISOMsg isoMsg = getMsg(id, stressTest, srcXMLFile, pinKey,chooseRandom);
        isoMsg.setPackager(genericPackager);
        return isoMsg.pack();
    }
    /**
     * Passes the reversal and RRN arguments through to the longer getMsg, then packs with the
     * generic packager.
     */
    public byte[] pack(int id ,boolean stressTest,String srcXMLFile , String desHexFile,
                       byte[] pinKey ,boolean chooseRandom ,String transDateTimeForRev , String stanForRev ,String amountForRev,String authIdForSTIP,String rrnForSTIP,String rrnForReq) throws Exception {
        ISOMsg isoMsg = getMsg(id, stressTest, srcXMLFile, pinKey,chooseRandom,transDateTimeForRev,stanForRev ,amountForRev,authIdForSTIP,rrnForSTIP,rrnForReq );
        isoMsg.setPackager(genericPackager);
        return isoMsg.pack();
    }
}
