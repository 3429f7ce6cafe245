/*
 * Shows picture FileInfo entries in a two-column grid, each cell holding a thumbnail loaded by
 * PictureLoader plus name, time and size text. setData keeps a reference to the caller's list.
 * getData and delPic then read and remove entries by position, and changes redraw through the
 * adapter. Cell widgets are cached in a Holder stored on each inflated view, so recycled cells
 * skip the view lookups.
 */
package cc.mirovia.lexus.document.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import cc.mirovia.lexus.R;
import cc.mirovia.lexus.cmd.Cmd_03_01;
import cc.mirovia.lexus.document.data.PictureLoader;
import cc.mirovia.lexus.util.UtilView;

import java.util.List;

/**
 * 文件夹截图文件列表
 *
 */
public class PicGridView extends GridView{

    /**
     * This is the caller's list, so delPic removes entries from it directly.
     */
    private List<Cmd_03_01.FileInfo> files;
    public PicGridView(Context context) {
        super(context);
        init();
    }

    public PicGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PicGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init(){
        this.setVerticalScrollBarEnabled(false);
        this.setBackgroundColor(Color.TRANSPARENT);
        // The spacing and padding values are pixels, not density-independent units.
        setNumColumns(2);
        setHorizontalSpacing(8);
        setVerticalSpacing(8);
        setPadding(5,0,5,0);
        setAdapter(new BaseAdapter(){

            @Override
            public int getCount() {
                // A null list shows an empty grid instead of throwing.
                return files==null?0:files.size();
            }

            @Override
            public Cmd_03_01.FileInfo getItem(int position) {
                return files.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view=null;
                UtilView uv=null;
                Holder holder=null;
                // A new cell is inflated only when no recycled view is offered; a recycled view
                // already carries its Holder as the tag.
                if (convertView == null){
                    holder=new Holder();
                    view=LayoutInflater.from(getContext()).inflate(R.layout.pic_item, parent,false);
                    uv=new UtilView(view);

                    holder.imageView=uv.findViewById(R.id.picItem_img);
                    holder.nameText=uv.findViewById(R.id.picItem_name);
                    holder.timeText=uv.findViewById(R.id.picItem_time);
                    holder.sizeText=uv.findViewById(R.id.picItem_size);
                    view.setTag(holder);
                }else{
                    view = convertView;
                    holder=(Holder)view.getTag();
                }

                Cmd_03_01.FileInfo data=getItem(position);

                holder.nameText.setText(data.getShortName());
                holder.timeText.setText(data.getTime());
                holder.sizeText.setText(data.getSizeStr());
                // The position goes both on the image tag and to PictureLoader.
                holder.imageView.setTag(position);
                PictureLoader.getInstance().load(holder.imageView,data,position);
                return view;
            }
        });
    }

    public void setData(List<Cmd_03_01.FileInfo> localPicS){
        // A null list is allowed and leaves the grid empty.
        files=localPicS;
        ((BaseAdapter) getAdapter()).notifyDataSetChanged();
    }
    public Cmd_03_01.FileInfo getData(int position){
        // Returns null rather than throwing when no list is set or the position is past its end.
        if (files==null||files.size()<=position)return null;
        return  files.get(position);
    }
    public void delPic(int position) {
        if (files != null && files.size()>position){
            files.remove(position);
            ((BaseAdapter) getAdapter()).notifyDataSetChanged();
        }
    }
    /**
     * Redraws every cell from the current list, e.g. after entries were changed in place.
     */
    public void refreshData() {
        ((BaseAdapter) getAdapter()).notifyDataSetChanged();
    }

    class Holder{
        ImageView imageView;
        TextView nameText;
        TextView timeText;
        TextView sizeText;
    }
}
