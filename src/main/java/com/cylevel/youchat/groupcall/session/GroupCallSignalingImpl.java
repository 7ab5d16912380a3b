/*
 * Implements CallSignaling over a MymSignalingClient. The constructor builds an OkHttp client
 * whose TLS uses the platform's default X509 trust manager, creates the signaling client,
 * reconnects it and attaches a MymPingManager. Join, publish and subscribe wait for a reply
 * through awaitResponse with a timeout argument of 5000 or 10000. ICE candidates, state changes
 * and leave are sent without waiting. If TLS setup throws, the error is logged and both fields
 * stay null.
 */
package com.cylevel.youchat.groupcall.session;

import android.support.annotation.NonNull;
import android.util.Log;

import com.cylevel.youchat.conference.MediaState;
import com.cylevel.youchat.conference.MymSignalingClient;
import com.cylevel.youchat.conference.PacketListener;
import com.cylevel.youchat.conference.MymPingManager;
import com.cylevel.youchat.groupcall.domain.contracts.CallSignaling;
import com.cylevel.youchat.videosignaling.mymrpc.AddIceCandidateRequest;
import com.cylevel.youchat.videosignaling.mymrpc.JoinMeetingRequest;
import com.cylevel.youchat.videosignaling.mymrpc.JoinMeetingResponse;
import com.cylevel.youchat.videosignaling.mymrpc.LeaveMeetingRequest;
import com.cylevel.youchat.videosignaling.mymrpc.PacketParser;
import com.cylevel.youchat.videosignaling.mymrpc.PublishMediaRequest;
import com.cylevel.youchat.videosignaling.mymrpc.SetAttendeeStateRequest;
import com.cylevel.youchat.videosignaling.mymrpc.SubscribeOnPublisherRequest;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

public class GroupCallSignalingImpl implements CallSignaling
{
	private static final String TAG = "b";
	/**
	 * Package-private signaling client; null if the constructor's TLS setup failed.
	 */
	MymSignalingClient rpc;
	/**
	 * Built on rpc; it is stopped in connect and receives the failure Runnable in post.
	 */
	private MymPingManager callRpcClient;

	public GroupCallSignalingImpl()
	{
		try
		{
			// Use the platform's default trust manager to validate certificate chains
			final TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			trustManagerFactory.init((KeyStore) null);
			X509TrustManager trustManager = null;
			// The first X509TrustManager the factory offers is used; if there is none, a
			// KeyStoreException is thrown and lands in the catch.
			for (TrustManager tm : trustManagerFactory.getTrustManagers())
			{
				if (tm instanceof X509TrustManager)
				{
					trustManager = (X509TrustManager) tm;
					break;
				}
			}
			if (trustManager == null)
				throw new KeyStoreException("No X509TrustManager available");

			// Install the default trust manager
			final SSLContext sslContext = SSLContext.getInstance("SSL");
			sslContext.init(null, new TrustManager[]{trustManager}, new SecureRandom());
			// Create an ssl socket factory with the default trust manager
			final SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

			OkHttpClient.Builder builder = new OkHttpClient.Builder();
			builder.sslSocketFactory(sslSocketFactory, trustManager);

			PacketParser packetParser = new PacketParser();
			OkHttpClient okHttpClient = builder.build();
			rpc = new MymSignalingClient(packetParser, okHttpClient);

			// Every new instance calls reconnect before the ping manager is attached, so each call
			// to GroupCallProvider.getCallManager triggers it.
			rpc.reconnect();
			callRpcClient = new MymPingManager(rpc);
		}
		catch (NoSuchAlgorithmException | KeyManagementException | KeyStoreException e)
		{
			Log.e(TAG, "SSl check failed", e);
		}
	}

	@Override
	public JoinMeetingResponse createRequest(String roomName, @NonNull MediaState mediaState)
	{
		JoinMeetingRequest joinMeetingRequest = new JoinMeetingRequest(roomName, mediaState);
		try
		{
			// Casts whatever reply arrives within the 5000 timeout. An interrupt restores the
			// thread's interrupt flag and returns null, so callers must treat null as a failed
			// join.
			return (JoinMeetingResponse) rpc.sendRequest(joinMeetingRequest).awaitResponse(5000L);
		}
		catch (InterruptedException ix)
		{
			Log.e(TAG, "Group call room join failed", ix);
			Thread.currentThread().interrupt();
			return null;
		}
	}

	@Override
	public PublishMediaRequest.PublishMediaResponse buildAnswer(String answer, String session)
	{
		PublishMediaRequest request = new PublishMediaRequest(answer, session);
		try
		{
			// Publish and subscribe pass a timeout of 10000, twice the join value, with the same
			// null-on-interrupt rule.
			return (PublishMediaRequest.PublishMediaResponse) rpc.sendRequest(request).awaitResponse(10000L);
		}
		catch (InterruptedException ix)
		{
			Log.e(TAG, "Group call publish failed", ix);
			Thread.currentThread().interrupt();
			return null;
		}
	}

	@Override
	public SubscribeOnPublisherRequest.SubscribeOnPublisherResponse buildOffer(String publisherName, String specsOnly, String participantSessionId)
	{
		SubscribeOnPublisherRequest request = new SubscribeOnPublisherRequest(publisherName, specsOnly, participantSessionId);
		try
		{
			return (SubscribeOnPublisherRequest.SubscribeOnPublisherResponse) rpc.sendRequest(request).awaitResponse(10000L);
		}
		catch (final InterruptedException ix)
		{
			Log.e(TAG, "Group call subscribe failed", ix);
			Thread.currentThread().interrupt();
			return null;
		}
	}

	@Override
	public void connect()
	{
		// Tears the signaling down: stops the ping manager, then closes the client when one was
		// created.
		callRpcClient.stop();
		if (rpc == null)
			return;
		rpc.close();
	}

	@Override
	public void sendCandidate(AddIceCandidateRequest iceCandidate)
	{
		// No response is awaited for candidates.
		rpc.send(iceCandidate);
	}

	@Override
	public void post(Runnable runnable)
	{
		// The Runnable does not run now; it is stored as the ping manager's failure action.
		callRpcClient.setOnFailure(runnable);
	}

	@Override
	public void subscribe(String sessionId, PacketListener packetListener)
	{
		// The client routes packets for the given session ID to the listener.
		rpc.subscribe(sessionId, packetListener);
	}

	@Override
	public void disconnect()
	{
		LeaveMeetingRequest request = new LeaveMeetingRequest();
		// Leave is sent without waiting for a reply; closing the client is done separately by
		// connect.
		rpc.send(request);
	}

	@Override
	public void sendSession(String newDescroptionName, MediaState newState)
	{
		// Note the argument order: the request takes the state first and the name second.
		SetAttendeeStateRequest setStateRequest = new SetAttendeeStateRequest(newState, newDescroptionName);
		rpc.send(setStateRequest);
	}
}
