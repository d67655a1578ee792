package cn.norrinix.platform;

import android.app.Activity;

public class MyMapsActivity extends Activity {
}
