/*
 * Ties an InciteDialog's lifetime to the next install event on the EventBus.
 */
package com.elvenor.advlib.__remote__.ui.behavior.event;

import com.elvenor.advlib.__remote__.ui.elements.InciteDialog;
import com.elvenor.advlib.__remote__.ui.incite.EventBus;
import com.elvenor.advlib.__remote__.ui.incite.EventMsg;

import java.util.Observable;
import java.util.Observer;

public class EventHelper {
    /** Closes the dialog once a package gets installed (EventBus event 23). dialog may be null. */
    public static void registCloseDialogEvent(final InciteDialog dialog) {
        if (dialog == null) {
            return;
        }
        EventBus.get().register(new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                // The observer runs on the main thread and removes itself before dismissing, so
                // only the first event 23 closes the dialog; removing during notification works
                // because Observable notifies from a copy of its list.
                if (((EventMsg) arg).what == 23) {
                    EventBus.get().unRegister(this);
                    dialog.dismiss();
                }
            }
        });
    }
}
