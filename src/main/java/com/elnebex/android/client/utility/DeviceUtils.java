/*
 * Produces device and session identifiers, each encrypted with an RSA public key read from a raw
 * resource and then Base64-encoded. Each public getter builds its plaintext and passes it to
 * encryptAndEncode, which reloads the key on every call.
 */
package com.elnebex.android.client.utility;

import com.elnebex.android.client.MyApplicationAbstract;
import com.elnebex.android.client.R;
import com.elnebex.android.client.logging.JottaLog;
import com.elnebex.android.client.setting.SettingManager;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.UUID;

import javax.crypto.Cipher;

public class DeviceUtils {
	public static String getUniqueDeviceID() {
		DeviceUuidFactory deviceUuidFactory = new DeviceUuidFactory(MyApplicationAbstract.getAppContext());
		
		UUID deviceUuid = deviceUuidFactory.getDeviceUuid();

		return deviceUuid.toString();
	}

	public static String getCID() {
		return encryptAndEncode(getUniqueDeviceID());
	}
	
	public static String getCSID() {
		// Returns null when no SID is stored; otherwise the plaintext is the device UUID, an at
		// sign, then the SID.
		return SettingManager.getInstance().getSID() == null ? null : encryptAndEncode(getUniqueDeviceID() + "@" + SettingManager.getInstance().getSID());
	}
	
	public static String getLicense() {
		return encryptAndEncode("YOUR_LICENSE_KEY");
	}
	
	private static String encryptAndEncode(String string) {
		try {
			Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			c.init(Cipher.ENCRYPT_MODE, getEncryptionKey());
			string = new String(Base64.encode(c.doFinal(string.getBytes())));
		} catch (Exception e) {
			// Any failure in cipher lookup, key loading or encryption is logged here, and the
			// input string is returned as it was.
			JottaLog.ex(e);
		} 
		return string;
	}
	
	private static PublicKey getEncryptionKey() throws IOException, InvalidKeySpecException, NoSuchAlgorithmException {
		InputStream inputStream = MyApplicationAbstract.getAppContext().getResources().openRawResource(R.raw.jftp_rsa_key);
		
		DataInputStream dis=new DataInputStream(inputStream);
		byte[] keyBytes=new byte[dis.available()];
		dis.readFully(keyBytes);
		dis.close();
		// The raw resource must hold the key in X.509 SubjectPublicKeyInfo encoding for this spec
		// to parse.
		X509EncodedKeySpec spec=new X509EncodedKeySpec(keyBytes);
		KeyFactory kf=KeyFactory.getInstance("RSA");
		return kf.generatePublic(spec);
	}
}
