/*
 * Displays the text of a scanned code in an editable field, and closes when its back button is
 * tapped.
 */
package com.zxing;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.android.xcy.carstudy.R;

/**
 * 显示的扫描结果的界面
 * 
 *
 */

public class CaptureResultActivity extends Activity {
	@Override
	public void onCreate (Bundle icicle) {
		
		super.onCreate(icicle);
		// 设置界面样式
		setContentView(R.layout.qbar_result);
		
		// 获取扫描结果
		String str_result = this.getIntent().getStringExtra("scan_result");
		EditText edt_result = (EditText)findViewById(R.id.edt_content);
		// If the intent carries no scan_result extra, the string is null and the field shows
		// empty.
		edt_result.setText(str_result);
	}
	
	// 返回按钮监听
	public void backBtn(View v){
		finish();
	}

   
}
