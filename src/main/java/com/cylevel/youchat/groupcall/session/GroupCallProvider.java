/*
 * Lazily creates and hands out the shared objects of a group call: the signaling manager, the
 * message sender built on it, the call controller, the history recorder, the ICE server list and a
 * single WebRTC PeerConnectionFactory. On its first call, getCallManager binds the signaling
 * manager to the XMPP connection and wires these into GroupCall.CallFactory. Each later call swaps
 * in a fresh GroupCallSignalingImpl. All state is static and lives as long as the process.
 */
package com.cylevel.youchat.groupcall.session;

import com.cylevel.youchat.App;
import com.cylevel.youchat.conference.MymApi;
import com.cylevel.youchat.groupcall.domain.CallHistoryRecorder;
import com.cylevel.youchat.groupcall.domain.GroupCall;
import com.cylevel.youchat.groupcall.domain.contracts.CallEventListener;
import com.cylevel.youchat.groupcall.domain.contracts.PeerConnectionProvider;
import com.cylevel.youchat.groupcall.service.GroupCallController;
import com.cylevel.youchat.muc.MucProvider;
import com.cylevel.youchat.util.AppPreferences;
import com.cylevel.youchat.xmpp.XmppConnectionHolder;

import java.util.ArrayList;
import java.util.List;

import org.webrtc.PeerConnection.IceServer;
import org.webrtc.PeerConnectionFactory;

public class GroupCallProvider
{
    private static GroupCallSignalingManager callManager;
    private static CallHistoryRecorder historyRecorder;
    private static List<IceServer> iceServers;
    private static PeerConnectionFactory peerConnectionFactory;
    private static GroupCall.CallFactory callManagerInstance;
    private static GroupCallController callService;
    private static CallEventListener callRepository;
    /**
     * The only ICE server: a single STUN entry, added when getIceServers first builds the list.
     */
    private static IceServer stunServer = new IceServer("stun:stun.example:3478");

    public static synchronized GroupCallSignalingManager getSignalingClientHolder()
    {
        if (callManager == null)
        {
            // Created with a null argument; getCallManager later calls setConnection on it.
            callManager = new GroupCallSignalingManager(null);
        }
        return callManager;
    }

    public static CallHistoryRecorder getHistoryRecorder()
    {
        if (historyRecorder == null)
        {
            historyRecorder = new CallHistoryRecorder(MucProvider.getRepository());
        }
        return historyRecorder;
    }

    public static synchronized CallEventListener getCallRepository()
    {
        if (callRepository == null)
        {
            callRepository = new GroupCallMessageSender(getSignalingClientHolder());
        }
        return callRepository;
    }

    public static GroupCallController getCallService()
    {
        if (callService == null)
            callService = new GroupCallController();
        return callService;
    }

    public static synchronized GroupCall.CallFactory getCallManager()
    {
        if (callManagerInstance == null)
        {
            // Binding to the XMPP connection of the stored user name and access token happens only
            // on this first pass; the else branch does not rebind it.
            GroupCallSignalingManager callManager = getSignalingClientHolder();
            AppPreferences appPrefs = AppPreferences.getInstance();
            callManager.setConnection(XmppConnectionHolder.getManager(appPrefs.getUserName(), appPrefs.getAccessToken()).getConnection());
            GroupCallSignalingImpl callSignaling = new GroupCallSignalingImpl();
            MymApi mymApi = new MymApi();
            // Called for its side effect: it runs PeerConnectionFactory.initialize and builds the
            // factory before any call object can ask for one.
            getPeerConnectionFactory();
            callManagerInstance = new GroupCall.CallFactory(
                    getCallRepository(),
                    callSignaling,
                    mymApi,
                    new PeerConnectionProvider()
                    {
                        @Override
                        public PeerConnectionFactory createFactory()
                        {
                            return getPeerConnectionFactory();
                        }

                        @Override
                        public List<IceServer> getIceServers()
                        {
                            return GroupCallProvider.getIceServers();
                        }
                    });
        }
        else
        {
            // Each later request gets a new GroupCallSignalingImpl, whose constructor builds a new
            // signaling client and calls reconnect on it. The repository, API and peer provider
            // stay the same.
            GroupCallSignalingImpl session = new GroupCallSignalingImpl();
            callManagerInstance.setPeerFactory(session);
        }
        return callManagerInstance;
    }

    /**
     * Builds the list once and returns the same mutable list to every caller.
     */
    static synchronized List<IceServer> getIceServers()
    {
        if (iceServers == null)
        {
            iceServers = new ArrayList<>();
            iceServers.add(stunServer);
        }
        return iceServers;
    }

    public static synchronized PeerConnectionFactory getPeerConnectionFactory()
    {
        if (peerConnectionFactory == null)
        {
            // initialize must run before the builder is used. The lock and the null check make
            // both happen once per process, with hardware video acceleration on and default
            // options.
            PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(App.getAppContext())
                                                                                        .setEnableVideoHwAcceleration(true)
                                                                                        .createInitializationOptions());

            PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();
            peerConnectionFactory = PeerConnectionFactory.builder().setOptions(options)
                                                         .createPeerConnectionFactory();
        }
        return peerConnectionFactory;
    }
}
