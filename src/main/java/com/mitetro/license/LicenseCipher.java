/*
 * Turns license properties into a Base64 text code and back. Encoding stores the properties, gzips
 * them, encrypts the bytes block by block with RSA and PKCS#1 padding using a private key read
 * from a file, then Base64-encodes the result. Decoding runs the same steps in reverse with a new
 * PublicKey instance. Only encryption touches the key file, so reading a license code needs no
 * file at all.
 */
package com.mitetro.license;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.Properties;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.bouncycastle.crypto.AsymmetricBlockCipher;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.encodings.PKCS1Encoding;
import org.bouncycastle.crypto.engines.RSAEngine;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;
import org.bouncycastle.util.encoders.Base64;

class LicenseCipher {
	/**
	 * A relative path, resolved against the process's working directory.
	 */
	private static final String PRIVATE_KEY_PATH = "key/privateKey";

	static Properties decryptProperties(String key)
			throws IllegalLicenseException {
		try {
			return uncompressProperties(cipher(false, new PublicKey(), Base64
					.decode(key)));
		} catch (Exception e) {
			// Every failure, from malformed Base64 to a corrupt gzip stream or a bad property,
			// becomes this same exception, with no message or cause.
			throw new IllegalLicenseException();
		}
	}

	static String encryptProperties(Properties props)
			throws LicenseGeneratingException {
		try {
			RSAKeyParameters privateKey = loadPrivateKey();
			return new String(Base64.encode(cipher(true, privateKey,
					compressProperties(props))));
		} catch (InvalidCipherTextException e) {
			// The key file's FileNotFoundException is an IOException and lands in the branch
			// below. A RuntimeException raised while reading the key passes through uncaught.
			throw new LicenseGeneratingException(e);
		} catch (IOException e) {
			throw new LicenseGeneratingException(e);
		}
	}

	private static RSAPrivateCrtKeyParameters loadPrivateKey()
			throws FileNotFoundException {
		BufferedReader keyLoader = null;
		try {
			keyLoader = new BufferedReader(new FileReader(new File(
					PRIVATE_KEY_PATH)));
			return loadKey(keyLoader);
		} catch (FileNotFoundException e) {
			// Rethrown unchanged so that encryptProperties can wrap it; other read errors become
			// unchecked.
			throw e;
		} catch (IOException e) {
			throw new RuntimeException(e);
		} finally {
			if (keyLoader != null) {
				try {
					keyLoader.close();
				} catch (Exception e) {
				}
			}
		}
	}

	private static RSAPrivateCrtKeyParameters loadKey(BufferedReader keyLoader)
			throws IOException {
		keyLoader.readLine(); // first line is skipped
		// The next eight lines must be hexadecimal, in exactly this order: private exponent,
		// modulus, dP, dQ, p, public exponent, q and qInv. A short file makes the BigInteger
		// construction throw.
		BigInteger privateExponent = new BigInteger(keyLoader.readLine(), 16);
		BigInteger modulus = new BigInteger(keyLoader.readLine(), 16);
		BigInteger dP = new BigInteger(keyLoader.readLine(), 16);
		BigInteger dQ = new BigInteger(keyLoader.readLine(), 16);
		BigInteger p = new BigInteger(keyLoader.readLine(), 16);
		BigInteger publicExponent = new BigInteger(keyLoader.readLine(), 16);
		BigInteger q = new BigInteger(keyLoader.readLine(), 16);
		BigInteger qInv = new BigInteger(keyLoader.readLine(), 16);


		return new RSAPrivateCrtKeyParameters(modulus, publicExponent,
				privateExponent, p, q, dP, dQ, qInv);
	}

	private static Properties uncompressProperties(byte[] dout)
			throws IOException {
		InputStream is = new GZIPInputStream(new ByteArrayInputStream(dout));
		try {
			Properties props = new Properties();
			// Properties.load reads the decompressed bytes as ISO-8859-1 text.
			props.load(is);
			return props;
		} finally {
			try {
				is.close();
			} catch (IOException e) {
			}
		}
	}

	private static byte[] compressProperties(Properties props)
			throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		OutputStream os = new GZIPOutputStream(baos);

		// The header comment is the current time, so two encodings of equal properties produce
		// different bytes.
		props.store(os, System.currentTimeMillis() + "");
		// Closing writes the gzip trailer; taking the bytes before this would yield an incomplete
		// stream.
		os.close();
		return baos.toByteArray();
	}

	/**
	 * @param toCrypt
	 *            true if encryption operation, false otherwise.
	 * @param key
	 *            RSA key used for encrypting/decrypting the secret.
	 * @param in
	 *            secret bytes to be encrypted/decrypted.
	 * @return the encrypted/decrypted bytes.
	 * @throws InvalidCipherTextException
	 * @throws IOException
	 */
	private static byte[] cipher(boolean toCrypt, RSAKeyParameters key,
			byte[] in) throws InvalidCipherTextException, IOException {
		// PKCS#1 padding makes each encrypted block smaller on input than the modulus, and
		// unpadding checks it on decryption.
		AsymmetricBlockCipher cipher = new PKCS1Encoding(new RSAEngine());
		cipher.init(toCrypt, key);
		// Input is cut into chunks of at most bs bytes and each chunk's output is appended. For
		// example, bs of 20 and 45 input bytes gives chunks of 20, 20 and 5. Decryption walks the
		// ciphertext in the full-size encrypted blocks that encryption produced.
		int bs = cipher.getInputBlockSize();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		for (int ptr = 0; ptr < in.length; ptr += bs) {
			baos.write(cipher.processBlock(in, ptr, Math
					.min(bs, in.length - ptr)));
		}

		return baos.toByteArray();
	}
}
