/*
 * A search form for contacts with a keyword field and two spinners, one for sex and one for an age
 * band. The spinner listeners turn the chosen position into filter strings kept in fields.
 * btn_search then sends those strings with the keyword to AddFriendActivity and closes the form.
 * Taps on the form's layout show a hint, and any other touch closes the screen.
 */
package cn.norrinix.platform;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.android.xcy.carstudy.R;
import com.welvelix.client.util.ExitApplication;

public class AddFriendSearch extends Activity{

	private EditText edt_key;
	private Spinner sp_sex;
	private Spinner sp_age;
	
	private static final String TAG="SearchFriend";
       
	 /**
	  * Positions 0 to 2 must stay in step with the branches in SpinnerSelectedListener_sex.
	  */
	 private static final String[] s_sex={"不限","男","女"};
	 /**
	  * The order must match cases 0 to 6 in SpinnerSelectedListener_age, which give each band its
	  * numeric bounds.
	  */
	 private static final String[] s_age={"不限",
		                     "18岁以下","18-22岁","23-26岁",
		                     "27-35岁","36-50岁","50岁以上"};
	 
	 private ArrayAdapter<String> adapter_sex;
	 private ArrayAdapter<String> adapter_age;
     /**
      * Empty means no filter, which matches position 0 of each spinner.
      */
     private String str_sex="";
     private String str_s_age="";
     private String str_e_age="";
     private LinearLayout layout;
     
     protected void onCreate(Bundle savedInstanceState) {
         super.onCreate(savedInstanceState);
         // 添加Activity到堆栈
         ExitApplication.getInstance().addActivity(this); 
         setContentView(R.layout.addfriend_search);
          
         edt_key=(EditText)findViewById(R.id.edt_s_key);
         sp_age=(Spinner)findViewById(R.id.sp_select_age);
         sp_sex=(Spinner)findViewById(R.id.sp_select_sex);
         adapter_sex=new ArrayAdapter<String>
         (this,android.R.layout.simple_spinner_item,s_sex);
         sp_sex.setAdapter(adapter_sex); 
         sp_sex.setOnItemSelectedListener(new SpinnerSelectedListener_sex()); 
         adapter_age=new ArrayAdapter<String>
         (this,android.R.layout.simple_spinner_item,s_age);
         sp_age.setAdapter(adapter_age); 
         sp_age.setOnItemSelectedListener(new SpinnerSelectedListener_age()); 
         layout=(LinearLayout) findViewById(R.id.search_friend_layout);
         // Because the layout is clickable, it consumes taps on the form, so only touches
         // elsewhere reach onTouchEvent and close the screen.
         layout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Toast.makeText(getApplicationContext(), "提示：点击窗口外部关闭窗口！", Toast.LENGTH_SHORT).show();
			}
		});
     }
     //触屏事件 
     public boolean onTouchEvent(MotionEvent event) { 
         // Any touch not consumed by a view closes the form; returning true marks the event as
         // handled.
         finish();
         return true; 
     } 
     
public void btn_close(View v)
{
	finish();
}
    
 public void btn_search(View v)
 {
	// The keyword is passed unchanged; AddFriendActivity turns an empty keyword into "%". No
	// orderby extra is sent, so it defaults to "" there.
	String str_key=edt_key.getText().toString();
     Intent intent = new Intent(AddFriendSearch.this, AddFriendActivity.class);
     intent.putExtra("keyword", str_key);
     intent.putExtra("sex", str_sex);
     intent.putExtra("s_age", str_s_age);
     intent.putExtra("e_age", str_e_age);
     startActivity(intent); 
	
     // Closing the form means that going back from the results skips it.
     finish();
	} 

//下拉框
class SpinnerSelectedListener_age implements AdapterView.OnItemSelectedListener{

	/**
	 * Each band maps to inclusive bounds; position 2 sends "18" and "22". The open bands use -200
	 * and 200 as outer limits, and "over 50" starts at 51, so it does not share 50 with the 36 to
	 * 50 band.
	 */
	public void onItemSelected(AdapterView<?> parent, View view,
			int position, long id) {
		switch (position) {
		case 0: //不限
			str_s_age=""; str_e_age="";
			break;
		case 1: //18岁以下
			str_s_age="-200"; str_e_age="17";
			break;
		case 2: //18-22岁
			str_s_age="18"; str_e_age="22";
			break;
		case 3: //23-26岁
			str_s_age="23"; str_e_age="26";
			break;
		case 4: //27-35岁
			str_s_age="27"; str_e_age="35";
			break;
		case 5: //36-50岁
			str_s_age="36"; str_e_age="50";
			break;
		case 6: //50岁以上
			str_s_age="51"; str_e_age="200";
			break;
		} 
	}

	/**
	 * Leaves the previous bounds in place.
	 */
	public void onNothingSelected(AdapterView<?> arg0) { 
		
	} 
}

class SpinnerSelectedListener_sex implements AdapterView.OnItemSelectedListener{

	/**
	 * The sex filter is sent as the label text itself ("男" or "女"), or as an empty string for no
	 * filter.
	 */
	public void onItemSelected(AdapterView<?> parent, View view,
			int position, long id) {
		if(position==0) //不限
		{
			str_sex="";
		}else if(position==1) //男
		{
			str_sex="男";
		}else if(position==2) //女
		{
			str_sex="女";
		}
	}

	public void onNothingSelected(AdapterView<?> arg0) {
	}
}
}
