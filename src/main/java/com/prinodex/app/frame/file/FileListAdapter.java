/*
 * Fills each list row from a FileItem, showing its file type and name, with the check image
 * visible only when the item is checked. getViewHolder looks up the row's three views once, and
 * setViewData fills them for whichever item the row shows.
 */
package com.prinodex.app.frame.file;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.prinodex.app.frame.R;
import com.prinodex.app.frame.adapter.CommonAdapter;
import com.prinodex.app.frame.adapter.CommonViewHolder;
import com.prinodex.app.frame.download.model.FileInfo;

import java.util.List;

public class FileListAdapter extends CommonAdapter<FileItem>{
	
	public FileListAdapter(Context mContext,List<FileItem> mData,int itemLayoutId) {
		super(mContext,mData,itemLayoutId);
	}

	@Override
	protected View setViewData(CommonViewHolder holder, View view, FileItem item) {
		// Safe cast, since getViewHolder always creates ViewHolder.
		ViewHolder h=(ViewHolder) holder;
		FileInfo file=item.getInfo();
		h.tv_type.setText(file.getFileType());
		h.tv_name.setText(file.getFileName());
		// INVISIBLE rather than GONE keeps the row's layout the same whether or not the item is
		// checked.
		int v=item.isChecked()?View.VISIBLE:View.INVISIBLE;
		h.iv_check.setVisibility(v);
		return view;
	}

	@Override
	protected CommonViewHolder getViewHolder(View view) {
		ViewHolder h=new ViewHolder();
		h.tv_type=(TextView) view.findViewById(R.id.tv_type);
		h.iv_check=(ImageView) view.findViewById(R.id.iv_check);
		h.tv_name=(TextView) view.findViewById(R.id.tv_name);
		return h;
	}
	
	class ViewHolder extends CommonViewHolder{
		TextView tv_type;
		TextView tv_name;
		ImageView iv_check;
	}
	
}
