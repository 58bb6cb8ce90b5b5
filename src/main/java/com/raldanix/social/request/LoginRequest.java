/*
 * Builds the login URL. The stored password is RSA-encrypted with the public key given as hex
 * modulus and exponent, then written as uppercase hex and sent with the URL-encoded user name and
 * the session hash. Any failure is printed and leaves mURLString unset.
 */
package com.raldanix.social.request;

import com.raldanix.social.NetworkAccess;

import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;

public class LoginRequest extends XMLRequest {

	public LoginRequest(RequestListener listener, String modulus,
			String exponent) {
		super(listener);
		NetworkAccess na = NetworkAccess.sharedInstance();
		// getBytes uses the platform default charset.
		byte[] plainPass = na.getPassword().getBytes();

		try {
			Cipher cipher = Cipher.getInstance("RSA/None/PKCS1Padding");
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			// Both key parts arrive as hex strings, hence radix 16.
			RSAPublicKeySpec pubKeySepc = new RSAPublicKeySpec(new BigInteger(
					modulus, 16), new BigInteger(exponent, 16));
			PublicKey pubKey = keyFactory.generatePublic(pubKeySepc);
			cipher.init(Cipher.ENCRYPT_MODE, pubKey);
			byte[] cipherText = cipher.doFinal(plainPass);
			StringBuffer urlBuf = new StringBuffer("/nas/login?username=");
			urlBuf.append(URLEncoder.encode(na.getUser(), "UTF-8").replace(
					"+", "%20"));
			urlBuf.append("&password=");
			for (int i = 0; i < cipherText.length; ++i) {
				// Integer.toHexString sign-extends a negative byte, so -1 gives "ffffffff" and
				// only the last two characters are kept. A value below 16, such as 10, gives "A",
				// which is padded to "0A".
				StringBuffer buf = new StringBuffer(Integer.toHexString(
						cipherText[i]).toUpperCase());
				if (buf.length() == 1)
					buf.insert(0, '0');
				urlBuf.append(buf.substring(buf.length() - 2));
			}
			urlBuf.append("&hash=");
			urlBuf.append(na.getHash());
			mURLString = urlBuf.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
