/*
 * Shows the bundled Frequently Asked Questions (raw/faq, HTML) as scrollable text.
 */
package com.solvanor.android.access.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solvanor.android.access.R;
import com.solvanor.android.access.utils.BOMInputStreamReader;

import java.io.IOException;
import java.io.Reader;

public class FaqFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.faq, container, false);
		StringBuilder faq = new StringBuilder();
		try {
			Reader reader = new BOMInputStreamReader(getResources().openRawResource(R.raw.faq));
			char[] buffer = new char[4096];
			// Reads in chunks of 4096 characters until read returns -1 at the end of the stream.
			// Each chunk is appended only up to n, so leftover characters from an earlier, longer
			// read are never repeated. If a read fails partway, the text appended so far is still
			// shown.
			for (int n; (n = reader.read(buffer)) > 0;) {
				faq.append(buffer, 0, n);
			}
			reader.close();
		} catch (IOException e) {
			// An unreadable file leaves the page empty.
		}
		((TextView) view.findViewById(android.R.id.text1)).setText(Html.fromHtml(faq.toString()));
		return view;
	}
}
