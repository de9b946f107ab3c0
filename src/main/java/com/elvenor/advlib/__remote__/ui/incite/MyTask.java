/*
 * An unchangeable record of one task: coins, time in ms (TaskModel stamps it with
 * currentTimeMillis) and a success flag; TaskModel stores lists of it with UniBundle.
 */
package com.elvenor.advlib.__remote__.ui.incite;

import java.io.Serializable;

/**
 * A task the user did: the coins it earned and when.
 */
public class MyTask implements Serializable {
    private final int coin;
    private final long time;
    private final boolean addSuccess;

    public MyTask(int coin, long time, boolean addSuccess) {
        this.coin = coin;
        this.time = time;
        this.addSuccess = addSuccess;
    }

    public int getCoin() {
        return coin;
    }

    public long getTime() {
        return time;
    }

    public boolean isAddSuccess() {
        return addSuccess;
    }
}
