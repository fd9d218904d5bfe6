/*
 * Lets the user pick, add, rename, retype and delete the grid profiles stored in the Profile table
 * for one session, and hands the chosen name back to the caller as an activity result. onCreate
 * loads the session's rows into a list of Server items that ends with an add entry. Tapping a row
 * finishes with its name, while the add entry and the context menu's edit item swap the list for a
 * form whose buttons run onclickaddprof or onclickeditprof. Each save or delete writes the
 * database and then rebuilds the whole list from a fresh query. The fields name, selection,
 * selectionArgs and the cursor c are shared scratch state between these handlers, and
 * onBackPressed both leaves the form and ends the activity.
 */
package com.example.revisorandroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.revisorandroid.components.DBHelper;
import com.example.revisorandroid.components.Server;
import com.example.revisorandroid.components.ServerAdapter;
import com.evritra.vms.bsp.R;

import java.util.ArrayList;
import java.util.Locale;

/**
 * One screen with two modes: a list of profiles, and a form (name field, type spinner and one save
 * button) that replaces the list while adding or editing.
 */
public class ActivityProfile extends Activity
{
	
	Context context;
	public TextView typprof,nameprof;
	public EditText edprof;
	public TableLayout edprlay;
    DBHelper dbHelper;
    /**
     * Ids passed to showDialog: 1 asks to confirm a delete, 2 reports an empty name and 3 a name
     * already used in the session; onCreateDialog builds each one.
     */
    final int DIALOG_EXIT1 = 1;
    final int DIALOG_EXIT2 = 2;
    final int DIALOG_EXIT3 = 3;
    /**
     * Shared cursor, reassigned by every query; each query site closes it after reading and before
     * the next query reuses the field.
     */
    Cursor c;
    public ListView listprof;
    SQLiteDatabase db;
    ContentValues cv;
    /**
     * Profile the current handler acts on. It is set from the tapped item's ServName, replaced by
     * the new name after an edit or by tmpname after a delete, and sent back as the result when
     * wasEdited is set.
     */
    String name;
    String newname;
    /**
     * tmpname is the profile named by the caller's prof extra, which the code treats as the
     * current one. tmpProfType is that profile's stored type, found while loading the list, so an
     * edit can tell whether the current profile's type changed.
     */
    String tmpname,tmpProfType;
   
    /**
     * Items in name order, with the add entry appended last by every rebuild.
     */
    ArrayList<Server> servers = new ArrayList<Server>();
    ServerAdapter mAdapter;
    public ListView mListView;
    /**
     * proftype holds the type code for the spinner position, sess the session key every query
     * filters on, and lang the saved language code that picks English or Russian texts.
     */
    String proftype, sess,lang;
    public Spinner spintype;
    public Button btnaddok,btnedok;
    Server servertmp;
    String id;
    /**
     * Item ids for the context menu; onContextItemSelected switches on them.
     */
    public static final int remove = 103;
    public static final int edit = 102;
    public static final int view1 = 101;
    /**
     * Reused by every query and update. onclickeditprof updates with the selection string left by
     * its own duplicate check, so the order of assignments there matters.
     */
    String selection = null;
    String[] selectionArgs = null;
    TextView header;
    /**
     * Grid labels shown by the spinner. A label's index equals the spinner position, and the
     * stored type code is rows times columns, so 2x3 at position 3 is stored as 6.
     */
    String[] data = { "1x1", "1x2", "2x2", "2x3", "2x4", "3x3", "3x4", "4x4" };
	Locale myLocale;
	/**
	 * Set once the context menu's edit item is used; onBackPressed then returns name with nil
	 * instead of tmpname with obpAP.
	 */
	Boolean wasEdited=false;
	public void onCreate(Bundle savedInstanceState) 
	{
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.newprofile);
        getActionBar().setDisplayShowTitleEnabled(false);
        getActionBar().setIcon(R.drawable.bsplogo);
		Intent intent = getIntent();
		// sess filters every Profile query; the lang extra is read here, but loadLocale overwrites
		// it with the saved preference.
		sess = intent.getStringExtra("id");
		lang = intent.getStringExtra("lang");
		tmpname=intent.getStringExtra("prof");
		loadLocale();
        
        nameprof=(TextView) findViewById(R.id.textViewprof);
        typprof=(TextView) findViewById(R.id.textproftyp);
        edprof=(EditText) findViewById(R.id.edprof);
        listprof=(ListView) findViewById(R.id.listview1);
        spintype=(Spinner) findViewById(R.id.spinner1);
        edprlay=(TableLayout) findViewById(R.id.tableLayout1);
        btnaddok=(Button) findViewById(R.id.btnok1);
        btnedok=(Button) findViewById(R.id.btneditprof);
        header=(TextView) findViewById(R.id.txt111);
        header.setText(R.string.chprof);
        // Spinner rows come from data, so position i shows data[i].
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, data);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        
        spintype.setAdapter(adapter);
        spintype.setSelection(0);
        spintype.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
        	
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) 
            {
                // Maps the position to the stored type code, which is the cell count of the label:
                // position 5 is 3x3 and is stored as 9. Only this listener sets proftype, which
                // the add and edit handlers then write.
                switch(spintype.getSelectedItemPosition())
                {
                case 0: proftype="1";
                break;
                case 1: proftype="2";
                break;
                case 2: proftype="4";
                break;
                case 3: proftype="6";
                break;
                case 4: proftype="8";
                break;
                case 5: proftype="9";
                break;
                case 6: proftype="12";
                break;
                case 7: proftype="16";
                break;
                }
            }
            // With nothing selected, the type falls back to the 1x1 code.
            public void onNothingSelected(AdapterView<?> arg0) {
            	proftype="1";
            }
        });
        // One writable database stays open for the activity's whole life and is closed only on the
        // paths that finish it.
        dbHelper = new DBHelper(this);
        db=dbHelper.getWritableDatabase();
        
        

	        try
	          {
	        	  selection = "session = ?";
				  selectionArgs = new String[] {sess};
				  // All profiles of this session, sorted by name.
				  c = db.query("Profile", null, selection, selectionArgs, null, null, "name");
	        	  if(c != null)	            	
	        	  {
	        		  if(c.moveToFirst())
	        		  {
	        			  int nameD = c.getColumnIndex("name");
	        			  int typ =c.getColumnIndex("type");
	                      do
						{
	                    	  // Each row becomes a Server carrying its name, the label matching
	                    	  // its type code and an icon. A row whose type is none of the eight
	                    	  // codes adds no item. For type 6, for example, the label is data[3],
	                    	  // 2x3.
	                    	  String servdat=data[0];
	                    	  if(c.getString(typ).equals("1"))
	                    	  {
	                    		  servdat=data[0];
	                    		  servers.add(new Server(c.getString(nameD),servdat,R.drawable.one));
	                    	  }
	                    	  if(c.getString(typ).equals("2"))
	                    	  {
	                    		  servdat=data[1];
	                    		  servers.add(new Server(c.getString(nameD),servdat,R.drawable.two));
	                    	  }
	                    	  if(c.getString(typ).equals("4"))
	                    	  {
	                    		  servdat=data[2];
	                    		  servers.add(new Server(c.getString(nameD),servdat,R.drawable.four));
	                    	  }
	                    	  if(c.getString(typ).equals("6"))
	                    	  {
	                    		  servdat=data[3];
	                    		  servers.add(new Server(c.getString(nameD),servdat,R.drawable.six));
	                    	  }
	                    	  if(c.getString(typ).equals("8"))
	                    	  {
	                    		  servdat=data[4];
	                    		  servers.add(new Server(c.getString(nameD),servdat,R.drawable.eight));
	                    	  }
	                    	  if(c.getString(typ).equals("9"))
	                    	  {
	                    		  servdat=data[5];
	                    		  servers.add(new Server(c.getString(nameD),servdat,R.drawable.nine));
	                    	  }
	                    	  if(c.getString(typ).equals("12"))
	                    	  {
	                    		  servdat=data[6];
	                    		  servers.add(new Server(c.getString(nameD),servdat,R.drawable.twelve));
	                    	  }
	                    	  if(c.getString(typ).equals("16"))
	                    	  {
	                    		  servdat=data[7];
	                    		  servers.add(new Server(c.getString(nameD),servdat,R.drawable.sixteen));
	                    	  }
	                    	  // Remembers the stored type of the caller's current profile for the
	                    	  // change test in onclickeditprof.
	                    	  if(tmpname.equals(c.getString(nameD)))
	                    	  {
	                    		  tmpProfType=c.getString(typ);
	                    	  }
						}while(c.moveToNext());
	        		  }
	        	  }
	        	  // The add entry is always the last item. Its second text is what the click and
	        	  // menu handlers test to recognise it, so these strings must stay in step with
	        	  // the checks there.
	        	  if (lang.equals("en")) 
	        	  {
					servers.add(new Server("Add profile","New profile",R.drawable.addnew));
	        	  }
	        	  else	  
	        	  {		
	        		  servers.add(new Server("Добавить профиль","Новый профиль",R.drawable.addnew));	
	        	  }
	        	   c.close();	
	          }
	          catch (Exception e)
	          {
	          }
        
        // Start in list mode, with the form and both save buttons hidden.
        spintype.setVisibility(View.GONE);
        btnaddok.setVisibility(View.GONE);
        btnedok.setVisibility(View.GONE);
        edprlay.setVisibility(View.GONE);
        mAdapter = new ServerAdapter(this, servers);
        mListView = (ListView)findViewById(R.id.listview1);
        mListView.setAdapter(mAdapter);
        // A long-press on a list row opens the menu built in onCreateContextMenu.
        registerForContextMenu(mListView);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
        {
        	 public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
             {
				 servertmp = (Server) mListView.getItemAtPosition(position); 
            	
				 // The add entry is recognised by its ServDat text in either language; any other
				 // item finishes the activity with its ServName.
				 name=servertmp.ServDat;  
	            	if(name.equals("New profile")|name.equals("Новый профиль"))
	            	{
	            		newaddprofclick();	           		
	            	}
	            	else
	            	{	
	            	name=servertmp.ServName;		
	            	// The database is closed before finish, as on every path that ends the
	            	// activity.
	            	db.close();
	            	dbHelper.close();
					 Intent intent = new Intent();
					 intent.putExtra("name", name);
					 intent.putExtra("nill", "nil");
					 setResult(RESULT_OK, intent);
						finish();	
	            	}
             }
			});
	
       // Restores an open form after a configuration change, using the keys written by
       // onSaveInstanceState.
       if(savedInstanceState != null)
       {
    	   if(savedInstanceState.containsKey("edsess"))
    	   {
    		   // Edit form: name gets back the profile being edited so that onclickeditprof
    		   // updates the right row. The add button that newaddprofclick shows is hidden again.
    		   if(savedInstanceState.getString("edsess").equals("true"))
    		   {
    			   newaddprofclick();
    			   name = savedInstanceState.getString("oldname");
    			   nameprof.setText(R.string.nameprof);
    			   typprof.setText(R.string.typprof);
    			   btnaddok.setVisibility(View.GONE);
    			   btnedok.setVisibility(View.VISIBLE);
    		   }
    		   
    	   }
    	   // onSaveInstanceState writes edsess and newsess together, so checking for edsess here
    	   // guarantees that newsess exists before it is read.
    	   if(savedInstanceState.containsKey("edsess"))
    	   {
    		   // Add form: the typed text and the spinner position are put back.
    		   if(savedInstanceState.getString("newsess").equals("true"))
    		   {
    			   newaddprofclick();
    			   edprof.setText(savedInstanceState.getString("name"));
    			   nameprof.setText(R.string.nameprof);
    			   typprof.setText(R.string.typprof);
    			   spintype.setSelection(savedInstanceState.getInt("typ"));
    			   btnaddok.setVisibility(View.VISIBLE);
    			   btnedok.setVisibility(View.GONE);
    		   }
    	   }
       }
	}
	/**
	 * Builds the long-press menu for a profile row. Returning before any item is added leaves the
	 * add entry with no menu.
	 */
	@Override
    public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo mi = (AdapterView.AdapterContextMenuInfo) menuInfo;
        servertmp = (Server) mAdapter.getItem(mi.position);
        name=servertmp.ServDat;
        if(name.equals("New profile")|name.equals("Новый профиль"))
    	{
        	return;
    		           		
    	}
        else
        {
        menu.setHeaderTitle(R.string.options);
        menu.setHeaderIcon(R.drawable.servmenu);
        menu.add(0, view1, 0, R.string.view1);
        menu.add(0, edit, 0, R.string.edit);
        menu.add(0, remove, 0, R.string.remove);
        }
    }
    /**
     * Acts on the long-pressed row. View returns its name like a tap, edit fills the form from its
     * stored row, and remove asks for confirmation, leaving the row's name in name for myrecreate.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) 
    {	
    	AdapterView.AdapterContextMenuInfo mi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        servertmp = (Server) mAdapter.getItem(mi.position);
        name=servertmp.ServName;
        switch (item.getItemId()) {
        case view1:       
        	db.close();
        	dbHelper.close();
			 Intent intent = new Intent();
			 intent.putExtra("name", name);
			 intent.putExtra("nill", "nil");
			 setResult(RESULT_OK, intent);
				finish();
            break;
        case edit:    
        	// From here on, leaving the list returns name rather than tmpname.
        	wasEdited=true;
        	// Only the edit button is shown; the add button stays hidden from list mode.
        	spintype.setVisibility(View.VISIBLE);
        	btnedok.setVisibility(View.VISIBLE);
        	edprlay.setVisibility(View.VISIBLE);
        	listprof.setVisibility(View.GONE);
        	header.setText(R.string.profadd);
        	selection = "name = ? and session = ?";
			  selectionArgs = new String[] {name,sess};
        	// Reads the row back to fill the form. The type code is turned back into its spinner
        	// position, the reverse of the mapping in onCreate, so type 12 selects position 6.
        	c = db.query("Profile", null, selection, selectionArgs, null, null, null);
			if(c.moveToFirst())
      		{
      			int nameIndex = c.getColumnIndex("name");
      			int typIndex =c.getColumnIndex("type");
                do
  	           	{
                   	edprof.setText(c.getString(nameIndex));
                   	if(c.getString(typIndex).equals("1"))
                   	{spintype.setSelection(0);}
                   	if(c.getString(typIndex).equals("2"))
                   	{spintype.setSelection(1);}
                   	if(c.getString(typIndex).equals("4"))
                   	{spintype.setSelection(2);}
                   	if(c.getString(typIndex).equals("6"))
                   	{spintype.setSelection(3);}
                   	if(c.getString(typIndex).equals("8"))
                   	{spintype.setSelection(4);}
                   	if(c.getString(typIndex).equals("9"))
                   	{spintype.setSelection(5);}
                   	if(c.getString(typIndex).equals("12"))
                   	{spintype.setSelection(6);}
                   	if(c.getString(typIndex).equals("16"))
                   	{spintype.setSelection(7);}
                   	
               	}while(c.moveToNext());
      		}
			c.close();
            break;
        case remove:
        	// Its Yes button runs myrecreate, which deletes the row named in name.
        	showDialog(1);
            break;
        default:
            return super.onContextItemSelected(item);
        }
        return true;
    }
	/**
	 * Switches the screen to the empty add form. The restore path in onCreate also calls it and
	 * then adjusts the buttons for edit mode.
	 */
	public void newaddprofclick()
	{
		spintype.setVisibility(View.VISIBLE);
		btnaddok.setVisibility(View.VISIBLE);
		btnedok.setVisibility(View.GONE);
		edprlay.setVisibility(View.VISIBLE);
		listprof.setVisibility(View.GONE);
		header.setText(R.string.profadd);
	}
	
	/**
	 * Add button handler. It inserts the typed name with the chosen type for this session unless
	 * the field is empty (dialog 2) or the name already exists in the session (dialog 3), then
	 * returns to the list and rebuilds it.
	 */
	public void onclickaddprof (View view)
	{
		header.setText(R.string.chprof);
		if(!edprof.getText().toString().equals(""))
        {
        cv = new ContentValues();
        // The name is trimmed before it is stored and before the duplicate check, so typing "A "
        // finds an existing "A".
        name=edprof.getText().toString().trim();
        cv.put("name",name);
        cv.put("type",proftype);
        cv.put("session", sess);;
        selection = "name = ? AND session = ?";
  	  selectionArgs = new String[] {name,sess};
  	  // Any existing row with this name in the session counts as a duplicate; the insert is then
  	  // skipped and dialog 3 is shown.
  	  c = db.query("Profile", null, selection, selectionArgs, null, null, null);
  	if (c.moveToFirst())
		 {
			 c.close();
			 showDialog(3);
		 }
  	else
  	{
  		c.close();
        db.insert("Profile", null, cv);    
		// The form is still visible, so onBackPressed only hides it and shows the list; it does
		// not finish here.
		onBackPressed();
      	  try
	          {  servers.clear();
	        	  selection = "session = ?";
				  selectionArgs = new String[] {sess};
				  c = db.query("Profile", null, selection, selectionArgs, null, null, "name");
	        	  if(c != null)	            	
	        	  {
	        		  if(c.moveToFirst())
	        		  {
	        			  int nameD = c.getColumnIndex("name");
	        			  int typ =c.getColumnIndex("type");
	                      do
						{
	                    	  String servdat=data[0];
	                    	  if(c.getString(typ).equals("1"))
	                    	  {
	                    		  servdat=data[0];
	                    		  servers.add(new Server(c.getString(nameD),servdat,R.drawable.one));
	                    	  }
	                    	  if(c.getString(typ).equals("2"))
	                    	  {
	                    		  servdat=data[1];
	                    		  servers.add(new Server(c.getString(nameD),servdat,R.drawable.two));
	                    	  }
	                    	  if(c.getString(typ).equals("4"))
	                    	  {
	                    		  servdat=data[2];
	                    		  servers.add(new Server(c.getString(nameD),servdat,R.drawable.four));
	                    	  }
	                    	  if(c.getString(typ).equals("6"))
	                    	  {
	                    		  servdat=data[3];
	                    		  servers.add(new Server(c.getString(nameD),servdat,R.drawable.six));
	                    	  }
	                    	  if(c.getString(typ).equals("8"))
	                    	  {
	                    		  servdat=data[4];
	                    		  servers.add(new Server(c.getString(nameD),servdat,R.drawable.eight));
	                    	  }
	                    	  if(c.getString(typ).equals("9"))
	                    	  {
	                    		  servdat=data[5];
	                    		  servers.add(new Server(c.getString(nameD),servdat,R.drawable.nine));
	                    	  }
	                    	  if(c.getString(typ).equals("12"))
	                    	  {
	                    		  servdat=data[6];
	                    		  servers.add(new Server(c.getString(nameD),servdat,R.drawable.twelve));
	                    	  }
	                    	  if(c.getString(typ).equals("16"))
	                    	  {
	                    		  servdat=data[7];
	                    		  servers.add(new Server(c.getString(nameD),servdat,R.drawable.sixteen));
	                    	  }
						}while(c.moveToNext());
	        		  }
	        	  }
	        	  if (lang.equals("en")) {
						servers.add(new Server("Add profile","New profile",R.drawable.addnew));
					}
					else
					{		
						servers.add(new Server("Добавить профиль","Новый профиль",R.drawable.addnew));
					}
	        	   c.close();	
	          }
	          catch (Exception e)
	          {
	          }
        // A new adapter is set because the list was cleared and refilled.
        mAdapter = new ServerAdapter(this, servers);
        mListView.setAdapter(mAdapter);
  	}
        }
        else
        {
        	showDialog(2);
        }
	}
	
	/**
	 * Edit button handler that saves the form over the row named in name within this session. A
	 * changed name is first checked against the other rows. Then both branches raise
	 * FourActivityCamera.ch_prof when the current profile's type changes, update the row, return
	 * to the list and rebuild it.
	 */
	public void onclickeditprof (View view)
	{
	if(!edprof.getText().toString().equals(""))
        {
		header.setText(R.string.chprof);
		cv = new ContentValues();
        newname=edprof.getText().toString().trim();
        cv.put("name",newname);
        cv.put("type",proftype);
        cv.put("session", sess);
        // A rename needs the duplicate check; keeping the same name goes straight to the update in
        // the else branch.
        if (!newname.toString().equals(name))
        {
        	selection = "name = ? and session = ?";
      	  selectionArgs = new String[] {newname,sess};
      	  c = db.query("Profile", null, selection, selectionArgs, null, null, null);
      	if (c.moveToFirst())
  		 {
  			 c.close();
  			 showDialog(3);
  		 }
      	else
      	{	
      		c.close();
      		// Only a type change on the caller's current profile sets the flag. For instance, with
      		// tmpProfType 4, choosing 3x3 (9) on that profile sets it, while the same change on
      		// another profile does not.
      		if(tmpname.equals(name)&&!tmpProfType.equals(proftype)) 
      			{
      			FourActivityCamera.ch_prof=true;
      			}
      		// Reuses the selection string set for the duplicate check, now bound to the old name,
      		// so the update hits the row being edited.
      		selectionArgs = new String[] {name,sess};
      		db.update("Profile", cv, selection, selectionArgs);
      		// When the current profile is renamed, tmpname follows it so that later tests and the
      		// back result use the new name.
      		if(tmpname.equals(name))
      		{
      			tmpname=newname;
      		}
      		// The back result after an edit is the profile's new name.
      		name=newname;
     
      		  // Returns from the form to the list without finishing.
      		  onBackPressed();
      		  try
  	          {  servers.clear();
  	        	  selection = "session = ?";
  				  selectionArgs = new String[] {sess};
  				  c = db.query("Profile", null, selection, selectionArgs, null, null, "name");
  	        	  if(c != null)	            	
  	        	  {
  	        		  if(c.moveToFirst())
  	        		  {
  	        			  int nameD = c.getColumnIndex("name");
  	        			  int typ =c.getColumnIndex("type");
  	                      do
  						{
  	                    	  String servdat=data[0];
  	                    	  if(c.getString(typ).equals("1"))
  	                    	  {
  	                    		  servdat=data[0];
  	                    		  servers.add(new Server(c.getString(nameD),servdat,R.drawable.one));
  	                    	  }
  	                    	  if(c.getString(typ).equals("2"))
  	                    	  {
  	                    		  servdat=data[1];
  	                    		  servers.add(new Server(c.getString(nameD),servdat,R.drawable.two));
  	                    	  }
  	                    	  if(c.getString(typ).equals("4"))
  	                    	  {
  	                    		  servdat=data[2];
  	                    		  servers.add(new Server(c.getString(nameD),servdat,R.drawable.four));
  	                    	  }
  	                    	  if(c.getString(typ).equals("6"))
  	                    	  {
  	                    		  servdat=data[3];
  	                    		  servers.add(new Server(c.getString(nameD),servdat,R.drawable.six));
  	                    	  }
  	                    	  if(c.getString(typ).equals("8"))
  	                    	  {
  	                    		  servdat=data[4];
  	                    		  servers.add(new Server(c.getString(nameD),servdat,R.drawable.eight));
  	                    	  }
  	                    	  if(c.getString(typ).equals("9"))
  	                    	  {
  	                    		  servdat=data[5];
  	                    		  servers.add(new Server(c.getString(nameD),servdat,R.drawable.nine));
  	                    	  }
  	                    	  if(c.getString(typ).equals("12"))
  	                    	  {
  	                    		  servdat=data[6];
  	                    		  servers.add(new Server(c.getString(nameD),servdat,R.drawable.twelve));
  	                    	  }
  	                    	  if(c.getString(typ).equals("16"))
  	                    	  {
  	                    		  servdat=data[7];
  	                    		  servers.add(new Server(c.getString(nameD),servdat,R.drawable.sixteen));
  	                    	  }
  						}while(c.moveToNext());
  	        		  }
  	        	  }
  	        	  if (lang.equals("en")) {
						servers.add(new Server("Add profile","New profile",R.drawable.addnew));
					}
					else
					{		
						servers.add(new Server("Добавить профиль","Новый профиль",R.drawable.addnew));
					}
  	        	   c.close();	
  	          }
  	          catch (Exception e)
  	          {
  	          }            	 	
      		
      		// Hides the keyboard left open by the name field.
      		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
      	    imm.hideSoftInputFromWindow(edprof.getWindowToken(), 0);
        	mAdapter = new ServerAdapter(this, servers);
            mListView.setAdapter(mAdapter);	
            
      	} 
        }
        else
        {
        	
      		// Same name: the flag test and the update run directly, keyed by the unchanged name.
      		if(tmpname.equals(name)&&!tmpProfType.equals(proftype)) 
  			{
  			FourActivityCamera.ch_prof=true;
  			}
      		if(tmpname.equals(name))
          	{
      			tmpname=newname;
          	}
      		// The selection is given inline here because this branch made no duplicate query to
      		// set it.
      		db.update("Profile", cv, "name = ? and session = ?", new String[] {name,sess});
            onBackPressed();
      		  // Rebuilds the list so the changed type shows its new label and icon.
      		  try
	          {  servers.clear();
	        	  selection = "session = ?";
				  selectionArgs = new String[] {sess};
				  c = db.query("Profile", null, selection, selectionArgs, null, null, "name");
	        	  if(c != null)	            	
	        	  {
	        		  if(c.moveToFirst())
	        		  {
	        			  int nameD = c.getColumnIndex("name");
	        			  int typ =c.getColumnIndex("type");
	                      do
						{
	                    	  String servdat=data[0];
	                    	  if(c.getString(typ).equals("1"))
	                    	  {
	                    		  servdat=data[0];
	                    		  servers.add(new Server(c.getString(nameD),servdat,R.drawable.one));
	                    	  }
	                    	  if(c.getString(typ).equals("2"))
	                    	  {
	                    		  servdat=data[1];
	                    		  servers.add(new Server(c.getString(nameD),servdat,R.drawable.two));
	                    	  }
	                    	  if(c.getString(typ).equals("4"))
	                    	  {
	                    		  servdat=data[2];
	                    		  servers.add(new Server(c.getString(nameD),servdat,R.drawable.four));
	                    	  }
	                    	  if(c.getString(typ).equals("6"))
	                    	  {
	                    		  servdat=data[3];
	                    		  servers.add(new Server(c.getString(nameD),servdat,R.drawable.six));
	                    	  }
	                    	  if(c.getString(typ).equals("8"))
	                    	  {
	                    		  servdat=data[4];
	                    		  servers.add(new Server(c.getString(nameD),servdat,R.drawable.eight));
	                    	  }
	                    	  if(c.getString(typ).equals("9"))
	                    	  {
	                    		  servdat=data[5];
	                    		  servers.add(new Server(c.getString(nameD),servdat,R.drawable.nine));
	                    	  }
	                    	  if(c.getString(typ).equals("12"))
	                    	  {
	                    		  servdat=data[6];
	                    		  servers.add(new Server(c.getString(nameD),servdat,R.drawable.twelve));
	                    	  }
	                    	  if(c.getString(typ).equals("16"))
	                    	  {
	                    		  servdat=data[7];
	                    		  servers.add(new Server(c.getString(nameD),servdat,R.drawable.sixteen));
	                    	  }
						}while(c.moveToNext());
	        		  }
	        	  }
	        	  if (lang.equals("en")) {
					servers.add(new Server("Add profile","New profile",R.drawable.addnew));
				}
				else
				{		
					servers.add(new Server("Добавить профиль","Новый профиль",R.drawable.addnew));
				}
	        	   c.close();	
	          }
	          catch (Exception e)
	          {
	          }   
   	 	
   		
        	mAdapter = new ServerAdapter(this, servers);
            mListView.setAdapter(mAdapter);
        }
        }
        else
        {
        	showDialog(2);
        }
	}
	/**
	 * Saves form state only while a form is shown; in list mode nothing is written and onCreate
	 * restores the plain list. isShown is true only when the button and all its parents are
	 * visible.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) 
	{
		if (btnedok.isShown()|btnaddok.isShown())
		{
			if (btnedok.isShown())
			{
				savedInstanceState.putString("edsess","true");
			}
			else
			{savedInstanceState.putString("edsess", "false");}
			if (btnaddok.isShown())
			{
				savedInstanceState.putString("newsess","true");
			}
			else
			{savedInstanceState.putString("newsess", "false");}
		savedInstanceState.putString("name",edprof.getText().toString());
		// oldname keeps the row being edited, which may differ from the text now in the field.
		savedInstanceState.putString("oldname", name);
		savedInstanceState.putInt("typ",spintype.getSelectedItemPosition());
		}
	    super.onSaveInstanceState(savedInstanceState);		
	}	
	
/**
 * Deletes the profile in name after the confirmation dialog. It refuses when that profile is the
 * caller's current one or the session's last one, and rebuilds the list in every case.
 */
public void myrecreate()
{
	selection = "name = ? and session = ?";
	  selectionArgs = new String[] {name,sess};
	  c = db.query("Profile", null, selection, selectionArgs, null, null, null);
	// Takes the id of the matching row; if several rows matched, the last one read wins.
	if(c.moveToFirst())
  		{
  			int idIndex=c.getColumnIndex("id");
              do
	           	{
	              id=c.getString(idIndex);		
	           	}while(c.moveToNext());
  		}
	c.close();
	// Counts the session's profiles one row at a time. With 2 rows i ends at 2 and the delete may
	// go ahead; with 1 row it is refused.
	int i=0;
	selection = "session = ?";
	  selectionArgs = new String[] {sess};
	  c = db.query("Profile", null, selection, selectionArgs, null, null, null);
	if(c.moveToFirst())
	{
		c.getColumnIndex("id");
    do
       	{
		i++;	
       	}while(c.moveToNext());
	}
	c.close();
	if(i>1)
	{
		// The current profile, tmpname, is never deleted here.
		if(!tmpname.equals(name))
		{
				// Deletes by the id read above rather than by name.
				db.delete("Profile", "id = "+id, null);
				name=tmpname;
		}
		else
		{
				// Explains the refusal in the saved language.
				if (lang.equals("en"))
		    	{
				Toast.makeText(this, "You can't delete current profile", Toast.LENGTH_LONG).show();
		    	}
		    	  else			
		    		  {Toast.makeText(this, "Вы не можете удалить текущий профиль", Toast.LENGTH_LONG).show();}
		}
	}
    else
    {
    	// Explains the refusal in the saved language.
    	if (lang.equals("en"))
    	{
		Toast.makeText(this, "You can't delete single profile", Toast.LENGTH_LONG).show();
    	}
    	  else			
    		  {Toast.makeText(this, "Вы не можете удалить единственный оставшийся профиль", Toast.LENGTH_LONG).show();}
    }
	try
	  {
		  // The list is refilled whether or not a row was deleted.
		  servers.clear();
		  selection = "session = ?";
		  selectionArgs = new String[] {sess};
		  c = db.query("Profile", null, selection, selectionArgs, null, null, "name");
	  	  if(c != null)	            	
	  	  {
	  		  if(c.moveToFirst())
	  		  {
	  			  int nameD = c.getColumnIndex("name");
	  			  int typ =c.getColumnIndex("type");
	                do
		            {
		            	  String servdat=data[0];
		           	  if(c.getString(typ).equals("1"))
		           	  {
		           		  servdat=data[0];
			              servers.add(new Server(c.getString(nameD),servdat,R.drawable.one));
		           	  }
		           	  if(c.getString(typ).equals("2"))
		           	  {
		           		  servdat=data[1];
		           		  servers.add(new Server(c.getString(nameD),servdat,R.drawable.two));
		           	  }
		           	  if(c.getString(typ).equals("4"))
		           	  {
		           		  servdat=data[2];
		           		  servers.add(new Server(c.getString(nameD),servdat,R.drawable.four));
		           	  }
		           	  if(c.getString(typ).equals("6"))
		           	  {
		           		  servdat=data[3];
		           		  servers.add(new Server(c.getString(nameD),servdat,R.drawable.six));
		           	  }
		           	  if(c.getString(typ).equals("8"))
		           	  {
		           		  servdat=data[4];
		           		  servers.add(new Server(c.getString(nameD),servdat,R.drawable.eight));
		           	  }
		           	  if(c.getString(typ).equals("9"))
		           	  {
		           		  servdat=data[5];
		           		  servers.add(new Server(c.getString(nameD),servdat,R.drawable.nine));
		           	  }
		           	  if(c.getString(typ).equals("12"))
		           	  {
		           		  servdat=data[6];
		           		  servers.add(new Server(c.getString(nameD),servdat,R.drawable.twelve));
		           	  }
		           	  if(c.getString(typ).equals("16"))
		           	  {
		           		  servdat=data[7];
		           		  servers.add(new Server(c.getString(nameD),servdat,R.drawable.sixteen));
		           	  }
	              }while(c.moveToNext());
	  		  }
	  	  }
	  	  if (lang.equals("en")) {
				servers.add(new Server("Add profile","New profile",R.drawable.addnew));
			}
			else
			{		
				servers.add(new Server("Добавить профиль","Новый профиль",R.drawable.addnew));
			}
	  	  c.close();	
	  }
	  catch (Exception e)
	  {
	  }
mAdapter = new ServerAdapter(this, servers);
mListView.setAdapter(mAdapter);
}
	/**
	 * Builds the three dialogs on first use of each id. None can be cancelled with back or an
	 * outside tap, so the user must press a button.
	 */
	@Override
	protected Dialog onCreateDialog(int id) 
	{
		if(id == DIALOG_EXIT2)
		{
			AlertDialog.Builder adb = new AlertDialog.Builder(this);
			// заголовок
			adb.setTitle(R.string.err2);
			// сообщение
			adb.setMessage(R.string.err1);
			// value иконки
			adb.setIcon(R.drawable.errdraw);
			// кнопка положительного ответа
			adb.setPositiveButton("Ok", myClickListener);
			adb.setCancelable(false);
			// создаем диалог
			return adb.create();
		}
		// Shown when the typed name already exists in this session.
		if(id == DIALOG_EXIT3)
		{
			AlertDialog.Builder adb = new AlertDialog.Builder(this);
			// заголовок
			adb.setTitle(R.string.err2);
			// сообщение
			adb.setMessage(R.string.err5);
			// value иконки
			adb.setIcon(R.drawable.errdraw);
			// кнопка положительного ответа
			adb.setPositiveButton("Ok", myClickListener);
			adb.setCancelable(false);
			// создаем диалог
			return adb.create();
		}
		// Delete confirmation, answered through myClickListener3.
		if(id == DIALOG_EXIT1)
		{
			AlertDialog.Builder adb = new AlertDialog.Builder(this);
			// сообщение
			adb.setMessage(R.string.err6);
			// кнопка положительного ответа
			adb.setPositiveButton(R.string.yes, myClickListener3);
			// кнопка отрицательного ответа
			adb.setNegativeButton(R.string.no, myClickListener3);
			adb.setCancelable(false);
			// создаем диалог
			return adb.create();
		}
		return super.onCreateDialog(id);
	}
	
	
	
	/**
	 * Ok handler for the two error dialogs. It does nothing, and pressing the button still closes
	 * the dialog.
	 */
	DialogInterface.OnClickListener myClickListener = new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int which) 
		{
			
		}
				
	};
		

	DialogInterface.OnClickListener myClickListener3 = new DialogInterface.OnClickListener() {
	// обработчик нажатия на кнопку

	@Override
	public void onClick(DialogInterface dialog, int which) 
	{
		// Yes runs the delete in myrecreate; No only closes the dialog.
		switch (which) {
		// положительная кнопка

		case Dialog.BUTTON_POSITIVE:
			myrecreate();
			break;

		// отрицательная кнопка
		case Dialog.BUTTON_NEGATIVE:

			break;
		}
	}

};
	
	
    /**
     * Back works in two levels. If the form is visible, back clears it and returns to the list.
     * From the list, it finishes. After an edit from the context menu, the result is the last
     * edited profile's name (the current one after a remove) with "nil"; otherwise it is tmpname
     * with "obpAP".
     */
    public void onBackPressed()
    {
        // Hides the keyboard from the name field first, so it closes whether or not that field
        // still has focus.
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(edprof.getWindowToken(), 0);
        
        // Hide the keyboard if a text field has focus
        View view = this.getCurrentFocus();
        if (view != null && view instanceof EditText) 
        {
            InputMethodManager im = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            im.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    	// Form level: the field is cleared and the list is shown again. The save handlers also
    	// call this to leave the form.
    	if(edprlay.getVisibility() == View.VISIBLE)
    	{
    		edprof.setText("");
    		spintype.setVisibility(View.GONE);
    		btnaddok.setVisibility(View.GONE);
    		btnedok.setVisibility(View.GONE);
    		edprlay.setVisibility(View.GONE);
    		listprof.setVisibility(View.VISIBLE);
    	}
    	else
    	{
    		// List level: the database is closed and the activity finishes with a result.
    		if (wasEdited)
        	{
         	db.close();
         	dbHelper.close();	
         	 Intent intent = new Intent();
        	 intent.putExtra("name", name);
        	 intent.putExtra("nill", "nil");
        	 setResult(RESULT_OK, intent);
        	 finish();			
        	}
    		else
    		{
    		 db.close();
    		 dbHelper.close();
      		 Intent intent = new Intent();
    		 intent.putExtra("name", tmpname);
    		 intent.putExtra("nill", "obpAP");
    		 setResult(RESULT_OK, intent);
    		 finish();		
    		}
    	}
    }
    
    
    /**
     * Applies the language saved under Language in CommonPrefs and stores its code in lang,
     * replacing the intent's lang extra. When nothing is saved, lang becomes empty, changeLang
     * does nothing, and every lang check takes the Russian branch.
     */
    public void loadLocale() 
    {
	    SharedPreferences prefs = getSharedPreferences("CommonPrefs",Activity.MODE_PRIVATE);
	    String language = prefs.getString("Language", "");
	    changeLang(language);
	    lang = language;
	}


    /**
     * Writes the code to the shared preferences and commits it synchronously.
     */
    public void saveLocale(String lang) 
    {
    	SharedPreferences prefs = getSharedPreferences("CommonPrefs", Activity.MODE_PRIVATE);
	    SharedPreferences.Editor editor = prefs.edit();
	    editor.putString("Language", lang);
	    editor.commit();
	}

	/**
	 * Sets the process default locale and this context's resource configuration to the given code;
	 * an empty code leaves everything unchanged. It also saves the code back to the same
	 * preference, so loadLocale rewrites the value it just read.
	 */
	public void changeLang(String lang) 
    {
	    if (lang.equalsIgnoreCase("")) 
	    return;
	    myLocale = new Locale(lang);
	    saveLocale(lang);
	    Locale.setDefault(myLocale);
	    Configuration config = new Configuration();
	    config.locale = myLocale;
	    getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
	}
}
