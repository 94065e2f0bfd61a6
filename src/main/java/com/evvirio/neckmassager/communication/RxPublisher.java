/*
 * Broadcasts named messages with an untyped payload from any publisher to whoever is subscribed to
 * the single shared instance at that moment.
 */
package com.evvirio.neckmassager.communication;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

/**
 * App-wide message bus: views publish, screens listen on onMessage.
 */
public class RxPublisher {
    private static RxPublisher sInstance;

    public static RxPublisher getInstance() {
        if (sInstance == null) {
            synchronized (RxPublisher.class) {
                sInstance = new RxPublisher();
            }
        }
        return sInstance;
    }

    /**
     * A PublishSubject replays nothing, so a screen that subscribes after a message is published
     * never receives it.
     */
    private final PublishSubject<Message> mMessages = PublishSubject.create();

    public final Observable<Message> onMessage = mMessages;

    public void publish(String message, Object content) {
        mMessages.onNext(new Message(message, content));
    }

    /**
     * Listeners filter on the name and cast the content themselves, as ScannerActivity does for
     * CONNECT_DEVICE with a BluetoothDevice.
     */
    public static class Message {
        private final String mMessage;
        private final Object mContent;

        Message(String message, Object content) {
            mMessage = message;
            mContent = content;
        }

        public String getMessage() {
            return mMessage;
        }

        public Object getContent() {
            return mContent;
        }
    }
}
