/*
 * Syncs one session's camera list from a server into the local Cameras table, then opens the
 * camera grid. onCreate reads the connection extras and starts RequestTask. The task shows a
 * cancelable progress dialog and downloads the server's camera XML using the login and password.
 * It then inserts or updates a row for each Camera element and deletes this session's rows that
 * the server no longer lists. On success it launches FourActivityCamera with the same extras; a
 * failure or a user cancel goes through the static Handler h, which shows a toast and returns to
 * MainActivity.
 */
package com.example.revisorandroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.example.revisorandroid.api.Keys;
import com.example.revisorandroid.components.DBHelper;
import com.example.revisorandroid.components.XMLParser;
import com.evritra.vms.bsp.R;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ActiveLoadCam extends Activity {
 /**
  * Query state reused by every lookup, update and delete in RequestTask; it is overwritten before
  * each use.
  */
 String selection = null;
 String[] selectionArgs = null;
 ContentValues cv;
 /**
  * Dialog id for which onCreateDialog builds the connection-error alert.
  */
 final int DIALOG_EXIT = 1;
 ProgressDialog pd;
 String server;
 String login;
 String password;
 DBHelper dbHelper;
 SQLiteDatabase db;
 Cursor c;
 String strFps;
 /**
  * Static, so it holds the handler of the most recently created instance; what 1 signals a failed
  * load and what 2 signals that the user cancelled the progress dialog.
  */
 static Handler h;
 /**
  * Tag names read from the server XML: KEY_ITEM selects each camera element and the others name
  * its child values.
  */
 static final String KEY_ITEM = "Camera"; 
 static final String KEY_ID = "ID";
 static final String KEY_NAME = "Name";
 static final String   KEY_MODEL = "ModelName";
 static final String   KEY_PTZ = "PtzMoveEnabled";
 static final String   KEY_ZOOM = "PtzZoomEnabled";
 static final String   KEY_AUDIO = "ReceiveAudio";
 static final String   KEY_SECSOURCE = "SecondSourceEnabled";
 static final String   KEY_ARCHSTART = "ArchiveStart";
 static final String   KEY_ARCHEND = "ArchiveEnd";
 static final String   KEY_DISABLED = "Disabled";
 String lang;
 String id;
 String prof;
 @Override
 public void onCreate(Bundle savedInstanceState) {
  super.onCreate(savedInstanceState);
  setContentView(R.layout.nill);
  getActionBar().setDisplayShowTitleEnabled(false);
  getActionBar().setIcon(R.drawable.bsplogo);
  Intent intent = getIntent();
  // Session id: every row written is tagged with it, and only rows carrying it are checked for
  // deletion.
  id = intent.getStringExtra("Id");
  server = intent.getStringExtra("ser");
  password = intent.getStringExtra("pas");
  login = intent.getStringExtra("log");
  strFps = intent.getStringExtra("fps");
  lang=intent.getStringExtra("lang");
  // The task runs its work on a background thread; rt is kept so the handler can cancel it.
  AsyncTask<String, String, String> rt = new RequestTask().execute("");
  dbHelper = new DBHelper(this);
  h = new Handler() {
   @Override
   public void handleMessage(Message msg) {
    switch (msg.what) {
    // Load failed: close the database, tell the user, then finish and go back to MainActivity.
    case 1:
     db.close();
     dbHelper.close();
     Toast.makeText(getBaseContext(), getString(R.string.connection_failed), Toast.LENGTH_SHORT)
     .show();
     // cancel(true) makes isCancelled return true, so a doInBackground that is still running skips
     // launching the camera grid.
     rt.cancel(true);
     Intent intent1 = new Intent(ActiveLoadCam.this, MainActivity.class);
     finish();
     startActivity(intent1);
     break;
    // User cancelled the progress dialog; unlike case 1, the database is not closed here.
    case 2:
     Toast.makeText(getBaseContext(), getString(R.string.connection_cancelled),
       Toast.LENGTH_SHORT).show();
     rt.cancel(true);
     Intent intent3 = new Intent(ActiveLoadCam.this, MainActivity.class);
     finish();
     startActivity(intent3);
     break;
    default:
     break;
    } 
   };
  };
 }
 @Override
 protected Dialog onCreateDialog(int id) {
	  // Builds a non-cancelable error alert whose only button is Ok.
	  if (id == DIALOG_EXIT) {
	   AlertDialog.Builder adb = new AlertDialog.Builder(this);
	   adb.setTitle(R.string.errconn);
	   adb.setMessage(R.string.err);
	   adb.setIcon(R.drawable.errdraw);
	   adb.setPositiveButton("Ok", myClickListener);
	   adb.setCancelable(false);
	   return adb.create();
	  }
	  return super.onCreateDialog(id);
 } 
 DialogInterface.OnClickListener myClickListener = new DialogInterface.OnClickListener() {
	  @Override
	  public void onClick(DialogInterface dialog, int which) {
	   // Only the positive button is handled: it closes the database and finishes without opening
	   // another activity.
	   switch (which) {
	    case Dialog.BUTTON_POSITIVE:
	    db.close();
		dbHelper.close();
		ActiveLoadCam.this.finish();
	     break;
	   }
	  }
	 };

 /**
  * Performs the camera sync off the main thread and reports progress and errors through pd and h.
  */
 class RequestTask extends AsyncTask<String, String, String> {
	
  @Override
  protected String doInBackground(String... uri) {
   try {
    // The helper and database are opened on the worker thread, replacing the helper created in
    // onCreate.
    dbHelper = new DBHelper(ActiveLoadCam.this);
    db = dbHelper.getWritableDatabase();
    XMLParser parser = new XMLParser();
	// Requests the rsapi/cameras resource on the given server host, passing the client GUID and
	// source=android as query parameters; login and password go to the parser with the request.
	String xml = parser.getXmlFromUrl("http://" + server+ "/rsapi/cameras?clientid="+Keys.getGuid()+"&source=android", login, password);
	Document doc = parser.getDomElement(xml);
	NodeList nl = doc.getElementsByTagName(KEY_ITEM);
     // Upsert: each Camera element is matched to a stored row by idcam alone. A match is
     // overwritten, including its session column; otherwise a new row is inserted.
     for (int b = 0; b < nl.getLength(); b++) {
      Element e = (Element) nl.item(b); 
      selection = "idcam = ?";
      selectionArgs = new String[] {  parser.getValue(e, KEY_ID)
        };
      c = db.query("Cameras", null, selection, selectionArgs, null, null, null);
      if (c.moveToFirst()) {
       cv = new ContentValues();
       cv.put("name",  parser.getValue(e, KEY_NAME));
       cv.put("idcam",  parser.getValue(e, KEY_ID)); 
       cv.put("session", id);
       cv.put("disabled",  parser.getValue(e,KEY_DISABLED));
       cv.put("audio",  parser.getValue(e, KEY_AUDIO)); 
       cv.put("ptzcon",  parser.getValue(e, KEY_PTZ));
       cv.put("ptzzoom",  parser.getValue(e, KEY_ZOOM)); 
       cv.put("start",  parser.getValue(e, KEY_ARCHSTART)); 
       cv.put("end",  parser.getValue(e, KEY_ARCHEND));
       db.update("Cameras", cv, selection, selectionArgs);
      } else {
       cv = new ContentValues();
       cv.put("name", parser.getValue(e, KEY_NAME));
       cv.put("idcam",  parser.getValue(e, KEY_ID)); 
       cv.put("session", id);
       cv.put("disabled",  parser.getValue(e, KEY_DISABLED));
       cv.put("audio",  parser.getValue(e, KEY_AUDIO)); 
       cv.put("ptzcon",  parser.getValue(e, KEY_PTZ)); 
       cv.put("ptzzoom",  parser.getValue(e, KEY_ZOOM));
       cv.put("start",  parser.getValue(e, KEY_ARCHSTART));
       cv.put("end",  parser.getValue(e, KEY_ARCHEND));
       db.insert("Cameras", null, cv);
      }
      c.close();
     }
     // Remove stored cameras of this session that the server no longer reports
     selection = "session = ?";
     selectionArgs = new String[] { id};
     c = db.query("Cameras", null, selection, selectionArgs, null, null, null);
     Boolean flag = false;
     // Example: the server lists IDs 5 and 7, and this session has stored rows 5 and 9. After the
     // upsert, rows 5 and 7 exist, and this scan deletes 9.
     if (c.moveToFirst()) {
      int idIndex = c.getColumnIndex("idcam");
      do {
	       String s = c.getString(idIndex);
	       flag = false;
	       // Linear search of the parsed list for each stored row, so the cost grows as stored
	       // rows times server cameras.
	       for (int b = 0; b < nl.getLength(); b++) {
	        Element e = (Element) nl.item(b);
	        if (parser.getValue(e, KEY_ID).equals(s)) {
	         flag = true;
	         break;
	        }
	       }
	       if (flag == false) {
	        selection = "idcam = ?";
	        selectionArgs = new String[] {s};
	        // The delete filters on idcam only, so rows with this id under any session are
	        // removed.
	        db.delete("Cameras", selection, selectionArgs);
	       }
      } while (c.moveToNext());
     }
     c.close();
     
     // Closed here on success; on an exception the handler closes them instead.
     db.close();
     dbHelper.close();
     // Skipped once the user has cancelled the dialog, because the handler has then already
     // returned to MainActivity.
     if(!isCancelled()) {
     Intent intent = new Intent(ActiveLoadCam.this, FourActivityCamera.class);
     intent.putExtra("lang", lang);
     intent.putExtra("fps", strFps);
     intent.putExtra("Id", id);
     intent.putExtra("ser", server);
     intent.putExtra("log", login);
     intent.putExtra("pas", password);
     startActivity(intent);
     ActiveLoadCam.this.finish();}
    } catch (Exception e) {
     h.sendEmptyMessage(1); 
    }
   // The result is unused; onPostExecute only dismisses the dialog and resets orientation.
   return null;
  }
  @Override
  protected void onPostExecute(String status) {
   // Exceptions are swallowed; pd is still null if onPreExecute failed before creating it.
   try{if  (pd.isShowing()){
    pd.dismiss();
   }
   
   
   // Lets the sensor drive screen orientation again once loading ends.
   ActiveLoadCam.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
   }catch(Exception e){}
   super.onPostExecute(status);
  }
  @Override
  protected void onPreExecute() {
   try{pd = new ProgressDialog(ActiveLoadCam.this);
   pd.setTitle(getString(R.string.titlecon));
   pd.setMessage(getString(R.string.getting_cameras));
   pd.setIndeterminate(true);
   // Cancelable, so dismissing it with back sends what 2 to the handler.
   pd.setCancelable(true);
   pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
    @Override
    public void onCancel(DialogInterface dialog) {
     h.sendEmptyMessage(2);   
    }
   });
   pd.show();}
   catch(Exception e){}
   super.onPreExecute();
  }
 }
}
