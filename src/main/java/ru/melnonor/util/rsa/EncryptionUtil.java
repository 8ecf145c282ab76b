/*
 * RSA helpers that encrypt or decrypt byte arrays either with a given key or with a public key
 * loaded lazily from a classpath resource. All four entry points go through process, which runs
 * each chunk of input through its own doFinal and concatenates the outputs.
 */
package ru.melnonor.util.rsa;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.Key;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

import ru.melnonor.xtea.XTEACipher;

public class EncryptionUtil {
	
	public static final int BUFSIZ = 2048;
	
		
	/**
	 * Filled on the first getPublicKey call and reused afterwards.
	 */
	private static PublicKey publicKey = null;
	
	public static PublicKey getPublicKey() throws Exception{
		if (publicKey == null){
			// The whole resource is read into memory and parsed as an X.509-encoded public key.
			try (InputStream is = EncryptionUtil.class.getResourceAsStream("/ru/melnonor/rsa/public.key");){
				byte[] buf = new byte[BUFSIZ]; 
				ByteArrayOutputStream baos = new ByteArrayOutputStream(BUFSIZ);
				int len;
				while ((len = is.read(buf)) != -1)
					baos.write(buf, 0, len);
				KeyFactory keyFactory = KeyFactory.getInstance("RSA");
				X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(baos.toByteArray());
				publicKey = keyFactory.generatePublic(publicKeySpec);
			}
		}
		return publicKey;
	}
	
	public static byte[] encryptWithKey(byte[] in, Key key) throws Exception{
		return process(in, Cipher.ENCRYPT_MODE, key);
	}

	public static byte[] encrypt(byte[] in) throws Exception {
		return process(in, Cipher.ENCRYPT_MODE, getPublicKey());
	}
	
	public static byte[] decrypt(byte[] in) throws Exception {
		return process(in, Cipher.DECRYPT_MODE, getPublicKey());
	}
	
	public static byte[] decryptWithKey(byte[] in, Key key) throws Exception {
		return process(in, Cipher.DECRYPT_MODE, key);
	}
	
	private static byte[] process (byte[] in, int mode, Key key) throws Exception {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		Cipher cipher = Cipher.getInstance("RSA");
		cipher.init(mode, key);
		// Plaintext is cut into 200-byte chunks and ciphertext into 256-byte blocks, the block
		// size of a 2048-bit key. Input of at most blockSize bytes is passed as a single chunk, so
		// a decrypt input must be whole 256-byte blocks.
		int blockSize = mode == Cipher.ENCRYPT_MODE ? 200 : 256;
		byte[][] chunks = in.length <= blockSize? new byte[][]{in}: XTEACipher.splitArray(in, blockSize);
		for (int i = 0; i < chunks.length; i++) {
			byte[] chunk = chunks[i];
			baos.write(cipher.doFinal(chunk));
		}
		return baos.toByteArray();
	}
}
