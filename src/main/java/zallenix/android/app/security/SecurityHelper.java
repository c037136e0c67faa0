/*
 * Static helpers that hex-encode bytes, derive an HMAC-SHA1 digest from a string, AES-encrypt text
 * into Base64, and turn bitmaps into Base64 JPEG strings. encryptData calls hashSessionKey and
 * createSalt and keeps its key, IV and cipher in static fields that later calls overwrite. The
 * image methods are independent of the cipher code and differ only in where the bitmap comes from.
 */
package zallenix.android.app.security;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import zallenix.android.base.ZallenixDEBUG;
import net.iharder.Base64;

import java.io.ByteArrayOutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Random;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SecurityHelper {

	private static String CIPHER_TRANSFORMATION = "AES/CBC/PKCS5Padding";
	
	private static String CIPHER_ALGORITHM="AES";
	
	/**
	 * Shared by every encryptData call, so calls on different threads write the same three fields.
	 */
	private static SecretKey secretKey = null;
	private static IvParameterSpec ivParameterSpec = null;
	private static Cipher aesCipher = null;
	
	
	
	/**
	 * Emits two lowercase hex digits per byte, high nibble first: byte -93 (0xA3) gives 'a' from
	 * (0xFFFFFFA3 >>> 4) & 0x0F = 10, then '3' from the low nibble. An empty array gives an empty
	 * string.
	 */
	public static String convertToHex(byte[] data) { 
	    StringBuffer buf = new StringBuffer();
	    for (int i = 0; i < data.length; i++) { 
	        int halfbyte = (data[i] >>> 4) & 0x0F;
	        int two_halfs = 0;
	        do { 
	            if ((0 <= halfbyte) && (halfbyte <= 9))
	                buf.append((char) ('0' + halfbyte));
	            else
	                buf.append((char) ('a' + (halfbyte - 10)));
	            halfbyte = data[i] & 0x0F;
	        } while(two_halfs++ < 1);
	    } 
	    return buf.toString();
	} 	
	
	
	
	/**
	 * Returns the 20-byte HMAC-SHA1 of aData's ISO-8859-1 bytes, keyed with seed's bytes, or null
	 * if any step throws.
	 */
	public static byte[] hashSessionKey(String aData) {
		String seed = new String(new char[]{ });
		byte[] encoded_bytes = null;
	       
	        try {

	        	SecretKeySpec secret = new SecretKeySpec(seed.getBytes("iso-8859-1"), "HmacSHA1");
				Mac mac;
				mac = Mac.getInstance("HmacSHA1");
				mac.init(secret);
				byte[] digest =  mac.doFinal(aData.getBytes("iso-8859-1"));
				encoded_bytes = digest;
								
				
			} catch (Exception e) {
				ZallenixDEBUG.log(e.getMessage());
				e.printStackTrace();
				encoded_bytes = null;
			}
	       
	       return encoded_bytes;
	       
	   }
	
	/**
	 * nextInt(max - min + 1) yields 0..max-min, and adding min gives [min, max] inclusive; with
	 * 10000000 and 99999999 the string always has eight digits.
	 */
	private static String createSalt(int min, int max) {
		Random r = new Random();
		int rnd = r.nextInt((max - min) + 1) + min;
		
		return Integer.toString(rnd);
	}
	
	/**
	 * Encrypts salt + aData + pepper with AES/CBC/PKCS5Padding and returns Base64 ciphertext; the
	 * first 16 digest bytes serve as both key and IV, and a reader must strip eight characters
	 * from each end after decrypting. Returns "" on a missing algorithm or padding or an
	 * unexpected exception, and null on key, parameter, block size or padding errors.
	 */
	public static String encryptData(String aKey, String aData) {
		String s = null;
		byte values[] = new byte[16];

		try
		{
			// A null digest makes arraycopy throw NullPointerException, which the outer catch
			// turns into "".
			System.arraycopy(hashSessionKey(aKey), 0, values, 0, 16);
			
			ivParameterSpec = new IvParameterSpec(values);
			
			String salt = createSalt(10000000, 99999999);
			String pepper = createSalt(10000000, 99999999);
			byte [] plainBytes = (salt+aData+pepper).getBytes("iso-8859-1");
			
			
			try {
				aesCipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
			} catch (NoSuchAlgorithmException e) {
				ZallenixDEBUG.log("------ ERROR : No such algorithm CIPHER_ALGORITHM ------ ");
				return "";
			} catch (NoSuchPaddingException e) {
				ZallenixDEBUG.log("----- ERROR : No such padding PKCS5 -----");
				return "";
			}
			
			secretKey = new SecretKeySpec(values, CIPHER_ALGORITHM);
			
			try {
				aesCipher.init(Cipher.ENCRYPT_MODE, secretKey, ivParameterSpec);
			} catch (InvalidKeyException e) {
				ZallenixDEBUG.log(" ---- Invalid key : " + e.toString());
				return s;
			} catch (InvalidAlgorithmParameterException e) {
				ZallenixDEBUG.log("---- Invalid algorithm " +e.toString());
				return s;
			}
			
			byte [] encryptedData = null;
			
			try {
				encryptedData = aesCipher.doFinal(plainBytes);
			} catch (IllegalBlockSizeException e) {
				ZallenixDEBUG.log("---- Illegal block size : ", e.toString());
				return s;
			} catch (BadPaddingException e) {
				ZallenixDEBUG.log("----- Bad padding : " + e.toString());
				return s;
			}
			String encodedString = Base64.encodeBytes(encryptedData);
			s = encodedString;
						
		}
		catch (Exception e) {
			ZallenixDEBUG.log(e.toString());
			e.printStackTrace();
			return "";
		}
				
		return s;
	}
	
	/**
	 * Re-encodes myProfile.png from the external storage DCIM folder as JPEG at quality 100, so
	 * the Base64 output is JPEG whatever the stored format.
	 */
	public static String imageToBase64() {
		String encodedImage = null; 
		 Bitmap bm = BitmapFactory.decodeFile(Environment.getExternalStorageDirectory().toString()+"//DCIM//myProfile.png"); 
		 // No picture was saved (or it can't be read): no image is sent.
		 if (bm == null)
			 return "";
		 ByteArrayOutputStream baos = new ByteArrayOutputStream();  
		 bm.compress(Bitmap.CompressFormat.JPEG, 100, baos); 
		 byte[] b = baos.toByteArray();
		 encodedImage = Base64.encodeBytes(b);
		 
		 return encodedImage;
	}
	

	/**
	 * A file BitmapFactory cannot decode gives null and compress then throws NullPointerException,
	 * so the path must name a readable image.
	 */
	public static String imageToBase64(String Uri) {
		String encodedImage = null; 
		 Bitmap bm = BitmapFactory.decodeFile(Uri); 
		 ByteArrayOutputStream baos = new ByteArrayOutputStream();  
		 bm.compress(Bitmap.CompressFormat.JPEG, 100, baos); 
		 byte[] b = baos.toByteArray();
		 encodedImage = Base64.encodeBytes(b);
		 
		 return encodedImage;
	}
	
	/**
	 * bm must be non-null; it is compressed as JPEG at quality 100 before encoding.
	 */
	public static String imageToBase64(Bitmap bm) {
		String encodedImage = null; 
		 ByteArrayOutputStream baos = new ByteArrayOutputStream();  
		 bm.compress(Bitmap.CompressFormat.JPEG, 100, baos); 
		 byte[] b = baos.toByteArray();
		 encodedImage = Base64.encodeBytes(b);
		 
		 return encodedImage;
	}
}
