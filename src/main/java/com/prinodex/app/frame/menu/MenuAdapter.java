/*
 * Binds each MenuListItem to a row inflated from the given layout. getView reuses a recycled row
 * when one is offered and fills its icon and title. loadIcon decodes the icon file synchronously
 * on every call, from the directory behind the web root URI.
 */
package com.prinodex.app.frame.menu;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.prinodex.app.frame.R;
import com.prinodex.app.frame.update.action.MyAssetManager;

import java.io.File;
import java.util.List;

/**
 * The title drop-down's rows: the menu's icon, read from the web root, and its title.
 */
public class MenuAdapter extends ArrayAdapter<MenuListItem> {
    /**
     * Layout id of one row, kept because getView inflates the row itself instead of using the
     * parent class's default binding.
     */
    private final int resource;

    public MenuAdapter(Context context, int resource, List<MenuListItem> objects) {
        super(context, resource, objects);
        this.resource = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is filled again, so the icon and title are both set every time. A missing
        // icon sets null, which clears the image left from the old row.
        View view = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(resource, parent, false);
        MenuListItem item = getItem(position);
        ImageView icon = view.findViewById(R.id.ivIcon);
        TextView title = view.findViewById(R.id.tv_name);
        icon.setImageDrawable(loadIcon(item.getIcon()));
        title.setText(item.getTitle());
        return view;
    }

    /**
     * null when the menu has no icon or its file is not in the web root.
     */
    private Drawable loadIcon(String icon) {
        if (TextUtils.isEmpty(icon)) {
            return null;
        }
        // The web root URI's path is the folder, and the icon path is relative to it; for example,
        // root path /data/web with icon mobile/a.png gives /data/web/mobile/a.png.
        File file = new File(Uri.parse(MyAssetManager.getInstance().getWebRootUri()).getPath(), icon);
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        if (bitmap == null) {
            return null;
        }
        return new BitmapDrawable(getContext().getResources(), bitmap);
    }
}
