/*
 * Turns join and leave chat messages into ChatEvents, pushes them through a subject and exposes
 * them as a Flowable with an 8-event buffer that drops the oldest event when full. The first time
 * the buffer overflows, a single OVERFLOW event is pushed through the same subject. The completed
 * flag is never reset, so later overflows publish nothing.
 */
package com.cylevel.youchat.chat.events;

import com.cylevel.youchat.message.ChatMessage;

import io.reactivex.BackpressureOverflowStrategy;
import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.functions.Action;
import io.reactivex.subjects.PublishSubject;

public class ChatEventBus implements EventSource {

    private Flowable<ChatEvent> stream;
    private boolean completed = false;
    private PublishSubject<ChatEvent> subject;

    private void publish(ChatEvent chatEvent) {
        subject.onNext(chatEvent);
    }

    public Flowable<ChatEvent> getStream() {
        return stream;
    }

    public ChatEventBus() {
        subject = PublishSubject.create();
        // Example: if the downstream requests nothing, a ninth event drops the oldest of the eight
        // buffered ones and runs the overflow action.
        stream = subject
                .toFlowable(BackpressureStrategy.BUFFER)
                // on the first buffer overflow a single overflow event is published
                .onBackpressureBuffer(8, new Action() {
                    @Override
                    public void run() {
                        if (completed){
                            return;
                        }
                        completed = true;
                        subject.onNext(ChatEvent.ofOverflow());
                    }
                }, BackpressureOverflowStrategy.DROP_OLDEST);
    }

    public void onJoin(ChatMessage message) {
        publish(ChatEvent.ofJoin(message.getGroupId(), message.getMessageId()));
    }

    public void onLeave(ChatMessage message) {
        publish(ChatEvent.ofLeave(message.getGroupId(), message.getMessageId()));
    }
}
