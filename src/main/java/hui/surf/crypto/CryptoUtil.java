package hui.surf.crypto;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import hui.surf.app.ShaperApp;

import org.jasypt.encryption.pbe.StandardPBEStringEncryptor;
import org.jasypt.util.password.StrongPasswordEncryptor;

/**
 * Static methods for encryption/decryption.
 */
public class CryptoUtil
{
	/**
	 * Encryptor for encryption/decryption.
	 */
	private static StandardPBEStringEncryptor pbeEncryptor = null;
	
	/**
	 * Encryptor for hashes of passwords.
	 */
	private static StrongPasswordEncryptor passwordEncryptor = null;
	
	static {
		pbeEncryptor = new StandardPBEStringEncryptor();
		// Anything encrypted with this password can be decrypted only with the same password, so
		// changing it leaves previously stored ciphertext unreadable.
		pbeEncryptor.setPassword("CHANGE_ME_PBE_PASSWORD");
		
		passwordEncryptor = new StrongPasswordEncryptor();
	}
	
	
	/**
	 * Encrypt the given message using PBE.
	 * 
	 * @param message the message to encrypt
	 * @return the encrypted message, base64-encoded
	 */
	public static String encrypt(String message) 
	{
		// The PBE encryptor salts each call at random, so the same message gives different output
		// each time; compare values by decrypting them, not by comparing ciphertext.
		return pbeEncryptor.encrypt(message);
	}
	
	/**
	 * Decrypt the given message using PBE.
	 * 
	 * @param message the message to decrypt
	 * @return the decrypted message
	 */
	public static String decrypt(String message) 
	{
		return pbeEncryptor.decrypt(message);
	}
	   	
	/**
	 * Encrypt a password as a hash for password storage.
	 * 
	 * @param password the password to encrypt
	 * @return the hash for storage
	 */
	public static String hashPassword(String password) 
	{
		// The hash carries a random salt, so equal passwords give different hashes; verify with
		// checkPassword rather than by string equality.
		return passwordEncryptor.encryptPassword(password);
	}
	
	/**
	 * Verify a password against a hash.
	 * 
	 * @param password the password to check
	 * @param hash the hash to check against
	 * @return true if the password matches | false otherwise
	 */
	public static boolean checkPassword(String password, String hash) 
	{
		return passwordEncryptor.checkPassword(password, hash);
	}

	/**
	 * Accepts any password; the hash is not checked.
	 * 
	 * @param password the password to check
	 * @param hash the hash to check against
	 * @return true always
	 */
	public static boolean checkAlwaysValid(String password, String hash) 
	{
		return true;
	}

	//----------------------------------------------------------------------

	/**
	 * Load public key.
	 * 
	 * @return public key.
	 * @throws IOException 
	 * @throws NoSuchAlgorithmException 
	 * @throws InvalidKeySpecException 
	 */
	public static PublicKey loadPublicKey() throws IOException, NoSuchAlgorithmException, InvalidKeySpecException 
	{
		File file = ShaperApp.getResourceFile("akushaper-public.pem");
		byte[] bytes = new byte[(int)file.length()];
		FileInputStream input = new FileInputStream(file);
		input.read(bytes);
		input.close();
		// The bytes are parsed as DER-encoded X.509 SubjectPublicKeyInfo; text with header lines
		// makes generatePublic throw InvalidKeySpecException.
		X509EncodedKeySpec keySpec = new X509EncodedKeySpec(bytes);
		// The key must be RSA; a key of another algorithm fails in generatePublic.
		KeyFactory keyFactory = KeyFactory.getInstance("RSA");
		PublicKey key = keyFactory.generatePublic(keySpec);
		return key;
	}

}
