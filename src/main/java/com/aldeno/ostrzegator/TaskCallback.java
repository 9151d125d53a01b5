/*
 * Two callbacks, each given a string, through which a task reports completion or an error.
 */
package com.aldeno.ostrzegator;

interface TaskCallback {
    void sendDone(String m);
    void sendError(String m);
}
