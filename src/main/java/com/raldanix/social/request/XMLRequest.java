package com.raldanix.social.request;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * A request whose answer is XML: the body is parsed into a DOM Document on the worker thread,
 * before onPostExecute closes the stream. getResult() is that Document, or null.
 */
public class XMLRequest extends BaseRequest {
	private Document mDocument;

	public XMLRequest(RequestListener listener) {
		super(listener);
	}

	@Override
	protected Void doInBackground(Void... params) {
		// Cleared on every call, so a chunk that gets no answer does not report the last one's.
		mDocument = null;
		mData = null;
		super.doInBackground(params);
		if (mData != null && contentSize != 0) {
			try {
				mDocument = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(mData);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	@Override
	public Object getResult() {
		return mDocument;
	}
}
