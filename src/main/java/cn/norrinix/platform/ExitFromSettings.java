/*
 * Confirms leaving from settings as a dialog-style screen, then starts the app again. Confirming
 * sends the exit command over the socket, sets an alarm to open Appstart with "relogin" set to
 * "1", and exits through ExitApplication. If the socket is down, the send thread posts message 3
 * instead, which exits and restarts from the package's launch intent. Replies passed to doMethod
 * are parsed and posted to handler on the main thread. Status 1 closes the socket, opens Login and
 * exits; other statuses and errors are toasted. A touch that no view takes closes the screen.
 */
package cn.norrinix.platform;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.xcy.carstudy.R;
import com.welvelix.client.entity.Response;
import com.welvelix.client.util.ActivityCallBridge;
import com.welvelix.client.util.AppConstants;
import com.welvelix.client.util.ExitApplication;
import com.welvelix.client.util.PullPersonService;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.List;

public class ExitFromSettings extends Activity implements ActivityCallBridge.OnMethodCallback {

    /**
     * Set to the latest created instance in onCreate.
     */
    public static ExitFromSettings instance = null;

    private static final String TAG = "ExitFromSettings";

    private LinearLayout layout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ExitApplication.getInstance().addActivity(this);
        setContentView(R.layout.exit_dialog_from_settings);
        instance = this;

        // The layout takes its own clicks, so touches on it only show a hint and never reach
        // onTouchEvent.
        layout = (LinearLayout) findViewById(R.id.exit_layout2);
        //点击其他区域监听
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(getApplicationContext(), "提示：点击窗口外部关闭窗口！", Toast.LENGTH_SHORT).show();
            }
        });

    }

    //点击其他区域监听
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Reached only by touches that no view handled, that is, outside the dialog layout.
        finish();
        return true;
    }

    public void exitbutton1(View v) {
        finish();
    }

    public void exitbutton0(View v) {
        // Marks this exit path in the shared field; Exit stores 2 there.
        AppConstants.ReturnExitActivity = 1;
        String message = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
                "<NorriNix><request><command>退出" +
                "</command><get_xml>1</get_xml><subsys_id>egim</subsys_id></request></NorriNix>";
        // Runs on its own thread, so the alarm and the exit below do not wait for it.
        sendMessages(message);

        // Appstart receives "relogin" = "1" when the alarm fires.
        Intent mStartActivity = new Intent(getApplicationContext(), Appstart.class);
        mStartActivity.putExtra("relogin", "1");
        PendingIntent mPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0,
                mStartActivity, Intent.FLAG_ACTIVITY_NEW_TASK);
        // 1秒后通过AlarmManager重新启动应用
        AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // RTC counts in wall-clock time. The alarm is held by the system service, not by this
        // activity, so it can still fire after the exit below.
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000,
                mPendingIntent);

        ExitApplication.getInstance().exit(0);

    }

    private Handler handler = new Handler() {// 消息队列

        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 1:
                    // Closes the socket, then starts Login, and only then calls exit(1).
                    AppConstants.closeSocketConnection();
                    if (AppConstants.Debug) Log.i(TAG, "启动重新登录............");
                    Intent intent = new Intent(ExitFromSettings.this, Login.class);
                    startActivity(intent);
                    ExitApplication.getInstance().exit(1);
                    break;
                case 2:
                    Toast.makeText(ExitFromSettings.this, "" + msg.obj,
                            Toast.LENGTH_SHORT).show();
                    break;
                case 3:
                    // Exits first, then starts the launch intent with FLAG_ACTIVITY_CLEAR_TOP.
                    ExitApplication.getInstance().exit(1);
                    Intent i = getBaseContext().getPackageManager()
                            .getLaunchIntentForPackage(getBaseContext().getPackageName());
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                    break;
            }
        }
    };

    @Override
    public void sendMessages(final String str) {
        if (AppConstants.Debug) Log.i(TAG, str);
        new Thread() {
            public void run() {
                try {
                    // Main.instance.netState is read on this worker thread and chooses between a
                    // socket send and message 3.
                    if (Main.instance.netState) {
                        AppConstants.sendSocketMessage(str);
                    } else {
                        Message msg = new Message();
                        msg.what = 3;
                        // Picks the reason text: no network at all, or a network with a failed
                        // server link.
                        boolean isNet = AppConstants.isConnect(ExitFromSettings.this);
                        if (!isNet) {
                            msg.obj = "网络连接不可用!";
                        } else {
                            msg.obj = "服务器链接异常!";
                        }
                        handler.sendMessage(msg);
                    }
                } catch (Exception e) {
                    // Failures here are only printed; nothing is posted to the handler.
                    e.printStackTrace();
                }
            }
        }.start();
    }

    @Override
    public void doMethod(String str) {
        if (AppConstants.Debug) Log.i(TAG, "ExitFromSettings doMethod: " + str);
        try {
            InputStream inStream = new ByteArrayInputStream(str.getBytes());// 将字符串转换为字节流
            List<Response> responses = PullPersonService.getDatas(inStream);// 解析返回结果

            for (Response s : responses) {
                // Each response is dispatched separately: status 1 goes to message 1, anything
                // else is toasted, as are parse errors.
                if (s.getResstatus().shortValue() == 1) {
                    Message msg = new Message();
                    msg.what = 1;
                    msg.obj = s.getResdetails();
                    handler.sendMessage(msg);
                } else {
                    Message msg = new Message();
                    msg.what = 2;
                    msg.obj = s.getResdetails();
                    handler.sendMessage(msg);
                }
            }
        } catch (Exception e) {
            // A parse failure is toasted through message 2 with the exception text.
            Message msg = new Message();
            msg.what = 2;
            msg.obj = e.toString();
            handler.sendMessage(msg);
        }
    }
}
