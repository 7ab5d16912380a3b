/*
 * Picks the binder for a message view holder from the holder's runtime class. The checks run from
 * top to bottom and the first matching instanceof wins, so their order matters if one holder type
 * extends another. A binder gets the fragment only where its constructor takes one.
 * FileMessageHolder also gets the chat repository from ServiceLocator.
 */
package com.cylevel.youchat.chat.messages;

import android.support.v4.app.Fragment;

import com.cylevel.youchat.ServiceLocator;
import com.cylevel.youchat.chat.ChatRepository2;

public class ViewHolderFactory {

    /**
     * Returns null for any holder type not listed, so the caller gets no binder for it.
     */
    public static ChatItemListener create(Fragment fragment, MessageViewHolder viewHolder){
        if(viewHolder instanceof MessageAdapter.TextViewHolder){
            return new TextMessagePresenter((MessageAdapter.TextViewHolder) viewHolder);
        }else if(viewHolder instanceof MessageAdapter.ImageProgressViewHolder){
            return new ImageMessageHolder(fragment, (MessageAdapter.ImageProgressViewHolder) viewHolder);
        }else if(viewHolder instanceof MessageAdapter.VideoViewHolder){
            return new VideoMessagePresenter(fragment, (MessageAdapter.VideoViewHolder) viewHolder);
        }else if(viewHolder instanceof MessageAdapter.AudioViewHolder){
            return new AudioMessageViewHolder(((MessageAdapter.AudioViewHolder) viewHolder));
        }else if(viewHolder instanceof MessageAdapter.ImageDownloadViewHolder){
            return new LocationHolder(fragment, ((MessageAdapter.ImageDownloadViewHolder) viewHolder));
        }else if(viewHolder instanceof MessageAdapter.StickerViewHolder) {
            return new StickerViewHolder(fragment, (MessageAdapter.StickerViewHolder) viewHolder);
        }else if(viewHolder instanceof MessageAdapter.ContactViewHolder) {
            return new ContactViewHolder(fragment, (MessageAdapter.ContactViewHolder) viewHolder);
        }else if(viewHolder instanceof MessageAdapter.ImageMessageViewHolder) {
            return new ImageGroupViewHolder(fragment, (MessageAdapter.ImageMessageViewHolder) viewHolder);
        }else if(viewHolder instanceof MessageAdapter.ChatHeadlineViewHolder) {
            return new DateViewHolder((MessageAdapter.ChatHeadlineViewHolder) viewHolder);
        }else if(viewHolder instanceof MessageAdapter.FileViewHolder){
            // The repository is fetched on each call rather than held by the factory.
            ChatRepository2 repository = ServiceLocator.getChatService();
            return new FileMessageHolder(((MessageAdapter.FileViewHolder) viewHolder), repository);
        }else if(viewHolder instanceof MessageAdapter.HeadlineViewHolder) {
            return new FriendRequestHolder((MessageAdapter.HeadlineViewHolder) viewHolder);
        }else if(viewHolder instanceof MessageAdapter.CallViewHolder) {
            return new CallButtonViewHolder((MessageAdapter.CallViewHolder) viewHolder);
        }
        return null;
    }



}
