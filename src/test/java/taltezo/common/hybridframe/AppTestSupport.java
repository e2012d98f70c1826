package taltezo.common.hybridframe;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.webkit.WebView;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import taltezo.common.hybridframe.data.DataConfig;
import taltezo.common.hybridframe.data.DefineMenuItem;
import taltezo.common.hybridframe.data.Settings;
import taltezo.common.hybridframe.view.WebviewView;

/**
 * What LauncherActivity leaves in DataConfig for MainActivity, and the page's side of the ExtCall bridge.
 */
public final class AppTestSupport {

    private AppTestSupport() {
    }

    /** The state after a launch whose settings hold the given menus (id, type, content). */
    public static void launchedWith(DefineMenuItem... menus) {
        Context context = RuntimeEnvironment.getApplication();
        DataConfig config = DataConfig.getInstance();
        config.setPref_key(context.getPackageName());
        config.setSharedPref(context.getSharedPreferences(config.getPref_key(), Context.MODE_PRIVATE));
        config.setSharedPrefForSETUP(context.getSharedPreferences(config.getPref_setup(), Context.MODE_PRIVATE));
        config.setSharedPrefForAES(context.getSharedPreferences(config.getPref_aes_key(), Context.MODE_PRIVATE));
        config.setApp_code("miceiti");
        Settings settings = new Settings();
        settings.setApp_code("miceiti");
        config.setSettings(settings);
        List<DefineMenuItem> list = new ArrayList<>();
        for (DefineMenuItem m : menus) {
            list.add(m);
        }
        settings.setDefineMenus(list);
        config.setCurrentDefineMenuItems(list);
    }

    public static DefineMenuItem menu(String id, int type, String title) {
        return new com.google.gson.Gson().fromJson("{\"id\":\"" + id + "\",\"type\":" + type + ",\"title\":\"" + title + "\"}", DefineMenuItem.class);
    }

    /** Calls a bridge method as the page's script would: window.ExtCall.name(args). */
    public static Object callBridge(WebviewView wvv, String name, Object... args) throws Exception {
        Object bridge = shadowOf(wvv.getWebView()).getJavascriptInterface("ExtCall");
        for (Method m : bridge.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                Object result = m.invoke(bridge, args);
                shadowOf(Looper.getMainLooper()).idle();
                return result;
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** The last javascript: URL the app sent to the page. */
    public static String lastSentToPage(WebviewView wvv) {
        WebView webView = wvv.getWebView();
        return shadowOf(webView).getLastLoadedUrl();
    }
}
