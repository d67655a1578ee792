/*
 * Shows one web image in a zoomable view and can save it as a PNG. onCreate downloads the address
 * from the image extra on a worker thread into the shared field da, then posts runnableUi to the
 * main thread to display it. SaveBtn writes that same drawable to a download folder under the
 * external path. Until the download finishes, da is null and saving only shows a not-loaded
 * message.
 */
package cn.norrinix.platform;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Toast;

import com.android.xcy.carstudy.R;
import com.zentetor.android.tools.ZoomableImageView;
import com.welvelix.client.tools.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class WebViewImageShowActivity extends Activity {
	private String imagePath=null;
	private ZoomableImageView imageView=null;
	private Drawable da=null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview_imageshow);
		
		imagePath=getIntent().getStringExtra("image");
		imageView=(ZoomableImageView)findViewById( R.id.show_webimage_imageview);
		new Thread() {
			public void run() {
				try {
					// A failed download leaves da null. runnableUi is still posted, its getBitmap
					// call then throws, and the failure toast appears.
					da=loadImageFromUrl(imagePath);
				} catch (Exception e) {
					e.printStackTrace();
				}
				handler.post(runnableUi);
			}
		}.start();
	}

	private Handler handler = new Handler();
	public Runnable runnableUi = new Runnable() {
		@Override
		public void run() {
			try {
				imageView.setImageBitmap(((BitmapDrawable)da).getBitmap());
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(WebViewImageShowActivity.this, "图片加载失败", Toast.LENGTH_SHORT).show();
			}
		}
	};

	/**
	 * Reads the URL content as a stream and decodes it into a drawable.
	 */
	public static Drawable loadImageFromUrl(String url) throws IOException {
		URL murl = new URL(url);
		InputStream in = (InputStream) murl.getContent();
		Drawable drawable = Drawable.createFromStream(in, "src");
		in.close();
		return drawable;
	}
	
  	public void SaveBtn(View v)
  	{

  		if (da!=null)
  		{
  			String imageName="";
  			if (imagePath!=null)
  				imageName = Util.getInstance().getImageName(imagePath);
			// Files go to <external path>/download/, which is created if missing. The name is the
			// image name without its last extension plus .png, so "photo.jpg" is saved as
			// "photo.png", overwriting any file of that name.
			String path=Util.getExtPath() + "/download/";
			File destDir = new File(path);
			if (!destDir.exists()) {
				destDir.mkdirs();
			}
			imageName=path+ getFileName(imageName)+".png";
			BitmapDrawable bd= (BitmapDrawable)da;
			Bitmap bm=bd.getBitmap();
			//保存图片
			FileOutputStream out = null;
			try{
				out = new FileOutputStream(imageName);
				// PNG is lossless, so the quality value 90 has no effect.
				bm.compress(Bitmap.CompressFormat.PNG, 90, out);
				out.flush();
				out.close();
			}catch (Exception ex)
			{
				// An empty name marks the failure for the toast below.
				imageName="";
				ex.printStackTrace();
				try {
					if (out != null)
						out.close();
				} catch (IOException e) {
				}
			}
			if (!imageName.equals(""))
	 			Toast.makeText(this, "已经保存文件："+imageName, Toast.LENGTH_SHORT).show();
	 		else
	 			Toast.makeText(this, "保存文件出错", Toast.LENGTH_SHORT).show();
  		}
  		else
  			Toast.makeText(this, "图片还未加载完，无法保存", Toast.LENGTH_SHORT).show();
  	}
  	
  	/**
  	 * Cuts from the last dot on, so "a.b.jpg" gives "a.b". A name without a dot comes back
  	 * unchanged, and an empty name stays empty, giving a file named just ".png".
  	 */
  	public String getFileName(String pathandname){  

	    int start=pathandname.lastIndexOf(".");  

	    if(start!=-1){   
	        return pathandname.substring(0, start);  
	    }else{  
	        return pathandname;  
	    }
	}

}
