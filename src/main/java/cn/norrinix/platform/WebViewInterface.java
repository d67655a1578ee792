/*
 * Exposes methods to page JavaScript as window.ViewInterface, which WebViewActivity adds only for
 * app pages. Pages can show or close the shared progress dialog, open an address in a new
 * WebViewActivity window, show a toast, and open an image in WebViewImageShowActivity, all through
 * the Context given at construction.
 */
package cn.norrinix.platform;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.welvelix.client.util.AppConstants;

public class WebViewInterface {
	private Context context;
	private String TAG="EGIM_WebViewInter";
	public WebViewInterface(Context context) {
		this.context=context;
	}
	@JavascriptInterface
	public void Run(String Stype,String SData)
	{
		Log.i(TAG, Stype);
		Log.i(TAG, SData);
		// Stype is compared case-insensitively; any other type is only logged.
		if (Stype.toLowerCase().equals("showprogressdialog"))
			AppConstants.showProgressDialog(context, SData);
		else if (Stype.toLowerCase().equals("closeprogressdialog"))
			AppConstants.closeProgressDialog();
	};
	
	@JavascriptInterface
	public void OpenNewWin(String title,String url,String hideview)
	{
		// newwin is always set, so the opened window keeps shop links in itself; hideview is
		// passed on as hview.
		Intent intent = new Intent(context,WebViewActivity.class);
		intent.putExtra("page",url);
		intent.putExtra("title",title);
		intent.putExtra("hview",hideview);
		intent.putExtra("newwin","1");
		context.startActivity(intent);
	}

	@JavascriptInterface
	public void ShowMessageBox(String title)
	{	
		Toast.makeText(context, title, Toast.LENGTH_SHORT).show();
	};
	
	@JavascriptInterface
	public void openImage(String img) {
		Log.i(TAG, img);
		Intent intent = new Intent();
		intent.putExtra("image", img);
		intent.setClass(context, WebViewImageShowActivity.class);
		context.startActivity(intent);
	}

}
