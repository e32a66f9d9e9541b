/*
 * A popup menu that shows MenuListItem rows in a ListView from the given layout. A tap on a row
 * closes the popup and reports the row position to a registered listener. changeData fills the
 * backing list and refreshes the adapter, so the positions passed to the listener index into the
 * list last given to changeData.
 */
package com.prinodex.app.frame.menu;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.prinodex.app.frame.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * 名称：MtitlePopupWindow.java<br>
 * 类型：JAVA<br>
 *
 */
public class MtitlePopupWindow extends PopupWindow {

	/**
	 * This object is handed to the adapter once. changeData refills it in place rather than
	 * replacing the field.
	 */
	private List<MenuListItem> list = new ArrayList<MenuListItem>();
	private ArrayAdapter adapter;
	private int width=0;

	private Context mContext;
	
	private OnPopupWindowClickListener listener;
	
	/**
	 * The layout layoutId must contain a ListView with id popupwindow, or initView fails when it sets the
	 * adapter.
	 */
	public MtitlePopupWindow(Context context, int layoutId) {
		super(context);
		this.mContext = context;
		initView(layoutId);
	}
	
	public MtitlePopupWindow(Context context) {
		this(context, R.layout.title_popupwindow);
	}

	
	/**
	 * 
	 * 名称：initView<br>
	 * @param id
	 * void
	 *
	 */
	private void initView(int id) {
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(id, null);
		this.setContentView(view);
		
		// PopupWindow.setWidth takes pixels, so the width is a fixed 420 px whatever the screen
		// density.
		this.setWidth(420);
		this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		
		this.setAnimationStyle(R.style.popupwindow_animation);
		this.setFocusable(true);
		// A non-null background, together with focusable and outside-touchable, lets a touch
		// outside the popup or the back key dismiss it.
		this.setBackgroundDrawable(new BitmapDrawable());
		this.setOutsideTouchable(true);
		ListView lv = view.findViewById(R.id.popupwindow);
		adapter = new MenuAdapter(mContext, R.layout.menu_item, list);
		lv.setAdapter(adapter);
		//ListView的监听事件
		lv.setOnItemClickListener((AdapterView<?> parent, View view2, int position, long id2) -> {
			// The popup closes first, then the listener gets the row position; with no listener
			// set, a tap only closes it.
			MtitlePopupWindow.this.dismiss();
			if(listener != null){
				listener.onPopupWindowItemClick(position);
			}
		});
		
	}
	
	public void setOnPopupWindowClickListener(OnPopupWindowClickListener listener) {
		this.listener = listener;
	}

	/**
	 * 
	 * 名称：changeData<br>
	 * @param list
	 * void
	 *
	 */
	public void changeData(List<MenuListItem> list){
		this.list.clear();
		this.list.addAll(list);
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * 
	 * 名称：OnPopupWindowClickListener.java<br>
	 * 类型：JAVA<br>
	 *
	 */
	public interface OnPopupWindowClickListener {
		
		void onPopupWindowItemClick(int position);
	}

}
