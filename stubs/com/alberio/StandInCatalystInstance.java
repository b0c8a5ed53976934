package com.alberio;

import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.queue.ReactQueueConfiguration;
import com.facebook.react.bridge.queue.ReactQueueConfigurationImpl;
import com.facebook.react.bridge.queue.ReactQueueConfigurationSpec;
import com.facebook.react.uimanager.events.RCTEventEmitter;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for React Native's CatalystInstance, the JS side, which needs React Native's native
 * library: it hands out React Native's real queue configuration, and the RCTEventEmitter that
 * getJSModule gives records each receiveEvent(viewId, name, map). Other calls answer false or null.
 */
public class StandInCatalystInstance {
	/** Each event as {viewId, name, map}, in the order sent. */
	public final List<Object[]> events = Collections.synchronizedList(new ArrayList<>());

	private final ReactQueueConfiguration queues = ReactQueueConfigurationImpl.create(
			ReactQueueConfigurationSpec.createDefault(), e -> { throw new RuntimeException(e); });

	private final RCTEventEmitter emitter = (RCTEventEmitter) Proxy.newProxyInstance(RCTEventEmitter.class.getClassLoader(),
			new Class<?>[]{RCTEventEmitter.class}, (proxy, method, args) -> {
				if (method.getName().equals("receiveEvent")) {
					events.add(args);
				}
				return null;
			});

	public final CatalystInstance instance = (CatalystInstance) Proxy.newProxyInstance(CatalystInstance.class.getClassLoader(),
			new Class<?>[]{CatalystInstance.class}, (proxy, method, args) -> {
				switch (method.getName()) {
					case "getReactQueueConfiguration":
						return queues;
					case "getJSModule":
						// Any module other than RCTEventEmitter gives null in this stub, unlike
						// React Native's CatalystInstanceImpl, which hands back a proxy for any
						// JavaScriptModule interface asked for.
						return args[0] == RCTEventEmitter.class ? emitter : null;
					default:
						return method.getReturnType() == boolean.class ? false : null;
				}
			});
}
