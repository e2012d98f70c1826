/*
 * Holds one set of application settings as plain fields with a get/set pair for each, so a whole
 * configuration can be filled in and then read back field by field. Every setter stores its
 * argument as given, with no checks. Nine color getters treat a null field as unset: on the first
 * read they write a fixed default hex color into the field and return it. Reads can therefore
 * change state, and setting one of these fields to null brings its default back on the next read.
 * The other getters return the raw value, so unset strings come back null, ints 0 and booleans
 * false.
 */
package taltezo.common.hybridframe.data;

import java.util.List;

public class Settings {
	
	// 是否开启更新通知
	private boolean open_update_notification;	
	
	// 应用编号
	private String app_code;

	// 应用名称
	private String app_name;
	
	//屏幕方向类型
    private String screen_orientation="auto";
	
	/**
	 * Stored and returned as given; null until set. Nothing here links it to icon_version_code, so
	 * any pairing of the two is up to callers.
	 */
	private String icon_zip_url;
	/**
	 * Holds the caller's list reference itself, not a copy, so later changes to that list show up
	 * here. It is null until setDefineMenus is called, so readers must handle both null and an
	 * empty list.
	 */
	private List<DefineMenuItem> defineMenus;

	// "#999999"
	private String nav_header_bg_color;	// 文字显示主角部分底色
	
	/**
	 * Has no default and is null until set. This class does not tie it to nav_header_image_url or
	 * to the nav_header_image_display flag, so each value is read on its own.
	 */
	private String nav_header_image_name;
	
	private String nav_header_image_url;
	
	// "#FFFFFF"
	private String nav_header_title_color;	// 文字显示主角部分前色
	
	// "#BBBBBB"
	private String nav_header_subtitle_color; // 文字显示配角部分前色
	
	// "#993333"
	private String nav_menu_bg_color;	// 文字显示内容主部底色

	// "#FFFFFF"
	private String nav_menu_text_color;	// 文字显示内容主部前色
	
	/**
	 * version_name, version_code and icon_version_code are kept separately with no consistency
	 * check between them. The two ints read as 0 when never set.
	 */
	private String version_name;
	private int version_code;
	private int icon_version_code;
	
	
	
	/**
	 * Plain string with no default. The class does not relate it to version_code or to
	 * release_apk_url.
	 */
	private String apk_url;

	// 页眉主角文字内容
	private String nav_header_title;
	// 页眉配角文字内容
	private String nav_header_subtitle;
	
	// 顶部工具条背景色,"#000000"
	private String top_bg_color;
	// 顶部工具条字符色,"#FFFFFF"
	private String top_text_color;
	
	// 底部工具条背景色,"#000000"
	private String bottom_bg_color;
	// 底部工具条字符色,"#FFFFFF"
	private String bottom_text_color;	

	// 侧边主菜单图标色
	private String nav_menu_icon_color;
	
	// 是否在navigation header中显示图片
	private boolean nav_header_image_display;

	// 是否需要自定义侧滑菜单界面 
	private boolean menu_html_custom;
	
	// 自定义HTML界面菜单自定义html界面压缩包版本
	private int menu_version_code;
	
	// 自定义HTML界面菜单自定义html界面压缩包下载地址
	private String menu_zip_url;
	
	// 自定义HTML界面菜单自定义html界面
	private String menu_content;
	
	// 禁用页眉菜单
	private boolean nav_header_menu_disable;
	
	// 返回事件转发addr
	private String backSettingsURL;
	
	// 是否自定义User-Agent
	private boolean customize_user_agent=false;

	// Android端所需最低内核版本
	private int android_min_core_version;
	
	//发布的apk版本
	private String release_version_name;
	/**
	 * The release_* fields form a second, independent version triple. No method here compares them
	 * with version_name, version_code or apk_url.
	 */
	private int release_version_code;
	private String release_apk_url;

	/**
	 * Null until set, and stored without any parsing.
	 */
	private String scheme_goto_page;
	
	// 消息接收通道界面需要显示的id
	private String receiver_web_id;

	// 消息接收通道界面需要显示的内容
	private String receiver_web_content;
	
	// 消息接收需要返回给远端的回调
	private String receiver_result_callback;
	
	// 消息接收通道所接收的Action
	private String receiver_data_action;
	
	// 消息接收通道界面的标题
	private String receiver_web_title;
	
	// 消息接收通道界面是否需要显示页眉菜单
	private boolean receiver_web_titlebar_display;
	
	
	// Matomo统计接口地址
	private String matomo_api;
	
	// Matomo统计站点编号
	private int matomo_siteid;
			
	
	
	public boolean isOpen_update_notification() {
		return open_update_notification;
	}
	
	public void setOpen_update_notification(boolean open_update_notification) {
		this.open_update_notification = open_update_notification;
	}	
	
	public String getApp_code() {
		return app_code;
	}

	public void setApp_code(String app_code) {
		this.app_code = app_code;
	}

	public String getApp_name() {
		return app_name;
	}

	public void setApp_name(String app_name) {
		this.app_name = app_name;
	}
	
	public String getIcon_zip_url() {
		return icon_zip_url;
	}
	
	public void setIcon_zip_url(String icon_zip_url) {
		this.icon_zip_url = icon_zip_url;
	}

	public List<DefineMenuItem> getDefineMenus() {
		return defineMenus;
	}

	public void setDefineMenus(List<DefineMenuItem> defineMenus) {
		this.defineMenus = defineMenus;
	}
	
	/**
	 * A null field is replaced by "#999999", which is written back and kept, so later reads return
	 * the same value without this check firing. An empty string is not null, so it is returned
	 * unchanged.
	 */
	public String getNav_header_bg_color() {
		if(nav_header_bg_color==null){
			nav_header_bg_color="#999999";
		}
		return nav_header_bg_color;
	}

	public void setNav_header_bg_color(String nav_header_bg_color) {
		this.nav_header_bg_color = nav_header_bg_color;
	}

	public String getNav_header_image_name() {
		return nav_header_image_name;
	}

	public void setNav_header_image_name(String nav_header_image_name) {
		this.nav_header_image_name = nav_header_image_name;
	}

	public String getNav_header_image_url() {
		return nav_header_image_url;
	}

	public void setNav_header_image_url(String nav_header_image_url) {
		this.nav_header_image_url = nav_header_image_url;
	}
	
	/**
	 * Same lazy default as the other header colors: a null field becomes "#FFFFFF" on first read
	 * and stays that way until it is set again.
	 */
	public String getNav_header_title_color() {
		if(nav_header_title_color==null){
			nav_header_title_color="#FFFFFF";
		}		
		return nav_header_title_color;
	}

	public void setNav_header_title_color(String nav_header_title_color) {
		this.nav_header_title_color = nav_header_title_color;
	}
	

	/**
	 * Applies a default only for null: an unset field yields "#BBBBBB" and stores it, while any
	 * non-null value, even "" or an invalid color, passes through.
	 */
	public String getNav_header_subtitle_color() {
		if(nav_header_subtitle_color==null){
			nav_header_subtitle_color="#BBBBBB";
		}			
		return nav_header_subtitle_color;
	}

	public void setNav_header_subtitle_color(String nav_header_subtitle_color) {
		this.nav_header_subtitle_color = nav_header_subtitle_color;
	}	





	/**
	 * A null field is filled with "#993333" on read, so a menu background color is never null when
	 * read through this getter.
	 */
	public String getNav_menu_bg_color() {
		if(nav_menu_bg_color==null){
			nav_menu_bg_color="#993333";
		}			
		return nav_menu_bg_color;
	}

	public void setNav_menu_bg_color(String nav_menu_bg_color) {
		this.nav_menu_bg_color = nav_menu_bg_color;
	}

	/**
	 * A null field falls back to "#FFFFFF", which is stored in the field before it is returned.
	 */
	public String getNav_menu_text_color() {
		if(nav_menu_text_color==null){
			nav_menu_text_color="#FFFFFF";
		}			
		return nav_menu_text_color;
	}

	public void setNav_menu_text_color(String nav_menu_text_color) {
		this.nav_menu_text_color = nav_menu_text_color;
	}





	public String getVersion_name() {
		return version_name;
	}

	public void setVersion_name(String version_name) {
		this.version_name = version_name;
	}

	public int getVersion_code() {
		return version_code;
	}

	public void setVersion_code(int version_code) {
		this.version_code = version_code;
	}
	
	public int getIcon_version_code() {
		return icon_version_code;
	}

	public void setIcon_version_code(int icon_version_code) {
		this.icon_version_code = icon_version_code;
	}	
	
	
	public String getApk_url() {
		return apk_url;
	}

	public void setApk_url(String apk_url) {
		this.apk_url = apk_url;
	}
	

	public String getNav_header_title() {
		return nav_header_title;
	}

	public void setNav_header_title(String nav_header_title) {
		this.nav_header_title = nav_header_title;
	}

	public String getNav_header_subtitle() {
		return nav_header_subtitle;
	}

	public void setNav_header_subtitle(String nav_header_subtitle) {
		this.nav_header_subtitle = nav_header_subtitle;
	}

	/**
	 * A null field becomes "#000000". For example, after setTop_bg_color(null) the next call
	 * returns "#000000" and leaves the field holding that value.
	 */
	public String getTop_bg_color() {
		if(top_bg_color==null){
			top_bg_color="#000000";
		}				
		return top_bg_color;
	}

	public void setTop_bg_color(String top_bg_color) {
		this.top_bg_color = top_bg_color;
	}

	/**
	 * Defaults a null field to "#FFFFFF" and stores it.
	 */
	public String getTop_text_color() {
		if(top_text_color==null){
			top_text_color="#FFFFFF";
		}				
		return top_text_color;
	}

	public void setTop_text_color(String top_text_color) {
		this.top_text_color = top_text_color;
	}

	/**
	 * A null field is set to "#000000" and returned, using the same lazy default as the top bar
	 * background.
	 */
	public String getBottom_bg_color() {
		if(bottom_bg_color==null){
			bottom_bg_color="#000000";
		}	
		return bottom_bg_color;
	}

	public void setBottom_bg_color(String bottom_bg_color) {
		this.bottom_bg_color = bottom_bg_color;
	}

	/**
	 * A null field is set to "#FFFFFF" and returned, using the same lazy default as the top bar
	 * text.
	 */
	public String getBottom_text_color() {
		if(bottom_text_color==null){
			bottom_text_color="#FFFFFF";
		}			
		return bottom_text_color;
	}

	public void setBottom_text_color(String bottom_text_color) {
		this.bottom_text_color = bottom_text_color;
	}

	/**
	 * Unlike the neighboring color getters, this one applies no default and returns null if the
	 * value was never set.
	 */
	public String getNav_menu_icon_color() {
		return nav_menu_icon_color;
	}

	public void setNav_menu_icon_color(String nav_menu_icon_color) {
		this.nav_menu_icon_color = nav_menu_icon_color;
	}
	

    /**
     * False unless set. This flag is independent of whether nav_header_image_name or
     * nav_header_image_url holds a value.
     */
    public boolean isNav_header_image_display() {
		return nav_header_image_display;
	}

	public void setNav_header_image_display(boolean nav_header_image_display) {
		this.nav_header_image_display = nav_header_image_display;
	}

	public boolean isMenu_html_custom() {
		return menu_html_custom;
	}

	public void setMenu_html_custom(boolean menu_html_custom) {
		this.menu_html_custom = menu_html_custom;
	}	
	
	/**
	 * Reads as 0 until set. No check ties it to menu_zip_url or menu_html_custom.
	 */
	public int getMenu_version_code() {
		return menu_version_code;
	}

	public void setMenu_version_code(int menu_version_code) {
		this.menu_version_code = menu_version_code;
	}	


	public String getMenu_zip_url() {
		return menu_zip_url;
	}

	public void setMenu_zip_url(String menu_zip_url) {
		this.menu_zip_url = menu_zip_url;
	}
	

	/**
	 * Returned exactly as stored; null when never set.
	 */
	public String getMenu_content() {
		return menu_content;
	}

	public void setMenu_content(String menu_content) {
		this.menu_content = menu_content;
	}

	public boolean isNav_header_menu_disable() {
		return nav_header_menu_disable;
	}

	public void setNav_header_menu_disable(boolean nav_header_menu_disable) {
		this.nav_header_menu_disable = nav_header_menu_disable;
	}
	

	/**
	 * Starts as "auto" from the field initializer, but this getter has no null fallback, so after
	 * setScreen_orientation(null) it returns null.
	 */
	public String getScreen_orientation() {
		return screen_orientation;
	}

	public void setScreen_orientation(String screen_orientation) {
		this.screen_orientation = screen_orientation;
	}	
	
	public String getBackSettingsURL() {
		return backSettingsURL;
	}

	public void setBackSettingsURL(String backSettingsURL) {
		this.backSettingsURL = backSettingsURL;
	}

	/**
	 * The explicit false initializer matches Java's default for a boolean field, so the value is
	 * false until the setter is called.
	 */
	public boolean isCustomize_user_agent() {
		return customize_user_agent;
	}

	public void setCustomize_user_agent(boolean customize_user_agent) {
		this.customize_user_agent = customize_user_agent;
	}
	
	/**
	 * Reads as 0 when never set, and the setter accepts any int, including negatives.
	 */
	public int getAndroid_min_core_version() {
		return android_min_core_version;
	}

	public void setAndroid_min_core_version(int android_min_core_version) {
		this.android_min_core_version = android_min_core_version;
	}


	public String getRelease_version_name() {
		return release_version_name;
	}

	public void setRelease_version_name(String release_version_name) {
		this.release_version_name = release_version_name;
	}

	/**
	 * Reads as 0 when never set, and is stored apart from version_code.
	 */
	public int getRelease_version_code() {
		return release_version_code;
	}

	public void setRelease_version_code(int release_version_code) {
		this.release_version_code = release_version_code;
	}

	/**
	 * Null until set, and kept independently of apk_url.
	 */
	public String getRelease_apk_url() {
		return release_apk_url;
	}

	public void setRelease_apk_url(String release_apk_url) {
		this.release_apk_url = release_apk_url;
	}



	public String getScheme_goto_page() {
		return scheme_goto_page;
	}

	public void setScheme_goto_page(String scheme_goto_page) {
		this.scheme_goto_page = scheme_goto_page;
	}	
	
	/**
	 * The receiver_* fields are plain strings with no defaults. Each one is null until it is set
	 * on its own.
	 */
	public String getReceiver_web_id() {
		return receiver_web_id;
	}

	public void setReceiver_web_id(String receiver_web_id) {
		this.receiver_web_id = receiver_web_id;
	}		
	
	public String getReceiver_web_content() {
		return receiver_web_content;
	}

	public void setReceiver_web_content(String receiver_web_content) {
		this.receiver_web_content = receiver_web_content;
	}	


	public String getReceiver_result_callback() {
		return receiver_result_callback;
	}

	public void setReceiver_result_callback(String receiver_result_callback) {
		this.receiver_result_callback = receiver_result_callback;
	}

	public String getReceiver_data_action() {
		return receiver_data_action;
	}

	public void setReceiver_data_action(String receiver_data_action) {
		this.receiver_data_action = receiver_data_action;
	}

	public String getReceiver_web_title() {
		return receiver_web_title;
	}

	public void setReceiver_web_title(String receiver_web_title) {
		this.receiver_web_title = receiver_web_title;
	}

	/**
	 * False unless set explicitly.
	 */
	public boolean isReceiver_web_titlebar_display() {
		return receiver_web_titlebar_display;
	}

	public void setReceiver_web_titlebar_display(boolean receiver_web_titlebar_display) {
		this.receiver_web_titlebar_display = receiver_web_titlebar_display;
	}
	
	/**
	 * Returned as stored, with no URL validation; null when never set.
	 */
	public String getMatomo_api() {
		return matomo_api;
	}

	public void setMatomo_api(String matomo_api) {
		this.matomo_api = matomo_api;
	}

	/**
	 * Reads as 0 when never set, so callers cannot tell an unset site id from an explicit 0.
	 */
	public int getMatomo_siteid() {
		return matomo_siteid;
	}

	public void setMatomo_siteid(int matomo_siteid) {
		this.matomo_siteid = matomo_siteid;
	}	
	
}
