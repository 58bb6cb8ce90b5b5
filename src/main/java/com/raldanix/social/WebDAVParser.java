/*
 * Turns a WebDAV multistatus DOM into DirListItem entries for one directory. Entries are sorted
 * into directories and files, and files are classed by name suffix. parserType decides whether
 * directories, files or both are listed, and whether dates and sizes are read. findChildNode finds
 * each property element, and parseDate turns the text dates into Date values.
 */
package com.raldanix.social;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class WebDAVParser {
	
	/**
	 * ALL lists directories and files with date and size; NAME lists only files, without them; DIR
	 * lists only directories, without them.
	 */
	public static final int WEBDAVPARSER_TYPE_ALL = 0;
	public static final int WEBDAVPARSER_TYPE_NAME = 1;
	public static final int WEBDAVPARSER_TYPE_DIR = 2;
	
	/**
	 * A month's index in this list is the zero-based month number that parseDate passes to
	 * setMonth.
	 */
	private static ArrayList<String> monthArray = new ArrayList<String>();
	
	static {
		WebDAVParser.monthArray.add("Jan");
		WebDAVParser.monthArray.add("Feb");
		WebDAVParser.monthArray.add("Mar");
		WebDAVParser.monthArray.add("Apr");
		WebDAVParser.monthArray.add("May");
		WebDAVParser.monthArray.add("Jun");
		WebDAVParser.monthArray.add("Jul");
		WebDAVParser.monthArray.add("Aug");
		WebDAVParser.monthArray.add("Sep");
		WebDAVParser.monthArray.add("Oct");
		WebDAVParser.monthArray.add("Nov");
		WebDAVParser.monthArray.add("Dec");
	}

	/**
	 * Depth-first search in document order for the first descendant whose tag name equals name
	 * exactly, prefix included; returns null if none is found.
	 */
	private static Node findChildNode(Node parent, String name) {
		Node child = null;
		NodeList nlist = parent.getChildNodes();
		int length = nlist.getLength();
		for(int i=0; i<length; i++) {
			Node n = nlist.item(i);
			if (n.getNodeName().equals(name)) {
				child = n;
			}
			else if (n.hasChildNodes()) {
				child = findChildNode(n, name);
			}
			if (child != null) {
				break;
			}
		}
		return child;
	}
	
	/**
	 * Upper-cases the name so matching ignores case, and matches bare suffixes without a dot. For
	 * example, "clip.3gp" is video but "clip.3gpp" is audio, since "3GPP" does not end in "3GP".
	 * Names ending ".db" or starting with "." or ":" are INVISIBLE; other unknown suffixes are
	 * NOT_SUPPORT.
	 */
	public static int getFileType(String name) {
		int ret = DirListItem.DIRLIST_TYPE_NOT_SUPPORT;
		String nameUp = name.toUpperCase();
		
		if ( !nameUp.endsWith(".DB") && !nameUp.startsWith(".") && !nameUp.startsWith(":")){
			if ( nameUp.endsWith("JPG") ) {
				ret = DirListItem.DIRLIST_TYPE_IMAGE_FILE;
			}
			else if ( nameUp.endsWith("PNG") ) {
				ret = DirListItem.DIRLIST_TYPE_IMAGE_FILE;
			}
			else if ( nameUp.endsWith("3GP") ) {
				ret = DirListItem.DIRLIST_TYPE_VIDEO_FILE;
			}
			else if ( nameUp.endsWith("MP4") ) {
				ret = DirListItem.DIRLIST_TYPE_VIDEO_FILE;
			}
			else if ( nameUp.endsWith("AVI") ) {
				ret = DirListItem.DIRLIST_TYPE_VIDEO_FILE;
			}
			else if ( nameUp.endsWith("MOV") ) {
				ret = DirListItem.DIRLIST_TYPE_VIDEO_FILE;
			}
			else if ( nameUp.endsWith("MPG") ) {
				ret = DirListItem.DIRLIST_TYPE_VIDEO_FILE;
			}
			else if ( nameUp.endsWith("MPEG") ) {
				ret = DirListItem.DIRLIST_TYPE_VIDEO_FILE;
			}
			else if ( nameUp.endsWith("MP3") ) {
				ret = DirListItem.DIRLIST_TYPE_AUDIO_FILE;
			}
			else if ( nameUp.endsWith("3GPP") ) {
				ret = DirListItem.DIRLIST_TYPE_AUDIO_FILE;
			}
			else if ( nameUp.endsWith("WMA") ) {
				ret = DirListItem.DIRLIST_TYPE_AUDIO_FILE;
			}
			else if ( nameUp.endsWith("AIF") ) {
				ret = DirListItem.DIRLIST_TYPE_AUDIO_FILE;
			}
			else if ( nameUp.endsWith("TXT") ) {
				ret = DirListItem.DIRLIST_TYPE_TEXT_FILE;
			}
			else if ( nameUp.endsWith("PDF") ) {
				ret = DirListItem.DIRLIST_TYPE_PDF_FILE;
			}
			else if ( nameUp.endsWith("DOC") ) {
				ret = DirListItem.DIRLIST_TYPE_WORD_FILE;
			}
			else if ( nameUp.endsWith("DOCX") ) {
				ret = DirListItem.DIRLIST_TYPE_WORD_FILE;
			}
			else if ( nameUp.endsWith("XLS") ) {
				ret = DirListItem.DIRLIST_TYPE_EXCEL_FILE;
			}
			else if ( nameUp.endsWith("XLSX") ) {
				ret = DirListItem.DIRLIST_TYPE_EXCEL_FILE;
			}
			else if ( nameUp.endsWith("PPT") ) {
				ret = DirListItem.DIRLIST_TYPE_POWERPOINT_FILE;
			}
			else if ( nameUp.endsWith("PPTX") ) {
				ret = DirListItem.DIRLIST_TYPE_POWERPOINT_FILE;
			}
		}
		else{
			ret = DirListItem.DIRLIST_TYPE_INVISIBLE;
		}
		return ret;
	}
	
	/**
	 * Expects an RFC 1123 date such as "Mon, 05 Jan 2015 10:20:30 GMT", split on spaces.
	 * Date.setYear adds 1900 and setMonth is zero-based, as the month index is. The day starts at
	 * 1, so that setting the month never rolls over a day that month lacks.
	 */
	@SuppressWarnings("deprecation")
	private static Date parseDate(String str) {
		Date date = null;
		
		if (str != null) {
			String[] arr1 = str.split(" ");
			// Fewer than five space-separated fields gives null.
			if (arr1.length > 4) {
				date = new Date();
				date.setDate(1);
				date.setYear( Integer.parseInt(arr1[3]) - 1900 );
				int month = WebDAVParser.monthArray.indexOf(arr1[2]);
				if (month != -1) {
					date.setMonth(month);
				}
				else {
					date.setMonth(1);
				}
				date.setDate( Integer.parseInt(arr1[1]) );
				
				String[] arr2 = arr1[4].split(":");
				// Without exactly three time fields, the time of day stays at the current clock
				// time from new Date().
				if (arr2.length == 3) {
					date.setHours( Integer.parseInt(arr2[0]) );
					date.setMinutes( Integer.parseInt(arr2[1]) );
					date.setSeconds( Integer.parseInt(arr2[2]) );
				}
			}
		}
		
		return date;
	}
	
	/**
	 * Each child of the multistatus element is one entry. Its decoded href, minus the curDirPath
	 * prefix, is the item name; e.g. curDirPath "/dav/home/Photos/" and href
	 * "/dav/home/Photos/a%20b.jpg" give "a b.jpg".
	 */
	public static ArrayList<DirListItem> parseReadDirResult(Node root, int parserType, String curDirPath) {
		
		ArrayList<DirListItem> list = new ArrayList<DirListItem>();
		Node node = root.getFirstChild();
		if ( node.getNodeName().equals("D:multistatus") ) {
			
			try {
				// Decoded so it can be compared with the decoded hrefs and its length used to cut
				// the prefix.
				curDirPath = URLDecoder.decode(curDirPath, "UTF-8");	
			} catch (UnsupportedEncodingException e2) {
				e2.printStackTrace();
			}
			// Whitespace text nodes among the children have no href and so are skipped by the name
			// check.
			NodeList nlist = node.getChildNodes();
			int length = nlist.getLength();
			for(int i=0; i<length; i++) {

				try {
					String type = null;
					Date lastModifiedDate;
					long contentLength;
					String name = null;
					
					Node n = nlist.item(i);
					Node findNode = findChildNode(n, "D:href");
					if (findNode != null) {
						name = URLDecoder.decode(findNode.getFirstChild().getNodeValue(), "UTF-8");
					}
					// The entry equal to curDirPath is the directory itself and is left out; the
					// substring assumes each other href starts with curDirPath.
					if (name != null && !curDirPath.equals(name)) {
						name = name.substring( curDirPath.length() );
						
						if ( name.equalsIgnoreCase(".thumbnail") ) {
							continue;
						}
						findNode = findChildNode(n, "D:getcontenttype");
						if (findNode != null) {
							type = findNode.getFirstChild().getNodeValue();
						}
						// Only this content type marks a directory; any other type, or none, is
						// treated as a file.
						if ( type != null && type.equals("httpd/unix-directory") ) {
							if (parserType != WEBDAVPARSER_TYPE_NAME) {
								if (parserType == WEBDAVPARSER_TYPE_ALL) {
									findNode = findChildNode(n, "D:getlastmodified");
									if (findNode != null) {
										lastModifiedDate = parseDate(findNode.getFirstChild().getNodeValue());
									}
									else {
										lastModifiedDate = new Date();
									}
									list.add(new DirListItem(curDirPath, name, DirListItem.DIRLIST_TYPE_DIR, lastModifiedDate, 0));
								}
								else {
									list.add(new DirListItem(curDirPath, name, DirListItem.DIRLIST_TYPE_DIR));
								}
							}
						}
						else {
							if (parserType != WEBDAVPARSER_TYPE_DIR) {
								int fileType = WebDAVParser.getFileType(name);
								// Hidden names are dropped, while NOT_SUPPORT files are still
								// listed.
								if( fileType != DirListItem.DIRLIST_TYPE_INVISIBLE ){
									if (parserType == WEBDAVPARSER_TYPE_ALL) {
										findNode = findChildNode(n, "D:getlastmodified");
										if (findNode != null) {
											lastModifiedDate = parseDate(findNode.getFirstChild().getNodeValue());
										}
										else {
											lastModifiedDate = new Date();
										}
										// Size stays 0 when the server sends no length property.
										contentLength = 0;
										findNode = findChildNode(n, "D:getcontentlength");
										if (findNode != null) {
											contentLength = Long.parseLong( findNode.getFirstChild().getNodeValue() );
										}
										list.add(new DirListItem(curDirPath, name, fileType, lastModifiedDate, contentLength));
									}
									else {
										list.add(new DirListItem(curDirPath, name, fileType));
									}							
								}
							}
						}
					}
				} catch (UnsupportedEncodingException e) {
					// Only a decoding failure is caught here, and the loop goes on to the next
					// entry.
					e.printStackTrace();
				}
			}
		}
		return list;
	}

}
