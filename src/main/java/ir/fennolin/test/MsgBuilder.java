/*
 * Declares an empty builder class with no fields or methods.
 */
package ir.fennolin.test;

public class MsgBuilder 
{
}
