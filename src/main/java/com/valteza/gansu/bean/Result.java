package com.valteza.gansu.bean;

/**
 * Every answer of the server: resultCode 0 is success, -1 an invalid sessionId, -2 a session
 * taken over by another login.
 */
public class Result {
    public int resultCode;
}
