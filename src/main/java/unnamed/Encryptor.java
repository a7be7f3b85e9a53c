/*
 * Reads a data line and then a key line from the console. It prints the Base64 form of the SHA-512
 * digest of the data followed by the key, then waits for Enter before ending.
 */
package unnamed;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Scanner;

public class Encryptor 
{
	static final String defaultKey = "DEFAULT_KEY_PLACEHOLDER";
	 public static final String PRIVATE_KEY_FILE = "C:/keys/private.key";
	 public static final String PUBLIC_KEY_FILE = "C:/keys/public.key";
		
	 public static void main(String args[]) throws Exception
	 {
	  
		try {
			
			System.out.println("Please enter data: \n");
			Scanner sc = new Scanner(System.in);
			String plainText=sc.nextLine();
			
			
			System.out.println("Please enter key: \n");
			sc = new Scanner(System.in);
			
			String key=sc.nextLine();
			
			String encText = SHA512Hash(plainText,key);
			
	  		System.out.println("Encrypted Data => "+encText);
	
	  		System.out.println("Please enter to exit... \n");
	  		
	  		// Blocks until the user presses Enter, so the console stays open until then.
	  		sc.nextLine();
	  		
		} catch (Exception e) 
		{
			e.printStackTrace();
		}
	   
		
		
	 }
	 
	 /**
	  * Hashes text plus key joined as UTF-8. The 64-byte digest always encodes to 88 Base64
	  * characters. The same inputs always give the same output. If an exception is thrown, it
	  * prints the error and returns null.
	  */
	 public static String SHA512Hash(String text,String key ){
		 String hashedText = null;
		 try 
		 {
			 
		        // getInstance() method is called with algorithm SHA-512
		        MessageDigest md = MessageDigest.getInstance("SHA-512");
		  
		        // digest() method is called
		        // to calculate message digest of the input string
		        // returned as array of byte
		        text = text + key;
		        hashedText = Base64.getEncoder().encodeToString(md.digest(text.getBytes(
		                                                       StandardCharsets.UTF_8)));
		    }catch (Exception e) {
		        e.printStackTrace();
		    }
		 
		 return hashedText;
		 
	 }
}
