package ir.fennolin.nanoswitch.interfaces.protocols.iso8583.util;

/** 
 *Used for object to have a 'destroy' method, which returns
 *an object to a reusable state.
 */
public interface Destroyable 
{ 
  /** Free Resources it may have  */
  public void destroy();
};
