package cn.norrinix.platform.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.welvelix.client.db.MsgInfoDao;
import com.welvelix.client.db.SortDao;
import com.welvelix.client.entity.Msg;

import java.util.List;

public class ChatMsgViewAdapter extends BaseAdapter {
	private List<Msg> coll;

	public ChatMsgViewAdapter(Context context, List<Msg> coll, MsgInfoDao msgdao, SortDao sortdao) {
		this.coll = coll;
	}

	public void refresh(List<Msg> list) {
		coll = list;
		notifyDataSetChanged();
	}

	public int getCount() {
		return coll.size();
	}

	public Object getItem(int position) {
		return coll.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		return new View(parent.getContext());
	}
}
