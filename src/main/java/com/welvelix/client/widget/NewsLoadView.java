/*
 * Shows news titles as bold, black, centered text views added to this relative layout. setString
 * replaces the list and builds the views at once. The constructor that takes a list only stores
 * it, so its titles appear only after addViews is called. A click on a title only writes a log
 * line when debug mode is on.
 */
package com.welvelix.client.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welvelix.client.entity.NewsDetail;
import com.welvelix.client.util.AppConstants;

import java.util.ArrayList;
import java.util.List;

public class NewsLoadView extends RelativeLayout{
	private List<NewsDetail> newsList = new ArrayList<NewsDetail>();
	private Context context;
	
	private static final String TAG = "NewsLoadView";
	public NewsLoadView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}
	
	public NewsLoadView(Context context ,List<NewsDetail> list){
		super(context);
		this.context = context;
		newsList = list;
	}
	
	public void setString(List<NewsDetail> list){
		newsList = list;
		addViews(context);
	}
	
	public void addViews(Context context){
		// The loop starts at index 1, so the first item gets no view, and a list with one item or
		// none adds nothing; each call adds views without removing those added before.
		for(int i=1;i<newsList.size();i++){
			NewsDetail newss = newsList.get(i);
			TextView v = new TextView(context);
			//取得新闻标题，显示出来
			v.setText(newss.getTitle());
			//设置字体风格
			v.getPaint().setFakeBoldText(true);
			v.setTextColor(Color.BLACK);
			v.setGravity(Gravity.CENTER);
			//添加点击事件
			v.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					if(AppConstants.Debug){
						Log.i(TAG,"已点击");
					}
				}
			});
			//显示该textView
			addView(v);
		}
	}
}
