/*
 * Requests the current location when opened and returns the first fix to the caller with
 * RESULT_OK. It returns the address in myPosition, or "lat,lng" when there is no address, and the
 * coordinates as strings in myLatitude and myLongitude. The screen finishes as soon as that first
 * fix arrives, and onDestroy stops the location client whether or not a fix came.
 */
package cn.norrinix.platform;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.android.xcy.carstudy.R;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.welvelix.client.util.AppConstants;
import com.welvelix.client.util.ExitApplication;

/**
 * 定位当前位置，把地址和经纬度（myPosition、myLatitude、myLongitude）返回给聊天窗口
 */
public class MyMapsActivity extends Activity {
	private static final String TAG = "MyMapsActivity";
	private LocationClient mLocClient;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ExitApplication.getInstance().addActivity(this);
		setContentView(R.layout.watch_map);
		mLocClient = new LocationClient(this); // 声明LocationClient类;
		mLocClient.registerLocationListener(new BDLocationListener() {
			public void onReceiveLocation(BDLocation location) {
				// Null fixes are ignored, so the screen stays open and waits for the next
				// callback.
				if (location == null)
					return;
				String position = location.getAddrStr();
				// 没有地址时以经纬度作为位置说明
				if (position.equals("")) {
					// For example, an empty address with a fix at 39.9, 116.4 gives "39.9,116.4".
					position = location.getLatitude() + "," + location.getLongitude();
				}
				if (AppConstants.Debug) Log.i(TAG, "定位：" + position);
				Intent data = new Intent();
				data.putExtra("myPosition", position);
				data.putExtra("myLatitude", String.valueOf(location.getLatitude()));
				data.putExtra("myLongitude", String.valueOf(location.getLongitude()));
				// Finishing right after setResult ends the request at the first usable fix.
				setResult(RESULT_OK, data);
				finish();
			}

			public void onReceivePoi(BDLocation poiLocation) {
			}
		});
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true); // 打开GPS;
		option.setAddrType("all");// 设置需要地址信息;
		// The returned coordinates use the bd09ll type, and they are passed on to the caller
		// unchanged.
		option.setCoorType("bd09ll");// 设置返回坐标类型;
		mLocClient.setLocOption(option);
		mLocClient.start();// 开始定位;
	}

	@Override
	protected void onDestroy() {
		// The client is stopped before super.onDestroy, so updates end when the screen goes away,
		// even if it closes before any fix.
		mLocClient.stop();
		super.onDestroy();
	}
}
