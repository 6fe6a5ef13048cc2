/*
 * Lists the device's contacts, sorted by display name with one row per name, as a multiple-choice
 * list whose ticks mirror the phone numbers stored in the local "messageallow" table. onCreate
 * reads that table and the contacts cursor from getURI, ticks each row whose dash-free number is
 * already stored, and then wires the listeners. Ticking a row later inserts its number into the
 * table, and unticking deletes it. mPhonenumberDatas shares its indexes with the list rows, which
 * is what lets a row position find its number. A separate checkbox reads and writes the "allow all
 * messages" flag held by Setting.
 */
package kr.co.draledor.pops;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;

import java.util.ArrayList;

import kr.co.draledor.pops.setting.Setting;

public class PhonebookActivity extends Activity {
	private Setting mSetting;

	public static final String TAG = "phonebookactivity";
	public static final String ACTION_PHONEBOOK = "kr.co.draledor.pops.action.PHONEBOOK";
	ArrayList<String> mNameDatas = new ArrayList<String>();
	ArrayList<String> mPhonenumberDatas = new ArrayList<String>();
	ArrayList<Integer> ledmessageallowcheck = new ArrayList<Integer>();
	ArrayAdapter<String> Adapter;
	ListView list;
	private CheckBox mCheckMessageAllAllow;
	DBManager mHelper;
	String nametemp = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_phonebook);
	    mSetting = new Setting(PhonebookActivity.this);
	    mHelper = new DBManager(PhonebookActivity.this);
	    // The table is read once here, only to decide which rows start ticked; later changes go
	    // straight to the database from the click listener.
	    SQLiteDatabase db = mHelper.getReadableDatabase();
	    Cursor ledmessagecursor = db.query("messageallow", new String[] {"content"}, 
	    										null,	/* selection(항목) */
	    										null,	/* selectionArgs(항목 조건) */
	    										null,	/* groupBy */
	    										null,	/* having */
	    										null);
	     // Columns come back as _ID, DISPLAY_NAME and NUMBER in that order, which is why the loop
	     // reads the name at index 1 and the number at index 2.
	     Cursor cursor = getURI();
	     int co = cursor.getCount();
	     int count = 0;
	     String Result = "";
	     if (cursor.moveToFirst()) {
	      int idIdx = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID);
	      do {
	       int id = cursor.getInt(idIdx);
	       // Only the first number of each contact name is listed
	       if(nametemp.equals(cursor.getString(1)) == false){
	    	   nametemp = cursor.getString(1);
	    	   mNameDatas.add(cursor.getString(1));
	    	   // Dashes are stripped so the number matches the form stored in "messageallow", and
	    	   // this same form is what the click listener inserts or deletes.
	    	   mPhonenumberDatas.add(cursor.getString(2).replaceAll("-", ""));
	    	   Log.e(TAG,"id=" + id + ", name["
		         + count + "]");
	    	   // Each new name rescans the whole table. Example: if the third name added (count 2)
	    	   // has number "12-34" and the table holds "1234", then 2 is recorded and row 2 is
	    	   // ticked later.
	    	   while(ledmessagecursor.moveToNext()) {
	    		   	String content = ledmessagecursor.getString(0);
		       		if(content.equals(cursor.getString(2).replaceAll("-", ""))){
		       			ledmessageallowcheck.add(count);
		       		}
		       		Result += content + "\n";
	    	   }
	 		   if(Result.length() != 0){
	 			   Result = "";
	 		   }
	 		   // Rewinds to before the first row so the next contact's scan starts from the top
	 		   // again.
	 		   ledmessagecursor.moveToPosition(-1);
	    	   // count only rises when a row is added, so it always equals the list position of
	    	   // the name just added.
	    	   count++;
	       }
	      } while (cursor.moveToNext() || count > co);
	     }
	     ledmessagecursor.close();
	     mHelper.close();
	     // simple_list_item_multiple_choice gives each row a check mark, which is drawn from the
	     // ListView's checked state.
	     Adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, mNameDatas);
	     list = (ListView)this.findViewById(R.id.phonebooklistView);
	     list.setAdapter(Adapter);
	     list.setItemsCanFocus(false);
	     list.setDivider(new ColorDrawable(Color.DKGRAY));
	     list.setDividerHeight(2);
	     list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
	     // The saved ticks are restored only after CHOICE_MODE_MULTIPLE is set, because
	     // setItemChecked has no effect while the list has no choice mode.
	     for(int i = 0 ; i < ledmessageallowcheck.size() ; i++)
	     list.setItemChecked(ledmessageallowcheck.get(i), true);
	     Adapter.notifyDataSetChanged();
	     list.setOnItemClickListener(mItemClickListener);
	     mCheckMessageAllAllow = (CheckBox) findViewById(R.id.forceallowcheckBox);
	     // The checkbox starts from the stored flag, and each change is written back at once
	     // through Setting.
	     mCheckMessageAllAllow.setChecked(mSetting.isEnabledMessageallallow());
	     mCheckMessageAllAllow.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				mSetting.setEnablemessageallallow(isChecked);
				
			}

	    });
	}
	 /**
	  * Queries every phone-number row in the contacts provider, sorted by display name with
	  * localized collation. Because managedQuery is used, the activity manages the returned cursor
	  * across its lifecycle.
	  */
	 private Cursor getURI() {
		 
		  String phoneNumberSelectProjection[] = new String[] {
		   ContactsContract.CommonDataKinds.Phone._ID,
		   ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
		   ContactsContract.CommonDataKinds.Phone.NUMBER };
	 
		  String phoneNumberSelectConditionString = null;
	 
		  String phoneNumberSelectConditionStringArgs[] = null;
	 
		  String phoneNumberOrderByString = "display_name COLLATE LOCALIZED ASC";

		  Uri phoneNumberSelectionUri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
	 
		  Cursor phoneNumberSelectionCursur = managedQuery(
		    phoneNumberSelectionUri, phoneNumberSelectProjection,
		    phoneNumberSelectConditionString,
		    phoneNumberSelectConditionStringArgs, phoneNumberOrderByString);
	 
		  
		  return phoneNumberSelectionCursur;
		 }
	 /**
	  * In multiple-choice mode the ListView has already flipped the row's state when this runs, so
	  * isItemChecked gives the new state. Each tick inserts one row, and an untick deletes every
	  * row whose content equals that number.
	  */
	 AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> Parent, View v, int pos,
					long id) {
				SQLiteDatabase db = mHelper.getWritableDatabase();
				if(((ListView)Parent).isItemChecked(pos)){
					ContentValues values = new ContentValues();
					values.put("content", mPhonenumberDatas.get(pos).toString());
					db.insert("messageallow",null,values);
					mHelper.close();
				}
				else{
					db.delete("messageallow", "content=?", new String[] {mPhonenumberDatas.get(pos).toString()});
				}
			}

		};
}
