/*
 * Declares a single integer constant, _all, equal to zero, and nothing else.
 */
package com.caltanix.sdk.account.cn;

public class BR {
  public final static int _all = 0;
}
