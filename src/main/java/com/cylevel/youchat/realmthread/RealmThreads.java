/*
 * Lazily creates process-wide RealmHandlerThread instances, one per field, each started by its
 * constructor the first time its getter runs. Every getter is static synchronized on the class, so
 * concurrent first calls create a single thread. Getter names and returned types differ, so go by
 * the return type: getChatThread yields a UtilityRealmThread on the contact Realm,
 * getPrivacyThread a ChatRealmThread on the stickers Realm, and getAffiliateThread a
 * PrivacyRealmThread.
 */
package com.cylevel.youchat.realmthread;

import android.os.Process;

import com.cylevel.youchat.message.Attachment2;
import com.cylevel.youchat.message.Conversation;
import com.cylevel.youchat.message.Event;
import com.cylevel.youchat.privacy.PrivacyItemRecord;
import com.cylevel.youchat.stepclub.StepClubRecord;

public class RealmThreads {

  private static DefaultRealmThread    mainThread;
  private static UtilityRealmThread    workerThread;
  private static StepClubRealmThread   stepClubThread;
  private static ChatRealmThread       chatThread;
  private static SecondaryRealmThread  secondaryThread;
  private static UtilityRealmThread    vCardsThread;
  private static PrivacyRealmThread    privacyThread;
  private static DefaultRealmThread    affiliateThread;

  // Starts the affiliate thread, but hands out the main thread.
  public static synchronized DefaultRealmThread getAffiliateMainThread() {
    // Runs on the chat Realm through DefaultRealmThread at background priority.
    if (affiliateThread == null) {
      affiliateThread = new DefaultRealmThread(Conversation.class.getSimpleName()+"aff",
          Process.THREAD_PRIORITY_BACKGROUND);
    }
    return getMainThread();
  }

  /**
   * This is the only thread at THREAD_PRIORITY_DISPLAY; the others run at BACKGROUND or LOWEST.
   */
  public static synchronized DefaultRealmThread getMainThread() {
    if (mainThread == null) {
      mainThread = new DefaultRealmThread(Conversation.class.getSimpleName(),
          Process.THREAD_PRIORITY_DISPLAY);
    }
    return mainThread;
  }

  /**
   * Backed by workerThread and RealmUtil.getContactRealm.
   */
  public static synchronized UtilityRealmThread getChatThread() {
    if (workerThread == null) {
      workerThread = new UtilityRealmThread("Jordan-thread",
          Process.THREAD_PRIORITY_LOWEST);
    }
    return workerThread;
  }

  /**
   * Uses the Realm from RealmUtil.getStepsRealm.
   */
  public static synchronized StepClubRealmThread getStepClubThread(){
    if (stepClubThread == null) {
      stepClubThread = new StepClubRealmThread(StepClubRecord.class.getSimpleName(),
          Process.THREAD_PRIORITY_LOWEST);
    }
    return stepClubThread;
  }

  /**
   * Backed by chatThread, whose Realm comes from RealmUtil.getStickersRealm.
   */
  public static synchronized ChatRealmThread getPrivacyThread(){
    if (chatThread == null) {
      chatThread = new ChatRealmThread(Attachment2.class.getSimpleName(),
          Process.THREAD_PRIORITY_LOWEST);
    }
    return chatThread;
  }

  /**
   * Uses the Realm from RealmUtil.getTicketsRealm.
   */
  public static synchronized SecondaryRealmThread getSecondaryThread() {
    if (secondaryThread == null) {
      secondaryThread = new SecondaryRealmThread(Event.class.getSimpleName(),
          Process.THREAD_PRIORITY_LOWEST);
    }
    return secondaryThread;
  }

  /**
   * A separate thread from getChatThread, though both use the contact Realm getter, so tasks on
   * the two have no ordering between them.
   */
  public static synchronized UtilityRealmThread getVCardsThread() {
    if (vCardsThread == null) {
      vCardsThread = new UtilityRealmThread("VCards",
          Process.THREAD_PRIORITY_LOWEST);
    }
    return vCardsThread;
  }

  /**
   * Backed by privacyThread and the privacy Realm, not by affiliateThread.
   */
  public static synchronized PrivacyRealmThread getAffiliateThread() {
    if (privacyThread == null) {
      privacyThread = new PrivacyRealmThread(PrivacyItemRecord.class.getSimpleName(),
          Process.THREAD_PRIORITY_LOWEST);
    }
    return privacyThread;
  }
}
