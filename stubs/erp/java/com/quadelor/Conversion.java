// Stand-in for the ERP framework that hosts Principal: com.quadelor.Conversion (only what the project calls).
package com.quadelor;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Conversion {

	private static final int TAMANHO_IV = 12;

	/** The integer in the text, or null when the text is not one. */
	public static Integer toInteger(String texto) {
		try {
			return Integer.valueOf(texto.trim());
		} catch (NullPointerException | NumberFormatException e) {
			return null;
		}
	}

	/** The date in the text read with the SimpleDateFormat pattern, or null when it does not parse. */
	public static Date toDate(String texto, String padrao) {
		try {
			return new SimpleDateFormat(padrao).parse(texto);
		} catch (ParseException e) {
			return null;
		}
	}

	/** AES-GCM with the SHA-256 of the key; the result is the random IV followed by the cipher text. */
	public static byte[] encryptText(String texto, String chave) {
		try {
			byte[] iv = new byte[TAMANHO_IV];
			new SecureRandom().nextBytes(iv);
			byte[] cifrado = cipher(Cipher.ENCRYPT_MODE, chave, iv).doFinal(texto.getBytes(StandardCharsets.UTF_8));
			byte[] resultado = Arrays.copyOf(iv, TAMANHO_IV + cifrado.length);
			System.arraycopy(cifrado, 0, resultado, TAMANHO_IV, cifrado.length);
			return resultado;
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The text encryptText made with the same key, or null when the bytes are not such a text. */
	public static String decryptText(byte[] cifrado, String chave) {
		if (cifrado == null || cifrado.length < TAMANHO_IV) {
			return null;
		}
		try {
			byte[] texto = cipher(Cipher.DECRYPT_MODE, chave, Arrays.copyOf(cifrado, TAMANHO_IV))
					.doFinal(cifrado, TAMANHO_IV, cifrado.length - TAMANHO_IV);
			return new String(texto, StandardCharsets.UTF_8);
		} catch (GeneralSecurityException e) {
			return null;
		}
	}

	private static Cipher cipher(int modo, String chave, byte[] iv) throws GeneralSecurityException {
		byte[] chaveAes = MessageDigest.getInstance("SHA-256").digest(chave.getBytes(StandardCharsets.UTF_8));
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(modo, new SecretKeySpec(chaveAes, "AES"), new GCMParameterSpec(128, iv));
		return cipher;
	}
}
