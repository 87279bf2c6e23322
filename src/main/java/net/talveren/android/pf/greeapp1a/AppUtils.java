/*
 * Static helpers: a flag in the activity's private preferences, byte counts as text, copying raw
 * resources into the app's files directory, reading streams as UTF-8 text, and AES-GCM string
 * encryption with KeyProvider's key. No state is kept between calls. The preference helpers cast
 * their Context to Activity, and encrypt and decrypt round-trip only under the same key.
 */
package net.talveren.android.pf.greeapp1a;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import net.talveren.asdk.core.security.KeyProvider;

class AppUtils {
	public static final int TYPE_ONE = 1;
	public static final int TYPE_TWO = 2;
	public static final int TYPE_THREE = 3;
	public static final int TYPE_FOUR = 4;
	public static final int TYPE_FIVE = 5;
	
	/**
	 * True only after markFirstRun has stored 1. A missing key reads as 0, so a fresh install
	 * gives false. getPreferences is kept per activity class, so both calls need the same activity
	 * class to see the same flag.
	 */
	public static boolean isFirstRun(Context context) {
		Activity activity = (Activity)context;
		SharedPreferences preferences = activity.getPreferences(Activity.MODE_PRIVATE);
		int value = preferences.getInt("FIRST_FLAG", 0);
		

    	return (value == 1);
	}
	public static void markFirstRun(Context context) {
		Activity activity = (Activity)context;
		SharedPreferences preferences = activity.getPreferences(Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt("FIRST_FLAG", 1);
		editor.commit();
	}
	public static String formatSize(int byteSize, int decimalDigits)
	{
		double size = byteSize;
	    List<String> units = Collections.unmodifiableList(
	            Arrays.asList("B", "KB", "MB"));

	    int unitIndex = 0;

	    // Divides by 1024 until the value is below 1024 or MB is reached: 1536 gives 1.5 KB, and a
	    // 1.5 GB count stays at 1536 MB.
	    while (size >= 1024 && unitIndex < units.size() - 1)
	    {
	        size /= 1024;
	        unitIndex++;
	    }

	    // 指定桁数で切り上げる
	    double roundRate = 1;
	    for( int i = 0; i < decimalDigits ; i++ )
	    {
	    	roundRate *= 10;
	    }
	    // Rounds up at the given digits, not to nearest: 1126 bytes is 1.0996 KB, which times 10
	    // is 10.996, and ceil gives 11, so one digit yields "1.1KB".
	    double round = size * roundRate;
	    round = Math.ceil(round);
	    round /= roundRate;

	    // String.format uses the default locale, so the decimal mark can be a comma.
	    return String.format("%." + decimalDigits + "f%s", round, units.get(unitIndex));
	}
	public static void copyRawToFile(Context context, int resourceID, String targetPath) throws IOException {
	       String filePath = context.getFilesDir().getAbsolutePath() + "/" + targetPath;
	        System.out.println(filePath);
	        
	        
	        File file = new File(filePath);
	        // writeStreamToFile opens the same name in the files directory and closes the resource
	        // stream when done.
	        if (file.exists()) file.delete();
	        
	        Resources resources = context.getResources();
	        InputStream inputStream = resources.openRawResource(resourceID);
	        writeStreamToFile(context, inputStream, targetPath);
	    }
	    public static void writeStreamToFile(Context context, InputStream inputStream, String targetPath) throws IOException {
	        OutputStream outputStream = null;
	        try {
	            byte[] buffer = new byte[1024];
	            int readSize;
	            
	            outputStream = context.openFileOutput(targetPath, Context.MODE_PRIVATE);
	            // Stops on any read result of 0 or less, which includes end of stream (-1).
	            while((readSize = inputStream.read(buffer)) > 0) {
	                outputStream.write(buffer, 0, readSize);
	            }
	            outputStream.close();
	            inputStream.close();
	            
	         } finally {
	             // Both streams are closed even when a read or write throws, and close errors are
	             // swallowed.
	             try { if (inputStream != null) inputStream.close(); } catch (Exception ignored) {}
	             try { if (outputStream != null) outputStream.close(); } catch (Exception ignored) {} 
	         }
	    }
	    public static String readRawResource(Context context, int resourceID, String targetPath) throws IOException {
	        Resources resources = context.getResources();
	        InputStream inputStream = resources.openRawResource(resourceID);
	        // The third argument arrives as readStream's encoding, which is not used: the text is
	        // always decoded as UTF-8.
	        return readStream(context, inputStream, targetPath);
	    }
	    public static String readStream(Context context, InputStream is, String encoding) throws IOException {
	        ByteArrayOutputStream bos = new ByteArrayOutputStream();
	        byte[] buffer = new byte[1024];
	        int len;
	        String str = "";

	        try {
	            // All bytes are gathered before decoding, so a multi-byte character split across
	            // two reads still decodes.
	            while((len = is.read(buffer, 0, buffer.length)) != -1) {
	                bos.write(buffer, 0, len);
	            }
	           is.close();
	            str = new String(bos.toByteArray(), "UTF-8");
	        } finally {
	            try { if (is != null) is.close(); } catch (Exception ignored) {}
	        }

	        return str;
	    }
	    
	    /**
	     * Encrypts with AES-GCM under a fresh random 12-byte IV, which leads the output. Returns
	     * URL-safe Base64 without padding or line breaks, or null on any failure. A null input also
	     * yields null, because the exception is caught.
	     */
	    public static String encrypt(Context context, String plainStr)
	    {
	    	String ret = null;
    		
			try
			{
				SecretKeySpec secretKeySpec = new SecretKeySpec(KeyProvider.getKey(context), "AES");
				byte[] iv = new byte[12];
				new SecureRandom().nextBytes(iv);
				Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
	            cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, new GCMParameterSpec(128, iv));
	            // getBytes uses the platform default charset, which is UTF-8 on Android and
	            // matches the UTF-8 decode in decrypt.
	            byte[] sealed = cipher.doFinal(plainStr.getBytes());
	            // The layout is IV, then ciphertext, then the 16-byte tag: a 5-byte string gives
	            // 12 + 5 + 16 = 33 bytes, or 44 Base64 characters.
	            byte[] out = Arrays.copyOf(iv, iv.length + sealed.length);
	            System.arraycopy(sealed, 0, out, iv.length, sealed.length);
	            ret = Base64.encodeToString(out, Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE);
	            
	            log("widget: success_encrypt ");
			}
			catch (Exception e)
			{
				log("widget: failed_encrypt " + e);
			}
			
			return ret;
	    }
	    /**
	     * Reverses encrypt with the same key and Base64 flags, reading the IV from the front. Returns
	     * null on bad input, altered data or a key mismatch.
	     */
	    public static String decrypt(Context context, String cipherStr)
	    {
	    	String ret = null;
	    	try {
				SecretKeySpec secretKeySpec = new SecretKeySpec(KeyProvider.getKey(context), "AES");
				byte[] data = Base64.decode(cipherStr, Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE);
				Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
				cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, new GCMParameterSpec(128, data, 0, 12));
				// The bytes from offset 12 on are the ciphertext followed by the tag, so
				// data.length - 12 includes the 16 tag bytes.
				byte[] bytearray = cipher.doFinal(data, 12, data.length - 12);
				ret = new String(bytearray, "UTF-8");
				log("widget: success_decrypt");
			} catch (Exception e) {
				log("widget: failed_decrypt " + e);
			}
			return ret;
	    }
	    public static boolean fileExists(Context context, String fileName) {
	    		// Builds the same files-directory path as copyRawToFile, so it reports whether
	    		// that copy exists.
	    		String filePath = context.getFilesDir().getAbsolutePath() + "/" + fileName;
	            File file = new File(filePath);
	            return file.exists();
	    	}
	    
	    // no-op
	    public static final void log(Object aMessage){
	    }
	    // no-op
	    public static final void logTagged( Object aMessage, String aTag, int aLogLevel ) {
	    }
	    // no-op
	    public static final void logException( Exception e ) {
	    }
}
