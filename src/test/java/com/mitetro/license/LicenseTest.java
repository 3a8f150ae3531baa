/*
 * Tests License end to end: one RSA key pair is made for the class, its private half is written to
 * key/privateKey only while generateCode runs, and the resulting code is decrypted with the public
 * half, un-gzipped and compared with dump output. Other tests load dump output as Properties to
 * check which keys each setting writes, and exercise expiry, limit, list parsing and equals
 * directly. Tests share only the static key pair. The key file exists only inside
 * generateWithThrowawayKey, so the test expecting a generation failure relies on it being absent.
 */
package com.mitetro.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintWriter;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Date;
import java.util.Properties;
import java.util.zip.GZIPInputStream;

import org.apache.commons.lang.time.DateUtils;
import org.bouncycastle.crypto.AsymmetricBlockCipher;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.encodings.PKCS1Encoding;
import org.bouncycastle.crypto.engines.RSAEngine;
import org.bouncycastle.crypto.generators.RSAKeyPairGenerator;
import org.bouncycastle.crypto.params.RSAKeyGenerationParameters;
import org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;
import org.bouncycastle.util.encoders.Base64;
import org.junit.Test;

public class LicenseTest {
	/**
	 * Built once when the class loads; its public half decrypts generated codes and its private
	 * half is what generateWithThrowawayKey writes out.
	 */
	private static final AsymmetricCipherKeyPair THROWAWAY_KEYS = generateKeyPair();

	private static AsymmetricCipherKeyPair generateKeyPair() {
		RSAKeyPairGenerator generator = new RSAKeyPairGenerator();
		// Public exponent 65537, 1024-bit modulus and prime certainty 80; a 1024-bit key gives
		// 128-byte RSA blocks, which the decryption loop below steps by.
		generator.init(new RSAKeyGenerationParameters(BigInteger.valueOf(65537), new SecureRandom(), 1024, 80));
		return generator.generateKeyPair();
	}

	/** Generates the code with the throwaway private key, written as key/privateKey for that call only. */
	private static String generateWithThrowawayKey(License license) throws Exception {
		RSAPrivateCrtKeyParameters key = (RSAPrivateCrtKeyParameters) THROWAWAY_KEYS.getPrivate();
		File keyFile = new File("key/privateKey");
		keyFile.getParentFile().mkdirs();
		PrintWriter writer = new PrintWriter(keyFile);
		writer.println("throwaway test key");
		// The file holds a one-line label, then the eight CRT values (private exponent, modulus,
		// DP, DQ, P, public exponent, Q, QInv) in hex, one per line, in this fixed order.
		for (BigInteger value : new BigInteger[] { key.getExponent(), key.getModulus(), key.getDP(), key.getDQ(),
				key.getP(), key.getPublicExponent(), key.getQ(), key.getQInv() }) {
			writer.println(value.toString(16));
		}
		writer.close();
		// Deleting in finally removes the key even when generateCode throws, so later tests never
		// find a leftover file.
		try {
			return license.generateCode();
		} finally {
			keyFile.delete();
		}
	}

	private static License newLicense() {
		License license = new License();
		license.setMaxCompany(3);
		license.setMaxDoc(1000);
		license.setMaxUser(50);
		// A limit of -1 stands for no limit, as negativeLimitsAreUnlimitedAndOneCompanyByDefault
		// shows.
		license.setMaxLoginUser(-1);
		license.setVersion("2.0");
		license.setProject("Archive");
		license.setAgent("Some Agent");
		license.addModule("report");
		license.addModule("workflow");
		license.setMacAddressesString("00-11-22-33-44-55,66-77-88-99-AA-BB");
		license.setDevMode(true);
		license.setExpireStrategy(expireByDay(30));
		return license;
	}

	private static ExpireByDay expireByDay(int day) {
		ExpireByDay expireByDay = new ExpireByDay();
		expireByDay.setDay(day);
		return expireByDay;
	}

	/**
	 * Round-trips dump through Properties so tests can read single keys; a key that was not
	 * written comes back as null.
	 */
	private static Properties dumped(License license) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		license.dump(out);
		Properties props = new Properties();
		props.load(new ByteArrayInputStream(out.toByteArray()));
		return props;
	}

	@Test
	public void generatedCodeHoldsTheDumpedPropertiesAndIsRefusedWithoutTheIssuersKey() throws Exception {
		License license = newLicense();
		String code = generateWithThrowawayKey(license);

		AsymmetricBlockCipher cipher = new PKCS1Encoding(new RSAEngine());
		cipher.init(false, THROWAWAY_KEYS.getPublic());
		byte[] encrypted = Base64.decode(code);
		ByteArrayOutputStream decrypted = new ByteArrayOutputStream();
		// Each step takes one cipher input block; with the 1024-bit key that is 128 bytes, so a
		// 256-byte code is read as two blocks whose plaintexts are joined in order.
		for (int ptr = 0; ptr < encrypted.length; ptr += cipher.getInputBlockSize()) {
			decrypted.write(cipher.processBlock(encrypted, ptr, cipher.getInputBlockSize()));
		}
		Properties props = new Properties();
		// The joined plaintext is a gzip stream of properties text.
		props.load(new GZIPInputStream(new ByteArrayInputStream(decrypted.toByteArray())));
		// Equality with dump shows the code carries exactly the dumped fields, no more and no
		// fewer.
		assertEquals(dumped(license), props);

		try {
			// Parse must refuse this code because it was made with this test's key rather than the
			// issuer's; reaching the next line means it was accepted.
			License.parse(code);
			throw new AssertionError("a code not made with the issuer's key was accepted");
		} catch (IllegalLicenseException expected) {
		}
	}

	@Test(expected = LicenseGeneratingException.class)
	public void generateCodeWithoutPrivateKeyFails() throws Exception {
		newLicense().generateCode();
	}

	@Test(expected = IllegalLicenseException.class)
	public void dumperRefusesCodeNotMadeByTheIssuer() throws Exception {
		// The dumper is expected to throw IllegalLicenseException for this code, just as parse
		// does above.
		LicenseDumper.main(new String[] { generateWithThrowawayKey(newLicense()) });
	}

	@Test
	public void dumpWritesTheExpiryOfEachStrategy() throws Exception {
		License license = newLicense();
		Properties props = dumped(license);
		// A day strategy writes the date flag as false and writes the day count, and it leaves the
		// date key out.
		assertEquals("false", props.getProperty(License.USE_EXPIRED_DATE));
		assertEquals("30", props.getProperty(License.DAY_TO_EXPIRE));
		assertNull(props.getProperty(License.EXPIRED_DATE));

		ExpireByDate expireByDate = new ExpireByDate();
		expireByDate.setDate(new Date(1767225600000L));
		license.setExpireStrategy(expireByDate);
		props = dumped(license);
		assertEquals("true", props.getProperty(License.USE_EXPIRED_DATE));
		// A date strategy writes the date as epoch milliseconds and leaves the day key out.
		assertEquals("1767225600000", props.getProperty(License.EXPIRED_DATE));
		assertNull(props.getProperty(License.DAY_TO_EXPIRE));
	}

	@Test
	public void dumpWritesDevModeAndAgent() throws Exception {
		License license = newLicense();
		Properties props = dumped(license);
		assertEquals("true", props.getProperty(License.DEV_MODE));
		// newLicense never sets devDay, so 2 is the default; the agent is written lower-cased.
		assertEquals("2", props.getProperty(License.DEV_DAY));
		assertEquals("some agent", props.getProperty(License.AGENT));

		license.setDevDay(0);
		// A zero dev day drops its key while dev mode stays on, and a null agent is written as an
		// empty string.
		license.setAgent(null);
		props = dumped(license);
		assertEquals("true", props.getProperty(License.DEV_MODE));
		assertNull(props.getProperty(License.DEV_DAY));
		assertEquals("", props.getProperty(License.AGENT));

		// With dev mode off neither key appears, even though the dev day is non-zero.
		license.setDevMode(false);
		license.setDevDay(5);
		props = dumped(license);
		assertNull(props.getProperty(License.DEV_MODE));
		assertNull(props.getProperty(License.DEV_DAY));
	}

	@Test
	public void expiresAfterTheDateOrTheDaysFromTheStartDate() {
		Date date = new Date(1767225600000L);
		License license = newLicense();
		ExpireByDate expireByDate = new ExpireByDate();
		expireByDate.setDate(date);
		license.setExpireStrategy(expireByDate);
		// Checks one second on either side of the date: the license is not obsolete before it and
		// is obsolete after it.
		assertFalse(license.isObsolete(DateUtils.addSeconds(date, -1)));
		assertTrue(license.isObsolete(DateUtils.addSeconds(date, 1)));

		license.setExpireStrategy(expireByDay(30));
		license.setStartDate(date);
		// Counting from the start date, day 29 falls inside the 30-day window and day 31 falls
		// outside it; day 30 itself is not pinned down here.
		assertFalse(license.isObsolete(DateUtils.addDays(date, 29)));
		assertTrue(license.isObsolete(DateUtils.addDays(date, 31)));

		// A day count of -1 means the license never expires: it has no expire date and is never
		// obsolete.
		license.setExpireStrategy(expireByDay(-1));
		license.setStartDate(date);
		assertTrue(license.isNeverExpired());
		assertFalse(license.isObsolete());
		assertNull(license.getExpireDate());
	}

	@Test
	public void modulesAndMacAddressesSkipEmptyPartsAndReadBack() {
		License license = new License();
		// Empty parts between or after commas are dropped, so this yields modules a and b and two
		// MAC addresses.
		license.setModulesString("a,,b,");
		license.setMacAddressesString("00-11,,22-33,");
		assertTrue(license.hasModule("a"));
		assertTrue(license.hasModule("b"));
		assertFalse(license.hasModule(""));
		assertFalse(license.hasModule("c"));
		assertEquals(2, license.getMacAddresses().size());

		License readBack = new License();
		// Writing the lists back out as strings and reading them in again yields an equal license.
		readBack.setModulesString(license.getModulesString());
		readBack.setMacAddressesString(license.getMacAddressesString());
		assertEquals(license, readBack);
	}

	@Test
	public void negativeLimitsAreUnlimitedAndOneCompanyByDefault() {
		License license = new License();
		// A new license allows one company; each limit set to -1 then reads back as
		// Integer.MAX_VALUE.
		assertEquals(1, license.getMaxCompany());
		license.setMaxCompany(-1);
		license.setMaxDoc(-1);
		license.setMaxUser(-1);
		license.setMaxLoginUser(-1);
		assertEquals(Integer.MAX_VALUE, license.getMaxCompany());
		assertEquals(Integer.MAX_VALUE, license.getMaxDoc());
		assertEquals(Integer.MAX_VALUE, license.getMaxUser());
		assertEquals(Integer.MAX_VALUE, license.getMaxLoginUser());
	}

	@Test
	public void equalsComparesFieldsAndTheDayCountAlone() {
		License license = newLicense();
		License same = newLicense();
		// The start dates differ yet the licenses are equal, so equals ignores the start date and
		// compares only the strategy's day count.
		license.setStartDate(new Date(0));
		same.setStartDate(new Date());
		assertEquals(license, same);

		// An extra module, a different MAC list or a different day count each break equality.
		same.addModule("extra");
		assertNotEquals(license, same);
		same = newLicense();
		same.setMacAddressesString("00-00-00-00-00-00");
		assertNotEquals(license, same);
		same = newLicense();
		same.setExpireStrategy(expireByDay(31));
		assertNotEquals(license, same);
	}
}
