/*
 * Builds MenuListItem objects for the app's menus. getMenuListItem maps one MenuConstant menu name
 * to an item with a localized title, a bundled icon path and the native type. The two list
 * builders run it over an array or list, keep input order and skip names it does not know.
 * getMenuItemListFromJs instead takes items decoded from JSON sent by the JS side, where the title
 * field carries a menu name. It swaps known names for localized text and drops the attachment
 * entry.
 */
package com.prinodex.app.frame.menu;

import android.text.TextUtils;

import com.prinodex.app.frame.R;
import com.prinodex.app.frame.language.TextTool;
import com.prinodex.app.frame.util.GsonUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * 名称：MenuListItemFactory.java<br>
 * 描述：<br>
 *    菜单项工厂类
 * 类型：JAVA<br>
 *
 */
public class MenuListItemFactory {

    /**
     *
     * 名称：getMenuListItem<br>
     * 描述：根据menuName获取菜单<br>
     * @param menuName
     * @return MenuListItem
     *
     */
    public static MenuListItem getMenuListItem(String menuName){
        // A null or empty name returns null, which the list builders treat like an unknown name.
        if(TextUtils.isEmpty(menuName)){
            return null;
        }
        
        // This stays null when no branch matches, so unknown names return null rather than
        // throwing.
        MenuListItem mli = null;
        
        TextTool tt = TextTool.getInstance();
        
        // Each branch builds the item from the localized title, the matching ICON_ path, the name
        // itself as the third argument, and TYPE_NATIVE. To add a native menu, add its name and
        // icon constants and one more branch here.
        if(MenuConstant.NAME_RELOAD.equals(menuName)){
            mli = new MenuListItem(
                      tt.getText(R.string.refresh),
                      MenuConstant.ICON_RELOAD,
                      menuName,
                      MenuConstant.TYPE_NATIVE);
            
        }else if(MenuConstant.NAME_SETTING.equals(menuName)){
            mli = new MenuListItem(
                      tt.getText(R.string.action_settings),
                      MenuConstant.ICON_SETTING,
                      menuName,
                      MenuConstant.TYPE_NATIVE);
            
        }else if(MenuConstant.NAME_UPLOAD_MGMT.equals(menuName)){
            mli = new MenuListItem(
                      tt.getText(R.string.upload_manage),
                      MenuConstant.ICON_UPLOAD_MGMT,
                      menuName,
                      MenuConstant.TYPE_NATIVE);
            
        }else if(MenuConstant.NAME_AFFIX.equals(menuName)){
            mli = new MenuListItem(
                      tt.getText(R.string.affix_manage),
                      MenuConstant.ICON_AFFIX,
                      menuName,
                      MenuConstant.TYPE_NATIVE);
            
        }else if(MenuConstant.NAME_EXITAPP.equals(menuName)){
            mli = new MenuListItem(
                      tt.getText(R.string.exit_sys),
                      MenuConstant.ICON_EXITAPP,
                      menuName,
                      MenuConstant.TYPE_NATIVE);
        }else if(MenuConstant.NAME_LOGOUT.equals(menuName)){
            mli = new MenuListItem(
                    tt.getText(R.string.logout),
                    MenuConstant.ICON_LOGOUT,
                    menuName,
                    MenuConstant.TYPE_NATIVE);
        }else if(MenuConstant.NAME_HOME.equals(menuName)){
            mli = new MenuListItem(
                    tt.getText(R.string.navigation_home),
                    MenuConstant.ICON_HOME,
                    menuName,
                    MenuConstant.TYPE_NATIVE);
        }else if(MenuConstant.NAME_SCAN.equals(menuName)){
            mli = new MenuListItem(
                    tt.getText(R.string.scan),
                    MenuConstant.ICON_SCAN,
                    menuName,
                    MenuConstant.TYPE_NATIVE);
        }else if(MenuConstant.NAME_SHARE.equals(menuName)){
            mli = new MenuListItem(
                    tt.getText(R.string.share),
                    MenuConstant.ICON_SHARE,
                    menuName,
                    MenuConstant.TYPE_NATIVE);
        }else if(MenuConstant.NAME_THIRD_OPEN.equals(menuName)){
            mli = new MenuListItem(
                    tt.getText(R.string.third_open),
                    MenuConstant.ICON_THIRD_OPEN,
                    menuName,
                    MenuConstant.TYPE_NATIVE);
        }
        
        return mli;
    }

    /**
     *
     * 名称：getMenuItemListByNameArr<br>
     * @param array
     * @return List<MenuListItem>
     *
     */
    public static List<MenuListItem> getMenuItemListByNameArr(String[] array){
        List<MenuListItem> resultList = new ArrayList<MenuListItem>();
        // The array must be non-null. Duplicates are kept: {"home", "foo", "home"} yields two home
        // items, since "foo" matches no branch.
        for(int i=0; i<array.length; i++){
            MenuListItem mli = getMenuListItem(array[i]);
            if(mli != null){
                resultList.add(mli);
            }
        }
        return resultList;
    }
    
    /**
     * 
     * 名称：getMenuItemListByNameList<br>
     * @param nameList
     * @return List<MenuListItem>
     *
     */
    public static List<MenuListItem> getMenuItemListByNameList(List<String> nameList){
        List<MenuListItem> resultList = new ArrayList<MenuListItem>();
        // Same filtering and order as the array version; the list must be non-null.
        for(int i=0; i<nameList.size(); i++){
            MenuListItem mli = getMenuListItem(nameList.get(i));
            if(mli != null){
                resultList.add(mli);
            }
        }
        return resultList;
    }
    
    /**
     * 
     * 名称：getMenuItemListFromJs<br>
     * 描述：将JS传过来的数据转换为列表<br>
     * @param data
     * @return
     * @throws Exception
     * List<MenuListItem>
     *
     */
    public static List<MenuListItem> getMenuItemListFromJs(String data, TextTool tt) throws Exception{
        
        List<MenuListItem> retList = new ArrayList<MenuListItem>();

        // Only each decoded item's title is rewritten below; everything else about the item is
        // added as decoded.
        List<MenuListItem> tempList = GsonUtils.jsonToList(data, MenuListItem.class);
        
        for(MenuListItem mli:tempList){
            // On this path the incoming title is a menu name, not display text. It is replaced
            // only for home, reload, upload and logout.
            String menuName = mli.getTitle();
            
            String title;
            if(MenuConstant.NAME_HOME.equals(menuName)){

                title = tt.getText(R.string.navigation_home);

            }else if(MenuConstant.NAME_RELOAD.equals(menuName)){

                title = tt.getText(R.string.refresh);

            }else if(MenuConstant.NAME_AFFIX.equals(menuName)){

                // 附件菜单不加入列表
                tt.getText(R.string.affix_manage);
                // The attach entry is skipped here, so it never reaches the returned list.
                continue;

            }else if(MenuConstant.NAME_UPLOAD_MGMT.equals(menuName)){

                title = tt.getText(R.string.upload_manage);

            }else if(MenuConstant.NAME_LOGOUT.equals(menuName)){

                title = tt.getText(R.string.logout);

            }else{
                // Any other title is shown as sent, including native names such as setting or
                // share that have no branch here. For incoming titles home, attach and foo the
                // result has two items: the localized home text and foo.
                title = menuName;
            }
            
            mli.setTitle(title);
            
            retList.add(mli);
            
        }
        
        return retList;
    }
}
