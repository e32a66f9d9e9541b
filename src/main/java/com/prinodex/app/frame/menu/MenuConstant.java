package com.prinodex.app.frame.menu;

/**
 * 
 * 名称：MenuConstant.java<br>
 * 类型：JAVA<br>
 *
 */
public class MenuConstant {

    /**
     * 菜单类型：原生
     */
    public static final String TYPE_NATIVE = "native";

    /**
     * 菜单类型：JS
     */
    public static final String TYPE_JS = "js";
    /**
     * 名称：刷新<br>
     */
    public static final String NAME_RELOAD = "reload";
    /**
     * 名称：设置<br>
     */
    public static final String NAME_SETTING = "setting";
    /**
     * 名称：上传管理<br>
     */
    public static final String NAME_UPLOAD_MGMT = "upload";
    /**
     * 名称：附件<br>
     */
    public static final String NAME_AFFIX = "attach";
    /**
     * 名称：退出<br>
     */
    public static final String NAME_EXITAPP = "exit";

    /**
     * 名称：注销<br>
     */
    public static final String NAME_LOGOUT = "logout";

    /**
     * 名称：首页<br>
     */
    public static final String NAME_HOME = "home";

    /**
     * 名称：二维码扫描<br>
     */
    public static final String NAME_SCAN = "scan";

    /**
     * 名称：分享<br>
     */
    public static final String NAME_SHARE = "share";

    /**
     * 名称：第三方打开<br>
     */
    public static final String NAME_THIRD_OPEN = "thirdopen";




    /**
     * icon path 刷新 <br>
     */
    public static final String ICON_RELOAD = "mobile/images/menus/menu_refresh.png";
    /**
     * icon path 设置 <br>
     */
    public static final String ICON_SETTING = "mobile/images/menus/menu_setting.png";
    /**
     * icon path 上传管理 <br>
     */
    public static final String ICON_UPLOAD_MGMT = "mobile/images/menus/menu_upload.png";
    /**
     * icon path 附件<br>
     */
    public static final String ICON_AFFIX =  "mobile/images/menus/menu_attach.png";
    /**
     * icon path 退出<br>
     */
    public static final String ICON_EXITAPP =  "mobile/images/menus/menu_exit.png";
    /**
     * icon path 注销<br>
     */
    public static final String ICON_LOGOUT =  "mobile/images/menus/menu_logout.png";

    /**
     * icon path 主页<br>
     */
    public static final String ICON_HOME =  "mobile/images/menus/menu_home.png";

    /**
     * icon path 二维码扫描<br>
     */
    public static final String ICON_SCAN =  "mobile/images/menus/menu_scan.png";

    /**
     * icon path 分享<br>
     */
    public static final String ICON_SHARE =  "mobile/images/menus/menu_share.png";

    /**
     * icon path 第三方打开<br>
     */
    public static final String ICON_THIRD_OPEN =  "mobile/images/menus/menu_thirdopen.png";


}
