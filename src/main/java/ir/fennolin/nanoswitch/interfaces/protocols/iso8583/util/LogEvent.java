/*
 * Gathers log output under a tag: messages are appended to the payload vector in call order,
 * either as the given objects or as strings wrapped in an XML-style element, and an optional
 * LogSource supplies the realm. The no-argument constructor uses the tag "info".
 */
package ir.fennolin.nanoswitch.interfaces.protocols.iso8583.util;

import java.util.Vector;

public class LogEvent
{
    LogSource  source;
    public String    tag;
    public Vector  payLoad;
    public LogEvent ()
    {
        tag="info";
        payLoad = new Vector (1);
    }

    public LogEvent (String tag) 
    {
        this.tag = tag;
        payLoad = new Vector (1);
    }

    public LogEvent (String tag, Object msg) 
    {
        this.tag = tag;
        payLoad = new Vector (1);
        addMessage  (msg);
    }
    
    public LogEvent (LogSource source, String tag)
    {
        this.source = source;
        this.tag    = tag;
        this.payLoad = new Vector ();
    }
    
    public LogEvent (LogSource source, String tag, Object msg)
    {
        this.source = source;
        this.tag    = tag;
        this.payLoad = new Vector (1);
        this.addMessage  (msg);
    }
    
    public void addMessage (Object msg) 
    {
        payLoad.addElement (msg);
    }

    public void addMessage (String tagname, String message) 
    {
        // For example, ("pan", "1234") appends "<pan>1234</pan>"; neither part is escaped.
        payLoad.addElement ("<"+tagname+">"+message+"</"+tagname+">");
    }
    
    public LogSource getSource() 
    {
        return source;
    }

    public void setSource(LogSource source) 
    {
        this.source = source;
    }

    public String getRealm () 
    {
        // Delegates to the source, so the event needs one from a constructor or setSource before
        // this is called.
        return source.getRealm ();
    }
    public Vector getPayLoad () 
    {
        return payLoad;
    }
};
