/*
 * Feeds WebDAVParser a hand-built DAV multistatus document and checks what each parser type keeps
 * from it, the type code each file suffix maps to, and how the last-modified header is read.
 * items() parses one fixed six-entry listing and names() flattens each result to name:type:length,
 * so a single string comparison checks all three fields.
 */
package com.raldanix.social;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;

/**
 * WebDAVParser, which every folder listing rests on: file types, names, dates and hidden entries.
 */
public class FolderRulesTest {

	@Test
	public void fileTypesBySuffix() {
		// names and types are parallel arrays matched by index. a.JPG and b.png share a code, so
		// suffix case is ignored. Names starting with "." or ":" and Thumbs.db share a code of
		// their own.
		String[] names = { "a.JPG", "b.png", "c.mp3", "d.3gpp", "e.3gp", "f.mp4", "g.txt", "h.pdf", "i.docx",
				"j.xls", "k.pptx", "l.zip", ".hidden", "Thumbs.db", ":stream" };
		int[] types = { 1, 1, 2, 2, 3, 3, 4, 5, 6, 7, 8, -1, -2, -2, -2 };
		for (int i = 0; i < names.length; i++)
			assertEquals(names[i], types[i], WebDAVParser.getFileType(names[i]));
	}

	/**
	 * Every entry has the same date and a length of 12; only the href and the content type differ,
	 * and httpd/unix-directory marks a folder.
	 */
	private static String response(String href, String type) {
		return "<D:response><D:href>" + href + "</D:href><D:propstat><D:prop><D:getcontenttype>" + type
				+ "</D:getcontenttype><D:getlastmodified>Mon, 5 Jan 2015 10:20:30 GMT</D:getlastmodified>"
				+ "<D:getcontentlength>12</D:getcontentlength></D:prop></D:propstat></D:response>";
	}

	private static List<DirListItem> items(int parserType) throws Exception {
		// The first href is the folder being listed, which the base argument on the call below
		// repeats, so it is not returned; .thumbnail and Thumbs.db are there to be hidden.
		String xml = "<D:multistatus xmlns:D=\"DAV:\">" + response("/dav/My%20Photos/", "httpd/unix-directory")
				+ response("/dav/My%20Photos/Summer%202014", "httpd/unix-directory")
				+ response("/dav/My%20Photos/a%20b.jpg", "image/jpeg")
				+ response("/dav/My%20Photos/.thumbnail", "httpd/unix-directory")
				+ response("/dav/My%20Photos/Thumbs.db", "application/octet-stream")
				+ response("/dav/My%20Photos/x.zip", "application/zip") + "</D:multistatus>";
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
		// The base is passed URL-encoded, exactly as it appears in the first href.
		return WebDAVParser.parseReadDirResult(doc, parserType, "/dav/My%20Photos/");
	}

	private static List<String> names(int parserType) throws Exception {
		List<String> names = new ArrayList<String>();
		for (DirListItem item : items(parserType))
			names.add(item.getName() + ":" + item.getType() + ":" + item.getContentLength());
		return names;
	}

	@Test
	public void listingNamesTypesAndHiddenEntries() throws Exception {
		// ALL keeps the subfolder and both visible files, with names URL-decoded ("Summer%202014"
		// becomes "Summer 2014") and a folder reported as type 0 with length 0. DIR keeps only the
		// subfolder. NAME keeps only the files and reports their length as 0.
		assertEquals("[Summer 2014:0:0, a b.jpg:1:12, x.zip:-1:12]", names(WebDAVParser.WEBDAVPARSER_TYPE_ALL).toString());
		assertEquals("[Summer 2014:0:0]", names(WebDAVParser.WEBDAVPARSER_TYPE_DIR).toString());
		assertEquals("[a b.jpg:1:0, x.zip:-1:0]", names(WebDAVParser.WEBDAVPARSER_TYPE_NAME).toString());
	}

	@Test
	public void lastModifiedDate() throws Exception {
		// Index 1 of the ALL listing is "a b.jpg"; the expected text repeats the day and clock
		// time from its getlastmodified element.
		assertEquals("2015-01-05 10:20:30", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(
				items(WebDAVParser.WEBDAVPARSER_TYPE_ALL).get(1).getDate()));
	}
}
