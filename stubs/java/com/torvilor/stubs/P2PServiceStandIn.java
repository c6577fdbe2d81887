package com.torvilor.stubs;

import com.torvilor.remote.P2PService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.util.ReflectionHelpers.callInstanceMethod;

/**
 * Stand-in for the native peer-to-peer library ("gnustl_shared", "adapter") behind P2PService's
 * native methods: a plain sign-in stand-in, not the maker's network. It accepts only the account of
 * the settings remote.account.user and remote.account.password, and its devices are those of
 * remote.devices. It answers through P2PService's own private callbacks.
 */
@Implements(P2PService.class)
public class P2PServiceStandIn {
	@RealObject
	private P2PService realService;

	private List<String> mDevices;

	@Implementation
	protected void initialize() {
		mDevices = new ArrayList<String>(StandInSettings.devices().keySet());
	}

	@Implementation
	protected void login(String user, String password) {
		if (user.equals(StandInSettings.get("remote.account.user"))
				&& password.equals(StandInSettings.get("remote.account.password"))) {
			callInstanceMethod(realService, "onInitialized", ClassParameter.from(boolean.class, true));
		} else {
			callInstanceMethod(realService, "onUnitialized", ClassParameter.from(boolean.class, false),
					ClassParameter.from(String.class, "Sign-in refused: unknown user or wrong password"));
		}
	}

	@Implementation
	protected void disconnect() {
		callInstanceMethod(realService, "onShutdown");
		callInstanceMethod(realService, "onUnitialized", ClassParameter.from(boolean.class, true),
				ClassParameter.from(String.class, null));
	}

	@Implementation
	protected void leaveDevice(String deviceName) {
		mDevices.remove(deviceName);
		callInstanceMethod(realService, "onDisconnectedFromPeer", ClassParameter.from(String.class, deviceName));
	}

	@Implementation
	protected String[] getListOfDevices() {
		return mDevices.toArray(new String[0]);
	}
}
