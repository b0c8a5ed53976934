/*
 * Drives several native modules through their @ReactMethods and checks their effects:
 * AppSignatureModule's SHA-256 fingerprints of the package signatures, JDNSModule's DNS-over-HTTPS
 * resolver for React Native's HTTP client, JProxyModule's proxy for those requests and for the
 * WebView, and errors for malformed input. A MockWebServer plays the DNS server or the proxy.
 * requestClient rebuilds the OkHttpClient the way NetworkingModule does, so the hook a module
 * installs can be checked.
 */
package com.alberio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.util.Base64;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.queue.ReactQueueConfigurationImpl;
import com.facebook.react.bridge.queue.ReactQueueConfigurationSpec;
import com.facebook.react.modules.network.NetworkingModule;
import com.facebook.react.modules.network.OkHttpClientProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;

import okhttp3.Dns;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
public class ModulesTest {
	private Application app;
	private ReactApplicationContext context;
	private final MockWebServer server = new MockWebServer();

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		context = new ReactApplicationContext(app);
		// Gives the context its message queue threads, which the modules may run work on; an
		// exception raised there is rethrown as a RuntimeException.
		context.initializeMessageQueueThreads(ReactQueueConfigurationImpl.create(
				ReactQueueConfigurationSpec.createDefault(), e -> { throw new RuntimeException(e); }));
	}

	@After
	public void tearDown() throws Exception {
		server.shutdown();
		// The custom client builder is static in NetworkingModule, so it is cleared after each
		// test to keep one test's DNS or proxy out of the next.
		NetworkingModule.setCustomClientBuilder(null);
	}

	/** The client for one request, built as NetworkingModule builds it. */
	private static OkHttpClient requestClient() throws Exception {
		// Starts from React Native's default client, then applies whatever CustomClientBuilder a
		// module installed; NetworkingModule keeps it in a private static field, hence the
		// reflection.
		OkHttpClient.Builder builder = OkHttpClientProvider.createClient().newBuilder();
		Field field = NetworkingModule.class.getDeclaredField("customClientBuilder");
		field.setAccessible(true);
		NetworkingModule.CustomClientBuilder custom = (NetworkingModule.CustomClientBuilder) field.get(null);
		if (custom != null) {
			custom.apply(builder);
		}
		return builder.build();
	}

	@Test
	public void appSignatureIsTheSha256OfEachSignature() throws Exception {
		// 0xff is a negative byte in Java, which %02x still prints as ff.
		byte[] first = {1, 2, 3, (byte) 0xff};
		byte[] second = "second".getBytes();
		PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
		info.signatures = new Signature[]{new Signature(first), new Signature(second)};
		AppSignatureModule module = new AppSignatureModule(context);

		JsPromise signature = new JsPromise();
		module.getAppSignature(signature.promise);
		// Each fingerprint is a comma followed by 64 lowercase hex digits, joined in signature
		// order, so the expected string is ",<hash of first>,<hash of second>", starting with a
		// comma.
		String expected = "";
		for (byte[] bytes : Arrays.asList(first, second)) {
			StringBuilder hex = new StringBuilder(",");
			for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) {
				hex.append(String.format("%02x", b));
			}
			expected += hex;
		}
		assertEquals(expected, signature.resolved());

		// With the package gone, the lookup of its info fails, and the module rejects with the
		// code NameNotFound.
		shadowOf(app.getPackageManager()).removePackage(app.getPackageName());
		JsPromise unknown = new JsPromise();
		module.getAppSignature(unknown.promise);
		assertEquals("NameNotFound", unknown.rejected());
	}

	/** A DNS message answering the query with 127.0.0.1 for A and with nothing for AAAA. */
	private static MockResponse dnsAnswer(RecordedRequest request) {
		// The query arrives base64url-encoded in the dns parameter of a GET, as DNS-over-HTTPS
		// sends it.
		byte[] query = Base64.decode(request.getRequestUrl().queryParameter("dns"), Base64.URL_SAFE);
		// The query ends with QTYPE and QCLASS, two bytes each, so the third byte from the end is
		// QTYPE's low byte: 1 for A, 28 for AAAA.
		boolean typeA = query[query.length - 3] == 1;
		// The 16 extra bytes hold the one answer record: 2 for the name pointer, 2 type, 2 class,
		// 4 TTL, 2 length and 4 address.
		ByteBuffer answer = ByteBuffer.allocate(query.length + 16);
		// Copies the query ID, sets flags 0x8180 (response, recursion desired and available, no
		// error), one question, one answer only for A, and zero authority and additional counts,
		// then copies the question from byte 12 on.
		answer.put(query, 0, 2).putShort((short) 0x8180).putShort((short) 1).putShort((short) (typeA ? 1 : 0))
				.putInt(0).put(query, 12, query.length - 12);
		if (typeA) {
			// 0xc00c points back to offset 12, the question's name; then come type A, class IN, a
			// 60-second TTL and a 4-byte address.
			answer.putShort((short) 0xc00c).putShort((short) 1).putShort((short) 1).putInt(60).putShort((short) 4)
					.put(new byte[]{127, 0, 0, 1});
		}
		return new MockResponse().setHeader("Content-Type", "application/dns-message")
				.setBody(new Buffer().write(Arrays.copyOf(answer.array(), answer.position())));
	}

	@Test
	public void dnsServerResolvesForReactNativesClient() throws Exception {
		// Every request, A or AAAA, is answered by dnsAnswer.
		server.setDispatcher(new okhttp3.mockwebserver.Dispatcher() {
			@Override
			public MockResponse dispatch(RecordedRequest request) {
				return dnsAnswer(request);
			}
		});
		JDNSModule module = new JDNSModule(context);
		JsPromise set = new JsPromise();
		module.setDNSServer(server.url("/dns-query").toString(), set.promise);
		set.resolved();

		assertEquals(Collections.singletonList(InetAddress.getByName("127.0.0.1")), requestClient().dns().lookup("alberio.example.com"));
		assertTrue(server.takeRequest().getPath().startsWith("/dns-query?dns="));

		JsPromise reset = new JsPromise();
		// null turns the custom resolver off, leaving OkHttp's system DNS.
		module.setDNSServer(null, reset.promise);
		reset.resolved();
		assertEquals(Dns.SYSTEM, requestClient().dns());

		JsPromise malformed = new JsPromise();
		module.setDNSServer("not a url", malformed.promise);
		// The exception itself comes back as reject's first argument.
		assertTrue(malformed.rejected() instanceof IllegalArgumentException);
	}

	@Test
	public void networkingProxyCarriesReactNativesRequests() throws Exception {
		server.enqueue(new MockResponse().setBody("from the proxy"));
		JProxyModule module = new JProxyModule(context);
		JsPromise set = new JsPromise();
		module.setNetworkingProxy("http://127.0.0.1:" + server.getPort(), set.promise);
		set.resolved();

		// alberio.invalid can't resolve, so the body can only come from the proxy, which gets the
		// absolute URL in its request line, as HTTP proxies do.
		try (Response response = requestClient().newCall(new Request.Builder().url("http://alberio.invalid/page").build()).execute()) {
			assertEquals("from the proxy", response.body().string());
		}
		assertEquals("GET http://alberio.invalid/page HTTP/1.1", server.takeRequest().getRequestLine());

		JsPromise socks = new JsPromise();
		module.setNetworkingProxy("socks5://127.0.0.1:1080", socks.promise);
		socks.resolved();
		// A socks5 scheme gives a SOCKS proxy; nothing connects, so no server has to listen on
		// 1080.
		assertEquals(Proxy.Type.SOCKS, requestClient().proxy().type());

		JsPromise clear = new JsPromise();
		module.setNetworkingProxy(null, clear.promise);
		clear.resolved();
		assertNull(requestClient().proxy());

		JsPromise malformed = new JsPromise();
		module.setNetworkingProxy("http://bad host:1", malformed.promise);
		// A space in the host fails URI parsing, while a missing port gives an
		// IllegalArgumentException.
		assertTrue(malformed.rejected() instanceof URISyntaxException);

		JsPromise noPort = new JsPromise();
		module.setNetworkingProxy("http://127.0.0.1", noPort.promise);
		assertTrue(noPort.rejected() instanceof IllegalArgumentException);
	}

	@Test
	public void webviewProxyFallsBackToTheProxyProperties() throws Exception {
		JProxyModule module = new JProxyModule(context);
		// The test name and assertions show setWebviewProxy then falling back to the JVM's http
		// and https proxy properties.
		assertTrue(module.isSupportedSync());

		JsPromise set = new JsPromise();
		module.setWebviewProxy("http://127.0.0.1:3128", set.promise);
		set.resolved();
		for (String scheme : Arrays.asList("http", "https")) {
			assertEquals("127.0.0.1", System.getProperty(scheme + ".proxyHost"));
			assertEquals("3128", System.getProperty(scheme + ".proxyPort"));
		}

		JsPromise clear = new JsPromise();
		module.setWebviewProxy(null, clear.promise);
		clear.resolved();
		// Clearing sets the properties to empty strings instead of removing them.
		assertEquals("", System.getProperty("http.proxyHost"));
		assertEquals("", System.getProperty("https.proxyPort"));

		// updateEnv changes what System.getenv returns in this process, whose map Java otherwise
		// keeps unmodifiable.
		JProxyModule.updateEnv("ALBERIO_PROXY", "127.0.0.1:3128");
		assertEquals("127.0.0.1:3128", System.getenv("ALBERIO_PROXY"));
	}
}
