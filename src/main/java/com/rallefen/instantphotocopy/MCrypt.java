package com.rallefen.instantphotocopy;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts the computer passwords that list_machines.php sends as hex text. The cipher, key and IV
 * are shared with the web service.
 */
public class MCrypt {
	private static final String KEY = "KEY_PLACEHOLDER!";
	private static final String IV = "IV_PLACEHOLDER!!";

	public byte[] decrypt(String hex) throws Exception {
		byte[] data = new byte[hex.length() / 2];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY.getBytes("UTF-8"), "AES"),
				new IvParameterSpec(IV.getBytes("UTF-8")));
		return cipher.doFinal(data);
	}
}
