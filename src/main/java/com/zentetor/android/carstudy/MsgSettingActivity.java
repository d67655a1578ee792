/*
 * Edits message-alert settings. onCreate loads the sound on/off flag, the sound type and the
 * vibrate flag from EgPreference as code strings, and shows them in two checkboxes and a radio
 * group. Changing the radio choice records the new type in str_soundtype and plays a preview,
 * releasing any earlier preview first. Nothing is stored until backBtn writes all three values,
 * asks Main.instance to reload settings when it exists, and finishes.
 */
package com.zentetor.android.carstudy;

import android.app.Activity;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import cn.norrinix.platform.Main;

import com.android.xcy.carstudy.R;
import com.welvelix.client.entity.EgPreference;

public class MsgSettingActivity extends Activity {
	private CheckBox cb_hint_sound;// 新消息声音开关
	private CheckBox cb_hint_verb;// 新消息震动开关
	private RadioGroup rb_hint_soundtype;// 消息声音选择
	private EgPreference preference;
	/**
	 * "0" is the bundled didi sound, "1" the bundled msg sound and "2" the system default
	 * notification tone; onCreate replaces this default with the stored value.
	 */
	private String str_soundtype = "0";// 消息提示音类型
	private MediaPlayer player;// 试听的播放器，换选时释放

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_msg_setting);
		// 获取存储首选项
		preference = EgPreference.getInstance(this);
		// 读取参数值
		String str_hint = preference.getMsgHint();
		str_soundtype = preference.getMsgHintType();
		String str_verb = preference.getMsgVerb();

		cb_hint_sound = (CheckBox) findViewById(R.id.cbox_hint_sound);
		cb_hint_verb = (CheckBox) findViewById(R.id.cbox_hint_verb);
		rb_hint_soundtype = (RadioGroup) findViewById(R.id.rb_hint_soundtype);

		if (str_hint.equals("1")) {
			cb_hint_sound.setChecked(true);
		} else {
			cb_hint_sound.setChecked(false);
		}
		// 设置提示音类型所选
		if (str_soundtype.equals("1")) {
			RadioButton rbt = (RadioButton) findViewById(R.id.rb_sound2);
			rbt.setChecked(true);
		} else if (str_soundtype.equals("2")) {
			RadioButton rbt = (RadioButton) findViewById(R.id.rb_sound3);
			rbt.setChecked(true);
		} else {
			RadioButton rbt = (RadioButton) findViewById(R.id.rb_sound1);
			rbt.setChecked(true);
		}

		if (str_verb.equals("1")) {
			cb_hint_verb.setChecked(true);
		} else {
			cb_hint_verb.setChecked(false);
		}
		// 为类型绑定listener
		rb_hint_soundtype.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			// Bound only after the saved selection is checked, so opening the screen plays no
			// preview.
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				int radioButtonId = group.getCheckedRadioButtonId();
				// Frees the previous preview before a new player replaces it, so quick
				// re-selection does not pile up players.
				if (player != null) {
					player.release();
				}
				// 根据选中的ID试听对应提示音
				if (radioButtonId == R.id.rb_sound1) {// 滴滴声提示
					str_soundtype = "0";
					player = MediaPlayer.create(MsgSettingActivity.this, R.raw.didi);
					player.start();
				} else if (radioButtonId == R.id.rb_sound2) {// 默认消息声提示
					str_soundtype = "1";
					player = MediaPlayer.create(MsgSettingActivity.this, R.raw.msg);
					player.start();
				} else if (radioButtonId == R.id.rb_sound3) {// 手机默认提示
					str_soundtype = "2";
					Uri ringToneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
					// The system tone has no raw resource, so it is loaded by URI with an explicit
					// prepare. If that fails, the preview stays silent but the type stays "2".
					player = new MediaPlayer();
					try {
						player.reset();
						player.setDataSource(MsgSettingActivity.this, ringToneUri);
						player.prepare();
						player.start();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});

	}

	public void backBtn(View v) {
		// 保存当前修改到手机
		if (cb_hint_sound.isChecked()) {
			preference.SetMsgHint("1");
		} else {
			preference.SetMsgHint("0");
		}
		if (cb_hint_verb.isChecked()) {
			preference.setMsgVerb("1");
		} else {
			preference.setMsgVerb("0");
		}
		preference.SetMsgHintType(str_soundtype);
		// Main.instance is null when the main screen is not alive; the new values are then only in
		// preferences.
		if (Main.instance != null) {
			Main.instance.getSettings();
		}
		finish();
	}
}
