/*
 * Opens the app's per-member Realm databases and offers helpers that read and write contacts,
 * chats, sticker channels and message parts in them. A static initializer builds each
 * configuration once, at class load. Each one gets a file name carrying the member id, a module
 * that limits its schema, a schema version, and a migration that upgrades older files one version
 * at a time. The getters open instances from those configurations. Helpers without a Realm
 * parameter open, use and close their own instance and return detached copies. Helpers that take a
 * Realm work on the caller's instance and leave closing to the caller. Some helpers begin their
 * own write transaction and others expect the caller to already be inside one, so the two kinds
 * must not be mixed.
 */
package com.cylevel.youchat.realm.util;

import android.os.Looper;
import android.util.Log;

import com.cylevel.youchat.chat.data.local.AttachmentRecord;
import com.cylevel.youchat.message.Attachment;
import com.cylevel.youchat.message.Attachment2;
import com.cylevel.youchat.message.Channel;
import com.cylevel.youchat.message.ChatMessage;
import com.cylevel.youchat.message.Conversation;
import com.cylevel.youchat.message.Event;
import com.cylevel.youchat.message.FavoriteEntry;
import com.cylevel.youchat.message.Message2;
import com.cylevel.youchat.message.MessageDraft;
import com.cylevel.youchat.message.MessageGroup;
import com.cylevel.youchat.message.MessagePart;
import com.cylevel.youchat.message.MucOccupant;
import com.cylevel.youchat.message.Participant;
import com.cylevel.youchat.message.Participant2;
import com.cylevel.youchat.message.Session;
import com.cylevel.youchat.message.Session2;
import com.cylevel.youchat.message.Settings2;
import com.cylevel.youchat.message.Tag;
import com.cylevel.youchat.schedule.ScheduleItem;
import com.cylevel.youchat.vcard.VCard2;
import com.cylevel.youchat.vcard.VCardAddress;
import com.cylevel.youchat.vcard.VCardGroup;
import com.cylevel.youchat.privacy.PrivacyItemRecord;
import com.cylevel.youchat.stepclub.StepClubRecord;
import com.cylevel.youchat.stepclub.model.db.StepClubGame;
import com.cylevel.youchat.stepclub.model.db.StepClubReward;
import com.cylevel.youchat.stepclub.model.db.StepClubStage;
import com.cylevel.youchat.util.AppPreferences;
import com.cylevel.youchat.util.CardVersion;
import com.cylevel.youchat.util.StringUtils;

import io.realm.DynamicRealm;
import io.realm.DynamicRealmObject;
import io.realm.FieldAttribute;
import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmList;
import io.realm.RealmMigration;
import io.realm.RealmObjectSchema;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.RealmSchema;
import io.realm.annotations.RealmModule;

import java.util.UUID;

/**
 * Every member is static. The configurations are fixed once the class has loaded, and every
 * instance returned by a getter must be closed by its caller.
 */
public class RealmUtil {

	/**
	 * Each module names the model classes that make up one database's schema; a configuration
	 * built with it sees only those classes and their tables.
	 */
	@RealmModule(classes = {Session.class, MessageGroup.class, Participant2.class, Settings2.class, Attachment.class, Tag.class})
	private static class ContactModule {}

	@RealmModule(classes = {Conversation.class, ChatMessage.class, MessagePart.class, MucOccupant.class, AttachmentRecord.class})
	private static class ChatModule {}

	@RealmModule(classes = {Channel.class, Attachment2.class})
	private static class StickersModule {}

	@RealmModule(classes = ScheduleItem.class)
	private static class CallsModule {}

	@RealmModule(classes = Participant.class)
	private static class AppEventsModule {}

	@RealmModule(classes = {Event.class, Session2.class})
	private static class TicketsModule {}

	@RealmModule(classes = {VCard2.class, VCardGroup.class, VCardAddress.class})
	private static class MucModule {}

	@RealmModule(classes = PrivacyItemRecord.class)
	private static class PrivacyModule {}

	/**
	 * Lists classes that also appear in the chat and vcard modules; each database built with a
	 * module keeps its own tables for them.
	 */
	@RealmModule(classes = {ChatMessage.class, Conversation.class, VCard2.class, VCardGroup.class, VCardAddress.class})
	private static class ChatSyncModule {}

	@RealmModule(classes = {StepClubRecord.class, StepClubGame.class, StepClubStage.class, StepClubReward.class})
	private static class StepsModule {}

	@RealmModule(classes = FavoriteEntry.class)
	private static class FavoritesModule {}

	@RealmModule(classes = Message2.class)
	private static class SelfDeleteMessagesModule {}

	@RealmModule(classes = MessageDraft.class)
	private static class MessageDraftModule {}

	/**
	 * Each configuration is built once in the static initializer and shared by every caller;
	 * Realm.getInstance on the same configuration and thread hands back a reference-counted
	 * instance of one file.
	 */
	private static final RealmConfiguration contactConfig;
	private static final RealmConfiguration chatConfig;
	private static final RealmConfiguration stickersConfig;
	private static final RealmConfiguration callsConfig;
	private static final RealmConfiguration ticketsConfig;
	private static final RealmConfiguration stepsConfig;
	private static final RealmConfiguration privacyConfig;
	private static final RealmConfiguration favoritesConfig;
	private static final RealmConfiguration selfDeleteMessagesConfig;
	private static final RealmConfiguration appEventsConfig;

	/**
	 * Public, so code outside this class can pass it to Realm directly; the other configurations
	 * are reachable only through the getters below.
	 */
	public static final RealmConfiguration messageDraftConfig;

	/**
	 * Work run by the executeIn helpers inside one write transaction; the Realm passed in is valid
	 * only for the duration of the call.
	 */
	public interface RealmTask {
		void execute(Realm realm);
	}

	static {
		RealmConfiguration.Builder contactConfigBuilder = new RealmConfiguration.Builder();
		// The file name embeds the member id read when this class loads, so each member gets
		// separate files; a member id changed after loading does not change any of these names.
		contactConfigBuilder.name("Contact." + AppPreferences.getInstance().getMemberId() + ".realm");
		contactConfigBuilder.modules(new ContactModule());
		// Version 17 is the current contact schema; opening a file with a lower stored version
		// runs the migration below.
		contactConfigBuilder.schemaVersion(17);
		contactConfigBuilder.migration(new RealmMigration() {
			@Override
			public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {
				// Each step upgrades exactly one version and then bumps oldVersion, so a file at
				// 11 runs every step from 11 through 16 in order, while a file at 14 starts at the
				// 14 step; a version below 11 matches no step.
				if (oldVersion == 11) {
					RealmSchema schema = realm.getSchema();
					schema
							.get("RLMContactVCard")
							.addField("coverUrl", String.class)
							.addField("coverPath", String.class);
					// The group class gets a list of contacts, and the contact class then gets a
					// list of groups, so the two classes link to each other.
					final RealmObjectSchema groupSchema = schema
							.create("RLMContactGroup")
							.addField("name", String.class, FieldAttribute.PRIMARY_KEY)
							.addRealmListField("contacts", schema.get("RLMContact"));
					schema
							.get("RLMContact")
							.addRealmListField("groups", groupSchema);
					++oldVersion;
				}
				if (oldVersion == 12) {
					RealmSchema schema = realm.getSchema();
					schema
							.get("RLMContactVCard")
							.addField("nicknameVersion", Long.TYPE)
							.addField("avatarVersion", Long.TYPE)
							.addField("coverVersion", Long.TYPE)
							.addField("phoneVersion", Long.TYPE)
							.addField("emailVersion", Long.TYPE);
					schema
							.get("RLMContact")
							.addField("statusVersion", Long.TYPE);
					++oldVersion;
				}
				if (oldVersion == 13) {
					RealmSchema schema = realm.getSchema();
					schema
							.get("RLMContact")
							.addField("blocked", Boolean.TYPE);
					++oldVersion;
				}
				if (oldVersion == 14) {
					RealmSchema schema = realm.getSchema();
					schema
							.get("RLMContact")
							.addField("rosterItemStatus", String.class)
							.addField("rosterItemType", String.class);
					++oldVersion;
				}
				if (oldVersion == 15) {
					RealmSchema schema = realm.getSchema();
					// The primary key moves from its old field to username; the old key is removed
					// first because a class holds only one primary key.
					schema
							.get("RLMContact")
							.removePrimaryKey()
							.addPrimaryKey("username")
							.removeField("ownerMemberId")
							.removeField("source")
							.removeField("modifiedDate");
					// The subscription request class is keyed by username, with a display name
					// beside it.
					schema
							.create("RLMSubscriptionRequest")
							.addField("username", String.class, FieldAttribute.PRIMARY_KEY)
							.addField("displayName", String.class);
					++oldVersion;
				}
				// The last step changes no schema and instead deletes every stored vcard row; it
				// does not bump oldVersion because no step follows it.
				if (oldVersion == 16) {
					realm.getSchema();
					RealmResults<DynamicRealmObject> attachments = realm.where("RLMContactVCard").findAll();
					attachments.deleteAllFromRealm();
				}
			}
		});

		contactConfig = contactConfigBuilder.build();

		RealmConfiguration.Builder chatConfigBuilder = new RealmConfiguration.Builder();
		chatConfigBuilder.name("Chat." + AppPreferences.getInstance().getMemberId() + ".realm");
		chatConfigBuilder.deleteRealmIfMigrationNeeded();
		chatConfigBuilder.modules(new ChatModule());
		// Version 22 is the current chat schema; the steps below start at 8, each bumping
		// oldVersion so a single open can walk a file from 8 all the way to 22.
		chatConfigBuilder.schemaVersion(22);
		chatConfigBuilder.migration(new RealmMigration() {
			@Override
			public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {
				if (oldVersion == 8) {
					realm.getSchema()
							.get("RLMMessageMedia")
							.addField("base64", String.class);
					++oldVersion;
				}
				if (oldVersion == 9) {
					RealmSchema schema = realm.getSchema();
					final RealmObjectSchema statusesSchema = schema
							.create("RLMMessageParticipantStatus")
							.addField("username", String.class)
							.addField("messageStatus", Integer.TYPE);
					schema
							.get("RLMMessage")
							.addRealmListField("participantsStatuses", statusesSchema);
					++oldVersion;
				}
				// Group chats are removed along with their messages. Each nested list is emptied
				// before its owner because Realm deletes do not cascade, so skipping a list would
				// leave orphan rows behind.
				if (oldVersion == 10) {
					RealmQuery<DynamicRealmObject> query = realm.where("RLMChat");
					query.equalTo("isGroupChat", true);
					RealmResults<DynamicRealmObject> groupChats = query.findAll();
					for (DynamicRealmObject groupChat : groupChats) {
						RealmList<DynamicRealmObject> messages = groupChat.getList("messages");
						for (DynamicRealmObject message : messages) {
							message.getList("mediaList").deleteAllFromRealm();
							message.getList("participantsStatuses").deleteAllFromRealm();
						}
						messages.deleteAllFromRealm();
						groupChat.getList("groupParticipants").deleteAllFromRealm();
						groupChat.deleteFromRealm();
					}
					// The schema changes follow the data loop because the loop still reads
					// groupParticipants and participantsStatuses, which are dropped here.
					RealmSchema schema = realm.getSchema();
					schema.get("RLMChat").removeField("groupParticipants");
					schema.remove("RLMChatParticipant");
					schema.get("RLMMessage").removeField("participantsStatuses");
					schema.remove("RLMMessageParticipantStatus");
					schema.get("RLMMessage").addField("to", String.class);
					++oldVersion;
				}
				if (oldVersion == 11) {
					RealmSchema schema = realm.getSchema();
					RealmObjectSchema chat = schema.get("RLMChat");
					// The guards skip fields the class already has, since addField rejects a field
					// name that already exists.
					if (!chat.getFieldNames().contains("unreadedMessagesCounter")) {
						chat.addField("unreadedMessagesCounter", Integer.TYPE);
					}
					RealmObjectSchema message = schema.get("RLMMessage");
					if (!message.getFieldNames().contains("hidden")) {
						message.addField("hidden", Boolean.TYPE);
					}
					++oldVersion;
				}
				if (oldVersion == 12) {
					RealmSchema schema = realm.getSchema();
					RealmObjectSchema chat = schema.get("RLMChat");
					// RLMAffiliate is created in this step so that step 13 can link messages to it
					// through headlineAffiliates.
					final RealmObjectSchema affiliateSchema = schema
							.create("RLMAffiliate")
							.addField("jid", String.class)
							.addField("nick", String.class)
							.addField("affiliate", Integer.TYPE);
					chat
							.addField("joined", Boolean.TYPE)
							.addField("subscribed", Boolean.TYPE)
							.addField("kicked", Boolean.TYPE)
							.addRealmListField("affiliates", affiliateSchema);
					schema.get("RLMMessage")
							.addField("archiveId", String.class)
							.addField("gapAfter", Boolean.TYPE);
					++oldVersion;
				}
				if (oldVersion == 13) {
					RealmSchema schema = realm.getSchema();
					RealmObjectSchema message = schema.get("RLMMessage");
					message.addField("translation", String.class);
					message.addField("translationLanguage", String.class);
					message.addRealmListField("headlineAffiliates", schema.get("RLMAffiliate"));

					schema.get("RLMChat")
							.removeField("subscribed");
					++oldVersion;
				}
				if (oldVersion == 14) {
					RealmSchema schema = realm.getSchema();
					RealmObjectSchema chat = schema.get("RLMChat");
					chat
							.addField("newRefId", Long.TYPE)
							.addField("pastRefId", Long.TYPE)
							.addField("legacyEnabled", Boolean.TYPE);
					// Group chats and their nested rows are dropped once more, this time also
					// clearing the affiliate lists added in steps 12 and 13.
					RealmQuery<DynamicRealmObject> query = realm.where("RLMChat");
					query.equalTo("isGroupChat", true);
					RealmResults<DynamicRealmObject> groupChats = query.findAll();
					for (DynamicRealmObject groupChat : groupChats) {
						RealmList<DynamicRealmObject> messages = groupChat.getList("messages");
						for (DynamicRealmObject message : messages) {
							message.getList("mediaList").deleteAllFromRealm();
							message.getList("headlineAffiliates").deleteAllFromRealm();
						}
						messages.deleteAllFromRealm();
						groupChat.getList("affiliates").deleteAllFromRealm();
					}
					groupChats.deleteAllFromRealm();
					// Runs after the group chats are deleted, so it visits only the chats that
					// remain. In one-to-one chats every message is marked hidden, and each
					// remaining chat gets legacyEnabled set to true.
					chat.transform(new RealmObjectSchema.Function() {
						@Override
						public void apply(DynamicRealmObject obj) {
							if (!obj.getBoolean("isGroupChat")) {
								RealmList<DynamicRealmObject> messages = obj.getList("messages");
								for (DynamicRealmObject message : messages) {
									message.set("hidden", Boolean.valueOf(true));
								}
							}
							obj.setBoolean("legacyEnabled", true);
						}
					});
					++oldVersion;
				}
				if (oldVersion == 15) {
					RealmSchema schema = realm.getSchema();
					// The file record class is created before RLMMessage links to it through
					// messageFile, because a link field needs its target class to exist.
					schema.create("RLMMessageFile")
							.addField("id", String.class, FieldAttribute.PRIMARY_KEY)
							.addField("messageId", String.class)
							.addField("chatId", String.class)
							.addField("authorJid", String.class)
							.addField("type", String.class)
							.addField("state", String.class)
							.addField("url", String.class)
							.addField("localPath", String.class)
							.addField("size", Long.TYPE)
							.addField("token", String.class);
					RealmObjectSchema message = schema.get("RLMMessage");
					message.addRealmObjectField("messageFile", schema.get("RLMMessageFile"));
					++oldVersion;
				}
				if (oldVersion == 16) {
					realm.getSchema();
					// Deletes only the messages that meet all four conditions: type 900, a chatId
					// other than the given string, from equal to the current user key, and status
					// 0. The user key is read from preferences when the migration runs.
					String bareAddress = AppPreferences.getInstance().getUserKey();
					RealmQuery<DynamicRealmObject> query = realm.where("RLMMessage");
					query.equalTo("type", 900);
					query.notEqualTo("chatId", "conference.youchat");
					query.equalTo("from", bareAddress);
					query.equalTo("status", 0);
					RealmResults<DynamicRealmObject> incoming = query.findAll();
					incoming.deleteAllFromRealm();
					++oldVersion;
				}
				if (oldVersion == 17) {
					RealmSchema schema = realm.getSchema();
					RealmObjectSchema messageSchema = schema.get("RLMMessage");
					// The new long field starts at 0 on every row. Only rows with a non-null,
					// non-empty archiveId are converted, for example "12345" becomes 12345.
					messageSchema.addField("longArchiveId", Long.TYPE);
					RealmQuery<DynamicRealmObject> query = realm.where("RLMMessage");
					query.isNotNull("archiveId");
					query.isNotEmpty("archiveId");
					RealmResults<DynamicRealmObject> messages = query.findAll();
					for (DynamicRealmObject message : messages) {
						try {
							long longArchiveId = Long.parseLong(message.<String>get("archiveId"));
							message.set("longArchiveId", Long.valueOf(longArchiveId));
						} catch (NumberFormatException e) {
							Log.e("RealUtils", "Archive id parse failed", e);
						}
					}
					++oldVersion;
				}
				if (oldVersion == 18) {
					RealmSchema schema = realm.getSchema();
					RealmObjectSchema messageSchema = schema.get("RLMChat");
					messageSchema.addField("isPublic", Boolean.TYPE);
					++oldVersion;
				}
				if (oldVersion == 19) {
					RealmSchema schema = realm.getSchema();
					RealmObjectSchema messageSchema = schema.get("RLMMessage");
					// The null checks let these steps finish without error when the class is
					// absent from the file, and oldVersion still advances.
					if (messageSchema != null) {
						messageSchema.addField("callSessionId", String.class);
						messageSchema.addField("callType", Integer.TYPE);
						messageSchema.addField("callJoinKey", String.class);
					}
					++oldVersion;
				}
				if (oldVersion == 20) {
					RealmSchema schema = realm.getSchema();
					RealmObjectSchema chatSchema = schema.get("RLMChat");
					if (chatSchema != null) {
						chatSchema.addField("reportSpamAvailable", Boolean.TYPE);
					}
					++oldVersion;
				}
				// The final step adds threadId and leaves oldVersion unchanged, since no later
				// step exists.
				if (oldVersion == 21) {
					RealmSchema schema = realm.getSchema();
					RealmObjectSchema messageSchema = schema.get("RLMMessage");
					if (messageSchema != null) {
						messageSchema.addField("threadId", String.class);
					}
				}
			}
		});

		chatConfig = chatConfigBuilder.build();

		RealmConfiguration.Builder stickersConfigBuilder = new RealmConfiguration.Builder();
		stickersConfigBuilder.name("Stickers." + AppPreferences.getInstance().getMemberId() + ".realm");
		stickersConfigBuilder.modules(new StickersModule());
		// Version 3 is the current stickers schema, so a file at 1 runs both steps and a file at 2
		// runs only the second.
		stickersConfigBuilder.schemaVersion(3);
		stickersConfigBuilder.migration(new RealmMigration() {
			@Override
			public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {
				if (oldVersion == 1) {
					RealmSchema schema = realm.getSchema();
					schema.get("RLMStickersCollection").addField("status", Integer.TYPE);
					++oldVersion;
				}
				if (oldVersion == 2) {
					RealmSchema schema = realm.getSchema();
					schema.get("RLMStickersCollection").addField("price", Integer.TYPE);
					schema.get("RLMStickersCollection").addField("downloads", Integer.TYPE);
					// The transform sets the new version field to 1 on every existing collection,
					// where a freshly added int field would otherwise read 0.
					schema.get("RLMStickersCollection").addField("version", Integer.TYPE)
						.transform(new RealmObjectSchema.Function() {
							@Override
							public void apply(DynamicRealmObject obj) {
								obj.set("version", Integer.valueOf(1));
							}
						});
					schema.get("RLMStickersCollection").addField("owner", String.class);
					schema.get("RLMStickersCollection").addField("reason", String.class);
					schema.get("RLMStickersCollection").addField("bought", Boolean.TYPE);
					schema.get("RLMStickersCollection").addField("categoryName", String.class);
					schema.get("RLMStickersCollection").addField("categoryId", String.class);
					schema.get("RLMSticker").addField("url", String.class);
				}
			}
		});
		stickersConfig = stickersConfigBuilder.build();

		RealmConfiguration.Builder momentsConfigBuilder = new RealmConfiguration.Builder();
		momentsConfigBuilder.name("Moments." + AppPreferences.getInstance().getMemberId() + ".realm");
		momentsConfigBuilder.schemaVersion(6);
		momentsConfigBuilder.migration(new RealmMigration() {
			@Override
			public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {
				if (oldVersion == 3) {
					realm.getSchema().get("RLMPost").addField("shouldDelete", Boolean.TYPE);
					++oldVersion;
				}
				if (oldVersion == 4) {
					realm.getSchema().get("RLMPost").addField("momentType", String.class)
						.addField("title", String.class)
						.addField("thumbnailLink", String.class)
						.addField("actionLink", String.class)
						.addField("opinion", String.class);
					++oldVersion;
				}
				if (oldVersion == 5) {
					RealmSchema schema = realm.getSchema();
					schema.remove("RLMMomentsInfo");
					schema.remove("RLMNotification");
					schema.remove("RLMPost");
					schema.remove("RLMPostComment");
					schema.remove("RLMPostGroup");
					schema.remove("RLMPostMedia");
					schema.remove("RLMPostLike");
				}
			}
		});

		momentsConfigBuilder.build();

		RealmConfiguration.Builder callsConfigBuilder = new RealmConfiguration.Builder();
		callsConfigBuilder.name("Calls." + AppPreferences.getInstance().getMemberId() + ".realm");
		callsConfigBuilder.modules(new CallsModule());
		// Version 1 is the first schema for this database, so the migration has no step to run;
		// the same holds for the other version-1 configurations below.
		callsConfigBuilder.schemaVersion(1);
		callsConfigBuilder.migration(new RealmMigration() {
			@Override
			public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {
			}
		});

		callsConfig = callsConfigBuilder.build();

		RealmConfiguration.Builder achConfigBuilder = new RealmConfiguration.Builder();
		achConfigBuilder.name("AchActions." + AppPreferences.getInstance().getMemberId() + ".realm");
		achConfigBuilder.schemaVersion(3);
		achConfigBuilder.migration(new RealmMigration() {
			@Override
			public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {
				if (oldVersion == 1) {
					realm.getSchema().get("RLMAchievement").addField("StickersCounter", Integer.TYPE);
					++oldVersion;
				}
				if (oldVersion == 2) {
					realm.getSchema().remove("RLMAchievement");
				}
			}
		});

		achConfigBuilder.build();

		RealmConfiguration.Builder appEventsConfigBuilder = new RealmConfiguration.Builder();
		appEventsConfigBuilder.name("AppEvents." + AppPreferences.getInstance().getMemberId() + ".realm");
		appEventsConfigBuilder.modules(new AppEventsModule());
		appEventsConfigBuilder.schemaVersion(1);
		appEventsConfigBuilder.migration(new RealmMigration() {
			@Override
			public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {

			}
		});
		appEventsConfig = appEventsConfigBuilder.build();

		RealmConfiguration.Builder ticketsConfigBuilder = new RealmConfiguration.Builder();
		ticketsConfigBuilder.name("Tickets." + AppPreferences.getInstance().getMemberId() + ".realm");
		ticketsConfigBuilder.modules(new TicketsModule());
		ticketsConfigBuilder.schemaVersion(1);
		ticketsConfigBuilder.migration(new RealmMigration() {
			@Override
			public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {

			}
		});

		ticketsConfig = ticketsConfigBuilder.build();

		RealmConfiguration.Builder mucConfigBuilder = new RealmConfiguration.Builder();
		mucConfigBuilder.name("Muc." + AppPreferences.getInstance().getMemberId() + ".realm");
		mucConfigBuilder.modules(new MucModule());
		mucConfigBuilder.schemaVersion(1);
		mucConfigBuilder.migration(new RealmMigration() {
			@Override
			public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {

			}
		});

		mucConfigBuilder.build();

		RealmConfiguration.Builder stepsConfigBuilder = new RealmConfiguration.Builder();
		stepsConfigBuilder.name("Steps." + AppPreferences.getInstance().getMemberId() + ".realm");
		stepsConfigBuilder.modules(new StepsModule());
		stepsConfigBuilder.schemaVersion(1);
		stepsConfigBuilder.migration(new RealmMigration() {
			@Override
			public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {

			}
		});

		stepsConfig = stepsConfigBuilder.build();

		RealmConfiguration.Builder privacyConfigBuilder = new RealmConfiguration.Builder();
		privacyConfigBuilder.name("Privacy." + AppPreferences.getInstance().getMemberId() + ".realm");
		privacyConfigBuilder.modules(new PrivacyModule());
		privacyConfigBuilder.schemaVersion(1);
		privacyConfigBuilder.migration(new RealmMigration() {
			@Override
			public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {

			}
		});

		privacyConfig = privacyConfigBuilder.build();

		RealmConfiguration.Builder chatSyncConfigBuilder = new RealmConfiguration.Builder();
		chatSyncConfigBuilder.name("ChatSync" + AppPreferences.getInstance().getMemberId() + ".realm");
		chatSyncConfigBuilder.modules(new ChatSyncModule());
		chatSyncConfigBuilder.schemaVersion(1);
		chatSyncConfigBuilder.migration(new RealmMigration() {
			@Override
			public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {

			}
		});

		chatSyncConfigBuilder.build();

		RealmConfiguration.Builder favoritesConfigBuilder = new RealmConfiguration.Builder();
		favoritesConfigBuilder.name("Favorites." + AppPreferences.getInstance().getMemberId() + ".realm");
		favoritesConfigBuilder.modules(new FavoritesModule());
		favoritesConfigBuilder.schemaVersion(1);
		favoritesConfigBuilder.migration(new RealmMigration() {
			@Override
			public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {

			}
		});

		favoritesConfig = favoritesConfigBuilder.build();

		RealmConfiguration.Builder selfDeleteMessagesConfigBuilder = new RealmConfiguration.Builder();
		selfDeleteMessagesConfigBuilder.name("SelfDeleteMessages." + AppPreferences.getInstance().getMemberId() + ".realm");
		selfDeleteMessagesConfigBuilder.modules(new SelfDeleteMessagesModule());
		selfDeleteMessagesConfigBuilder.schemaVersion(1);
		selfDeleteMessagesConfigBuilder.migration(new RealmMigration() {
			@Override
			public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {

			}
		});
		selfDeleteMessagesConfig = selfDeleteMessagesConfigBuilder.build();

		RealmConfiguration.Builder messageDraftConfigBuilder = new RealmConfiguration.Builder();
		messageDraftConfigBuilder.name("MessageDraft." + AppPreferences.getInstance().getMemberId() + ".realm");
		messageDraftConfigBuilder.modules(new MessageDraftModule());
		messageDraftConfigBuilder.schemaVersion(1);
		messageDraftConfigBuilder.migration(new RealmMigration() {
			@Override
			public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {

			}
		});

		messageDraftConfig = messageDraftConfigBuilder.build();
	}

	/**
	 * Returns an open contact instance that the caller must close; each call adds one reference to
	 * the instance cached for the current thread.
	 */
	public static Realm getContactRealm() {
		Realm contactRealm = Realm.getInstance(contactConfig);
		Looper.myLooper();
		return contactRealm;
	}

	public static Realm getChatRealm() {
		Realm chatRealm = Realm.getInstance(chatConfig);
		Looper.myLooper();
		return chatRealm;
	}

	public static Realm getStickersRealm() {
		Realm stickersRealm = Realm.getInstance(stickersConfig);
		Looper.myLooper();
		return stickersRealm;
	}

	/**
	 * Like every getter here, the caller owns the returned instance and must close it once done.
	 */
	public static Realm getCallsRealm() {
		return Realm.getInstance(callsConfig);
	}

	public static Realm getAppEventsRealm() {
		return Realm.getInstance(appEventsConfig);
	}

	public static Realm getTicketsRealm() {
		return Realm.getInstance(ticketsConfig);
	}

	public static Realm getStepsRealm() {
		return Realm.getInstance(stepsConfig);
	}

	public static Realm getPrivacyRealm() {
		return Realm.getInstance(privacyConfig);
	}

	public static Realm getFavoritesRealm() {
		return Realm.getInstance(favoritesConfig);
	}

	public static Realm getSelfDeleteMessagesRealm() {
		return Realm.getInstance(selfDeleteMessagesConfig);
	}

	public static Realm getMessageDraftRealm() {
		return Realm.getInstance(messageDraftConfig);
	}

	/**
	 * Opens the chat database, runs the task in a single write transaction and closes the instance
	 * in finally, even when the task throws. executeTransaction cancels the transaction on an
	 * exception and rethrows it. Managed objects the task obtained become unusable once this
	 * returns.
	 */
	public static void executeInChatRealm(RealmTask task) {
		Realm realm = getChatRealm();
		try {
			realm.executeTransaction(new Realm.Transaction() {
				@Override
				public void execute(Realm innerRealm) {
					task.execute(innerRealm);
				}
			});
		} finally {
			realm.close();
		}
	}

	/**
	 * Same open, transact and close pattern on the contact database; it must not be called while
	 * this thread already holds a write transaction on that file.
	 */
	public static void executeInContactRealm(RealmTask task) {
		Realm realm = getContactRealm();
		try {
			realm.executeTransaction(new Realm.Transaction() {
				@Override
				public void execute(Realm innerRealm) {
					task.execute(innerRealm);
				}
			});
		} finally {
			realm.close();
		}
	}

	/**
	 * Same pattern on the stickers database, used by deleteChannel(String).
	 */
	public static void executeInStickersRealm(RealmTask task) {
		Realm realm = getStickersRealm();
		try {
			realm.executeTransaction(new Realm.Transaction() {
				@Override
				public void execute(Realm innerRealm) {
					task.execute(innerRealm);
				}
			});
		} finally {
			realm.close();
		}
	}

	/**
	 * Returns the first managed session with this username, or null; the result is valid only
	 * while the caller's instance stays open.
	 */
	private static Session findSession(Realm realm, String username) {
		RealmQuery<Session> query = realm.where(Session.class);
		query.equalTo("username", username);
		return query.findFirst();
	}

	/**
	 * Returns the first managed conversation with this chatId, or null; callers outside the class
	 * get a detached copy through getConversation instead.
	 */
	public static Conversation findConversationByChatId(Realm realm, String chatId) {
		RealmQuery<Conversation> query = realm.where(Conversation.class);
		query.equalTo("chatId", chatId);
		Conversation conversation = query.findFirst();
		if (conversation == null) {
			return null;
		}
		return conversation;
	}

	private static Attachment findAttachment(Realm realm, String username) {
		RealmQuery<Attachment> query = realm.where(Attachment.class);
		query.equalTo("username", username);
		Attachment attachment = query.findFirst();
		if (attachment == null) {
			return null;
		}
		return attachment;
	}

	/**
	 * Prefers the row stored under the user key and falls back to the row stored under the user
	 * name. When no user name is set it returns null, even if a row under the key exists.
	 */
	public static Attachment findSelfAttachment(Realm realm) {
		String selfUsername = AppPreferences.getInstance().getUserName();
		if (selfUsername == null) {
			return null;
		}
		RealmQuery<Attachment> query = realm.where(Attachment.class);
		String userKey = AppPreferences.getInstance().getUserKey();
		query.equalTo("username", userKey);
		Attachment attachment = query.findFirst();
		if (attachment == null) {
			query = realm.where(Attachment.class);
			query.equalTo("username", selfUsername);
			attachment = query.findFirst();
		}
		return attachment;
	}

	/**
	 * Looks up the conversation by partner username. A match that reports itself as a group chat
	 * raises an Error instead of being returned.
	 */
	private static Conversation getOrCreateConversation(Realm realm, String username) {
		RealmQuery<Conversation> query = realm.where(Conversation.class);
		query.equalTo("withUsername", username);
		Conversation conversation = query.findFirst();
		if (conversation != null) {
			// only one-to-one chats are looked up by the partner's username
			if (conversation.isGroup()) {
				throw new Error("Incorrect group chat.");
			}
			return conversation;
		}

		// A new conversation gets a random UUID as its jid and the username as both partner and
		// room name.
		conversation = new Conversation();
		conversation.setJid(UUID.randomUUID().toString());
		conversation.setWithUsername(username);
		conversation.setRoomName(username);

		// Joins the caller's open transaction when there is one, since beginning a second
		// transaction would fail; otherwise it wraps the copy in its own begin and commit.
		if (realm.isInTransaction()) {
			conversation = realm.copyToRealm(conversation);
		} else {
			realm.beginTransaction();
			conversation = realm.copyToRealm(conversation);
			realm.commitTransaction();
		}

		return conversation;
	}

	/**
	 * Prefers the session's name over the attachment's, trimmed. For example, a null session and
	 * an attachment named " Ann " give "Ann"; both missing or empty give null.
	 */
	private static String getDisplayName(Session session, Attachment attachment) {
		if (session != null && !StringUtils.isEmpty(session.getDisplayName())) {
			return session.getDisplayName().trim();
		} else if (attachment != null && !StringUtils.isEmpty(attachment.getDisplayName())) {
			return attachment.getDisplayName().trim();
		}

		return null;
	}

	/**
	 * Fetches the session through getSession, which opens and closes its own contact instance,
	 * then defers the choice to the overload above.
	 */
	private static String getDisplayName(String username, Attachment attachment) {
		Session session = getSession(username);
		return getDisplayName(session, attachment);
	}

	/**
	 * Sets the owner to the current user key, then the checksum from CardVersion.profileHash,
	 * before copying, so the stored row carries both. copyToRealmOrUpdate inserts the row or
	 * replaces the one with the same primary key.
	 */
	public static void saveAttachment(final Attachment attachment) {
		Realm realm = getContactRealm();
		try {
			attachment.setOwnerId(AppPreferences.getInstance().getUserKey());
			attachment.setChecksum(CardVersion.profileHash(attachment));
			realm.executeTransaction(new Realm.Transaction() {
				@Override
				public void execute(Realm realm) {
					realm.copyToRealmOrUpdate(attachment);
				}
			});
		} finally {
			realm.close();
		}
	}

	/**
	 * Inserts or replaces the channel by primary key in its own transaction, then closes the
	 * stickers instance.
	 */
	public static void saveChannel(final Channel channel) {
		Realm realm = getStickersRealm();
		try {
			realm.executeTransaction(new Realm.Transaction() {
				@Override
				public void execute(Realm realm) {
					realm.copyToRealmOrUpdate(channel);
				}
			});
		} finally {
			realm.close();
		}
	}

	/**
	 * Same stamping and upsert on the caller's instance, which stays open. It opens its own
	 * transaction, so the caller must not already be inside one.
	 */
	public static void saveAttachment(Realm realm, final Attachment attachment) {
		attachment.setOwnerId(AppPreferences.getInstance().getUserKey());
		attachment.setChecksum(CardVersion.profileHash(attachment));
		realm.executeTransaction(new Realm.Transaction() {
			@Override
			public void execute(Realm realm) {
				realm.copyToRealmOrUpdate(attachment);
			}
		});
	}

	/**
	 * Opens no transaction itself, so it must run inside a write transaction on the stickers
	 * database. The channel's items are deleted first because deleting the channel alone would
	 * leave them behind.
	 */
	public static void deleteChannel(final Realm realm, final String id) {
		RealmQuery<Channel> query = realm.where(Channel.class);
		query.equalTo("id", id);
		Channel channel = query.findFirst();
		channel.getItemsList().deleteAllFromRealm();
		channel.deleteFromRealm();
	}

	/**
	 * Opens its own transaction on the caller's instance, so the caller must not be in one; an
	 * unknown id returns without any change.
	 */
	public static void setChannelPriority(final Realm realm, final String id, final int priority) {
		RealmQuery<Channel> query = realm.where(Channel.class);
		query.equalTo("id", id);
		final Channel channel = query.findFirst();
		if (channel == null) {
			return;
		}
		realm.executeTransaction(new Realm.Transaction() {
			@Override
			public void execute(Realm realm) {
				channel.setPriorityValue(priority);
			}
		});
	}

	/**
	 * Same as the overload above but on an instance opened here. The early return for an unknown
	 * id still passes through finally, so the instance is closed.
	 */
	public static void setChannelPriority(final String id, final int priority) {
		Realm realm = getStickersRealm();
		try {
			RealmQuery<Channel> query = realm.where(Channel.class);
			query.equalTo("id", id);
			final Channel channel = query.findFirst();
			if (channel == null) {
				return;
			}
			realm.executeTransaction(new Realm.Transaction() {
				@Override
				public void execute(Realm realm) {
					channel.setPriorityValue(priority);
				}
			});
		} finally {
			realm.close();
		}
	}

	/**
	 * Runs the lookup and delete inside executeInStickersRealm's transaction, which supplies the
	 * write transaction the deletes need.
	 */
	public static void deleteChannel(final String id) {
		executeInStickersRealm(new RealmTask() {
			@Override
			public void execute(Realm realm) {
				RealmQuery<Channel> query = realm.where(Channel.class);
				query.equalTo("id", id);
				final Channel channel = query.findFirst();
				channel.getItemsList().deleteAllFromRealm();
				channel.deleteFromRealm();
			}
		});
	}

	/**
	 * True when the given instance holds at least one channel; a count of zero gives false.
	 */
	public static boolean hasChannels(Realm realm) {
		return realm.where(Channel.class).count() > 0;
	}

	/**
	 * Gives every channel with status 0 the priority value 3 in one transaction. The results are
	 * queried before the transaction begins and stay live inside it, and no match commits an empty
	 * transaction.
	 */
	public static void updatePendingChannels() {
		Realm realm = getStickersRealm();
		try {
			RealmQuery<Channel> query = realm.where(Channel.class);
			query.equalTo("status", 0);
			final RealmResults<Channel> channels = query.findAll();
			realm.executeTransaction(new Realm.Transaction() {
				@Override
				public void execute(Realm realm) {
					for (Channel channel : channels) {
						channel.setPriorityValue(3);
					}
				}
			});
		} finally {
			realm.close();
		}
	}

	/**
	 * Loads the attachment and the session, each through its own short-lived contact instance, and
	 * returns the trimmed session name, else the trimmed attachment name, else null.
	 */
	public static String getDisplayName(String username) {
		Attachment attachment = getAttachment(username);
		return getDisplayName(username, attachment);
	}

	/**
	 * The name of a group chat: the subject of the stored conversation with this chat id, or the
	 * chat id itself when none is stored or its subject is empty.
	 */
	public static String getGroupName(String chatId) {
		Conversation conversation = getConversation(chatId);
		if (conversation == null || StringUtils.isEmpty(conversation.getSubject())) {
			return chatId;
		}
		return conversation.getSubject();
	}

	/**
	 * Returns a detached copy or null. Depth 0 copies only the conversation's own fields, not its
	 * linked objects or lists, and the copy stays readable after the instance closes in finally.
	 */
	public static Conversation getConversation(String chatId) {
		Realm realm = getChatRealm();
		try {
			Conversation conversation = findConversationByChatId(realm, chatId);
			if (conversation == null) {
				return null;
			}
			return realm.copyFromRealm(conversation, 0);
		} finally {
			realm.close();
		}
	}

	/**
	 * Creates the conversation if it is missing, using its own transaction since a freshly opened
	 * instance has none, and returns a depth-0 detached copy. A group chat stored under this
	 * username makes it throw Error.
	 */
	public static Conversation getOrCreateConversation(String username) {
		Realm realm = getChatRealm();
		try {
			Conversation conversation = getOrCreateConversation(realm, username);
			return realm.copyFromRealm(conversation, 0);
		} finally {
			realm.close();
		}
	}

	/**
	 * Returns a full-depth detached copy, so the result stays usable after the instance is closed
	 * here; no match gives null.
	 */
	public static Session getSession(String username) {
		Realm realm = getContactRealm();
		try {
			Session session = findSession(realm, username);
			if (session == null) {
				return null;
			}
			return realm.copyFromRealm(session);
		} finally {
			realm.close();
		}
	}

	/**
	 * Same as getSession for attachments: a full-depth detached copy, or null when no row has this
	 * username.
	 */
	public static Attachment getAttachment(String username) {
		Realm realm = getContactRealm();
		try {
			Attachment attachment = findAttachment(realm, username);
			if (attachment == null) {
				return null;
			}
			return realm.copyFromRealm(attachment);
		} finally {
			realm.close();
		}
	}

	/**
	 * Uses the same lookup order as findSelfAttachment, the user key first and then the user name.
	 * It returns null when no user name is set or when neither row exists.
	 */
	public static Attachment getSelfAttachment() {
		Realm realm = getContactRealm();
		try {
			String username = AppPreferences.getInstance().getUserName();
			if (username == null) {
				return null;
			}
			RealmQuery<Attachment> query = realm.where(Attachment.class);
			String userKey = AppPreferences.getInstance().getUserKey();
			query.equalTo("username", userKey);
			Attachment attachment = query.findFirst();
			if (attachment == null) {
				query = realm.where(Attachment.class);
				query.equalTo("username", username);
				attachment = query.findFirst();
			}
			if (attachment == null) {
				return null;
			}
			return realm.copyFromRealm(attachment);
		} finally {
			realm.close();
		}
	}

	/**
	 * When nothing is stored, returns a new unsaved attachment with the default hash and the user
	 * key as owner. The caller must persist it, for example with saveAttachment, which recomputes
	 * the checksum.
	 */
	public static Attachment getOrCreateSelfAttachment() {
		Attachment attachment = getSelfAttachment();
		if (attachment == null) {
			attachment = new Attachment();
			attachment.setChecksum(CardVersion.defaultHash());
			String userKey = AppPreferences.getInstance().getUserKey();
			attachment.setOwnerId(userKey);
		}
		return attachment;
	}

	/**
	 * Same on the caller's instance, which stays open. A found row is detached, so the caller can
	 * edit it without a transaction and pass it back to saveAttachment.
	 */
	public static Attachment getOrCreateSelfAttachment(Realm realm) {
		Attachment attachment = findSelfAttachment(realm);
		if (attachment != null) {
			attachment = realm.copyFromRealm(attachment);
		}
		if (attachment == null) {
			attachment = new Attachment();
			attachment.setChecksum(CardVersion.defaultHash());
			String userKey = AppPreferences.getInstance().getUserKey();
			attachment.setOwnerId(userKey);
		}
		return attachment;
	}

	/**
	 * Sets the height of the part with this partId in its own transaction. No match is a no-op,
	 * and the early return still closes the instance in finally.
	 */
	public static void setMessagePartHeight(String partId, final int height) {
		Realm realm = getChatRealm();
		try {
			RealmQuery<MessagePart> query = realm.where(MessagePart.class);
			query.equalTo("partId", partId);
			final MessagePart messagePart = query.findFirst();
			if (messagePart == null) {
				return;
			}
			realm.executeTransaction(new Realm.Transaction() {
				@Override
				public void execute(Realm realm) {
					messagePart.setHeight(height);
				}
			});
		} finally {
			realm.close();
		}
	}

}
