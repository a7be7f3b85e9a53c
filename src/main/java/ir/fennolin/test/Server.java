package ir.fennolin.test;

/**
 * The server that a client or simulator belongs to. No member of it is used, so it is only a type.
 */
public class Server
{
}
