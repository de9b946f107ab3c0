/*
 * Wraps java.util.Observable as one shared instance; posting goes through the main looper, so
 * observers always run on the main thread, whatever thread posted.
 */
package com.elvenor.advlib.__remote__.ui.incite;

import android.os.Handler;
import android.os.Looper;

import java.util.Observable;
import java.util.Observer;

/**
 * The process-wide bus of the incite views: posted EventMsgs reach every registered Observer on the
 * main thread.
 */
public class EventBus extends Observable {

    private static final EventBus instance = new EventBus();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static EventBus get() {
        return instance;
    }

    public void register(Observer observer) {
        addObserver(observer);
    }

    public void unRegister(Observer observer) {
        deleteObserver(observer);
    }

    public void post(final EventMsg msg) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // notifyObservers does nothing unless setChanged was called first, and it clears
                // the flag again after notifying.
                setChanged();
                notifyObservers(msg);
            }
        });
    }
}
