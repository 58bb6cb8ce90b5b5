/*
 * Screen whose refresh button sends a GetDownloaderListRequest and reads the response stream into
 * text. The progress bar's visibility doubles as a busy flag: refresh sends only while the bar is
 * invisible, and the response handler hides it again.
 */
package com.raldanix.social;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import com.raldanix.social.request.BaseRequest;
import com.raldanix.social.request.GetDownloaderListRequest;
import com.raldanix.social.request.RequestListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class DownloaderActivity extends ListActivity implements RequestListener{
	private ProgressBar mPb;

	public void refresh() {
		if (mPb.getVisibility() == View.INVISIBLE) {
			GetDownloaderListRequest request = new GetDownloaderListRequest(this);
			request.execute();
			mPb.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.folderlist);
		
		mPb = (ProgressBar) findViewById(R.id.folderlistprogress);
		Button b = (Button) findViewById(R.id.folderlistrefresh);
		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				refresh();
			}
		});
	}
	
	@Override
	public void onRequestResponse(BaseRequest request) {
		// The stream is read in 32-character chunks with the default charset until read returns
		// -1; an IOException also ends the loop. A null result is skipped, and the bar is hidden
		// in every case so the next refresh can run.
		InputStream in = (InputStream) request.getResult();
		StringBuffer recvData = new StringBuffer();
		if (in != null) {
			char[] temp = new char[32];
			InputStreamReader isr = new InputStreamReader(in);
			int len = -1;
			do {
				try {
					len = isr.read(temp, 0, 32);
					if (len > 0) {
						recvData.append(temp, 0, len);
					}
				} catch (IOException e) {
					e.printStackTrace();
					len = -1;
				}
			} while (len != -1);
		}
		mPb.setVisibility(View.INVISIBLE);
	}
}
