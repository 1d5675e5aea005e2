package com.galrara.utils;

/*
* Generalise a method of calling a function once a result is available. This might be
* needed when the state of the object changes internally, so that it can report its
* state to the caller
* @param res result of asynch operation
* @param errMsg message about operation
 */
public interface ResultCallback {
    // call after finishing background task.
    void onResult(Object res, String errMsg);
}
