/*
 * Confirms leaving, as a dialog-style screen with two modes chosen by the "filesend" extra. With
 * "true" a message is still being sent, and confirming hands the caller a result carrying
 * "stopsend" and closes. Otherwise confirming sends an exit command over the socket, stops the IM
 * service and exits the app through ExitApplication. Replies passed to doMethod are parsed and
 * posted to handler on the main thread: status 1 closes the socket, while other statuses and
 * errors are toasted. A touch that no view takes closes the screen.
 */
package cn.norrinix.platform;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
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

public class Exit extends Activity implements ActivityCallBridge.OnMethodCallback {

    /**
     * Set to the latest created instance; cleared when that instance is destroyed.
     */
    public static Exit instance = null;

    private static final String TAG = "Exit";
    private TextView exittile;
    private TextView exitdetial;
    /**
     * Only the exact text "true" selects the sending mode; null or any other value means a normal
     * exit.
     */
    private String filesend;

    private LinearLayout layout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ExitApplication.getInstance().addActivity(this);
        setContentView(R.layout.exit_dialog);
        instance = this;

        exittile = (TextView) findViewById(R.id.exittile);
        exitdetial = (TextView) findViewById(R.id.exitdetial);
        filesend = getIntent().getStringExtra("filesend");
        if (filesend != null && filesend.equals("true")) {
            exittile.setText("退出对话框");
            exitdetial.setText("消息正在发送中，确定要退出窗口？\n");
        }

        // The layout handles its own clicks, so touches on it never reach onTouchEvent and do not
        // close the dialog.
        layout = (LinearLayout) findViewById(R.id.exit_layout);
        //点击其他区域监听
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (filesend == null || !filesend.equals("true")) {
                    Toast.makeText(getApplicationContext(), "提示：点击窗口外部关闭窗口！", Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Compared first, so destroying an older instance leaves a newer one's reference in place.
        if (instance == this) instance = null;
    }

    //点击其他区域监听
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Called only for touches no view handled, that is, outside the dialog layout.
        finish();
        return true;
    }

    public void exitbutton1(View v) {
        finish();
    }

    public void exitbutton0(View v) {
        if (filesend != null && filesend.equals("true")) {// 点击确定就返回
            Message msg = new Message();
            msg.what = 3;
            handler.sendMessage(msg);
        } else {
            // Marks this exit path in the shared field; ExitFromSettings stores 1 there.
            AppConstants.ReturnExitActivity = 2;

            String message = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
                    "<NorriNix><request><command>退出" +
                    "</command><get_xml>1</get_xml><subsys_id>egim</subsys_id></request></NorriNix>";
            // Sent on its own thread and not awaited, so the service stop and exit below go ahead
            // at once.
            sendMessages(message);
            stopService(new Intent("cn.norrinix.platform.IM_SERVICE").setPackage(getPackageName()));
            ExitApplication.getInstance().exit(0);
        }
    }

    private Handler handler = new Handler() {// 消息队列

        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 1:
                    if (AppConstants.Debug) Log.i(TAG, "退出成功");
                    AppConstants.closeSocketConnection();
                    break;
                case 2:
                    // "" + turns a null obj into the text "null".
                    Toast.makeText(Exit.this, "" + msg.obj,
                            Toast.LENGTH_SHORT).show();
                    break;
                case 3:    // 停止发送并关闭窗口
                    Intent intent = new Intent(Exit.this, ChatActivity.class);
                    intent.putExtra("filesend", "stopsend");
                    // The Intent only carries the "stopsend" extra as result data to the activity
                    // that started this one for a result.
                    setResult(RESULT_OK, intent);
                    finish();
                    break;
            }
        }
    };

    @Override
    public void sendMessages(final String str) {
        if (AppConstants.Debug) Log.i(TAG, str);
        new Thread() {
            public void run() {
                AppConstants.sendSocketMessage(str);
            }
        }.start();
    }

    @Override
    public void doMethod(String str) {
        if (AppConstants.Debug) Log.i(TAG, "Exit doMethod: " + str);
        try {
            // String-to-bytes uses the platform default charset.
            InputStream inStream = new ByteArrayInputStream(str.getBytes());// 将字符串转换为字节流
            List<Response> responses = PullPersonService.getDatas(inStream);// 解析返回结果

            for (Response s : responses) {
                // Status 1 closes the socket; any other status toasts ResDetails, as do parse
                // errors.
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
            // Parse failures reach the user as a toast of the exception text via message 2.
            Message msg = new Message();
            msg.what = 2;
            msg.obj = e.toString();
            handler.sendMessage(msg);
        }
    }
}
