package ir.fennolin.stubs;

import ir.fennolin.nanoswitch.interfaces.protocols.iso8583.packager.GenericPackager;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;

/**
 * STAND-IN for the Euronet switch that EuronetIssuingServer waits for; the real switch is not part
 * of this project. It connects to the server, answers each request framed by a 2-byte length
 * (MTI + 10, field 39 "00", the other fields kept) in one write, and connects again whenever the
 * server closes the exchange.
 *
 * Start (from target/classes): java -DserverIP=127.0.0.1 -DserverPort=9100
 * -cp ".:../test-classes:../lib/*" ir.fennolin.stubs.EuronetSwitchStandIn
 */
public class EuronetSwitchStandIn implements Runnable
{
	private final String serverIP;
	private final int serverPort;

	public EuronetSwitchStandIn(String serverIP, int serverPort)
	{
		this.serverIP = serverIP;
		this.serverPort = serverPort;
	}

	public static void main(String[] args)
	{
		Thread standInThread = new Thread(new EuronetSwitchStandIn(System.getProperty("serverIP", "127.0.0.1"),
				Integer.getInteger("serverPort", 9100)));
		standInThread.start();
	}

	@Override
	public void run()
	{
		try
		{
			GenericPackager packager = new GenericPackager(
					getClass().getResourceAsStream("/ir/fennolin/tier1/protocol/paymentscheme/Euronet.xml"));
			while (true)
			{
				Socket socket;
				try
				{
					socket = new Socket(serverIP, serverPort);
				} catch (IOException notListening)
				{
					Thread.sleep(500);
					continue;
				}
				try (Socket server = socket)
				{
					DataInputStream in = new DataInputStream(server.getInputStream());
					while (true)
					{
						byte[] request = new byte[in.readUnsignedShort()];
						in.readFully(request);
						byte[] answer = ServerStandIn.answer(packager, request);
						ByteArrayOutputStream out = new ByteArrayOutputStream();
						new DataOutputStream(out).writeShort(answer.length);
						out.write(answer);
						server.getOutputStream().write(out.toByteArray());
					}
				} catch (EOFException e)
				{
					// the server closed the exchange: connect for the next one
				}
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
