/*
 * Plays back a camera's recorded archive as a stream of still frames fetched over HTTP with basic
 * authentication, with controls for direction, speed, jumping to a date and time, switching
 * cameras, snapshots and language. A start URL built from server, idcam, current_time and
 * direction goes to loadImageUrl, which reads a session id on a new thread and then calls
 * startTasks on the main thread. startTasks runs loadImage, which polls frames into bmp, and
 * getTime, which polls the archive position into current_time; both post to handler, which updates
 * the image and the time label. speed, direction, current_time, sessid, loaded, cangettime and
 * finish are plain fields read and written by both UI callbacks and background tasks. onPause sets
 * finish to end the polling loops and onResume restarts them, while the camera list lives in a
 * local SQLite table "Cameras" keyed by session and refreshed by loadCam.
 */
package com.example.revisorandroid;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.util.FloatMath;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.example.revisorandroid.api.Keys;
import com.example.revisorandroid.components.DBHelper;
import com.example.revisorandroid.components.HttpBasicAuthentication;
import com.example.revisorandroid.components.StoppableRunnable;
import com.example.revisorandroid.components.TimePicker24Hours;
import com.example.revisorandroid.components.XMLParser;
import com.example.revisorandroid.components.verticalSeekBar;
import com.evritra.vms.bsp.R;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.apache.http.util.ByteArrayBuffer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * Also registered as a check-box listener type, so the camera list could swap adapters in
 * onCheckedChanged.
 */
public class ActiveArchiv  extends Activity  implements CompoundButton.OnCheckedChangeListener{
	
	HashMap<String, Object> map;
    /**
     * Rows of the camera list dialog, one map per camera, rebuilt from the database by dialogInit.
     */
    ArrayList<HashMap<String, ?>> menuItems;
    HashMap<String, Object> map1;
    ArrayList<HashMap<String, ?>> menuItems1;
    static final int MAX_DURATION = 200;
	/**
	 * Tag names read from each Camera element of the server's camera XML in loadCam; the value
	 * keys used by the list adapter reuse the same strings.
	 */
	static final String KEY_ITEM = "Camera";
	static final String KEY_NAME = "Name";
	static final String KEY_ARCHSTART = "ArchiveStart";
	static final String KEY_DISABLED = "Disabled";
	static final String KEY_ARCHEND = "ArchiveEnd";
	static final String KEY_PTZ = "PtzMoveEnabled";
	static final String KEY_ZOOM = "PtzZoomEnabled";
	static final String KEY_SECSOURCE = "SecondSourceEnabled";
	static final String KEY_ID = "ID";
	static final String KEY_MODEL = "ModelName";
	
	/**
	 * Saves one still of the current camera as ipcam(n).jpg under "CameraArchive Snapshots" in
	 * external storage, first asking the server for a fresh snapshot by camera id and, if anything
	 * in that path throws, writing the last displayed frame bmp instead. The bytes are written
	 * through Bitmap.compress with PNG format at quality 100, then added to the media store.
	 */
	class snap extends AsyncTask<Integer, String, String>{
		// a snapshot file was written, whatever the gallery made of it
		boolean saved = false;
		@Override
		protected String doInBackground(Integer... params) {
			try {
				// The folder is created first so listFiles below lists an existing directory.
				File mediaStorageDir = new File(Environment.getExternalStorageDirectory() + File.separator + "CameraArchive Snapshots" + File.separator);
				mediaStorageDir.mkdirs();
			 String path = Environment.getExternalStorageDirectory() + File.separator + "CameraArchive Snapshots" + File.separator;
			    File[] files = new File(path).listFiles();
			    
			    Log.d("Files", "Size: "+ files.length);
			    // the inner loop always runs to the end, so the number starts one past the file count,
			    // and goes on past any snapshot that already has it
			    int maxn = 1;
			    for (int i = 0; i < files.length; i++)
			    {
			    	int j;
			    	for(j=0; j<files.length; j++) {
			    		files[i].getName().equals(ipcam + "(" + String.valueOf(j) + ").jpg");
			    	}
			        if (maxn < j+1) maxn = j+1;
			    }
			    while (new File(path, ipcam + "(" + maxn + ").jpg").exists()) maxn++;
			    // With three files already in the folder the number starts at 4; if that name
			    // exists too it moves on to 5, and so on.
			    String name = ipcam + "(" + maxn + ").jpg";
				// Asks by camera id rather than by playback session, so a snapshot can be taken
				// without a running session.
				String link = "http://" + server + "/rsapi/archive/snapshot?id=" + idcam + "&clientid=" + Keys.getGuid() + "&source=android";
				HttpBasicAuthentication auth = new HttpBasicAuthentication(link, login, password);
		    	HttpURLConnection con1 = auth.Connect();
		        InputStream is = con1.getInputStream();
		        BufferedInputStream bis = new BufferedInputStream(is, 8190);
		        ByteArrayBuffer baf = new ByteArrayBuffer(50);
		        int current = 0;
		        // Reads the whole response one byte at a time into a growable buffer until end of
		        // stream.
		        while ((current = bis.read()) != -1) {
		            baf.append((byte) current);
		        }
		        con1.disconnect();
		        File dest = new File(mediaStorageDir, name);
		        Uri.fromFile(dest);
		        FileOutputStream fOut = new FileOutputStream(dest);
		        byte[] mJpegData = baf.toByteArray();
		        // If the bytes don't decode, the null bitmap makes the next call throw, which
		        // sends control to the fallback that saves bmp.
		        Bitmap b = BitmapFactory.decodeByteArray(mJpegData, 0, mJpegData.length);
                b.compress(Bitmap.CompressFormat.PNG, 100, fOut);
                fOut.flush();
                fOut.close();
                saved = true;
                MediaStore.Images.Media.insertImage(getContentResolver(), dest.getAbsolutePath(), dest.getName(), dest.getName());
                return null;
            }  catch (Exception e) {
            	try {
            		File mediaStorageDir = new File(Environment.getExternalStorageDirectory() + File.separator + "CameraArchive Snapshots" + File.separator);
    				mediaStorageDir.mkdirs();
    			 String path = Environment.getExternalStorageDirectory() + File.separator + "CameraArchive Snapshots" + File.separator;
    			    File[] files = new File(path).listFiles();
    			    
    			    Log.d("Files", "Size: "+ files.length);
    			    int maxn = 1;
    			    for (int i = 0; i < files.length; i++)
    			    {
    			    	int j;
    			    	for(j=0; j<files.length; j++) {
    			    		files[i].getName().equals(ipcam + "(" + String.valueOf(j) + ").jpg");
    			    	}
    			        if (maxn < j+1) maxn = j+1;
    			    }
    			    while (new File(path, ipcam + "(" + maxn + ").jpg").exists()) maxn++;
    			    String name = ipcam + "(" + maxn + ").jpg";
    			    File dest = new File(mediaStorageDir, name);
    		        Uri.fromFile(dest);
    		        FileOutputStream fOut = new FileOutputStream(dest);
    		        bmp.compress(Bitmap.CompressFormat.PNG, 100, fOut);
                    fOut.flush();
                    fOut.close();
                    saved = true;
                    MediaStore.Images.Media.insertImage(getContentResolver(), dest.getAbsolutePath(), dest.getName(), dest.getName());
				} catch (Exception e2) {
					// An error text is returned only when neither path wrote a file; a gallery
					// insert failure after a write still ends with a null result.
					if (!saved) return e2.toString();
				}
			}
			return null;
		}
		 @Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// A null result means a file was written and shows the success toast; any text means
			// the connection-error toast.
			Toast.makeText(ActiveArchiv.this, result == null ? R.string.screenshot_made : R.string.camera_connection_error, Toast.LENGTH_SHORT).show();
		}
	}
	/**
	 * Syncs the local Cameras table with the server: each Camera element updates the row with the
	 * same idcam or inserts a new row tagged with the current session, then rows of this session
	 * whose idcam no longer appears on the server are deleted. Runs in the background;
	 * onPostExecute rebuilds the list dialog from the table on the main thread.
	 */
	class loadCam extends AsyncTask<Integer, String, String>{
		@Override
		protected String doInBackground(Integer... params) {
			try {
				 	dbHelper = new DBHelper(ActiveArchiv.this);
			        database = dbHelper.getWritableDatabase();
			        
					XMLParser parser = new XMLParser();
					String link = "http://" + server + "/rsapi/cameras?clientid=" + Keys.getGuid() + "&source=android";
					String xml = parser.getXmlFromUrl(link, login, password);
					Document doc = parser.getDomElement(xml); 
					NodeList nl = doc.getElementsByTagName(KEY_ITEM); 
					for (int i = 0; i < nl.getLength(); i++) {
						Element e = (Element) nl.item(i);
						selection = "idcam = ?";
	    			    	selectionArgs = new String[]{parser.getValue(e, KEY_ID)};
	    			    	// The cursor is only used to test whether this camera already has a
	    			    	// row.
	    			    	cursor = database.query("Cameras", null, selection, selectionArgs, null, null, null);  
	    			      if (cursor.moveToFirst()) { 
		    				contentValues = new ContentValues();
		    				contentValues.put("name", parser.getValue(e,KEY_NAME));
		    				contentValues.put("idcam", parser.getValue(e,KEY_ID));
		    				contentValues.put("server", server);
		    				contentValues.put("disabled", parser.getValue(e, KEY_DISABLED));
		    				contentValues.put("ptzcon", parser.getValue(e, KEY_PTZ));
	    					contentValues.put("ptzzoom", parser.getValue(e, KEY_ZOOM));
	    					contentValues.put("start", parser.getValue(e, KEY_ARCHSTART));
	    					contentValues.put("end", parser.getValue(e,KEY_ARCHEND));
			    		  	// The update leaves the row's session column as it was; only new rows
			    		  	// get the current session.
			    		  	database.update("Cameras", contentValues, selection,
					      	      selectionArgs); }
	    			      else{
	    	    				contentValues = new ContentValues();
	            				contentValues.put("name", parser.getValue(e,KEY_NAME));
	            				contentValues.put("idcam", parser.getValue(e,KEY_ID));
	            				contentValues.put("server", server);
	            				contentValues.put("session", session);
	            				contentValues.put("disabled", parser.getValue(e, KEY_DISABLED));
	            				contentValues.put("ptzcon", parser.getValue(e, KEY_PTZ));
	        					contentValues.put("ptzzoom", parser.getValue(e, KEY_ZOOM));
	        					contentValues.put("start", parser.getValue(e, KEY_ARCHSTART));
	        					contentValues.put("end", parser.getValue(e,KEY_ARCHEND));
	    	    			     	database.insert("Cameras", null, contentValues); }         
					      cursor.close();		     
			        }
			        // The delete pass only looks at rows of this session, checking each idcam
			        // against every Camera element of the response.
			        cursor = database.query("Cameras", null, "session = ?", new String[]{session}, null, null, null);
				      if (cursor.moveToFirst()) {
				        int idcamColIndex = cursor.getColumnIndex("idcam");
				        do {
				        	String string = cursor.getString(idcamColIndex);
				        	boolean exist = false;
				        	for (int i = 0; i < nl.getLength(); i++) {
								Element e = (Element) nl.item(i);
								if (parser.getValue(e, KEY_ID).equals(string)) exist = true;
				        	}
		        	if (!exist) {
		        		selection = "idcam = ?";
					      	    selectionArgs = new String[]{string};
					      	    database.delete("Cameras", selection, selectionArgs);
		        	}
				      } while (cursor.moveToNext());
				      }
				      cursor.close();	    
				      database.close();
					dbHelper.close();		
					
					
			} catch (Exception e) {
				dbHelper.close();
			}
			return null;
		}
		@Override
		protected void onPostExecute(String result) {
			// The old dialog is cancelled and a new one built by dialogInit so the list shows the
			// updated rows.
			list_dialog.cancel();
			dialogInit();
			list_dialog.show();
			super.onPostExecute(result);
		}
	}
	/**
	 * Tap timer: waits 200 ms off the UI thread, then toggles the controls through gone only if
	 * exactly one tap came in and the finger is up. A second tap inside the window is treated as a
	 * double tap in the touch listener, which resets clickCount, so the toggle is skipped; the
	 * count is cleared either way.
	 */
	class hide extends AsyncTask<Integer, String, String>{
		@Override
		protected String doInBackground(Integer... params) {
			try {
				Thread.sleep(200);
			} catch (Exception e) {
			}
			return null;
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (clickCount == 1 & !pushed) gone();
			clickCount = 0;
		}
	}
	/**
	 * Polls the archive position for the current session until finish is set or the task is
	 * cancelled. While cangettime is true it requests archive/time, takes the text after the first
	 * '=' on the first line as current_time, and posts message 2 so the label is redrawn. It waits
	 * 1000 ms between requests while paused (speed "0") and 800 ms while playing.
	 */
	class getTime extends AsyncTask<String, String, String>{
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		@Override
		protected String doInBackground(String... params) {
			try {
				while (!finish & !this.isCancelled()) {
				try {
					
					if (cangettime) {
					urltime = "http://" + server + "/rsapi/archive/time?sessionid=" + sessid + "&clientid=" + Keys.getGuid() + "&source=android";
					 HttpBasicAuthentication auth = new HttpBasicAuthentication(urltime, login, password);
				    	HttpURLConnection connection = auth.Connect();
				    	InputStream inStream = connection.getInputStream();
			    		InputStreamReader reader = new InputStreamReader(inStream);
						BufferedReader bufr = new BufferedReader(reader);
						String first = bufr.readLine();
						if (first.contains("=")) {
							int pos = first.indexOf("=");
							// Checked again because a date jump can clear cangettime while this
							// request is in flight; the old position then must not overwrite the
							// chosen time.
							if (cangettime)
							current_time = first.substring(pos+1);
						}
						bufr.close();
			    		connection.disconnect();
			    		if (!isCancelled())
				    	handler.sendEmptyMessage(2);
			    		if (speed.equals("0") & !finish & !isCancelled()) Thread.sleep(1000);
			    		else Thread.sleep(800);
						connection.disconnect();
					}
				} catch (IOException e){Thread.sleep(1000); loadImageUrl(urlinit);}
			}
			} catch (Exception e) {
			}
			return null;
		}
	}
	/**
	 * Polls frames for the current session until finish is set or the task is cancelled. About
	 * every 900 ms, while loaded is true, it requests a snapshot with the current speed, decodes
	 * it into bmp and posts message 1 so the ImageView shows it. Because speed is sent with every
	 * request, a speed change takes effect on the next frame without a new session.
	 */
	class loadImage extends AsyncTask<String, String, String>{
		boolean isError = false;
		@Override
		protected String doInBackground(String... params) {
			try {
				while (!finish & !this.isCancelled()) {
				try {
			    	try {
						Thread.sleep(900);
			    	if (loaded) {
					urlimage = "http://" + server + "/rsapi/archive/snapshot?sessionid=" + sessid + "&speed=" + speed + "&clientid=" + Keys.getGuid() + "&source=android";
					HttpBasicAuthentication auth = new HttpBasicAuthentication(urlimage, login, password);
			    	HttpURLConnection con1 = auth.Connect();
			    	// Time polling is re-enabled once a connection to the new session succeeds,
			    	// after a date jump had turned it off.
			    	cangettime = true; 
			        InputStream is = con1.getInputStream();
			        BufferedInputStream bis = new BufferedInputStream(is, 8190);
			        ByteArrayBuffer baf = new ByteArrayBuffer(50);
			        int current = 0;
			        while ((current = bis.read()) != -1) {
			            baf.append((byte) current);
			        }
			        byte[] mJpegData = baf.toByteArray();    
			        bmp = BitmapFactory.decodeByteArray(mJpegData, 0, mJpegData.length);	
			        if (!isCancelled()) 
			        handler.sendEmptyMessage(1); 
                    con1.disconnect();
                    Time time1 = new Time();
                    time1.setToNow();
                    // While paused this holds for up to 2 s before the next frame request, and
                    // leaves early on finish or cancel.
                    while (speed.equals("0") & !finish & !isCancelled()) {
                    	Time time = new Time();
                    	time.setToNow();
                    	if (time.toMillis(false) - time1.toMillis(false) > 2000) break;
                    }
			        }
			    	}  catch (InterruptedIOException  e) { 
			    	}
			    } catch(IOException e) { 
				    try {
				    // Other network errors are handled only while paused: the direction is
				    // flipped, the buttons are set to the paused state and a new session is
				    // started at current_time; while playing the loop simply retries.
				    if (speed.equals("0")) { if (direction.equals("FORWARD"))
				    	direction = "BACKWARD";
				    else direction = "FORWARD";
				    tmpspeed = "1.00";
				    touch_time = System.currentTimeMillis();
				    // Button images and clickability can only be changed on the main thread, so
				    // this part is posted there.
				    runOnUiThread(new Runnable() {
				    	@Override
				    	public void run() {
					back.setImageResource(R.drawable.playiconback100);
					forvard.setImageResource(R.drawable.playicon100);
					pause.setImageResource(R.drawable.pauseicon_disabled100);
					pause.setClickable(false);
					forvard.setClickable(true);
					back.setClickable(true);
				    	}
				    });
					urlinit =  "http://" + server + "/rsapi/archive/start?id=" + idcam + "&time=" + current_time + "&direction=" + direction + "&clientid=" + Keys.getGuid() + "&source=android";
					speed = "0";
					loadImageUrl(urlinit); }
			        } catch (Exception e2) {}
			    }
				}
			}	catch (Exception e) {
			}
			return null;
		}	
	}
	
	/**
	 * Set by onPause and cleared by onResume; both polling loops end when it is true.
	 */
	boolean finish = false;
	
	 /**
	  * Distance between the first two pointers; pointers at (0,0) and (3,4) give 5.
	  */
	 private float spacing(MotionEvent event) {
		   float x = event.getX(0) - event.getX(1);
		   float y = event.getY(0) - event.getY(1);
		   return FloatMath.sqrt(x * x + y * y);
		}

		 /**
		  * Writes the midpoint of the first two pointers into the given point, which is reused as
		  * the zoom pivot.
		  */
		 private void midPoint(PointF point, MotionEvent event) {
			   float x = event.getX(0) + event.getX(1);
			   float y = event.getY(0) + event.getY(1);
			   point.set(x / 2, y / 2);
			} 
		 /**
		  * Angle in degrees of the line between the first two pointers, from -180 to 180; a
		  * difference of (1,1) gives 45.
		  */
		 private float rotation(MotionEvent event) {
			   double delta_x = (event.getX(0) - event.getX(1));
			   double delta_y = (event.getY(0) - event.getY(1));
			   double radians = Math.atan2(delta_y, delta_x);
			   return (float)Math.toDegrees(radians);
			}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	    // current_time and lang go into the saved state along with the default view state.
	    outState.putString("current_time", current_time);
	    outState.putString("lang", lang);
	    super.onSaveInstanceState(outState);
	}

	
	SQLiteDatabase database;
    DBHelper dbHelper;
    Cursor cursor;
    ContentValues contentValues;
	String idcam = "";
	String lang = "";
	Dialog time_dialog;
	Dialog aldialog;
	final int DIALOG_EXIT = 1;
	final int DIALOG_CALENDAR = 1;
	Dialog settings_dialog;
	ProgressBar progressBar;
	/**
	 * Item ids of the image's context menu, matched in onContextItemSelected.
	 */
	final static public int choose = 1;
	final static public int settime = 2;
	final static public int takeSnapshot = 3;
	String ipcam = "";
	verticalSeekBar verticalSlider;
	String urlinit = "";
	String server = "";
	String session = "", selection = null;
	String login = "";
	String password = "";
	String sessid = "";
	ListView listView;
	/**
	 * Touch modes of the image: no gesture, one-finger pan, or two-finger zoom.
	 */
	private static final int NONE = 0;
	private static final int DRAG = 1;
	private static final int ZOOM = 2;
	String arch_end = "";
	String arch_start = "";
	/**
	 * imageTask and timeTask hold the running pollers; startTasks cancels the pair before starting
	 * new ones, and onResume restarts them only once a session has been started.
	 */
	AsyncTask<String, String, String> imageTask = null, timeTask = null, contextTask = null;
	ListAdapter adapter1;
	String[] selectionArgs = null;
	String activ;
    ImageView imageView;
    Bitmap bmp;
    CheckBox showDisabled;
	/**
	 * True while the playback controls are hidden; gone flips it, and message 3 stops mTask only
	 * when it is true.
	 */
	boolean isgone = false; 
	/**
	 * True while the context menu is open; the control-hiding timer is not scheduled then.
	 */
	boolean context = false;
    TextView ipmess;
    TextView time;
    Button settingsOk;
    Spinner fpsSpinner;
    LinearLayout camLay;
    Button showSpeed;
    Button resetSpeed;
    SeekBar seek;
    LinearLayout bottomLayout;
    TextView textView;
    Button okButton;
    Button cancel, cancell;
    Button switchDT;
    private DatePicker datePicker;
    Button logout, quit;
    private TimePicker24Hours timePicker;
    LinearLayout calendarLay;
	Dialog list_dialog;
	Dialog exit_dialog;
	Handler handler;
	Handler mHandler;
	/**
	 * Sent as the speed parameter of each frame request; "0" means paused, otherwise a parseSpeed
	 * result such as "1.0". tmpspeed keeps the speed to resume with while paused.
	 */
	String speed = "0";
	String tmpspeed = "1.00";
	/**
	 * Either "FORWARD" or "BACKWARD"; it is part of the start URL, so a change needs a new
	 * session.
	 */
	String direction = "BACKWARD";
	ImageButton btnrefresh;
	ImageButton back;
	ImageButton forvard;
	ImageButton pause;
	Locale myLocale;
	ImageButton englishButton;
	ImageButton russianButton;
	/**
	 * 0 while the jog bar is being dragged and 1 after release; onProgressChanged acts only on 0,
	 * so the snap back to the centre on release changes neither speed nor direction.
	 */
	Integer seekState;
	
	/**
	 * cangettime and loaded are cleared during a date jump; fetchSession sets loaded once the new
	 * session id arrives, and loadImage sets cangettime once frames connect.
	 */
	boolean cangettime = true;
	boolean loaded = true;
	HttpBasicAuthentication httpConnection;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	 // Window flags are set before super.onCreate and setContentView so the window is created
    	 // full screen.
    	 getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	        super.onCreate(savedInstanceState);
	        getActionBar().setDisplayShowTitleEnabled(false);
	        getActionBar().setIcon(R.drawable.bsplogo);
	        setContentView(R.layout.archiv);
	        
	        // Every session setting arrives as an intent extra; an empty idcam means no camera is
	        // chosen yet, which opens the camera list at the end of onCreate.
	        Intent i = getIntent();
	        idcam = i.getStringExtra("idcam");
	        lang = i.getStringExtra("lang");
	        // loadLocale applies the saved language preference and replaces lang from the intent
	        // with that preference.
	        loadLocale();
	        server = i.getStringExtra("server");
	        session = i.getStringExtra("session");
	        login = i.getStringExtra("login");
	        password = i.getStringExtra("password");
	        ipcam = i.getStringExtra("ipcam");
	        arch_end = i.getStringExtra("archend");
	        arch_start = i.getStringExtra("archstart");
	        current_time = i.getStringExtra("current_time");
	        
			// Date/time jump dialog: the date picker shows first with the time picker hidden, and
			// switchDT flips between them.
			time_dialog = new Dialog(this);
			time_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			time_dialog.setCancelable(true);
			time_dialog.setCanceledOnTouchOutside(true);
			time_dialog.setContentView(R.layout.settime);
			cancel= (Button) time_dialog.findViewById(R.id.button1);
			okButton = (Button) time_dialog.findViewById(R.id.button2);
			switchDT = (Button) time_dialog.findViewById(R.id.button3);
			switchDT.setText(R.string.settime);
			cancel.setText(R.string.dn);
			datePicker = (DatePicker) time_dialog.findViewById(R.id.datePicker1);
			timePicker = (TimePicker24Hours) time_dialog.findViewById(R.id.timePicker1); 
			timePicker.setVisibility(View.GONE);
			
			okButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					time_dialog.cancel();
					// Both flags stop the pollers from fetching for the old session until the new
					// start request returns.
					cangettime = false;
					loaded = false;
					String month = "";
					// Single-digit parts get a leading zero: month index 2, day 5, hour 9 and
					// minute 7 give "YYYY-03-05T09:07:00.000", seconds always zero.
					if (Integer.toString(datePicker.getMonth()+1).length() == 1) month = "0";
					String hour = "";
					if (timePicker.getCurrentHour().toString().length() == 1) hour = "0";
					String day = "";
					if (Integer.toString(datePicker.getDayOfMonth()).length() == 1) day = "0";
					String minute = "";
					if (timePicker.getCurrentMinute().toString().length() == 1) minute = "0";
					current_time = Integer.toString(datePicker.getYear()) + "-" + 
							month + Integer.toString(datePicker.getMonth()+1)+"-"+
							day + Integer.toString(datePicker.getDayOfMonth())+"T" +
							hour + timePicker.getCurrentHour().toString() + ":" +
							minute + timePicker.getCurrentMinute().toString() +":00.000";
					// The jump keeps the current direction; speed is left as it was.
					urlinit =  "http://" + server + "/rsapi/archive/start?id=" + idcam + "&time=" + current_time + "&direction=" + direction + "&clientid=" + Keys.getGuid() + "&source=android";
					loadImageUrl(urlinit);
				}
			});
			cancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					time_dialog.cancel();
				}
			});
			switchDT.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (datePicker.getVisibility() == View.VISIBLE) {
						datePicker.setVisibility(View.GONE);
						timePicker.setVisibility(View.VISIBLE);
						switchDT.setText(R.string.setdate);
					} else {
						datePicker.setVisibility(View.VISIBLE);
						timePicker.setVisibility(View.GONE);
						switchDT.setText(R.string.settime);
					}
				}
			});
	        
			// Settings dialog used only for language: the OK and cancel buttons, spinners and
			// their labels are hidden.
			settings_dialog = new Dialog(this);
			settings_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			settings_dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
			settings_dialog.setCancelable(true);
			settings_dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
				}
			});
			settings_dialog.setCanceledOnTouchOutside(true);
			settings_dialog.setContentView(R.layout.settings);
			russianButton = (ImageButton) settings_dialog.findViewById(R.id.rus);
			englishButton = (ImageButton) settings_dialog.findViewById(R.id.eng);
			settingsOk = (Button) settings_dialog.findViewById(R.id.ok);
			cancell = (Button) settings_dialog.findViewById(R.id.cancel);
			settingsOk.setVisibility(View.GONE);
			cancell.setVisibility(View.GONE);
			textView = (TextView) settings_dialog.findViewById(R.id.textView2);
			textView.setVisibility(View.INVISIBLE);
			fpsSpinner = (Spinner) settings_dialog.findViewById(R.id.fpsSpinner);
			fpsSpinner.setVisibility(View.GONE);
			fpsSpinner = (Spinner) settings_dialog.findViewById(R.id.imageTypeSpinner);
			fpsSpinner.setVisibility(View.GONE);
			textView = (TextView) settings_dialog.findViewById(R.id.TextView01);
			textView.setVisibility(View.INVISIBLE);
			
			russianButton.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// The handler runs on any touch event, so the first touch-down already closes
					// the dialog and switches.
					settings_dialog.cancel();
					if (!lang.equals("ru")) {
						lang = "ru";
						changeLang(lang);
						if (dbHelper != null) dbHelper.close();
						FourActivityCamera.ch_lan = true;
						// Switching language relaunches this activity with the same extras,
						// including current_time, so already-inflated views are rebuilt in the new
						// language and playback resumes at the same moment.
						Intent i = new Intent(ActiveArchiv.this, ActiveArchiv.class);
						i.putExtra("idcam", idcam);
						i.putExtra("lang", lang);
						i.putExtra("server", server);
						i.putExtra("login", login);
						i.putExtra("ipcam", ipcam);
						i.putExtra("password", password);
						i.putExtra("archend", arch_end);
						i.putExtra("archstart", arch_start);
						i.putExtra("session", session);
						i.putExtra("current_time", current_time);
						ActiveArchiv.this.startActivity(i); 
						ActiveArchiv.this.finish();
					}
					return false;
				}
			});

			englishButton.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					settings_dialog.cancel();
					if (!lang.equals("en")) {
						lang = "en";
						changeLang(lang);
						if (dbHelper != null) dbHelper.close();
						FourActivityCamera.ch_lan = true;
						Intent i = new Intent(ActiveArchiv.this, ActiveArchiv.class);
						i.putExtra("idcam", idcam);
						i.putExtra("lang", lang);
						i.putExtra("server", server);
						i.putExtra("login", login);
						i.putExtra("ipcam", ipcam);
						i.putExtra("password", password);
						i.putExtra("archend", arch_end);
						i.putExtra("archstart", arch_start);
						i.putExtra("session", session);
						i.putExtra("current_time", current_time);
						ActiveArchiv.this.startActivity(i); 
						ActiveArchiv.this.finish();
					}
					return false;
				}
			});
			
		
	        handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					 if (msg.what == 1) {
							showDialog(DIALOG_EXIT);
				        }
					 msg.what = 0;
				}
			};       
			                
			verticalSlider = (verticalSeekBar) findViewById(R.id.vertSeek);  
			try {
				verticalSlider.setVisibility(View.INVISIBLE);
			} catch (Exception e) {
			}
		    // The speed slider runs 0 to 70; 10 maps through parseSpeed to 1.0.
		    verticalSlider.setMax(70);
		    verticalSlider.setProgress(10);
		    verticalSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					
				}
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
					
				}
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// A clickable pause button means playback is running, so the slider changes
					// speed directly; while paused it only changes tmpspeed for the next play.
					if (pause.isClickable()) {
					speed = parseSpeed(progress);
					showSpeed.setText("x" + speed);
					}
					else {
						tmpspeed = parseSpeed(progress);
						showSpeed.setText("x" + tmpspeed);
					}
					touch_time = System.currentTimeMillis();
					
				}
			});
		    
		    back =  (ImageButton) findViewById(R.id.imageButton3); 
		    pause =  (ImageButton) findViewById(R.id.imageButton1); 
		    forvard =  (ImageButton) findViewById(R.id.imageButton2); 
			// Starts in the paused state: pause disabled and speed "0".
			pause.setImageResource(R.drawable.pauseicon_disabled100);
			pause.setClickable(false);
			showSpeed = (Button) findViewById(R.id.butt);
		    showSpeed.setText("x" + tmpspeed);
		    resetSpeed = (Button) findViewById(R.id.buttx1);
		    resetSpeed.setText("->1x");
		    resetSpeed.setVisibility(View.INVISIBLE);
		    imageView = (ImageView) findViewById(R.id.imageView1);  
		 	mHandler = new Handler();
			// Main-thread handler for the background tasks and the hide timer: 1 shows bmp, 2
			// redraws the position label, 3 stops mTask when controls are hidden, and 4 posts
			// mTask after 500 ms.
			handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					switch (msg.what) {
					case 1:
						imageView.setImageBitmap(bmp);
						break;
                    case 2: 
                    	// current_time must be at least 19 characters in the form
                    	// yyyy-MM-ddTHH:mm:ss; "YYYY-03-05T09:07:30.000" is shown as "05.03.YYYY
                    	// 09:07:30".
                    	String year = current_time.substring(0, 4);
	                    String month = current_time.substring(5, 7);
	                    String day = current_time.substring(8, 10);
	                    String hour = current_time.substring(11, 13);
	                    String minute = current_time.substring(14, 16);
	                    String second = current_time.substring(17, 19);
	                    time.setText(day + "." + month + "." + year + " " + hour + ":" + minute + ":" + second);
                        break; 
					case 3:
						if (isgone) {
							mTask.stop();
							mHandler.removeCallbacks(mTask);
						}	
						break;
					case 4:
						mHandler.postDelayed(mTask, 500);
						break;
					default:
						break;
					}
				}
			};
			
			 ipmess = (TextView) findViewById(R.id.arrr);
			    time = (TextView) findViewById(R.id.time);
			    camLay = (LinearLayout) findViewById(R.id.VVarrr);
			    seek = (SeekBar) findViewById(R.id.seek);
			    // Jog bar from 0 to 140 with 70 as centre: right of centre plays forward at
			    // parseSpeed(progress - 70), left or at the centre plays backward at parseSpeed(70
			    // - progress). Progress 90 gives forward at 2.0 and 50 gives backward at 2.0;
			    // exactly 70 gives backward at 0.2.
			    seek.setMax(140);
			    seek.setProgress(70);
			    seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						// seekState is set before the snap back to 70 so the resulting progress
						// callback is ignored; releasing the bar always pauses.
						seekState = 1;
						seek.setProgress(70); 
						back.setImageResource(R.drawable.playiconback100);
						forvard.setImageResource(R.drawable.playicon100);
						pause.setImageResource(R.drawable.pauseicon_disabled100);
						pause.setClickable(false);
						forvard.setClickable(true);
						back.setClickable(true);
						speed = "0";
						showSpeed.setText("x" + tmpspeed);
						new hide().execute(0);
					}
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						 try {
							verticalSlider.setVisibility(View.INVISIBLE);
							resetSpeed.setVisibility(View.INVISIBLE);
						} catch (Exception e) {
						}
						// Keeps the playing speed before the drag overwrites speed, so it is shown
						// and reused after release.
						if (!speed.equals("0")) tmpspeed = speed;
						seekState = 0;
						
					}
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (seekState==0){
						if (progress>70) {
							speed = parseSpeed(progress - 70);
							showSpeed.setText("x" + speed);
							// Only a change of direction restarts the session; a speed change
							// alone goes out with the next frame request.
							if (!direction.equals("FORWARD")) {
								direction = "FORWARD";
								urlinit =  "http://" + server + "/rsapi/archive/start?id=" + idcam + "&time=" + current_time + "&direction=" + direction + "&clientid=" + Keys.getGuid() + "&source=android";
								loadImageUrl(urlinit);
							}}
						else {
							speed = parseSpeed(70 - progress);
							showSpeed.setText("x" + speed);
							if (!direction.equals("BACKWARD")) {
								direction = "BACKWARD";
								urlinit =  "http://" + server + "/rsapi/archive/start?id=" + idcam + "&time=" + current_time + "&direction=" + direction + "&clientid=" + Keys.getGuid() + "&source=android";
								loadImageUrl(urlinit);
							}
						} }
						touch_time = System.currentTimeMillis();
						
					}
				});
			    ipmess.setText(ipcam);
			    time.setText("");
			    
		        registerForContextMenu(camLay);
		        touchLayout = (RelativeLayout) findViewById(R.id.ll);
		        bottomLayout = (LinearLayout) findViewById(R.id.l1);
		        // Handles taps, one-finger pan, two-finger zoom and three-finger rotation of the
		        // frame through matrix; it returns false so long presses still reach the context
		        // menu.
		        touchLayout.setOnTouchListener(new View.OnTouchListener() {
					
		        	private PointF last = new PointF();
		        	private PointF last1 = new PointF();
		        	
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						touch_time = System.currentTimeMillis();
						// Gestures are handled only once a frame exists, since the pinch setup
						// reads bmp's size.
						if (bmp != null) {
							DisplayMetrics metrics = new DisplayMetrics();
				            ActiveArchiv.this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
				            int height = metrics.heightPixels;
				            boolean k = true;
				            switch (event.getAction() & MotionEvent.ACTION_MASK) {
					            // The first tap starts the 200 ms hide timer; a second tap within
					            // it fits the image back to the view and clears the count so the
					            // timer won't toggle the controls.
					            case MotionEvent.ACTION_DOWN:
					            	pushed = true;
					        		clickCount++;
					        		if (clickCount == 1) new hide().execute(0);
					        		if (clickCount == 2) {
					        			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
					        			clickCount = 0;
					        		} 
				            savedMatrix.set(matrix);
				            start.set(event.getX(), event.getY());
				            // Panning is only possible while the image is zoomed, i.e. not in
				            // FIT_CENTER.
				            if (imageView.getScaleType() != ImageView.ScaleType.FIT_CENTER) { mode = DRAG; }
				            lastEvent = null; 
				            touch_time = System.currentTimeMillis();
				            break;
				            case MotionEvent.ACTION_UP:
				            pushed = false;
				            // falls through
					        case MotionEvent.ACTION_POINTER_UP:
				            mode = NONE;
				            lastEvent = null;
				            // The context menu is unregistered while panning or zooming so a held
				            // finger doesn't open it, and registered again when a finger lifts.
				            registerForContextMenu(touchLayout);
				            break;
				            case MotionEvent.ACTION_MOVE:
				            if (mode == DRAG) {
				            	unregisterForContextMenu(touchLayout);
				                // Each move restarts from the matrix saved at touch-down, so the
				                // offset is measured from the start point; down at (100,100) and
				                // now at (130,90) translates by (30,-10).
				                matrix.set(savedMatrix);
				                float dx = event.getX() - start.x; 
				                float dy = event.getY() - start.y; 
				                matrix.postTranslate(dx, dy);
				                }
				            else if (mode == ZOOM) {
				            	unregisterForContextMenu(touchLayout);
				                   float newDist = spacing(event);
				                   // Pinches with fingers closer than 10 px are ignored; otherwise
				                   // the scale is the new spacing over the starting spacing, e.g.
				                   // 200/100 doubles the size around the midpoint.
				                   if (newDist > 10f) {
				                      matrix.set(savedMatrix);
				                      float scale = newDist / oldDist;
				                      matrix.postScale(scale, scale, mid.x, mid.y); 
				                   }
				                    // Rotation applies only with three pointers, by the angle
				                    // turned since the second finger went down, around a pivot at
				                    // the matrix translation (values 2 and 5) plus half the view
				                    // size times the x scale (value 0).
				                    if (lastEvent != null && event.getPointerCount() == 3) {
				                       newRot = rotation(event);
				                       float r = newRot - startRotation;
				                       float[] values = new float[9];
				                       matrix.getValues(values);
				                       float tx = values[2];
				                       float ty = values[5];
				                       float sx = values[0];
				                       float xc = (imageView.getWidth() / 2) * sx;
				                       float yc = (imageView.getHeight() / 2) * sx;
				                       matrix.postRotate(r, tx + xc, ty + yc);
				                    }
				                    
				            }
				            break;
				            case MotionEvent.ACTION_POINTER_DOWN: 
				            	// Switching to MATRIX starts from the matrix currently shown, so
				            	// the first pinch continues from what is on screen.
				            	imageView.setScaleType(ImageView.ScaleType.MATRIX);
				            	matrix=imageView.getImageMatrix();
				            	Matrix zoomAndFit = new Matrix();
				            	 zoomAndFit.setRectToRect(new RectF(0f, 0f, bmp.getWidth(), bmp.getHeight()),
				                         new RectF(0f, 0f, imageView.getLayoutParams().width, imageView.getLayoutParams().height), Matrix.ScaleToFit.CENTER);
				            	imageView.invalidate();
				            	
				            	oldDist = spacing(event);
				            	  // Zoom mode and its pivot are only set when the two fingers
				            	  // start more than 10 px apart.
				            	  if (oldDist > 10f) {
				                       savedMatrix.set(matrix);
				                       midPoint(mid, event);
				                       mode = ZOOM;
				                    }
				                   lastEvent = new float[4];
				                   lastEvent[0] = event.getX(0);
				                   lastEvent[1] = event.getX(1);
				                   lastEvent[2] = event.getY(0);
				                   lastEvent[3] = event.getY(1);
				                   startRotation = rotation(event);
				            break;
				            }
				            
				            // Only a touch-down above the bottom controls, with no context menu
				            // open, schedules mTask through message 4.
				            if (event.getAction() == MotionEvent.ACTION_DOWN & event.getY() < height - bottomLayout.getHeight()
				            	& k & !context) 
				            	handler.sendEmptyMessage(4);
						}
						imageView.setImageMatrix(matrix);
						return false;
					}
				});
		  
			touchLayout.setLongClickable(true); 
			registerForContextMenu(touchLayout);
			touch_time = System.currentTimeMillis();
			// With no camera chosen the camera list opens; otherwise a session starts at the time
			// passed in.
			if (idcam.equals("")) {
				dialogInit();
				list_dialog.show();
			}  else 
			{
				urlinit =  "http://" + server + "/rsapi/archive/start?id=" + idcam + "&time=" + current_time + "&direction=" + direction + "&clientid=" + Keys.getGuid() + "&source=android";  
				loadImageUrl(urlinit);
			}			
	 }

    int clickCount = 0;
    boolean pushed = false;
    RelativeLayout touchLayout;
    private Matrix matrix = new Matrix();
    private Matrix savedMatrix = new Matrix();
   
    // Remember some things for zooming
    private PointF start = new PointF();
    private PointF mid = new PointF();
    private float oldDist = 1.0f;
    private float[] lastEvent = null;
    
    private float startRotation = 0f;
    private float newRot = 0f;
    private int mode = NONE;
    long touch_time;
    /**
     * Each run sends message 3 to the handler, which stops it when the controls are hidden.
     */
    private StoppableRunnable mTask = new StoppableRunnable() {
		@Override
		public void stoppableRun() {
			handler.sendEmptyMessage(3);
		}
	};
     
    /**
     * Toggles the playback controls; hiding also hides the speed slider and its reset button,
     * while showing leaves those two hidden until ChangeSpeed.
     */
    void gone() {   
    if (!isgone) {
            	  try {           	  
            	  back.setVisibility(View.GONE);
          	      forvard.setVisibility(View.GONE);
          	      pause.setVisibility(View.GONE);
          	      showSpeed.setVisibility(View.GONE); 
          	  	  verticalSlider.setVisibility(View.GONE);
          	      resetSpeed.setVisibility(View.GONE);
          	      seek.setVisibility(View.GONE);
          	      isgone = true;
          	      } catch (Exception e) {
				  } 
                }
                
                else {  
                	try {
	                back.setVisibility(View.VISIBLE);
	          	    forvard.setVisibility(View.VISIBLE);
	          	    pause.setVisibility(View.VISIBLE);
	          	    showSpeed.setVisibility(View.VISIBLE); 
	          	    seek.setVisibility(View.VISIBLE);
	          	    isgone = false;
                	} catch (Exception e) {
					}
                }
    }

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo){
		super.onCreateContextMenu(menu, v, menuInfo);
		// context suppresses the hide timer until onContextMenuClosed clears it.
		context = true;
		touch_time = System.currentTimeMillis();
		menu.setHeaderTitle(R.string.chooseopt);
		menu.setHeaderIcon(R.drawable.cammenu);
		menu.add(0, choose, 0, R.string.choose);
		menu.add(0, settime, 0, R.string.gotodatetime);
		menu.add(0, takeSnapshot, 0, R.string.screenshot);
	}
	@Override
	public void onContextMenuClosed(Menu menu) {
		super.onContextMenuClosed(menu);
		context =false;
	}
	@Override
	public boolean onContextItemSelected(MenuItem item){
		switch (item.getItemId()) {
        case choose:
		      // The list is rebuilt from the database every time it is opened.
		      dialogInit();
			  list_dialog.show();  
        return true;
        case settime:
        	 time_dialog.show();
        	return true;
        case takeSnapshot:
        	new snap().execute(0);
        	return true;
        default:
            return super.onContextItemSelected(item);
    }
	}

	/**
	 * Builds both the exit dialog and the camera list dialog anew on each call. The list shows
	 * this session's rows of the Cameras table, skipping cameras whose archive start is empty;
	 * choosing a different camera starts a new paused session for it at current_time.
	 */
	void dialogInit() {
		exit_dialog = new Dialog(this);
		exit_dialog.setCancelable(true);
		exit_dialog.setTitle(R.string.dy);
		exit_dialog.setCanceledOnTouchOutside(true);
		exit_dialog.setContentView(R.layout.exit);
		logout = (Button) exit_dialog.findViewById(R.id.logout);
		cancel = (Button) exit_dialog.findViewById(R.id.cancel);
		quit = (Button) exit_dialog.findViewById(R.id.quit);
		logout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return onLogoutTouch(v, event);
				
			}
		});
		cancel.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				exit_dialog.cancel();
				return false;
			}
		});
		quit.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Quitting closes this activity and the one held in FourActivityCamera.fac, then
				// moves the task to the back.
				if (event.getAction()==MotionEvent.ACTION_UP) {
					ActiveArchiv.this.finish();
					FourActivityCamera.fac.finish();
					exit_dialog.dismiss();
                    ActiveArchiv.this.moveTaskToBack(true);
				}
				return false;
			}
		});
		
	        list_dialog = new Dialog(this);
			list_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			list_dialog.setCancelable(true);
			list_dialog.setCanceledOnTouchOutside(true);
			list_dialog.setContentView(R.layout.listcamer); 
			showDisabled  = (CheckBox) list_dialog.findViewById(R.id.checkshowDisabled);
			showDisabled.setVisibility(View.GONE);
			btnrefresh = (ImageButton) list_dialog.findViewById(R.id.imageButton1);
			btnrefresh.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Refresh closes the list and runs loadCam, whose onPostExecute reopens it
					// with updated rows.
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						list_dialog.cancel(); 
						new loadCam().execute(0);
					}
					return false;
				}
			});
			menuItems = new ArrayList<HashMap<String, ?>>();
			dbHelper = new DBHelper(this);
	        database = dbHelper.getWritableDatabase();
			selection = "session = ?";
			selectionArgs = new String[]{session};
			cursor = database.query("Cameras", null, selection, selectionArgs, null, null, null);
			if (cursor.moveToFirst()) {
			      int idcamColIndex = cursor.getColumnIndex("idcam");
			      int nameColIndex = cursor.getColumnIndex("name");
			      int ptzzoomColIndex = cursor.getColumnIndex("ptzzoom");
	              int ptzconColIndex = cursor.getColumnIndex("ptzcon");
	              int startColIndex = cursor.getColumnIndex("start");
	              int endColIndex = cursor.getColumnIndex("end");
	              cursor.getColumnIndex("disabled");
				do {
					map1 = new HashMap<String, Object>();
					// Cameras with an empty archive start have nothing to play back and are left
					// out of the list.
					if (!cursor.getString(startColIndex).equals("")) {
					map1.put("Icon",R.drawable.act);
					map1.put("Name", cursor.getString(nameColIndex));
					map1.put(activ, "");
					map1.put("ID", cursor.getString(idcamColIndex));
					map1.put("PtzMoveEnabled", cursor.getString(ptzconColIndex));
					map1.put("PtzZoomEnabled", cursor.getString(ptzzoomColIndex));
					map1.put("ArchiveStart", cursor.getString(startColIndex));
					map1.put("ArchiveEnd", cursor.getString(endColIndex));
					menuItems.add(map1);
					}
					
				} while (cursor.moveToNext());
			}
			// The rows are copied into maps first, so the cursor, database and helper can be
			// closed before the adapter is built.
			cursor.close();	    
			database.close();
			dbHelper.close();
	        adapter1 = new SimpleAdapter(this, menuItems, R.layout.list_item,
		       	  new String[]{"Icon","Name", activ, "ID", "PtzMoveEnabled", "PtzZoomEnabled", "ArchiveStart", "ArchiveEnd"}, new int[] {
		       	  R.id.imagactiv, R.id.name, R.id.active, R.id.ident, R.id.ptzcon, R.id.ptzzoom, R.id.arstar, R.id.arend});
	        listView = (ListView) list_dialog.findViewById(R.id.list);
	        listView.setAdapter(adapter1);
	        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
	        {
	            @Override
	            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
	            	list_dialog.cancel();   
	            	// Choosing the camera already playing does nothing.
	            	if (!idcam.equals(((TextView) v.findViewById(R.id.ident)).getText().toString())) {
	            		idcam = ((TextView) v.findViewById(R.id.ident)).getText().toString();
	            		// The new id is also stored in the activity's intent, so later reads of
	            		// the extras see this camera.
	            		getIntent().putExtra("idcam", idcam);
	            	ipcam = ((TextView) v.findViewById(R.id.name)).getText().toString();
	            	ipmess.setText(ipcam);
	            	back.setImageResource(R.drawable.playiconback100);
					forvard.setImageResource(R.drawable.playicon100);
					pause.setImageResource(R.drawable.pauseicon_disabled100);
					pause.setClickable(false);
					forvard.setClickable(true);
					back.setClickable(true);
	    			urlinit =  "http://" + server + "/rsapi/archive/start?id=" + idcam + "&time=" + current_time + "&direction=" + direction + "&clientid=" + Keys.getGuid() + "&source=android";
	    			// The new session starts paused.
	    			speed = "0";
	    			loadImageUrl(urlinit);
	            	}
	            }
			});
	}
	
	/**
	 * On finger-up opens the main screen and closes this activity and the one held in
	 * FourActivityCamera.fac; it returns false so the touch is not consumed.
	 */
	boolean onLogoutTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			Intent intent = new Intent(ActiveArchiv.this, MainActivity.class);
			startActivity(intent);
			FourActivityCamera.fac.finish();
			exit_dialog.dismiss();
			ActiveArchiv.this.finish();
		}
		return false;
	}
	
	String current_time = "";
	String urltime = "";
	String urlimage = "";
	
	/**
	 * Starts backward playback: the remembered speed is restored, defaulting to 1.00 if it was
	 * "0", and a new session is started only when the direction changed, since speed goes out with
	 * each frame request anyway. Paused with tmpspeed "2.0", pressing back makes speed "2.0".
	 */
	public void Play_Back(View v) {
		try {
        	verticalSlider.setVisibility(View.INVISIBLE);
        	resetSpeed.setVisibility(View.INVISIBLE);
        } catch (Exception e) {
        }
		touch_time = System.currentTimeMillis();
		back.setImageResource(R.drawable.playiconback_disabled100);
		forvard.setImageResource(R.drawable.playicon100);
		pause.setImageResource(R.drawable.pauseicon100);
		back.setClickable(false);
		forvard.setClickable(true);
		pause.setClickable(true);
    	String activ_dir = direction;
        direction = "BACKWARD";
        urlinit =  "http://" + server + "/rsapi/archive/start?id=" + idcam + "&time=" + current_time + "&direction=" + direction + "&clientid=" + Keys.getGuid() + "&source=android";
        if (tmpspeed.equals("0")) tmpspeed = "1.00";
        if (speed.equals("0"))	speed = tmpspeed;
        if (!activ_dir.equals(direction)) 
        loadImageUrl(urlinit);
        new hide().execute(0);     
	}
	/**
	 * Pauses by saving the current speed into tmpspeed and setting speed to "0"; the session keeps
	 * running and urlinit now points at the paused position for any later restart.
	 */
	public void Paus(View v) {
		try {
        	verticalSlider.setVisibility(View.INVISIBLE);
        	resetSpeed.setVisibility(View.INVISIBLE);
        } catch (Exception e) {
        }
		
		tmpspeed = speed;
		touch_time = System.currentTimeMillis();
		back.setImageResource(R.drawable.playiconback100);
		forvard.setImageResource(R.drawable.playicon100);
		pause.setImageResource(R.drawable.pauseicon_disabled100);
		pause.setClickable(false);
		forvard.setClickable(true);
		back.setClickable(true);
        urlinit = "http://" + server + "/rsapi/archive/start?id=" + idcam + "&time=" + current_time + "&direction=" + direction + "&clientid=" + Keys.getGuid() + "&source=android";
        speed = "0";
        
	}
	/**
	 * Mirror of Play_Back for forward playback: restores the remembered speed and starts a new
	 * session only if the direction was backward.
	 */
	public void Play_Forward(View v) {
		try {
        	verticalSlider.setVisibility(View.INVISIBLE); 
        	resetSpeed.setVisibility(View.INVISIBLE);
        } catch (Exception e) {
        }
		touch_time = System.currentTimeMillis();	
		back.setImageResource(R.drawable.playiconback100);
		forvard.setImageResource(R.drawable.playicon_disabled100);
		pause.setImageResource(R.drawable.pauseicon100);
		forvard.setClickable(false);
		back.setClickable(true);
    	String activ_dir = direction;
        direction = "FORWARD";
        pause.setClickable(true);
		urlinit =  "http://" + server + "/rsapi/archive/start?id=" + idcam + "&time=" + current_time + "&direction=" + direction + "&clientid=" + Keys.getGuid() + "&source=android";
		if (tmpspeed.equals("0")) tmpspeed = "1.00";
        if (speed.equals("0"))	speed = tmpspeed;
        if (!activ_dir.equals(direction)) 
        loadImageUrl(urlinit);
        new hide().execute(0);
    
	}
	/**
	 * Shows or hides the speed slider together with its reset button.
	 */
	public void ChangeSpeed(View v) {
		touch_time = System.currentTimeMillis();
		if (verticalSlider.getVisibility()==View.VISIBLE) {
			verticalSlider.setVisibility(View.INVISIBLE);
			resetSpeed.setVisibility(View.INVISIBLE);
		} else {
			  resetSpeed.setVisibility(View.VISIBLE);
			  verticalSlider.setVisibility(View.VISIBLE);
		    } 
	}
	public void ResetSpeed(View v) {
		touch_time = System.currentTimeMillis();
		showSpeed.setText("x" + speed);
		// The slider listener turns progress 10 into parseSpeed(10), i.e. 1.0, for speed or
		// tmpspeed, but only if the value actually changes.
		verticalSlider.setProgress(10);
	}
	
	
	/**
	 * Maps slider steps 0 to 70 to a speed text over seven bands of ten steps, each band doubling:
	 * 0 gives 0.2, 10 gives 1.0, 20 gives 2.0, 30 gives 4.0, up to 60 giving 32.0 and 70 giving
	 * 64.0. Inside a band the step is a tenth of the band's start, except 0.08 in the first; 15
	 * gives 1.5 and 3 gives 0.44. Values outside 0 to 70 give 0.2.
	 */
	String parseSpeed(Integer in) {
		float res = 0.2f;
		 if (in>=0&in<10) res = (float) (0.2 + (in+0)*0.08);
		 if (in>=10 & in<20) res =  (float) (1 + (in-10)*0.1);
		 if (in>=20 & in<30) res =  (float) (2 + (in-20)*0.2);
		 if (in>=30 & in<40) res =  (float) (4 + (in-30)*0.4);
		 if (in>=40 & in<50) res =  (float) (8 + (in-40)*0.8);
		 if (in>=50 & in<60) res =  (float) (16 + (in-50)*1.6);
		 if (in>=60 & in<=70) res =  (float) (32 + (in-60)*3.2);
        return String.valueOf(res);
	}
	
	@Override
	public void onBackPressed() {
		// Back finishes this activity without calling the default handler.
		FourActivityCamera.ch_lan = true;
		ActiveArchiv.this.finish();	
	}

	@Override
	public void onPause() {
		// The polling loops see finish and end after their current iteration.
		finish = true;
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// the tasks that onPause ended start again
		finish = false;
		if (imageTask != null) startTasks(null);
	}

	/**
	 * Starts a session for url: it sleeps 20 ms on the calling thread, runs fetchSession on a new
	 * thread, then calls startTasks on the main thread with its result, which is always null.
	 */
	void loadImageUrl (String url) {
		try {
			Thread.sleep(20);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		Observable.just(url).subscribeOn(Schedulers.newThread()).map(
		        new Func1<String, Object>() {

		    @Override
		    public Object call(String incomingParam) {
		        return fetchSession(incomingParam);
		    }
		}).observeOn(AndroidSchedulers.mainThread()).subscribe(
		        new Action1<Object>() {

		    @Override
		    public void call(Object result) {

		        // here, you have result on main thread
			      
		        startTasks(result);
		        
		    }
		});		
	}
	
	/**
	 * Requests a session start and takes the text after the first '=' on the first line as sessid,
	 * then sets loaded so frame polling resumes. On any failure it logs and leaves sessid and
	 * loaded unchanged.
	 */
	Object fetchSession(String url) {
		try {
	    	HttpBasicAuthentication auth = new HttpBasicAuthentication(url, login, password);
	    	HttpURLConnection connection = auth.Connect();
    		InputStream inStream = connection.getInputStream();
    		InputStreamReader reader = new InputStreamReader(inStream);
			BufferedReader bufr = new BufferedReader(reader);
			String first = bufr.readLine();
			if (first.contains("="))
			sessid = first.substring(first.indexOf("=")+1);
			bufr.close();
    		connection.disconnect(); 
    		loaded = true;
		} catch (Exception e) {
			Log.d(getLocalClassName(), "error " + e.toString());
		}
		return null;
	}

	/**
	 * Replaces the polling pair: the old tasks are cancelled, which also interrupts their threads,
	 * and the loop waits while neither reports cancelled. The new tasks run on the thread-pool
	 * executor so both loops run in parallel instead of one after the other.
	 */
	void startTasks(Object result) {
		if ((imageTask!=null) & (timeTask!=null)) {
			imageTask.cancel(true);
			timeTask.cancel(true);
			while ((!imageTask.isCancelled()) & (!timeTask.isCancelled())){}
		}
		imageTask = new loadImage().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");	
		timeTask = new getTime().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// A configuration change resets resources, so the saved language is applied again.
		loadLocale();	
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.archmenu, menu);
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.time:
			time_dialog.show();
			return true;
		case R.id.choose:
			dialogInit();
		    list_dialog.show();
			return true;
		case R.id.snapshot:
 		   new snap().execute(0);
			return true;
		case R.id.view:
			this.onBackPressed();
			return true;
		case R.id.option:
			
			settings_dialog.show();
			return true;
		case R.id.quite:
			dialogInit();
			exit_dialog.show();
			return true;
		default: return super.onOptionsItemSelected(item);
		}
	}
	@SuppressWarnings("deprecation")
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Swaps the list between the two row sets depending on the show-disabled check box.
		switch (buttonView.getId()) {
		case R.id.checkshowDisabled:
			
			  if (isChecked) {
					adapter1 = new SimpleAdapter(this, menuItems1, R.layout.list_item,
						  	  new String[]{"Icon","Name", activ, "ID", "PtzMoveEnabled", "PtzZoomEnabled", "ArchiveStart", "ArchiveEnd"}, new int[] {
						  	  R.id.imagactiv, R.id.name, R.id.active, R.id.ident, R.id.ptzcon, R.id.ptzzoom, R.id.arstar, R.id.arend});
			  } else {
				    adapter1 = new SimpleAdapter(this, menuItems, R.layout.list_item,
			       	  new String[]{"Icon","Name", activ, "ID", "PtzMoveEnabled", "PtzZoomEnabled", "ArchiveStart", "ArchiveEnd"}, new int[] {
			       	  R.id.imagactiv, R.id.name, R.id.active, R.id.ident, R.id.ptzcon, R.id.ptzzoom, R.id.arstar, R.id.arend});
    		  }
			  listView.setAdapter(adapter1);   
			break;

		default:
			break;
		}
	}

	/**
	 * Reads "Language" from the private "CommonPrefs" preferences; an empty value leaves the
	 * locale as it is but still sets lang to "".
	 */
	public void loadLocale()
    	{
        SharedPreferences prefs = getSharedPreferences("CommonPrefs", Activity.MODE_PRIVATE);
    	String language = prefs.getString("Language", "");
    	changeLang(language);
    	lang = language;
    	}
	    public void saveLocale(String lang)
    	{
        String langPref = "Language";
        SharedPreferences prefs = getSharedPreferences("CommonPrefs", Activity.MODE_PRIVATE); 
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(langPref, lang);
        // commit writes the preference synchronously before returning.
        editor.commit();
    	}
	    /**
	     * An empty code is ignored; otherwise the language is saved, made the default locale and
	     * applied to the base context's resources, which affects only views inflated afterwards.
	     */
	    public void changeLang(String lang)
    	{
        if (lang.equalsIgnoreCase(""))
                return;
        myLocale = new Locale(lang);
        saveLocale(lang);
        Locale.setDefault(myLocale);
        android.content.res.Configuration config = new android.content.res.Configuration();
        config.locale = myLocale;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
    	}
}
