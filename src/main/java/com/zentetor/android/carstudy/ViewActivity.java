/*
 * Detail screen for one entry, identified by the "id" and "title" extras. It shows the drawable
 * "pp<id>_big" and reads the asset "pp/<id>.png" as text: its first four CRLF-separated lines fill
 * str_web, str_bk, str_jz and str_url, and any later lines form str_content. Each button whose
 * field is empty is disabled; the rest open a dialog, an external viewer, WebViewActivity or
 * ViewProductActivity. All touches go to a gesture detector, which only logs the direction of a
 * horizontal fling.
 */
package com.zentetor.android.carstudy;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.norrinix.platform.WebViewActivity;

import com.android.xcy.carstudy.R;
import com.zentetor.android.tools.LoadData;
import com.welvelix.client.util.AppConstants;

import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

public class ViewActivity extends Activity {

	private String TAG = "ViewActivity";
	/**
	 * Receives every touch through onTouchEvent.
	 */
	private GestureDetector gestureDetector;
	private List<Map<String, Object>> listItems;
	private ListView listView;
	private String str_title;
	private String str_web;
	/**
	 * Only decides whether button_cx is enabled; its click passes str_id, not this value.
	 */
	private String str_url;
	private String str_bk;
	/**
	 * A file name used to build an image address on the SOCKET_IP host.
	 */
	private String str_jz;
	private String str_id;
	/**
	 * Text lines from index 4 onward, rejoined with CRLF.
	 */
	private String str_content;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_view);
		
		gestureDetector = new GestureDetector(this, onGestureListener);

		Bundle extras = getIntent().getExtras();
		str_id = extras.getString("id");
		str_title = extras.getString("title");
		
		TextView tv_title = (TextView)findViewById(R.id.tv_title);
		tv_title.setText(str_title);
		
		Button btn_back = (Button)findViewById(R.id.btn_left);
		btn_back.setOnClickListener(new Button.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		ImageView image = (ImageView) findViewById(R.id.imageView_icon);
		LoadData ld = new LoadData();
		image.setImageDrawable(getResources().getDrawable(ld.getResourceId(this,"pp"+str_id+"_big","drawable")));
		// The asset carries a .png name but is read as text through LoadAssetsFile.
		String str_data = ld.LoadAssetsFile(this, "pp/"+str_id+".png");
		// Splits on "\r\n" only. Lines "a","b","c","d","e","f" give web "a", bk "b", jz "c", url
		// "d" and content "e\r\nf".
		String[] sarray = str_data.split("\r\n");
		// With fewer than four lines all four fields are empty, and the loop below never runs, so
		// content stays empty too.
		if(sarray.length>=4){
			str_web = sarray[0];
			str_bk = sarray[1];
			str_jz = sarray[2];
			str_url = sarray[3];
		}else{
			str_web = "";
			str_bk = "";
			str_jz = "";
			str_url = "";
		}
		str_content = "";
		for(int i=4;i<sarray.length;i++){
			// Adds the separator only between lines, so no CRLF leads or trails the content.
			if(!str_content.equals("")){
				str_content += "\r\n";
			}
			str_content += sarray[i];
		}
		Button btnjs = (Button)findViewById(R.id.button_js);
		// The listener is still attached, but a disabled button delivers no clicks.
		if(str_content.equals("")){
			btnjs.setEnabled(false);
		}
		btnjs.setOnClickListener(new Button.OnClickListener(){
			@Override
			public void onClick(View v) {
			    //创建对话框 
			    AlertDialog.Builder dialog = new 
			    			   AlertDialog.Builder(ViewActivity.this); 

			    //对话框标题 
			    dialog.setTitle(str_title); 

			    //对话框提示 
			    dialog.setMessage(str_content); 

			    //确定按钮 
			    dialog.setPositiveButton("确定", null); 

			    //显示 
			    dialog.show(); 
			}
		});

		Button btn_web = (Button)findViewById(R.id.button_web);
		// str_web is parsed as a URI and handed to whichever app handles ACTION_VIEW.
		if(str_web.equals("")){
			btn_web.setEnabled(false);
		}
		btn_web.setOnClickListener(new Button.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(); 
				intent.setAction("android.intent.action.VIEW"); 
				Uri content_url = Uri.parse(str_web);  
				intent.setData(content_url); 
				startActivity(intent); 
			}
		});
		
		Button btn_cx = (Button)findViewById(R.id.button_cx);
		if(str_url.equals("")){
			btn_cx.setEnabled(false);
		}
		btn_cx.setOnClickListener(new Button.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ViewActivity.this, ViewProductActivity.class); 

				intent.putExtra("type", "product"); 
				intent.putExtra("id", str_id); 
				intent.putExtra("title", str_title+"-车型"); 
				intent.putExtra("hview", "1"); 

				startActivity(intent); 
			}
		});

		Button btn_bk = (Button)findViewById(R.id.button_bk);
		// str_bk is passed as the page for WebViewActivity.
		if(str_bk.equals("")){
			btn_bk.setEnabled(false);
		}
		btn_bk.setOnClickListener(new Button.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ViewActivity.this, WebViewActivity.class); 

				intent.putExtra("page", str_bk); 
				intent.putExtra("title", str_title); 

				startActivity(intent); 
			}
		});

		Button btn_jz = (Button)findViewById(R.id.button_jz);
		if(str_jz.equals("")){
			btn_jz.setEnabled(false);
		}
		btn_jz.setOnClickListener(new Button.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ViewActivity.this, WebViewActivity.class); 

				intent.putExtra("page", "http://"+AppConstants.SOCKET_IP+"/mobile/carstudy/tools/jz/"+ str_jz + ".jpg"); 
				intent.putExtra("title", str_title); 

				startActivity(intent); 
			}
		});

		Button btn_config = (Button)findViewById(R.id.button_config);
		// The config, pic and yp buttons are never disabled; config and pic pass the same id with
		// a different type and title suffix.
		btn_config.setOnClickListener(new Button.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ViewActivity.this, ViewProductActivity.class); 

				intent.putExtra("type", "config"); 
				intent.putExtra("id", str_id); 
				intent.putExtra("title", str_title+"-配置"); 
				intent.putExtra("hview", "1"); 

				startActivity(intent); 

			}
		});

		Button btn_pic = (Button)findViewById(R.id.button_pic);
		btn_pic.setOnClickListener(new Button.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ViewActivity.this, ViewProductActivity.class); 

				intent.putExtra("type", "pic"); 
				intent.putExtra("id", str_id); 
				intent.putExtra("title", str_title+"-图片"); 
				intent.putExtra("hview", "1"); 

				startActivity(intent); 
			}
		});

		Button btn_yp = (Button)findViewById(R.id.button_yp);
		btn_yp.setOnClickListener(new Button.OnClickListener(){
			@Override
			public void onClick(View v) {
				String url = "http://r.m.taobao.com/s?p=YOUR_TAOBAO_PID&q=";
		
				try {
					// The title plus " 车 用品" is URL-encoded as UTF-8 and appended as q; if
					// encoding throws, the address is used with an empty q.
					url = url+(URLEncoder.encode(str_title+" 车 用品","utf-8"));
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				Intent intent = new Intent(ViewActivity.this, WebViewActivity.class); 

				intent.putExtra("page", url); 
				intent.putExtra("title", str_title+"相关用品"); 

				startActivity(intent); 
			}
		});
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
	    // Returns the detector's result, so a touch counts as handled only when the detector
	    // consumes it.
	    return gestureDetector.onTouchEvent(event);
	}

	private GestureDetector.OnGestureListener onGestureListener = new GestureDetector.SimpleOnGestureListener() {
	    @Override
	    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
	                           float velocityY) {
	        // Positive x means the finger moved right; a fling with no horizontal movement logs
	        // nothing.
	        float x = e2.getX() - e1.getX();
	        float y = e2.getY() - e1.getY();

	        if (x > 0) {
	            System.out.println(x);
	            System.out.println("right");
	        } else if (x < 0) {
	            System.out.println(x);
	            System.out.println("left");
	        }
	        // Returning true marks every fling as consumed.
	        return true;
	    }
	};
}
