/*
 * Finishes at once after setting its layout and action bar, returning RESULT_OK and a single nill
 * extra to the activity that started it for a result.
 */
package com.example.revisorandroid;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.evritra.vms.bsp.R;

public class ActiveNull extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.nill);
		getActionBar().setDisplayShowTitleEnabled(false);
		getActionBar().setIcon(R.drawable.bsplogo);
		Intent intent = new Intent();
        intent.putExtra("nill",
                "string");
        setResult(RESULT_OK, intent);
        finish();
	}
}
