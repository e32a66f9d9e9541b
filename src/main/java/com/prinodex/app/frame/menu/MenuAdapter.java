package com.prinodex.app.frame.menu;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.prinodex.app.frame.update.action.MyAssetManager;

import java.io.File;
import java.util.List;

/**
 * The title drop-down's rows. As for any ArrayAdapter, the row layout is a TextView: it shows the
 * title, with the menu's icon, read from the web root, on its left.
 */
public class MenuAdapter extends ArrayAdapter<MenuListItem> {

    public MenuAdapter(Context context, int resource, List<MenuListItem> objects) {
        super(context, resource, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView textView = (TextView) super.getView(position, convertView, parent);
        MenuListItem item = getItem(position);
        textView.setText(item.getTitle());
        textView.setCompoundDrawablesWithIntrinsicBounds(loadIcon(item.getIcon()), null, null, null);
        return textView;
    }

    /**
     * null when the menu has no icon or its file is not in the web root.
     */
    private Drawable loadIcon(String icon) {
        if (TextUtils.isEmpty(icon)) {
            return null;
        }
        MyAssetManager assetManager = MyAssetManager.getInstance();
        assetManager.getWebRootUri();
        File file = new File(assetManager.getWebRootAbsolutePath(), icon);
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        if (bitmap == null) {
            return null;
        }
        return new BitmapDrawable(getContext().getResources(), bitmap);
    }
}
