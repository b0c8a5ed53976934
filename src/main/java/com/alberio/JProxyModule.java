/*
 * Routes app traffic through a proxy for two consumers, the React Native networking client and
 * WebView. setNetworkingProxy parses the URL on the calling thread, then, on the native-modules
 * queue, installs a client-builder customizer that applies the proxy to each built client.
 * setWebviewProxy takes the first route available: the androidx ProxyController override, or, on
 * KitKat and later without it, JVM proxy properties plus reflective calls to registered
 * proxy-change receivers. Both report completion through a promise, and updateEnv separately edits
 * the process environment map.
 */
package com.alberio;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.ArrayMap;
import android.util.Log;

import androidx.webkit.ProxyConfig;
import androidx.webkit.ProxyController;
import androidx.webkit.WebViewFeature;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.modules.network.NetworkingModule;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Map;

public class JProxyModule extends ReactContextBaseJavaModule {
    final static String TAG = "JProxyModule";

    private final ReactApplicationContext reactContext;

    public JProxyModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    public boolean isSupportedSync() {
        // True exactly when setWebviewProxy takes one of its first two branches and does not
        // reject with ProxyNotActivated.
        return WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE) ||
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }


    @ReactMethod
    public void setNetworkingProxy(String serverUrl, Promise promise) {
        Log.w(TAG, "Set networking proxy: " + serverUrl);
        // One-element arrays let the customizer lambda below read and update these values after
        // this method returns.
        final Proxy[] proxy = {null};
        final boolean[] firstCall = {true};
        // A null URL leaves proxy[0] null, so the customizer adds no proxy and clients use the
        // builder's default.
        if (serverUrl != null) {
            try {
                URI uri = new URI(serverUrl);

                // Only the "socks5" scheme gives a SOCKS proxy; every other scheme is treated as HTTP.
                // No scheme, no host or no port throws here and rejects below.
                proxy[0] = new Proxy(
                        uri.getScheme().equals("socks5") ? Proxy.Type.SOCKS : Proxy.Type.HTTP,
                        new InetSocketAddress(uri.getHost(), uri.getPort()));
            } catch (URISyntaxException | RuntimeException e) {
                Log.e(TAG, "Error while parsing proxy URL " + serverUrl);
                promise.reject(e);
                return;
            }
        }

        // Returns before the customizer is installed; the promise resolves only once the queued
        // task has run.
        reactContext.runOnNativeModulesQueueThread(() -> {
            NetworkingModule.setCustomClientBuilder(builder -> {
                Log.w(TAG, "Applying networking proxy via custom client builder, firstCall=" + firstCall[0]);
                // Only the first build through this customizer evicts the pooled connections, so
                // connections opened before the change are not reused. Later builds skip the
                // eviction.
                if (firstCall[0]) {
                    builder.build().connectionPool().evictAll();
                    firstCall[0] = false;
                }
                if (proxy[0] != null) {
                    builder.proxy(proxy[0]);
                }
            });
            promise.resolve(null);
        });
    }

    @ReactMethod
    public void setWebviewProxy(String proxyUrl, Promise promise) {
        try {
            if (WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE)) {
                // Null clears any override. The executor lambda resolves the promise when the
                // controller dispatches the empty completion listener; it does not run that
                // listener.
                if (proxyUrl == null) {
                    reactContext.runOnUiQueueThread(() -> {
                        ProxyController.getInstance().clearProxyOverride(
                                runnable -> promise.resolve(null),
                                () -> {
                                }
                        );
                    });
                } else {
                    ProxyConfig.Builder builder = new ProxyConfig.Builder();
                    // "DIRECT" adds a direct-connection rule. Any other string goes to
                    // addProxyRule unparsed, and a rule it rejects throws into the Throwable
                    // handler.
                    if (proxyUrl.equals("DIRECT")) {
                        builder.addDirect();
                    } else {
                        builder.addProxyRule(proxyUrl);
                    }
                    final ProxyConfig config = builder.build();

                    // ProxyController calls are posted to the UI queue thread, while the config is
                    // built on the calling thread.
                    reactContext.runOnUiQueueThread(() -> {
                        ProxyController.getInstance().setProxyOverride(
                                config,
                                runnable -> promise.resolve(null),
                                () -> {
                                }
                        );
                    });
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // On this route the promise resolves right after the properties and receivers are
                // updated, with no callback.
                if (proxyUrl == null) {
                    resetKitKatWebViewProxy();
                } else {
                    URL url = new URL(proxyUrl);
                    setKitKatWebViewProxy(url.getHost(), url.getPort() == -1 ? url.getDefaultPort() : url.getPort());
                }
                promise.resolve(null);
            }  else {
                // Reached only below KitKat without the override feature, matching a false from
                // isSupportedSync.
                promise.reject("ProxyNotActivated", "Proxy not supported on this android version");
            }
        } catch (Throwable e) {
            Log.e(TAG, "Failed setting proxy: " + e.getMessage(), e);
            promise.reject(e);
        }
    }

    private void resetKitKatWebViewProxy() throws Throwable {
        // An empty host and port 0 clear the proxy properties; port 0 is written as an empty
        // string.
        setKitKatWebViewProxy("", 0);
    }

    // Sets the system proxy properties and notifies the registered ProxyChangeListener receivers via reflection.
    @SuppressLint({"DiscouragedPrivateApi", "PrivateApi"})
    private void setKitKatWebViewProxy(String host, Integer port) throws Throwable {
        // Both the http and https properties get the same host and port.
        System.setProperty("http.proxyHost", host);
        System.setProperty("http.proxyPort", port == 0 ? "" : port.toString());
        System.setProperty("https.proxyHost", host);
        System.setProperty("https.proxyPort", port == 0 ? "" : port.toString());

        // Reaches the application's LoadedApk through its private field to find the broadcast
        // receivers registered in this process.
        Class applicationClass = Class.forName("android.app.Application");
        Field mLoadedApkField = applicationClass.getDeclaredField("mLoadedApk");
        mLoadedApkField.setAccessible(true);
        Object loadedApk = mLoadedApkField.get(reactContext.getApplicationContext());

        Class loadedApkClass = Class.forName("android.app.LoadedApk");
        Field mReceiversField = loadedApkClass.getDeclaredField("mReceivers");
        mReceiversField.setAccessible(true);
        // Each value is itself a map whose keys are receiver objects; a null receiver map skips
        // the notification step.
        ArrayMap receivers = (ArrayMap) mReceiversField.get(loadedApk);
        if (receivers != null) {
            for (Object record : receivers.values()) {
                for (Object innerRecord : ((ArrayMap) record).keySet()) {
                    Class innerClass = innerRecord.getClass();
                    // Matches receivers by a substring of their class name, then calls onReceive
                    // directly with a PROXY_CHANGE intent so they reread the properties set above.
                    if (innerClass.getName().contains("ProxyChangeListener")) {
                        Method onReceiveMethod = innerClass.getDeclaredMethod("onReceive", Context.class, Intent.class);
                        Intent intent = new Intent("android.intent.action.PROXY_CHANGE");

                        onReceiveMethod.invoke(innerRecord, reactContext.getApplicationContext(), intent);
                    }
                }
            }
        }
    }

    // Writes into the backing map of the unmodifiable environment map via reflection.
    @ReactMethod
    public static void updateEnv(String key, String value) throws ReflectiveOperationException {
        // A key that already exists is overwritten, since put replaces its value.
        Map<String, String> env = System.getenv();
        Class<?> cl = env.getClass();
        Field field = cl.getDeclaredField("m");
        field.setAccessible(true);
        Map<String, String> writableEnv = (Map<String, String>) field.get(env);
        writableEnv.put(key, value);
    }

    @Override
    public String getName() {
        return "JProxy";
    }
}
