/*
 * Stand-in for the DSBridge library (wendu.dsbridge), which no package registry serves: a small
 * replacement written for this project, with only the members the app calls.
 *
 * The page reaches the objects added with addJavascriptObject through one JavascriptInterface,
 * "_dsbridge":
 *   _dsbridge.call("[namespace.]method", JSON.stringify({data: arg, callback: "name"}))
 * calls the object's @JavascriptInterface method on the main thread. A method (Object) is
 * synchronous: call answers {"code":0,"data":value}. A method (Object, CompletionHandler) is
 * asynchronous: complete(value) runs window[name](value) in the page. An unknown method answers
 * {"code":-1}.
 * callHandler runs window._dsHandlerCall(id, name, argsJson) in the page, which answers with
 *   _dsbridge.returnValue(id, JSON.stringify(value))
 * and the value reaches the OnReturnValue on the main thread.
 */
package wendu.dsbridge;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.FutureTask;

public class DWebView extends WebView {
    private final Map<String, Object> javaScriptNamespaceInterfaces = new HashMap<>();
    private final Map<Integer, OnReturnValue> handlerMap = new HashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private int callID = 0;

    public DWebView(Context context) {
        super(context);
        init();
    }

    public DWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        getSettings().setJavaScriptEnabled(true);
        // Only this one interface is added, unlike the library, which also registers its own
        // internal "_dsb" namespace.
        super.addJavascriptInterface(new Bridge(), "_dsbridge");
    }

    public void addJavascriptObject(Object object, String namespace) {
        javaScriptNamespaceInterfaces.put(namespace == null ? "" : namespace, object);
    }

    public <T> void callHandler(String method, Object[] args, OnReturnValue<T> handler) {
        int id = ++callID;
        handlerMap.put(id, handler);
        JSONArray array = new JSONArray();
        for (int i = 0; args != null && i < args.length; i++) {
            array.put(JSONObject.wrap(args[i]));
        }
        // The script goes to the page at once, unlike the library, which queues handler calls
        // until the page's bridge has initialised.
        evaluate("window._dsHandlerCall(" + id + "," + JSONObject.quote(method) + ","
                + JSONObject.quote(array.toString()) + ")");
    }

    public <T> void callHandler(String method, OnReturnValue<T> handler) {
        callHandler(method, null, handler);
    }

    private void evaluate(final String script) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                evaluateJavascript(script, null);
            }
        });
    }

    private void runOnMain(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }

    private class Bridge {
        @JavascriptInterface
        public String call(String methodName, String argStr) throws Exception {
            JSONObject args = new JSONObject(argStr);
            final Object data = args.opt("data");
            final String callback = args.optString("callback", null);
            int dot = methodName.lastIndexOf('.');
            Object target = javaScriptNamespaceInterfaces.get(dot < 0 ? "" : methodName.substring(0, dot));
            final Method method = target == null ? null : findMethod(target, methodName.substring(dot + 1));
            if (method == null) {
                return "{\"code\":-1}";
            }
            final Object object = target;
            FutureTask<Object> task = new FutureTask<>(() -> {
                if (method.getParameterTypes().length == 1) {
                    return method.invoke(object, data);
                }
                method.invoke(object, data, (CompletionHandler<Object>) value -> {
                    if (callback != null) {
                        evaluate("window." + callback + "(" + toJson(value) + ")");
                    }
                });
                return null;
            });
            runOnMain(task);
            JSONObject ret = new JSONObject();
            ret.put("code", 0);
            ret.put("data", JSONObject.wrap(task.get()));
            return ret.toString();
        }

        @JavascriptInterface
        public void returnValue(final int id, String json) throws JSONException {
            final Object value = json == null ? null : new JSONTokener(json).nextValue();
            runOnMain(new Runnable() {
                @Override
                public void run() {
                    OnReturnValue handler = handlerMap.remove(id);
                    if (handler != null) {
                        handler.onValue(value == JSONObject.NULL ? null : value);
                    }
                }
            });
        }
    }

    private static String toJson(Object value) {
        return value instanceof String ? JSONObject.quote((String) value) : String.valueOf(JSONObject.wrap(value));
    }

    private static Method findMethod(Object target, String name) {
        for (Method method : target.getClass().getMethods()) {
            Class<?>[] types = method.getParameterTypes();
            if (method.getName().equals(name) && method.isAnnotationPresent(JavascriptInterface.class)
                    && (types.length == 1 || (types.length == 2 && types[1] == CompletionHandler.class))) {
                return method;
            }
        }
        return null;
    }
}
