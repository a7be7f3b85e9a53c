/*
 * Reads a port from standard input and starts an EuronetIssuingServer listening on that port in a
 * new thread; main returns right after starting it.
 */
package unnamed;

import ir.fennolin.test.EuronetIssuingServer;
import org.bouncycastle.util.encoders.Hex;

import java.util.Scanner;

public class EuronetIssuingSimulator {
	public static void main(String[] args) {
		Scanner scanner = new Scanner(System.in);
		System.out.println("Please Enter Port: ");
		int serverPort=Integer.parseInt(scanner.next()); 
		byte[] CVKA = Hex.decode("0000000000000000");
		byte[] CVKB = Hex.decode("0000000000000000");
		EuronetIssuingServer server = new EuronetIssuingServer(serverPort);
		
		Thread serverThread = new Thread(server);
		serverThread.start();
	}
	
}
