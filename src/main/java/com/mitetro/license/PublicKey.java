/*
 * RSA public key parameters built from fixed hexadecimal constants; decryptProperties decrypts
 * every license code with it.
 */
package com.mitetro.license;

import java.math.BigInteger;

import org.bouncycastle.crypto.params.RSAKeyParameters;

class PublicKey extends RSAKeyParameters {

	public PublicKey() {
		super(false,
				new BigInteger(
						"a90b975b329d0fa73a51d242706dfc873cc52005a4075a812de67b3139d7d4b9",
						16), new BigInteger("43", 16)); // RSA Public Key
	}

}
