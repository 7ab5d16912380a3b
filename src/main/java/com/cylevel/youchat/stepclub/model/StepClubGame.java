/*
 * Models one step-challenge game on the device, keeping its server id, schedule, players and
 * state, and turning state changes into alarms, step-counter subscriptions and LiveData updates.
 * Instances come from Realm rows, server JSON or seen-results JSON, and are then changed by XMPP
 * events (applyEvent), server snapshots (applySnapshot), alarm callbacks (start, finishGame) and
 * join or submit requests. Almost every change flows through transitionTo, which schedules or
 * cancels the start, tick and finish alarms, then publishLive posts the new values and saveToRealm
 * writes them on the step-club Realm thread. Steps walked in the game are the counter's total
 * minus clockOffset, the total recorded when the game started.
 */
package com.cylevel.youchat.stepclub.model;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.arch.lifecycle.MutableLiveData;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import com.cylevel.youchat.App;
import com.cylevel.youchat.api.ApiError;
import com.cylevel.youchat.api.http.ResponseCallback;
import com.cylevel.youchat.callback.ResultCallback;
import com.cylevel.youchat.realmthread.RealmThreads;
import com.cylevel.youchat.realmthread.StepClubRealmThread;
import com.cylevel.youchat.notifications.NotificationHelper;
import com.cylevel.youchat.stepclub.GameClock;
import com.cylevel.youchat.stepclub.ProgressListener;
import com.cylevel.youchat.stepclub.StepClubDependencies;
import com.cylevel.youchat.stepclub.StepClubPlayer;
import com.cylevel.youchat.stepclub.StepSource;
import com.cylevel.youchat.stepclub.model.db.StepClubRepository;
import com.cylevel.youchat.stepclub.model.net.StepClubApi;
import com.cylevel.youchat.stepclub.model.net.StepClubExtension;
import com.cylevel.youchat.util.AppPreferences;
import com.cylevel.youchat.util.ThreadUtils;

import io.realm.Realm;
import io.realm.RealmList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StepClubGame implements ProgressListener {
	/**
	 * Local identity of this game: it keys every alarm PendingIntent, the Realm row, and equals
	 * and hashCode; gameUid holds the server-side id.
	 */
	private String uuid;

	private GameClock scheduler;
	private StepClubRepository repository;

	private String gameUid;
	private Date createdAt;
	private Date startsAt;
	private Date endsAt;
	private List<StepClubPlayer> participants = Collections.synchronizedList(new ArrayList<StepClubPlayer>());
	/**
	 * Step-counter total taken as the game's zero point, so progress is getTotalSteps() -
	 * clockOffset; joinGame shifts it back by steps the server already credits to this device.
	 */
	private long clockOffset;
	private StepClubGameState state;

	/**
	 * Realm writes for this game run through this shared thread rather than the caller's.
	 */
	private StepClubRealmThread transactions = RealmThreads.getStepClubThread();

	private MutableLiveData<Long> elapsedLive = new MutableLiveData<>();
	private MutableLiveData<StepClubGameState> stateLive = new MutableLiveData<>();
	private MutableLiveData<Date> createdAtLive = new MutableLiveData<>();
	private MutableLiveData<Date> startsAtLive = new MutableLiveData<>();
	private MutableLiveData<Date> endsAtLive = new MutableLiveData<>();
	private MutableLiveData<List<StepClubPlayer>> participantsLive = new MutableLiveData<>();

	/**
	 * A fresh uuid is made here; fromRealm and fromSeenResultsJson overwrite it afterwards. The
	 * transition to NONE runs with state still null, so it matches none of the alarm branches and
	 * only sets and posts the state.
	 */
	public StepClubGame(GameClock scheduler, StepClubRepository repository) {
		this.scheduler = scheduler;
		this.repository = repository;
		uuid = UUID.randomUUID().toString();
		transitionTo(StepClubGameState.NONE);
	}

	public void setClockOffset(long offset) {
		this.clockOffset = offset;
	}

	public static StepClubGame fromRealm(com.cylevel.youchat.stepclub.model.db.StepClubGame game, GameClock scheduler, StepClubRepository repository) {
		StepClubGame result = new StepClubGame(scheduler, repository);
		result.uuid = game.getId();
		result.gameUid = game.getGameId();
		result.scheduler = scheduler;
		result.repository = repository;
		// The stored balance is restored as the clock offset, so elapsed steps keep counting from
		// the same baseline after a restart.
		result.clockOffset = game.getBalance();
		String shadowState = game.getState();
		if (shadowState != null) {
			// A stored state is assigned directly, skipping transitionTo, so no alarms are
			// scheduled here; resume or rescheduleAll does that later.
			result.state = StepClubGameState.valueOf(shadowState);
		} else {
			result.transitionTo(StepClubGameState.NONE);
		}
		result.createdAt = game.getStartDate();
		result.startsAt = game.getEndDate();
		result.endsAt = game.getJoinDate();
		RealmList<com.cylevel.youchat.stepclub.model.db.StepClubStage> shadowParticipants = game.getStages();
		ArrayList<StepClubPlayer> participants = new ArrayList<>(shadowParticipants.size());
		for (com.cylevel.youchat.stepclub.model.db.StepClubStage shadowParticipant : shadowParticipants) {
			participants.add(StepClubPlayer.fromModel(shadowParticipant));
		}
		result.participants = participants;
		result.publishLive();
		return result;
	}

	/**
	 * Expects the timestamps as epoch milliseconds under data.game and the players under
	 * participants.items; any missing required key throws JSONException, while a missing game_uid
	 * only leaves gameUid null.
	 */
	public static StepClubGame fromJson(JSONObject json) throws JSONException {
		StepClubGame game = new StepClubGame(
				StepClubDependencies.getStepService(App.getAppContext()),
				StepClubDependencies.getRecords());
		JSONObject gameJson = json
				.getJSONObject("data")
				.getJSONObject("game");
		JSONArray participantsJson = gameJson.getJSONObject("participants").getJSONArray("items");
		List<StepClubPlayer> participants = new ArrayList<>();
		for (int i = 0; i < participantsJson.length(); i++) {
			participants.add(StepClubPlayer.fromJson(participantsJson.getJSONObject(i)));
		}
		game.participants = participants;
		game.gameUid = gameJson.optString("game_uid", null);
		game.createdAt = new Date(gameJson.getLong("created_at"));
		game.startsAt = new Date(gameJson.getLong("starts_at"));
		game.endsAt = new Date(gameJson.getLong("ends_at"));
		game.state = StepClubGameState.valueOfJsonState(gameJson.getString("status"));
		game.publishLive();
		return game;
	}

	/**
	 * The first tick fires 5000 ms after inLessThen; callers pass now + 5000, so the first tick
	 * comes about ten seconds from now and then repeats at the fixed interval.
	 */
	private void scheduleRepeatingTick(Context context, long inLessThen) {
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		if (alarmManager == null) {
			return;
		}
		alarmManager.setRepeating(
				AlarmManager.RTC_WAKEUP,
				5000L + inLessThen,
				108000000L,
				StepChallengeBroadcastListener.createTickIntent(context, uuid));
	}


	/**
	 * The uuid parameter shadows the field but callers pass the same value. From API 23 the exact
	 * alarm may fire in Doze; from API 19 setExact keeps it exact; older releases use set, whose
	 * timing was still exact there.
	 */
	private void scheduleEndAlarm(Context context, long withDelay, String uuid) {
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		if (alarmManager == null) {
			return;
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			PendingIntent fireIntent = StepChallengeBroadcastListener.createFinishIntent(context, uuid);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, withDelay, fireIntent);
			} else {
				alarmManager.setExact(AlarmManager.RTC_WAKEUP, withDelay, fireIntent);
			}
		} else {
			alarmManager.set(AlarmManager.RTC_WAKEUP, withDelay, StepChallengeBroadcastListener.createFinishIntent(context, uuid));
		}
	}

	/**
	 * Only the listed (old, new) pairs have side effects; any other pair just records and posts
	 * the new state, except that every move into FINISHED cancels the finish alarm. NONE to JOINED
	 * needs startsAt to be set, or getTime throws.
	 */
	private void transitionTo(StepClubGameState newState) {
		Context context = App.getAppContext();
		if (StepClubGameState.NONE.equals(state) && StepClubGameState.JOINED.equals(newState)) {
			// The start alarm fires 15 s after the scheduled start, e.g. startsAt 10:00:00 gives
			// an alarm at 10:00:15.
			scheduleStartAlarm(context, startsAt.getTime() + 15000, uuid);
		} else if (StepClubGameState.JOINED.equals(state) && StepClubGameState.STARTED.equals(newState)) {
			// The baseline is taken before registerClock so the first posted elapsed value is 0.
			clockOffset = scheduler.getTotalSteps();
			registerClock();
			// A server-confirmed start makes the pending start alarm redundant; the local-start
			// branch below keeps it.
			cancelStartAlarm(context);
			if (endsAt != null) {
				// The finish alarm fires 20 s after endsAt.
				scheduleEndAlarm(context, endsAt.getTime() + 20000, uuid);
			}
			scheduleRepeatingTick(context, new Date().getTime() + 5000L);
		} else if (StepClubGameState.JOINED.equals(state) && StepClubGameState.LOCALLY_STARTED.equals(newState)) {
			clockOffset = scheduler.getTotalSteps();
			registerClock();
			if (endsAt != null) {
				scheduleEndAlarm(context, endsAt.getTime() + 20000, uuid);
			}
			scheduleRepeatingTick(context, new Date().getTime() + 5000L);
		} else if (StepClubGameState.NONE.equals(state) && StepClubGameState.STARTED.equals(newState)) {
			// Joined a game that had already started. clockOffset is set by the caller.
			registerClock();
			if (endsAt != null) {
				scheduleEndAlarm(context, endsAt.getTime() + 20000, uuid);
			}
			scheduleRepeatingTick(context, new Date().getTime() + 5000L);
		} else if (
			StepClubGameState.STARTED.equals(state) && StepClubGameState.FINISHED.equals(newState)
			||
			StepClubGameState.LOCALLY_STARTED.equals(state) && StepClubGameState.FINISHED.equals(newState)) {
			unregisterClock();
			cancelTickAlarm(context);
			cancelFinishAlarm(context);
		} else if (StepClubGameState.FINISHED.equals(newState)) {
			cancelFinishAlarm(context);
		}
		state = newState;
		stateLive.postValue(state);
	}

    /**
     * Cancelling works because the PendingIntent is rebuilt from the same uuid, so it matches the
     * one that was scheduled.
     */
    private void cancelFinishAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            return;
        }
        alarmManager.cancel(StepChallengeBroadcastListener.createFinishIntent(context, uuid));
    }
    
    private void cancelStartAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            return;
        }
        PendingIntent intent = StepChallengeBroadcastListener.createStartIntent(context, uuid);
        alarmManager.cancel(intent);
    }

    private void cancelTickAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            return;
        }
        alarmManager.cancel(StepChallengeBroadcastListener.createTickIntent(context, uuid));
    }

    /**
     * Posts the current elapsed value at once, then removes before adding so repeated calls from
     * resume, rescheduleAll and transitions never leave this game registered twice.
     */
    private void registerClock() {
        elapsedLive.postValue(scheduler.getTotalSteps() - clockOffset);
        scheduler.removeListener(this);
        scheduler.addListener(this);
    }

    /**
     * Used to restore alarms and the step listener, e.g. after a restart. Games whose window has
     * opened or closed are first started or finished; otherwise the state decides what to
     * reschedule, and the start alarm here uses startsAt with no added delay.
     */
    public void resume(Context context) {
        if (resumeIfRunning(context)) {
            return;
        }
        switch (state) {

            case JOINED:
                scheduleStartAlarm(context, startsAt.getTime(), uuid);
                break;

            case LOCALLY_STARTED:
            case STARTED:
                scheduleRepeatingTick(context, new Date().getTime() + 5000L);
                if (endsAt != null) {
                    scheduleEndAlarm(context, endsAt.getTime() + 20000, uuid);
                }
                registerClock();
                break;
        }
    }

    /**
     * Returns true only when it has acted. With endsAt null it does nothing, and a non-null endsAt
     * is taken to come with a non-null startsAt. Example: JOINED, starts 10:00, ends 11:00, now
     * 10:30 gives a local start; now 11:05 and not FINISHED gives finishGame.
     */
    private boolean resumeIfRunning(Context context) {
        Date now = new Date();
        if (endsAt == null) {
            return false;
        }
        if (now.after(startsAt) && now.before(endsAt) && StepClubGameState.JOINED.equals(state)) {
            start(context, true);
            return true;
        }
        if (now.after(endsAt) && !StepClubGameState.FINISHED.equals(state)) {
            finishGame(context);
            return true;
        }
        return false;
    }

    private void scheduleStartAlarm(Context context, long withDelay, String uuid) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            PendingIntent fireIntent = StepChallengeBroadcastListener.createStartIntent(context, uuid);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, withDelay, fireIntent);
            } else {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, withDelay, fireIntent);
            }
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, withDelay, StepChallengeBroadcastListener.createStartIntent(context, uuid));
        }
    }

	// Applies a game update received over XMPP.
	public synchronized void applyEvent(StepClubExtension extension) {
		// The local member id picks this user's entry out of the player lists below.
		String memberId = AppPreferences.getInstance().getMemberId();
		if (extension.getId() != null) {
			gameUid = extension.getId();
		}
		StepClubGameState newState = StepClubGameState.valueOfXmppState(extension.getType());
		// getStarts and getEnds are parsed as epoch milliseconds; a non-numeric value throws
		// NumberFormatException.
		startsAt = new Date(Long.valueOf(extension.getStarts()));
		endsAt = new Date(Long.valueOf(extension.getEnds()));
		List<StepSource> ownSources = new ArrayList<>();
		// On update_game, this user's step sources are taken from the old list before it is
		// replaced, then copied onto the matching new player, so per-device step data survives the
		// update.
		if ("update_game".equals(extension.getType())) {
			for (StepClubPlayer interlocutor : this.participants) {
				if (memberId.equals(interlocutor.getMemberId())) {
					ownSources = interlocutor.getSources();
					break;
				}
			}
		}
		this.participants.clear();
		participants.addAll(extension.getPlayers());
		if ("update_game".equals(extension.getType())) {
			for (StepClubPlayer interlocutor : participants) {
				if (memberId.equals(interlocutor.getMemberId())) {
					interlocutor.setSources(ownSources);
					break;
				}
			}
		}
		// On end_game the points awarded to this member are added to the club repository.
		if ("end_game".equals(extension.getType())) {
			for (StepClubPlayer interlocutor : extension.getPlayers()) {
				if (memberId.equals(interlocutor.getMemberId())) {
					StepClubDependencies.getClubRepository().addPoints(interlocutor.getAbeyAmount());
				}
			}
		}
		// Notifies before the transition, so a game already FINISHED gives no second notification.
		if (!StepClubGameState.FINISHED.equals(this.state)) {
			notifyIfRelevant(extension);
		}
		transitionTo(newState);
		publishLive();
		saveToRealm();
	}

	private void notifyIfRelevant(StepClubExtension extension) {
		if (!AppPreferences.getInstance().isNotificationsEnabled()) {
			return;
		}
		// Skipped while any observer is watching this game's state, since that screen already
		// shows the change.
		if (stateLive.hasActiveObservers()) {
			return;
		}
		if (extension.getType().equals("start_game") || extension.getType().equals("end_game")) {
			NotificationHelper.notifyStepClubGame(App.getAppContext(), extension);
		}
	}

	/**
	 * Replaces this game's fields with those of a server response. The response's player list is
	 * sorted in place by ascending steps before it is copied in, then the response state goes
	 * through transitionTo so alarms follow it.
	 */
	private void applySnapshot(StepClubGame game) {
        this.gameUid = game.getGameUid();
        this.createdAt = game.getCreatedAt();
        this.startsAt = game.getStartsAt();
        this.endsAt = game.getEndsAt();
        List<StepClubPlayer> players = game.getParticipants();
        Collections.sort(players, new Comparator<StepClubPlayer>() {
            @Override
            public int compare(StepClubPlayer player1, StepClubPlayer player2) {
                return player1.getSteps() - player2.getSteps();
            }
        });
        this.participants.clear();
        this.participants.addAll(players);
        transitionTo(game.getState());
        publishLive();
        saveToRealm();
	}

	private synchronized void saveToRealm() {
		transactions.executeTransaction(new Realm.Transaction() {
			@Override
			public void execute(Realm realm) {
				// On a successful save the uuid is posted to the repository's game-id change
				// stream for observers of saved games.
				repository.save(realm, StepClubGame.this, new ResultCallback<Boolean>() {
					@Override
					public void onResult(Boolean result) {
						if (result) {
							StepClubDependencies.getRepository().getGameIdChanges().postValue(StepClubGame.this.uuid);
						}
					}
				});
			}
		});
	}

    private void unregisterClock() {
        scheduler.removeListener(this);
    }

    /**
     * Uses postValue, so callers on any thread may publish and observers get the values on the
     * main thread.
     */
    private void publishLive() {
        stateLive.postValue(state);
        startsAtLive.postValue(startsAt);
        endsAtLive.postValue(endsAt);
        createdAtLive.postValue(createdAt);
        participantsLive.postValue(participants);
    }

    @Override
    public int hashCode() {
        // Based on uuid alone, matching equals.
        return uuid.hashCode() + 17;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj instanceof StepClubGame) {
            StepClubGame game = (StepClubGame) obj;
            return getUuid().equals(game.getUuid());
        } else {
            return false;
        }
    }

	@Override
	public void onProgress(long now, long goal) {
		// Converts the counter total to steps walked in this game, e.g. total 12500 with
		// clockOffset 12000 posts 500.
		this.elapsedLive.postValue(now - (clockOffset * 1));
	}

	/**
	 * Cancels all three alarms first so rescheduling never leaves duplicates, then sets them up
	 * again from the current state; JOINED uses the same start + 15 s as transitionTo.
	 */
	public void rescheduleAll(Context context) {
		cancelTickAlarm(context);
		cancelFinishAlarm(context);
		cancelStartAlarm(context);
		switch (state) {

			case JOINED:
				scheduleStartAlarm(context, startsAt.getTime() + 15000, uuid);
				break;

			case LOCALLY_STARTED:
			case STARTED:
				scheduleRepeatingTick(context, new Date().getTime() + 5000L);
				if (endsAt != null) {
					scheduleEndAlarm(context, endsAt.getTime() + 20000, uuid);
				}
				registerClock();
				break;
		}
	}

	public String getUuid() {
		return uuid;
	}

	public MutableLiveData<Long> getElapsedLive() {
		return elapsedLive;
	}

	public MutableLiveData<Date> getEndsAtLive() {
		return endsAtLive;
	}

	public MutableLiveData<Date> getCreatedAtLive() {
		return createdAtLive;
	}

	public MutableLiveData<Date> getStartsAtLive() {
		return startsAtLive;
	}

	public MutableLiveData<StepClubGameState> getStateLive() {
		return stateLive;
	}

	public List<StepClubPlayer> getParticipants() {
		return participants;
	}

	public MutableLiveData<List<StepClubPlayer>> getParticipantsLive() {
		return participantsLive;
	}

	public Date getStartsAt() {
		return startsAt;
	}

	public String getGameUid() {
		return gameUid;
	}

	public Date getEndsAt() {
		return endsAt;
	}

	public Date getCreatedAt() {
		return createdAt;
	}

	public Long getClockOffset() {
		return clockOffset;
	}

	public StepClubGameState getState() {
		return state;
	}

	/**
	 * Sets state directly rather than through transitionTo; publishLive posts it instead. local
	 * true means LOCALLY_STARTED and keeps the start alarm; false means STARTED and cancels it.
	 */
	public void start(Context context, boolean local) {
		if (local) {
			state = StepClubGameState.LOCALLY_STARTED;
		} else {
			state = StepClubGameState.STARTED;
			cancelStartAlarm(context);
		}
		// Resets the baseline to the current total, so elapsed starts at 0 from here on.
		clockOffset = scheduler.getTotalSteps();
		registerClock();
		if (endsAt != null) {
			scheduleEndAlarm(context, endsAt.getTime() + 20000, uuid);
		}
		// Unlike the other callers, the tick is anchored to startsAt, so the first tick comes 10 s
		// after the scheduled start.
		scheduleRepeatingTick(context, startsAt.getTime() + 5000);
		publishLive();
		saveToRealm();
	}

	/**
	 * Tick and listener are dropped here before the transition; the transition cancels the finish
	 * alarm.
	 */
	public void finishGame(Context context) {
		cancelTickAlarm(context);
		unregisterClock();
		transitionTo(StepClubGameState.FINISHED);
		publishLive();
		saveToRealm();
	}

	public void joinGame(Context context) {
		// The join request does not change state itself; success adopts whatever state the server
		// returns through applySnapshot.
		new StepClubApi.JoinGameRequest(new ResponseCallback<StepClubGame>() {
			@Override
			public void onSuccess(StepClubGame response) {
				if (response == null) {
					return;
				}
				// For a game already running, the steps the server holds for this member on this
				// device, found by ANDROID_ID, are kept. Example: device total 20000 and server
				// balance 300 give clockOffset 19700, so elapsed resumes at 300 and not 0.
				if (StepClubGameState.STARTED.equals(response.getState())) {
					String memberId = AppPreferences.getInstance().getMemberId();
					List<StepClubPlayer> participants = response.getParticipants();
					String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
					long balance = 0;
					for (StepClubPlayer participant : participants) {
						if (!memberId.equals(participant.getMemberId())) {
							continue;
						}
						List<StepSource> sources = participant.getSources();
						if (!sources.isEmpty()) {
							for (StepSource source : sources) {
								if (deviceId.equals(source.getId())) {
									balance = source.getSteps();
								}
							}
						}
						break;
					}
					// This offset must be in place before applySnapshot, because the NONE to
					// STARTED transition calls registerClock with it and does not set it.
					clockOffset = scheduler.getTotalSteps() - (balance * 1);
				}
				applySnapshot(response);
				transactions.executeTransaction(new Realm.Transaction() {
					@Override
					public void execute(Realm realm) {
						// Once the join succeeds, the repository marks the games other than this
						// uuid as seen.
						repository.markOthersSeen(realm, uuid);
					}
				});
			}

			@Override
			public void onError(ApiError error) {
				// A failed join resets the state; the toast is sent to the main thread because the
				// callback may run elsewhere.
				transitionTo(StepClubGameState.NONE);
				ThreadUtils.runOnMainThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(context, error.getMessageResourceId(), Toast.LENGTH_SHORT).show();
					}
				});
			}
		}).execute();
		com.cylevel.youchat.util.analytics.AnalyticsTracker.getInstance(context).trackJoinStepGame();
	}

	/**
	 * For a locally started game, the status request must succeed before progress is sent; on
	 * error nothing is submitted and the state stays as it was.
	 */
	public void refreshAndSubmitProgress(Context context, String memberId, String deviceId) {
		if (StepClubGameState.LOCALLY_STARTED.equals(state)) {
			new StepClubApi.GetStatusRequest(new ResponseCallback<StepClubGame>() {
				@Override
				public void onSuccess(StepClubGame response) {
					submitProgressRequest(memberId, deviceId);
				}

				@Override
				public void onError(ApiError error) {

				}
			}).execute();
		} else {
			submitProgressRequest(memberId, deviceId);
		}
	}

	/**
	 * As with progress, but a null status response means the server has no running game, so the
	 * game moves straight to FINISHED and no steps are sent.
	 */
	public void refreshAndSubmitFinish(Context context, String memberId, String deviceId) {
		if (StepClubGameState.LOCALLY_STARTED.equals(state)) {
			new StepClubApi.CheckStepClubRequest(new ResponseCallback<StepClubGame>() {
				@Override
				public void onSuccess(StepClubGame response) {
					if (response == null) {
						transitionTo(StepClubGameState.FINISHED);
						return;
					}
					applySnapshot(response);
					submitFinishRequest(memberId, deviceId);
				}

				@Override
				public void onError(ApiError error) {

				}
			}).execute();
		} else {
			submitFinishRequest(memberId, deviceId);
		}
	}

	private void submitProgressRequest(String memberId, String deviceId) {
		// Sends steps walked in this game (total minus clockOffset); the response replaces local
		// state through applySnapshot.
		new StepClubApi.SubmitStepsRequest(gameUid, scheduler.getTotalSteps() - clockOffset, memberId, deviceId, new ResponseCallback<StepClubGame>() {
			@Override
			public void onSuccess(StepClubGame response) {
				applySnapshot(response);
			}

			@Override
			public void onError(ApiError error) {
				// A 404 is taken to mean the game is gone on the server, so it is finished locally
				// and saved; other errors change nothing.
				if (error.getCode() == 404) {
					transitionTo(StepClubGameState.FINISHED);
					saveToRealm();
				}
			}
		}).execute();
	}

	private void submitFinishRequest(String memberId, String deviceId) {
		// Same flow as submitProgressRequest, but through the final-submission request.
		new StepClubApi.SubmitGameStepsRequest(gameUid, scheduler.getTotalSteps() - clockOffset, memberId, deviceId, new ResponseCallback<StepClubGame>() {
			@Override
			public void onSuccess(StepClubGame response) {
				applySnapshot(response);
			}

			@Override
			public void onError(ApiError error) {
				if (error.getCode() == 404) {
					transitionTo(StepClubGameState.FINISHED);
					saveToRealm();
				}
			}
		}).execute();
	}

	public void cancelAllAlarms(Context context) {
		cancelTickAlarm(context);
		cancelFinishAlarm(context);
		cancelStartAlarm(context);
	}

	/**
	 * The game's uuid is taken from game_uid, so it is null when that key is missing. The state is
	 * set directly without publishLive, so the LiveData fields keep only what the constructor
	 * posted.
	 */
	public static StepClubGame fromSeenResultsJson(JSONObject results) throws JSONException {
		StepClubGame game = new StepClubGame(
				StepClubDependencies.getStepService(App.getAppContext()),
				StepClubDependencies.getRecords());
		JSONArray participantsJson = results.getJSONArray("participants");
		List<StepClubPlayer> participants = new ArrayList<>();
		for (int i = 0; i < participantsJson.length(); i++) {
			participants.add(StepClubPlayer.fromJson(participantsJson.getJSONObject(i)));
		}
		game.participants = participants;
		game.uuid = results.optString("game_uid", null);
		game.createdAt = new Date(results.getLong("created_at"));
		game.startsAt = new Date(results.getLong("starts_at"));
		game.endsAt = new Date(results.getLong("ends_at"));
		game.state = StepClubGameState.SEEN_RESULTS;
		return game;
	}

    /**
     * Only a FINISHED game moves to SEEN_RESULTS; any other state is left as it is and nothing is
     * saved.
     */
    public void markSeen() {
        if (!StepClubGameState.FINISHED.equals(state)) {
            return;
        }
        transitionTo(StepClubGameState.SEEN_RESULTS);
        saveToRealm();
    }
}
