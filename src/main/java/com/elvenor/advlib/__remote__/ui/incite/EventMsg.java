package com.elvenor.advlib.__remote__.ui.incite;

/**
 * An event on the EventBus: its number and what it carries. 11: a task's coins were added (a
 * MyTask); 17: the tab page follows the head by translation; 19: news for tab 1 (its source, a
 * String); 23: a package was installed (its name).
 */
public class EventMsg {
    public int what;
    public Object obj;

    public EventMsg(int what, Object obj) {
        this.what = what;
        this.obj = obj;
    }
}
