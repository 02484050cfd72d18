package com.caltanix.sdk.account.bean;

/**
 * A mobile login or bind request from the game; the China account takes the phone and code
 * through its own windows instead.
 */
public class MobileLoginBean {
}
