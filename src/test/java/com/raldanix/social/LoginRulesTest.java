/*
 * Checks, without any server, how NetworkAccess decides whether a parsed NAS answer succeeded and
 * which failure reason it keeps. It also checks that a LoginRecord survives a round trip through
 * its save string and how a TreeSet orders two records. The failure reason is static state shared
 * by every test, so the first test clears it before it starts.
 */
package com.raldanix.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.Date;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;

/**
 * The rules that logging in rests on: NetworkAccess's reading of the NAS answers and LoginRecord's
 * saved form.
 */
public class LoginRulesTest {

	/**
	 * Parses a literal XML string into a DOM document, as the app's network answers arrive.
	 */
	private static Document xml(String s) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(s.getBytes("UTF-8")));
	}

	@Test
	public void networkAccessReadsAnswersAndErrorReasons() throws Exception {
		// The reason is static and may still be set by an earlier test, so it is cleared before it
		// is checked for null.
		NetworkAccess.setloginFailReason(null);
		assertTrue(NetworkAccess.isResponseOK(xml("<nas><modulus>A1</modulus><public>3</public><hash>h</hash></nas>"), "hashresult"));
		assertTrue(NetworkAccess.isResponseOK(xml("<nas><info><gui>raldanix</gui></info></nas>"), "loginResult"));
		assertTrue(NetworkAccess.isResponseOK(xml("<CheckDevice><Status>-1</Status></CheckDevice>"), "checkdevice"));
		assertFalse(NetworkAccess.isResponseOK(null, "loginResult"));
		// Neither the accepted answers nor the null document set a failure reason.
		assertEquals(null, NetworkAccess.getloginFailReason());

		// The text of error/reason becomes the failure reason under both the loginResult and the
		// hashresult keys, and each new error replaces the previous reason.
		assertFalse(NetworkAccess.isResponseOK(
				xml("<nas><error><reason>Wrong Username or Password</reason></error></nas>"), "loginResult"));
		assertEquals("Wrong Username or Password", NetworkAccess.getloginFailReason());
		assertFalse(NetworkAccess.isResponseOK(xml("<nas><error><reason>Too many open files</reason></error></nas>"), "hashresult"));
		assertEquals("Too many open files", NetworkAccess.getloginFailReason());
	}

	@Test
	public void loginRecordSavedFormAndOrder() {
		// The date is 3600_000 ms, one hour after the epoch, which is earlier than the 7200_000 ms
		// record added below.
		LoginRecord older = new LoginRecord("10.0.0.1:8080", "alice", new Date(3600_000L));
		LoginRecord read = new LoginRecord(older.getSaveString());
		assertEquals("10.0.0.1:8080", read.getServer());
		assertEquals("alice", read.getUser());
		assertEquals("alice@10.0.0.1:8080", read.toString());
		// equals holds between the original and the record rebuilt from its save string.
		assertEquals(older, read);

		TreeSet<LoginRecord> set = new TreeSet<LoginRecord>();
		set.add(read);
		set.add(new LoginRecord("mynas", "bob", new Date(7200_000L)));
		assertEquals("mynas", set.first().getServer());
	}
}
