package com.elvenor.advlib.ui.front;

/**
 * Told by the task center when a refresh the host asked for has finished, whether or not new data
 * came.
 */
public interface TaskCenterRefreshListener {
    void onRefreshComplete();
}
