/*
 * Process-wide holder that lazily creates and caches the step club objects: the GameClock, the
 * factory it is built from, the record store, the game repository, the game list loader and the
 * message listener. Each getter builds its object on the first call and returns that same object
 * afterwards. The repository and the loader get the record store and the clock from these same
 * getters. reset drops the clock and the repository, so the next getRepository call builds fresh
 * ones.
 */
package com.cylevel.youchat.stepclub;

import android.content.Context;

import com.cylevel.youchat.App;
import com.cylevel.youchat.stepclub.model.GameListLoader;
import com.cylevel.youchat.stepclub.model.GameRepository;
import com.cylevel.youchat.stepclub.model.StepClubGame;
import com.cylevel.youchat.stepclub.model.db.StepClubRepository;
import com.cylevel.youchat.stepclub.model.net.StepClubMessageListener;
import com.cylevel.youchat.realmthread.RealmThreads;
import com.cylevel.youchat.realmthread.StepClubRealmThread;

import org.jivesoftware.smack.XMPPConnection;

public class StepClubDependencies {

    private static GameClock stepService;
    private static StepClubFactory factory;
    private static StepClubRepository records;
    private static GameRepository repository;
    private static GameListLoader clubRepository;
    private static StepClubMessageListener syncManager;

    /**
     * The context is used only on the first call; later calls return the cached clock whatever
     * context they pass.
     */
    public static synchronized GameClock getStepService(Context context) {
        if (stepService == null) {
            stepService = GameClock.create(context, getFactory());
        }
        return stepService;
    }

    public static GameRepository getRepository() {
        if (repository == null) {
            // Passes the application context, so a clock created here holds no activity.
            repository = new GameRepository(getStepService(App.getAppContext()), getRecords());
        }
        return repository;
    }

    /**
     * Resets the step service and the cached game.
     */
    public static synchronized void reset(Context context) {
        // Clearing the clock first means a repository rebuilt later gets a new clock; the
        // still-cached repository is used below to find the current game.
        stepService = null;
        StepClubGame game = getRepository().findCurrentGame();
        if (game != null) {
            // Alarms are cancelled before the cache is cleared, while the current game can still
            // be found.
            game.cancelAllAlarms(context);
        }
        getRepository()
                .clearCachedGame();
        repository = null;
    }

    private static StepClubFactory getFactory() {
        if (factory == null) {
            factory = StepClubFactory.create();
        }
        return factory;
    }

    public static StepClubRepository getRecords() {
        if (records == null) {
            records = new StepClubRepository();
        }
        return records;
    }

    /**
     * The connection matters only on the first call; later calls return the listener made with the
     * first connection.
     */
    public static StepClubMessageListener getSyncManager(XMPPConnection xmppConnection) {
        if (syncManager == null) {
            syncManager = StepClubMessageListener.create(xmppConnection);
        }
        return syncManager;
    }

    public static GameListLoader getClubRepository() {
        if (clubRepository == null) {
            StepClubRealmThread thread = RealmThreads.getStepClubThread();
            clubRepository = new GameListLoader(thread, getRecords());
        }
        return clubRepository;
    }

}
