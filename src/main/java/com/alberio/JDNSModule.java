/*
 * Lets JavaScript switch the React Native HTTP client between the default resolver and
 * DNS-over-HTTPS. setDNSServer builds a DnsOverHttps resolver for the given server URL and passes
 * NetworkingModule a customizer that installs it on the client builder. A null URL passes an empty
 * customizer instead. The single bootstrapClient, built once in the constructor, carries the DNS
 * queries themselves. JProxyModule hands its proxy customizer to the same setter.
 */
package com.alberio;

import android.util.Log;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.modules.network.NetworkingModule;

import java.util.Arrays;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.dnsoverhttps.DnsOverHttps;

public class JDNSModule extends ReactContextBaseJavaModule {
    final static String TAG = "JDNSModule";

    private final ReactApplicationContext reactContext;
    /**
     * Sends the DoH queries; it has no custom dns, so the DoH server's own host name goes through
     * the default resolver.
     */
    private final OkHttpClient bootstrapClient;


    public JDNSModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
        this.bootstrapClient = new OkHttpClient.Builder()
                .protocols(Arrays.asList(Protocol.HTTP_2, Protocol.HTTP_1_1))
                .build();
    }



    @ReactMethod
    public void setDNSServer(String serverUrl, Promise promise) {
        try {
            if (serverUrl == null) {
                Log.i(TAG, "Resetting DNS server");
                // An empty customizer leaves each client builder with its default DNS.
                NetworkingModule.setCustomClientBuilder(builder -> {
                });
            } else {
                Log.i(TAG, "Setting DNS server to " + serverUrl);
                // A malformed URL throws here; the Throwable handler below logs it and rejects the
                // promise.
                HttpUrl dnsUrl = HttpUrl.get(serverUrl);
                // Asks for AAAA as well as A records, and resolves only public addresses through
                // the DoH server.
                final DnsOverHttps dns = new DnsOverHttps.Builder()
                        .client(bootstrapClient)
                        .url(dnsUrl)
                        .includeIPv6(true)
                        .resolvePrivateAddresses(false)
                        .resolvePublicAddresses(true)
                        .build();

                NetworkingModule.setCustomClientBuilder(builder ->
                        builder.dns(dns));
            }
            promise.resolve(null);
        } catch (Throwable e) {
            Log.e(TAG, "Error setting DNS server: " + e, e);
            promise.reject(e);
        }
    }

    @Override
    public String getName() {
        return "JDNS";
    }
}
