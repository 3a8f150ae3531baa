/*
 * Command-line tool that decodes the license code given as the first argument and prints its plain
 * properties. It exits with -1 when none is given.
 */
package com.mitetro.license;

import java.io.IOException;

public class LicenseDumper {
	public static void main(String[] args) throws IllegalLicenseException,
			IOException {
		if (args.length < 1) {
			System.out.println("Please give the license key as the first argument.");
			System.exit(-1);
		}

		License license = License.parse(args[0]);
		license.dump(System.out);
	}
}
