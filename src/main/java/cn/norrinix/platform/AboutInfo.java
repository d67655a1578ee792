/*
 * Shows the about screen with the app name and version, and opens each information page in
 * WebViewActivity. onCreate registers the screen with ExitApplication, binds the header views and
 * builds six page addresses: five on the AppConstants.SOCKET_IP host and one from the bundled
 * assets. Each button handler starts WebViewActivity with a "title" and a "page" extra taken from
 * those fields, so the handlers rely on onCreate having run first.
 */
package cn.norrinix.platform;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.xcy.carstudy.R;
import com.welvelix.client.tools.Tool;
import com.welvelix.client.util.AppConstants;
import com.welvelix.client.util.ExitApplication;

public class AboutInfo extends Activity {
private static final String TAG = "EGIM_AboutInfo";

private ImageView imgicon;
/**
 * Static reference to the most recently created about screen; it is set in onCreate and never
 * cleared here.
 */
public static AboutInfo instance = null;
private TextView titleText;
private TextView detailText;
private TextView aboutedit; 
private String url_aboutus;private String url_help;
private String url_notice;private String url_soft;
private String url_update ;private String url_duty ;
 protected void onCreate(Bundle savedInstanceState) {
  super.onCreate(savedInstanceState);
  // 添加Activity到堆栈
  ExitApplication.getInstance().addActivity(this); 
  setContentView(R.layout.about_info);
  instance=this;
   aboutedit= (TextView) findViewById(R.id.aboutedit);
   detailText= (TextView) findViewById(R.id.detailText);
   imgicon= (ImageView) findViewById(R.id.icon);
   titleText= (TextView) findViewById(R.id.titleText);
   imgicon.setVisibility(View.VISIBLE);
   titleText.setVisibility(View.VISIBLE);
   // The header reads the app name, one space, then the version name returned by
   // Tool.getVersionName.
   titleText.setText(getString(R.string.app_name) + " " + Tool.getVersionName(this));
   // Addresses are built once per creation from SOCKET_IP, so a host change made after onCreate is
   // not seen until the screen is created again.
   url_aboutus="http://"+AppConstants.SOCKET_IP+"/zh_cn/app/about/aboutus.html";
   url_help="http://"+AppConstants.SOCKET_IP+"/zh_cn/app/about/help.html";
   url_notice="http://"+AppConstants.SOCKET_IP+"/zh_cn/app/about/ys.html";
   // This page is loaded from the app's own assets and needs no server.
   url_soft="file:///android_asset/support/about.html";
   url_update="http://"+AppConstants.SOCKET_IP+"/zh_cn/app/about/gs.html";
   url_duty="http://"+AppConstants.SOCKET_IP+"/zh_cn/app/about/duty.html";
} 
 /**
  * The View parameter lets this be bound as a click handler; it only closes this screen.
  */
 public void backBtn(View v) {
  finish();
 }
 /**
  * Every page handler follows the same pattern: the "title" extra is the heading text and "page"
  * is the address for WebViewActivity to load.
  */
 public void comanpay_btn(View v) {
  Intent intent = new Intent(AboutInfo.this, WebViewActivity.class);
  intent.putExtra("title", "关于我们");
  intent.putExtra("page", url_aboutus); 
  startActivity(intent);
 }
 public void update_btn(View v) {
  Intent intent = new Intent(AboutInfo.this, WebViewActivity.class);
  intent.putExtra("title", "更新说明");
  intent.putExtra("page", url_update); 
  startActivity(intent);
 }
 public void help_btn(View v) {
  Intent intent = new Intent(AboutInfo.this, WebViewActivity.class);
  intent.putExtra("title", "帮助");
  intent.putExtra("page", url_help); 
  startActivity(intent);
 }
 public void notice_btn(View v) {
  Intent intent = new Intent(AboutInfo.this, WebViewActivity.class);
  intent.putExtra("title", "隐私政策条款");
  intent.putExtra("page", url_notice); 
  startActivity(intent);
 }
 public void duty_btn(View v) {
  Intent intent = new Intent(AboutInfo.this, WebViewActivity.class);
  intent.putExtra("title", "免责声明");
  intent.putExtra("page", url_duty); 
  startActivity(intent);
 }
 public void soft_btn(View v) {
  Intent intent = new Intent(AboutInfo.this, WebViewActivity.class);
  intent.putExtra("title", "功能介绍");
  intent.putExtra("page", url_soft); 
  startActivity(intent);
 }
}
