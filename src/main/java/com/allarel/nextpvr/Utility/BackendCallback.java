/*
 * Contract BackendAsync runs: background work, then a success or failure handler.
 */
package com.allarel.nextpvr.Utility;

interface BackendCallback {
    Boolean doTask();
    void onSuccess();
    void onFailure();
}
