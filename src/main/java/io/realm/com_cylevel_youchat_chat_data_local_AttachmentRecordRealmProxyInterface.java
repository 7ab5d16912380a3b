package io.realm;

/**
 * The accessors of AttachmentRecord, as Realm's annotation processor generates them for each model
 * class: the model implements them over its fields.
 */
public interface com_cylevel_youchat_chat_data_local_AttachmentRecordRealmProxyInterface {
    String realmGet$localPath();
    void realmSet$localPath(String localPath);
    String realmGet$remoteUrl();
    void realmSet$remoteUrl(String url);
    String realmGet$messageId();
    void realmSet$messageId(String messageId);
    String realmGet$chatId();
    void realmSet$chatId(String chatId);
    String realmGet$thumbnailPath();
    void realmSet$thumbnailPath(String filePathThumb);
    String realmGet$fileName();
    void realmSet$fileName(String fileName);
    String realmGet$senderJid();
    void realmSet$senderJid(String senderJid);
    String realmGet$fileState();
    void realmSet$fileState(String fileState);
    long realmGet$timestamp();
    void realmSet$timestamp(long timestamp);
    String realmGet$downloadUrl();
    void realmSet$downloadUrl(String downloadUrl);
}
