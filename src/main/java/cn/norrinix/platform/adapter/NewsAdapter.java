/*
 * Binds a list of NewsDetail items to rows inflated from a caller-chosen layout, giving each row
 * one of three looks. getView reuses rows through a ViewHolder kept as the row's tag, hides all
 * eight child views, then shows only the ones the chosen look needs. A list of exactly one item
 * gets a full card with picture, title, description and a read-full-text label; in a longer list
 * the first row gets a headline over a large picture, and every other row gets a title with either
 * a thumbnail or a fallback icon.
 */
package cn.norrinix.platform.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.xcy.carstudy.R;
import com.welvelix.client.entity.NewsDetail;
import com.welvelix.client.widget.AsyncImageView;

import java.util.List;

public class NewsAdapter extends BaseAdapter {
    public static final String TAG = "NewsAdapter";
    private LayoutInflater mInflater;
    private List<NewsDetail> list;
    /**
     * Layout resource inflated for each new row; it must contain every id looked up in getView,
     * since the results are used without null checks.
     */
    private int mRowLayout = 0;
    /**
     * Keeps the caller's list by reference, so later changes to it, and clear(), are shared with
     * the caller.
     */
    public NewsAdapter(Context context,int rowlayout,List<NewsDetail> list) {
    	mRowLayout=rowlayout;
        mInflater = LayoutInflater.from(context);
        this.list=list;
    }

    public int getCount() {
        return list.size();
    }

    public NewsDetail getItem(int position) {
        return list.get(position);
    }

    /**
     * Empties the shared list but does not call notifyDataSetChanged, so the caller has to refresh
     * the list view afterwards.
     */
    public void clear() {
        list.clear();
    }
    /**
     * Every row reports id 0, so ids cannot tell items apart.
     */
    public long getItemId(int position) {
        return 0;
    }

    @SuppressWarnings("deprecation")
    public View getView(int position, View convertView, ViewGroup parent) {
    	NewsDetail txt=list.get(position);
    	ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(mRowLayout, null);
            holder = new ViewHolder();
            holder.title_news=(TextView)convertView.findViewById(R.id.title_news);
            holder.newsms1=(ImageView) convertView.findViewById(R.id.newsms1);
            holder.pic_news=(AsyncImageView)convertView.findViewById(R.id.pic_news);
            holder.one_decription_news=(TextView)convertView.findViewById(R.id.one_decription_news);
            holder.one_title_news=(TextView)convertView.findViewById(R.id.one_title_news);
            holder.one_pic_news=(AsyncImageView)convertView.findViewById(R.id.one_pic_news);
            holder.separatorline=convertView.findViewById(R.id.separatorline);
            holder.two_title_news=(TextView)convertView.findViewById(R.id.two_title_news);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();//return the ViewHolder
        }
        // A recycled row keeps whatever visibility its last binding set, so everything is hidden
        // first; without this a row that once showed the single-item card would keep those views
        // when reused for another position.
        holder.title_news.setVisibility(View.GONE);
        holder.newsms1.setVisibility(View.GONE);
        holder.pic_news.setVisibility(View.GONE);
        holder.one_decription_news.setVisibility(View.GONE);
        holder.one_title_news.setVisibility(View.GONE);
        holder.one_pic_news.setVisibility(View.GONE);
        holder.separatorline.setVisibility(View.GONE);
        holder.two_title_news.setVisibility(View.GONE);
        // The look depends on the list size as well as the position: with one item, position 0
        // takes this branch; with three items, position 0 takes the next branch and positions 1
        // and 2 take the last one.
        if(list.size()==1){//点击时只获取一条数据时的ui布局
        	holder.one_decription_news.setVisibility(View.VISIBLE);
        	holder.one_title_news.setVisibility(View.VISIBLE);
        	holder.one_pic_news.setVisibility(View.VISIBLE);
        	holder.separatorline.setVisibility(View.VISIBLE);
        	holder.title_news.setVisibility(View.VISIBLE);
        	holder.newsms1.setVisibility(View.VISIBLE);
        	holder.one_title_news.setText(txt.getTitle());
        	holder.one_pic_news.setPath(txt.getPicurl(), null, txt.getPicurl());
			holder.one_decription_news.setText(txt.getDescription());
			holder.title_news.setText("阅读全文");
        }
        else if(position==0&&list.size()!=1){//点击时第一条数据的ui布局
        	holder.two_title_news.setVisibility(View.VISIBLE);
        	holder.one_pic_news.setVisibility(View.VISIBLE);
        	holder.two_title_news.setText(txt.getTitle());
        	holder.one_pic_news.setPath(txt.getPicurl(), null, txt.getPicurl());
        }
       else{//点击时多条数据中除去第一条数据的ui布局
    	   holder.title_news.setVisibility(View.VISIBLE);
       	   holder.newsms1.setVisibility(View.VISIBLE);
       	   holder.pic_news.setVisibility(View.VISIBLE);
       	   holder.title_news.setText(txt.getTitle());
           // A null or empty picture URL shows the newsms1 icon in place of pic_news, so a row
           // without a picture still has an image.
           if(txt.getPicurl()==null||txt.getPicurl().equals("")){
                  holder.newsms1.setVisibility(View.VISIBLE);
               	  holder.pic_news.setVisibility(View.GONE);
           }else{
        	     holder.pic_news.setPath(txt.getPicurl(), null, txt.getPicurl());
                 holder.newsms1.setVisibility(View.GONE);
           }
       }
        return convertView;
    }
    /**
     * Holds the row's child views so findViewById runs once per inflated row rather than on every
     * bind.
     */
    class ViewHolder {
        private TextView title_news;
        private TextView one_title_news;
        private TextView two_title_news;
        private TextView one_decription_news;
        private ImageView newsms1;
        private AsyncImageView pic_news;
        private AsyncImageView one_pic_news;
        private View separatorline;
    }
}
