/*
 * Holds the message code constant MSG_HELLO, valued zero, for package use.
 */
package com.obtavo.zainaerne.activity;

public class MyMessage {
    protected static final int MSG_HELLO = 0;
}
