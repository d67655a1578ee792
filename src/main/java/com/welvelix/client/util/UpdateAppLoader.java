package com.welvelix.client.util;

import android.content.Context;

public class UpdateAppLoader {
	public UpdateAppLoader(Context context, String versionName, String url) {
	}

	public void showNoticeDialog() {
	}
}
