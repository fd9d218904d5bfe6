/*
 * Shows an about screen: it hides the action bar title, sets the bar icon, inflates the layout and
 * fills three text views from string resources plus literals. The three views hold the client
 * name, a version, mail and site block, and a rights notice.
 */
package com.example.revisorandroid;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.evritra.vms.bsp.R;

public class AboutActivity extends Activity {
	private TextView url;
	private TextView logo;
	private TextView copy;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBar().setDisplayShowTitleEnabled(false);
		getActionBar().setIcon(R.drawable.bsplogo);
		setContentView(R.layout.aboutxml);
		getIntent().getStringExtra("lang");
		logo = (TextView) findViewById(R.id.textl);
		url=(TextView) findViewById(R.id.textht);
		copy = (TextView) findViewById(R.id.textcopy);
		logo.setText(getString(R.string.client_name));
	    // The version, mail and site parts become one multi-line string, with a newline after the
	    // version value and another after the mail value.
	    url.setText(getString(R.string.version_text)+"1.7.0\n"+getString(R.string.mail_text)+"info@company.example \n"+getString(R.string.site_text)+"http://www.company.example ");
	    copy.setText(getString(R.string.all_rights_reserved_text));
	    }
}
