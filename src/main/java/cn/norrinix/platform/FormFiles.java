/*
 * Lets the user pick a file by browsing from the external-storage root. Tapping a folder relists
 * that folder in place. Tapping a file returns its path under "filepath" with RESULT_OK and closes
 * the screen. The files list and the adapter rows are rebuilt together in showDir, so one position
 * indexes both.
 */
package cn.norrinix.platform;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.android.xcy.carstudy.R;
import com.welvelix.client.tools.Util;
import com.welvelix.client.util.ExitApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 选择要发送的文件：浏览外部存储的目录，选中的文件路径以 filepath 返回
 */
public class FormFiles extends Activity {
	private ListView listView;
	// 外部存储根目录
	private File root;
	// 列表中各行对应的文件，".." 行为上级目录
	private List<File> files = new ArrayList<File>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ExitApplication.getInstance().addActivity(this);
		setContentView(R.layout.frmfiles);
		listView = (ListView) findViewById(R.id.frmfiles_listview);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				File file = files.get(position);
				if (file.isDirectory()) {
					showDir(file);
				} else {
					Intent data = new Intent();
					data.putExtra("filepath", file.getPath());
					setResult(RESULT_OK, data);
					finish();
				}
			}
		});
		root = new File(Util.getExtPath());
		showDir(root);
	}

	// 列出目录内容
	private void showDir(File dir) {
		// Both the file list and the rows start empty on every call, so a listing never keeps
		// entries from the previous folder.
		files.clear();
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		// The ".." row is left out at the root, so browsing never goes above it; in any other
		// folder that row maps to the parent directory.
		if (!dir.equals(root)) {
			files.add(dir.getParentFile());
			rows.add(row(R.drawable.folder, ".."));
		}
		File[] list = dir.listFiles();
		// listFiles returns null for a directory that cannot be read; then only the ".." row, if
		// any, is shown.
		if (list != null) {
			// File objects sort by their path names, so entries appear in name order.
			Arrays.sort(list);
			for (File f : list) {
				files.add(f);
				rows.add(row(f.isDirectory() ? R.drawable.folder : R.drawable.file_icon_other, f.getName()));
			}
		}
		listView.setAdapter(new SimpleAdapter(this, rows, R.layout.frmfiles_row, new String[] { "icon", "name" }, new int[] {
				R.id.frmfiles_icon, R.id.frmfiles_name }));
	}

	private Map<String, Object> row(int icon, String name) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("icon", icon);
		map.put("name", name);
		return map;
	}
}
