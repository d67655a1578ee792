package com.zxing;

import android.app.Activity;

public class CaptureActivity extends Activity {
}
