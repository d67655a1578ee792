package cn.norrinix.platform;

import android.app.Activity;

public class FormFiles extends Activity {
}
