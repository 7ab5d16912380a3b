package com.cylevel.youchat.data.chat;

import android.content.Context;
import android.util.Log;

import com.cylevel.youchat.chat.mentions.Mention;
import com.cylevel.youchat.chat.forward.ForwardItem;
import com.cylevel.youchat.util.StringUtils;

import java.util.Date;
import java.util.UUID;

/**
 * Content holds the mention markup. text and summary are kept separately and are not derived from
 * it here.
 */
public class MentionMessage extends ChatMessage<String> {
  private String text = "";
  private String summary = "";

  private boolean translationFailed = false;
  private boolean translating = false;

  public MentionMessage(UUID id, String threadId, Date date, String sender, String recipient,
      String content) {
    super(id, threadId, date, sender, recipient, content);
  }

  // Replaces "{{@...},{@...}}" mention markup with the mention's display name, one at a time.
  private String resolveMentions(String fmt) {
    if (fmt == null) return "";

    // The separator is searched for after the start, and the end after the separator. Recursion
    // stops when any marker is missing, the separator does not follow the start, or Mention.parse
    // returns null.
    int start = fmt.indexOf("{{@");
    int center = fmt.indexOf("},{@", start);
    int end = fmt.indexOf("}}", center);

    if (start == -1 || end == -1 || center == -1) {
      return fmt;
    }

    if (center <= start) {
      return fmt;
    }

    String mentionText = fmt.substring(start, end + 2);
    Mention mention = Mention.parse(mentionText);
    if (mention == null) {
      return fmt;
    }
    // Replaces every identical copy of this markup at once. For example "hi {{@u1},{@Ann}}!"
    // becomes "hi Ann!" when the display name is "Ann".
    fmt = fmt.replace(mentionText, mention.getDisplayName());

    return resolveMentions(fmt);
  }

  public boolean isTranslating() {
    return translating;
  }

  /**
   * Carries text and status, but not summary, the translationFailed flag or the translating flag.
   */
  @Override public MentionMessage copy() {
    MentionMessage dup = new MentionMessage(getId(), getThreadId(),
        getDate(), getSender(), getRecipient(), getContent());
    dup.setText(this.text);
    dup.setStatus(getStatus());
    dup.setArchiveId(getArchiveId());
    dup.setArchiveNumber(getArchiveNumber());
    return dup;
  }

  @Override public String describe(Context context) {
    return getResolvedText();
  }

  @Override public <T extends ForwardItem> void apply(T item) {
    Log.w(TAG, "Unsupported operation for this class");
  }

  /**
   * Sets only translationFailed, not the inherited hidden field.
   */
  public void setTranslationFailed(boolean translationFailed) {
    this.translationFailed = translationFailed;
  }

  public void setTranslating(boolean translating) {
    this.translating = translating;
  }

  public void setText(String text) {
    this.text = text;
  }

  public void setSummary(String summary) {
    this.summary = summary;
  }

  /** The content with its mention markup, as sent. */
  public String getRawText() {
    return getContent();
  }

  public String getResolvedText() {
    return resolveMentions(getContent());
  }

  public String getText() {
    return text;
  }

  public String getSummary() {
    return summary;
  }

  /**
   * Ready only with non-empty text and when neither translationFailed nor translating is set.
   */
  public boolean isReady() {
    return !StringUtils.isEmpty(text) && !translationFailed && !translating;
  }

  public boolean isTranslationFailed() {
    return translationFailed;
  }
}
