/*
 * Builds and maintains the app's XMPP TCP connection. create sets up a TLS configuration whose
 * server certificate check goes to ApiClient, builds the connection, registers the app's stanza
 * providers, managers and listeners on it, and then stores the credentials. connect runs under a
 * fair lock: it sets up automatic reconnection and pinging, then connects and logs in, and a
 * failed ping or a failed reconnection calls connect again. Each authentication reaches
 * syncAfterLogin through the one cached connection listener; that sends the own presence with a
 * vCard version tag and attaches the roster, call, group chat, history and step club managers. A
 * presence listener compares version tags from the account's other resources with stored
 * preferences and reloads the own vCard when they differ.
 */
package com.cylevel.youchat.xmpp;

import android.os.Build;
import android.util.Log;

import com.cylevel.youchat.App;
import com.cylevel.youchat.ServiceLocator;
import com.cylevel.youchat.api.http.ApiClient;
import com.cylevel.youchat.api.calls.signaling.CallManager;
import com.cylevel.youchat.api.xmpp.packet.extension.ApiXmppProviderRegistrar;
import com.cylevel.youchat.api.xmpp.extensions.registry.ApiXmppRegistrar;
import com.cylevel.youchat.api.vcard.VCardVersionExtension;
import com.cylevel.youchat.chat.ArchivedElement;
import com.cylevel.youchat.chat.forward.extensions.FileExtension;
import com.cylevel.youchat.chat.send.extensions.DeleteExtension;
import com.cylevel.youchat.chat.send.extensions.SelfDisplayExtension;
import com.cylevel.youchat.chat.sync.ChatHistoryProvider;
import com.cylevel.youchat.roster.manager.RosterHolder;
import com.cylevel.youchat.groupcall.data.xmpp.AcceptExtension;
import com.cylevel.youchat.groupcall.data.xmpp.GroupCallDeclineExtension;
import com.cylevel.youchat.groupcall.data.xmpp.InviteExtension;
import com.cylevel.youchat.groupcall.data.xmpp.GroupCallProposeExtension;
import com.cylevel.youchat.groupcall.session.GroupCallProvider;
import com.cylevel.youchat.messenger.data.stanzaFactory.TextStanza;
import com.cylevel.youchat.message.Attachment;
import com.cylevel.youchat.muc.repository.remote.ArchivedExtension;
import com.cylevel.youchat.muc.repository.remote.ConferenceInviteExtension;
import com.cylevel.youchat.muc.repository.remote.LangTextExtension;
import com.cylevel.youchat.muc.repository.remote.MucHeadlineExtension;
import com.cylevel.youchat.muc.repository.remote.MucIqRegistrar;
import com.cylevel.youchat.muc.repository.remote.MucXmppManager;
import com.cylevel.youchat.muc.repository.remote.MucXmppRegistrar;
import com.cylevel.youchat.callback.subscription.SubscriptionPresenceManager;
import com.cylevel.youchat.privacy.PrivacyProvider;
import com.cylevel.youchat.realm.util.RealmUtil;
import com.cylevel.youchat.reviver.ReviveSchedulerProvider;
import com.cylevel.youchat.stepclub.StepClubDependencies;
import com.cylevel.youchat.stepclub.model.net.StepClubExtension;
import com.cylevel.youchat.util.AppPreferences;
import com.cylevel.youchat.util.CardVersion;
import com.cylevel.youchat.util.ProfileCardSync;

import io.realm.Realm;
import io.realm.RealmQuery;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.jivesoftware.smack.AbstractConnectionListener;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ReconnectionManager;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.compression.Java7ZlibInputOutputStream;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.FromMatchesFilter;
import org.jivesoftware.smack.filter.PresenceTypeFilter;
import org.jivesoftware.smack.filter.StanzaExtensionFilter;
import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.sasl.SASLErrorException;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.carbons.CarbonManager;
import org.jivesoftware.smackx.carbons.provider.CarbonManagerProvider;
import org.jivesoftware.smackx.disco.ServiceDiscoveryManager;
import org.jivesoftware.smackx.ping.PingFailedListener;
import org.jivesoftware.smackx.ping.PingManager;
import org.jivesoftware.smackx.ping.android.ServerPingWithAlarmManager;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.jxmpp.util.XmppStringUtils;

public class XmppConnectionManager {
	private static final String TAG = "b";
	
	/**
	 * Created once in create and reused by every connect and reconnect; the managers and listeners
	 * below are bound to this instance.
	 */
	private XMPPTCPConnection connection;

	/**
	 * Credentials from the first getManager call; they are passed unchanged to login on each
	 * connect.
	 */
	private String username;
	private String password;

	private AbstractConnectionListener connectionListener;

	/**
	 * Fair, so threads waiting in connect get it in arrival order; reentrant, so a connect nested
	 * on the same thread does not block itself.
	 */
	private volatile ReentrantLock loginLock = new ReentrantLock(true);

	/**
	 * Kept so the next connect can unregister it before it registers a new one, which leaves one
	 * ping listener at a time.
	 */
	private PingFailedListener pingFailedListener;

	/**
	 * Private, so instances come only from create.
	 */
	private XmppConnectionManager() {

	}

	/**
	 * Nothing goes over the network here; the connection is built and its features registered, and
	 * the first connect and login happen in connect.
	 */
	static XmppConnectionManager create(String userName, String password) {
		XmppConnectionManager connectionManager = new XmppConnectionManager();
		connectionManager.connection = connectionManager.createConnection(connectionManager.buildConfiguration());
		connectionManager.username = userName;
		connectionManager.password = password;
		return connectionManager;
	}

	private XMPPTCPConnection createConnection(XMPPTCPConnectionConfiguration connectionConfiguration) {
		XMPPTCPConnection connection = new XMPPTCPConnection(connectionConfiguration);
		// FromMode UNCHANGED leaves each outgoing stanza's from attribute as the sender set it;
		// with stream management and resumption off, a dropped stream ends in a fresh login, which
		// fires authenticated again.
		connection.setFromMode(XMPPConnection.FromMode.UNCHANGED);
		connection.setUseStreamManagement(false);
		connection.setUseStreamManagementResumption(false);
		registerFeatures(connection);
		return connection;
	}

	/**
	 * Acts only on a SASLErrorException whose condition reads not-authorized or bad-auth, ignoring
	 * case: it marks the account as logged in on another device and calls onInvalidCertificate.
	 * Any other exception has no effect.
	 */
	private void handleSaslError(Exception e) {
		if (e instanceof SASLErrorException) {
			String errremsg = ((SASLErrorException) e).getSASLFailure().getSASLErrorString();
			if (errremsg.equalsIgnoreCase("not-authorized") || errremsg.equalsIgnoreCase("bad-auth")) {
				AppPreferences.getInstance().setLoginAnotherDevice(true);
				onInvalidCertificate();
			}
		}
	}

	private void addPresenceListener(XMPPConnection connection) {

		StanzaListener packetListener = new StanzaListener() {
			@Override
			public void processPacket(Stanza packet) {
				// The filter below admits only presences, so this cast holds.
				Presence presence = (Presence) packet;
				// vcard from self
				if (XmppStringUtils.parseResource(presence.getFrom()).equals(
						AppPreferences.getInstance().getServiceResource())) {
					// Presences from this device's own resource are skipped, so the client does
					// not react to its own broadcast.
					return;
				}

				VCardVersionExtension vCard = VCardVersionExtension.fromPresence(presence);

				// If no VCardVersionExtension can be read, the default tag is used so the version comparison
				// below still runs.
				String fromPresenceVersionStr = vCard != null ? vCard.getVersion() : CardVersion.defaultVersionTag();
				CardVersion.VersionTag fromPresenceVersion = CardVersion.parseVersion(fromPresenceVersionStr);
				AppPreferences appPreferences = AppPreferences.getInstance();
				// Example: with stored status version 3, an incoming version 5 that carries status
				// text saves that text and 5; an incoming version of 3 or lower, or a presence
				// with no status, leaves both unchanged.
				if (fromPresenceVersion.getVersion() > appPreferences.getProfileStatusVersion()) {
					if (presence.getStatus() != null) {
						appPreferences.setProfileStatus(presence.getStatus());
						appPreferences.setProfileStatusVersion(fromPresenceVersion.getVersion());
						appPreferences.saveAll();
					}

				}

				Attachment ownCard = RealmUtil.getSelfAttachment();

				// If the incoming tag holds the same checksum as the stored own card, the local
				// card is current and no vCard request is made.
				if (ownCard != null && fromPresenceVersion.getTag().equals(ownCard.getChecksum())) {
					return;
				}

				VCard card = null;
				try {
					// loadVCard with no JID fetches the own card; a failure is printed and leaves
					// card null, so nothing is saved.
					card = VCardManager.getInstanceFor(getConnection()).loadVCard();
				} catch (Exception e1) {
					e1.printStackTrace();
				}

				if (card != null) {
					ProfileCardSync.saveCard(card, null);
					ProfileCardSync.requestAvatar(card);
				}
			}
		};

		// Admits available presences carrying the vcard element in the urn:yc:vcard:data namespace
		// whose sender matches the user key as a bare JID, that is, the same account on any
		// resource.
		StanzaFilter filter = new AndFilter(
				PresenceTypeFilter.AVAILABLE,
				new StanzaExtensionFilter("vcard", "urn:yc:vcard:data"),
				new FromMatchesFilter(AppPreferences.getInstance().getUserKey(), true));
		// Async, so the blocking loadVCard inside the listener runs off the thread that reads
		// stanzas.
		connection.addAsyncStanzaListener(packetListener, filter);
	}

	private void configureReconnection(XMPPTCPConnection connection) {
		ReconnectionManager reconnectionManager = ReconnectionManager.getInstanceFor(connection);
		// A fixed 8-second delay between reconnection attempts rather than a growing one.
		reconnectionManager.setFixedDelay(8);
		reconnectionManager.enableAutomaticReconnection();
	}

	private boolean isReconnectEnabled(XMPPTCPConnection connection) {
		ReconnectionManager reconnectionManager = ReconnectionManager.getInstanceFor(connection);
		return reconnectionManager.isAutomaticReconnectEnabled();
	}

	/**
	 * Provider registrations go into Smack's static ProviderManager and so hold for every
	 * connection; the calls that take connection bind managers and listeners to this one.
	 */
	private void registerFeatures(XMPPTCPConnection connection) {
		connection.setFromMode(XMPPConnection.FromMode.UNCHANGED);
		connection.setUseStreamManagement(false);
		connection.setUseStreamManagementResumption(false);

		ApiXmppRegistrar.register();

		VCardVersionExtension.registerProvider();

		ApiXmppProviderRegistrar.register();

		ArchivedExtension.registerProvider();
		ArchivedElement.registerProvider();

		SelfDisplayExtension.registerProvider();
		TextStanza.registerProvider();
		MucXmppRegistrar.registerProvider();
		MucIqRegistrar.registerProvider();
		LangTextExtension.register();
		MucHeadlineExtension.registerProvider();
		StepClubExtension.register();
		DeleteExtension.registerProvider();

		FileExtension.registerProvider();

		// Parses conference invitations sent as x elements in the jabber:x:conference namespace.
		ProviderManager.addExtensionProvider("x", "jabber:x:conference", new ConferenceInviteExtension.ConferenceInviteProvider());

		GroupCallProposeExtension.registerProvider();
		AcceptExtension.registerProvider();
		GroupCallDeclineExtension.registerProvider();
		// Fully qualified because the imported DeleteExtension is the chat one; this is the group
		// call one.
		com.cylevel.youchat.groupcall.data.xmpp.DeleteExtension.registerProvider();
		InviteExtension.registerProvider();

		// Provider for carbon copies in urn:xmpp:carbons:2; syncAfterLogin asks the server to
		// start sending them with enableCarbons.
		ProviderManager.addExtensionProvider("received", "urn:xmpp:carbons:2", new CarbonManagerProvider());
		SubscriptionPresenceManager.getInstanceFor(connection);
		ServiceDiscoveryManager discoveryManager = ServiceDiscoveryManager.getInstanceFor(connection);
		// Announced through service discovery, so the server and peers see these features for this
		// client.
		discoveryManager.addFeature("ch:storage+notify");
		discoveryManager.addFeature("ch:sync+notify");
		// connect later disables this and turns it back on with the fixed delay.
		ReconnectionManager.getInstanceFor(connection).enableAutomaticReconnection();
		VCardManager.getInstanceFor(connection);

		Roster roster = Roster.getInstanceFor(connection);
		// The roster is not fetched at login, and subscription requests are neither accepted nor
		// rejected automatically; RosterHolder's manager attaches after login.
		roster.setRosterLoadedAtLogin(false);
		roster.setSubscriptionMode(Roster.SubscriptionMode.manual);

		PrivacyProvider.provideDataSource().connect(connection);

		// register group call signaling
		GroupCallProvider.getSignalingClientHolder().setConnection(connection);
		GroupCallProvider.getSignalingClientHolder().setRepository(GroupCallProvider.getCallRepository());

		// Registered before the first login, so version presences are handled from the moment the
		// stream is up.
		addPresenceListener(connection);

		ServiceLocator.getChatService().getSession().attachConnection(connection);
	}

	private void attachConnectionListener(XMPPTCPConnection connection) {
		// If login has already happened, the authenticated callback has already gone by, so the
		// sync runs directly.
		if (connection.isAuthenticated()) {
			syncAfterLogin();
		}
		// getConnectionListener returns one cached instance, so removing it first keeps repeated
		// connects from registering it twice.
		connection.removeConnectionListener(getConnectionListener());
		connection.addConnectionListener(getConnectionListener());
	}

	private XMPPTCPConnectionConfiguration buildConfiguration() {
		String jid = AppPreferences.getInstance().getUserName()+ "@youchat";

		// 30000 ms, that is 30 seconds, is Smack's global wait for every reply, which covers
		// loadVCard and the login steps.
		SmackConfiguration.setDefaultPacketReplyTimeout(30000);

		// The zlib handler uses the Java 7 Deflater flush modes, which Android provides from
		// KitKat on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			SmackConfiguration.addCompressionHandler(new Java7ZlibInputOutputStream());
		}

		// TLS is required and uses createSslContext; setSendPresence(false) keeps login from
		// sending a presence, because sendPresence sends one with the vCard version tag once
		// authenticated.
		XMPPTCPConnectionConfiguration connectionConfiguration = XMPPTCPConnectionConfiguration.builder()
				.setHost("im.messenger.example")
				.setPort(5222)
				.setServiceName("youchat")
				.setResource(AppPreferences.getInstance().getServiceResource())
				.setLegacySessionDisabled(false)
				.setSecurityMode(ConnectionConfiguration.SecurityMode.required)
				.setCustomSSLContext(createSslContext())
				.setHostnameVerifier(new HostnameVerifier() {
					@Override
					public boolean verify(String hostname, SSLSession session) {
						// The match is on the name string alone, against the same name set as the
						// service name above.
						return hostname.equals("youchat");
					}
				})
				.setCompressionEnabled(true)
				.setSendPresence(false)
				.setDebuggerEnabled(false)
				.build();

		return connectionConfiguration;
	}

	private SSLContext createSslContext() {
		SSLContext sslContext = null;

		try {
			sslContext = SSLContext.getInstance("TLS");

			sslContext.init(null, new TrustManager[]{new X509TrustManager() {

				@Override
				public void checkClientTrusted(X509Certificate[] xcs, String string) {
				}

				@Override
				public void checkServerTrusted(X509Certificate[] xcs, String string) throws CertificateException {
					// The chain must pass ApiClient's certificate check for the server host. If it
					// is rejected, a warning is logged, onInvalidCertificate is called and a
					// CertificateException is thrown, which fails the TLS handshake and with it
					// the connect.
					Log.d(TAG, string + xcs);

					// the server chain is checked against the certificates known to the api client
					try {
						ApiClient.getInstance().verifyCertificates("im.messenger.example", Arrays.asList(xcs));
					} catch (SSLPeerUnverifiedException e) {
						Log.w(TAG, "WARNING: INVALID SERVER CERTIFICATES");
						onInvalidCertificate();
						throw new CertificateException(e);
					}
				}

				@Override
				public X509Certificate[] getAcceptedIssuers() {
					return new X509Certificate[0];
				}
			}}, null);
		} catch (NoSuchAlgorithmException | KeyManagementException e) {
			// The error is logged and whatever was assigned is returned: null if getInstance
			// itself failed.
			Log.e(TAG, "Ssl check failed", e);
		}

		return sslContext;
	}

	/**
	 * Runs after every authentication. A vCard load or carbons request that the server refuses or
	 * leaves unanswered stops none of the other steps; any other XMPP or Smack error stops the
	 * remaining steps, and only SASL auth failures are acted on.
	 */
	private void syncAfterLogin() {
		try {
			try {
				VCardManager.getInstanceFor(connection).loadVCard();
			} catch (XMPPException.XMPPErrorException | SmackException.NoResponseException ignored) {
			}
			// Sends the available presence with the own version tag; a NotConnectedException from
			// it skips the remaining steps.
			sendPresence();
			try {
				CarbonManager.getInstanceFor(connection).enableCarbons();
			} catch (XMPPException.XMPPErrorException | SmackException.NoResponseException ignored) {
			}
			// These managers attach only after authentication, so each starts on a logged-in
			// connection.
			RosterHolder.getRosterManager().attach(connection);
			RosterHolder.getVCardManager().attach(connection);
			CallManager.setUp(connection);
			MucXmppManager.getInstanceFor(connection).clearCache();
			ChatHistoryProvider.getRepository().startSync();
			StepClubDependencies.getSyncManager(connection).connect(connection);
		} catch (XMPPException | SmackException e) {
			handleSaslError(e);
		}
	}

	public void connect() throws SmackException {

		try {
			// Waits at most 30 seconds for the lock, then gives up with a SmackException and does
			// not connect.
			if (!loginLock.tryLock(30, TimeUnit.SECONDS)) {
				throw new SmackException("Login lock not acquired");
			}

			// Once the connection is up, connect does nothing, including when it is connected but
			// not authenticated.
			if (!connection.isConnected()) {

				try {

					// Disabling first makes the check below find reconnection off, so
					// configureReconnection applies the 8-second fixed delay and turns it back on.
					ReconnectionManager.getInstanceFor(connection).disableAutomaticReconnection();
					if (!isReconnectEnabled(connection)) {
						configureReconnection(connection);
					}

					Log.d(TAG, "Before connect");

					// Attached before connecting, so the authenticated event of the coming login
					// reaches syncAfterLogin.
					attachConnectionListener(connection);
					// Schedules server pings with Android alarms, so pings continue while the
					// device sleeps.
					ServerPingWithAlarmManager serverPingManager = ServerPingWithAlarmManager.getInstanceFor(connection);
					serverPingManager.setEnabled(true);

					PingManager pingManager = PingManager.getInstanceFor(connection);
					// 20 seconds between pings by PingManager.
					pingManager.setPingInterval(20);
					if (pingFailedListener != null) {
						pingManager.unregisterPingFailedListener(pingFailedListener);
					}
					pingFailedListener = new PingFailedListener() {
						@Override
						public void pingFailed() {

							// A failed ping drops the connection and runs connect again; any
							// exception from that retry is discarded.
							connection.disconnect();
							try {
								connect();
							} catch (SmackException e) {
							}
						}
					};
					pingManager.registerPingFailedListener(pingFailedListener);

					if (!connection.isConnected()) {
						connection.connect();
					}

					Log.d(TAG, "Connected: " + connection.isConnected());

					if (!connection.isAuthenticated()) {
						Log.d(TAG, "Before auth");

						// Uses the credentials stored by create; success fires authenticated,
						// which runs syncAfterLogin.
						connection.login(username, password);

						Log.d(TAG, "Authed: " + connection.isAuthenticated());
					}

				} catch (SmackException e) {
					// Connection-level failures schedule the revive job only for a registered
					// device, and then propagate.
					if (AppPreferences.getInstance().isDeviceRegistered()) {
						ReviveSchedulerProvider.getInstance().schedule(App.getAppContext());
					}
					throw e;
				} catch (XMPPException e) {
					// handleSaslError acts on SASL failures; every XMPPException is then rethrown
					// as a SmackException that carries only its message.
					handleSaslError(e);
					throw new SmackException(e.getMessage());
				} catch (IOException e) {
					throw new SmackException(e.getMessage());
				}
			}

		} catch (InterruptedException e) {
			// An interrupted tryLock holds nothing, so the check keeps unlock from throwing.
			if (loginLock.isHeldByCurrentThread()) {
				loginLock.unlock();
			}
			// An interrupt while waiting restores the interrupt flag and fails without connecting.
			Thread.currentThread().interrupt();
			throw new SmackException(e.getMessage());
		} finally {
			// Released only when held by this thread, so a timed-out tryLock or the unlock above
			// does not raise IllegalMonitorStateException.
			if (loginLock.isHeldByCurrentThread()) {
				loginLock.unlock();
			}
		}
	}

	public XMPPTCPConnection getConnection() {
		return connection;
	}

	AbstractConnectionListener getConnectionListener() {
		// Created once and cached, so attachConnectionListener removes the same instance it added.
		if (connectionListener == null) {
			AbstractConnectionListener conListener = new AbstractConnectionListener() {
				@Override
				public void authenticated(XMPPConnection connection, boolean resumed) {

					// Runs for the first login and for each new login after a reconnect.
					syncAfterLogin();
				}

				@Override
				public void reconnectionFailed(Exception e) {
					// When automatic reconnection gives up, connect is tried once more and its
					// failure is discarded.
					try {
						connect();
					} catch (SmackException ex) {

					}
				}
			};

			connectionListener = conListener;
		}
		return connectionListener;
	}

	/**
	 * Package-private hook, called from the server certificate check and from handleSaslError.
	 */
	void onInvalidCertificate() {
	}

	public void sendPresence() throws SmackException.NotConnectedException {
		// Nothing is sent before authentication.
		if (!getConnection().isAuthenticated()) return;

		final String status = AppPreferences.getInstance().getProfileStatus();
		final String userKey = AppPreferences.getInstance().getUserKey();
		final long profileVersion = AppPreferences.getInstance().getProfileStatusVersion();
		// An available presence with the stored status text and priority 0; the version extension
		// is added below.
		final Presence presence = new Presence(Presence.Type.available, status, 0, Presence.Mode.available);

		Realm realm = RealmUtil.getContactRealm();

		try {
			// The own card is found by the user key; its checksum together with the stored status
			// version gives the tag passed to makeTag.
			RealmQuery<Attachment> query = realm.where(Attachment.class);
			query.equalTo("username", userKey);

			Attachment attachment = query.findFirst();

			if (attachment != null) {
				String version = CardVersion.makeTag(profileVersion, attachment.getChecksum());
				presence.addExtension(new VCardVersionExtension(version));
			} else {
				try {
					// With no local card, the own vCard is fetched. A null card gives a tag from
					// the version alone; otherwise the card is saved, its listener adds the tag
					// with the saved card's checksum, and the card goes to vCard update
					// subscribers.
					VCard card = VCardManager.getInstanceFor(connection).loadVCard();
					if (card == null) {
						presence.addExtension(new VCardVersionExtension(CardVersion.versionTag(profileVersion)));
					} else {
						ProfileCardSync.saveCard(card, new ProfileCardSync.CardListener() {
							@Override
							public void onProfileReady(Attachment self) {
								String version = CardVersion.makeTag(profileVersion, self.getChecksum());
								presence.addExtension(new VCardVersionExtension(version));
							}
						});
						RosterHolder.getVCardManager().getVCardUpdates().onNext(card);
					}
				} catch (XMPPException.XMPPErrorException |
						SmackException.NoResponseException e) {
					// no presence is sent when the own card can't be loaded
					return;
				}
			}

		} finally {
			// Closed on every path, including the early return when the card cannot be loaded.
			if (realm != null) {
				realm.close();
			}
		}

		// Sent after the Realm is closed; a NotConnectedException goes to the caller.
		getConnection().sendStanza(presence);
	}
}
