/*
 * Inflates a layout with a file-type icon and a file-name label into this relative layout, and
 * lets callers change both. When built from XML, it reads the icon and the text from styled
 * attributes. When built in code, both stay blank until setType and setName run. getType returns
 * only the value setType stored, so it is 0 when the icon came from XML.
 */
package com.welvelix.client.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.xcy.carstudy.R;

public class FileLoadView extends RelativeLayout {
	//文件类型对应的图标资源
	private int type;
	
	private ImageView ivFileType;
	private TextView tvFileName;
	
	public FileLoadView(Context context) {
		super(context);
		LayoutInflater infater=(LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		infater.inflate(R.layout.file_load_view, this);
		ivFileType = (ImageView)findViewById(R.id.iv_file_type);
		tvFileName = (TextView)findViewById(R.id.tv_file_name);
	}
	
	/**主要定义构造函数来加载布局文件，
	 * 以及在attr中定义xml配置如何应用布局的控件，
	 * 最后在初始化视图时，
	 * 将布局中的控件和attr中配置的数据一一匹配即可*/
	public FileLoadView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater infater=(LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		infater.inflate(R.layout.file_load_view, this);
		ivFileType = (ImageView)findViewById(R.id.iv_file_type);
		tvFileName = (TextView)findViewById(R.id.tv_file_name);
		
		// Indexes 0 and 1 follow the order of attributes in my_file_load_view; an unset attribute
		// yields null, which leaves the icon or the label empty.
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.my_file_load_view);
		Drawable imgType = typedArray.getDrawable(0);
		String text = typedArray.getString(1);
		typedArray.recycle();
		
		ivFileType.setImageDrawable(imgType);
		tvFileName.setText(text);
	}
	
	public void setType(int type){
		this.type = type;
		ivFileType.setImageResource(type);
	}
	public void setName(String name){
		tvFileName.setText(name);
	}
	public int getType(){
		return this.type;
	}
}
