/*
 * Stand-in for the payment SDK's screen base class (the maker's billing SDK is not available); it
 * adds nothing.
 */
package com.ly.pay.base;

public abstract class PayBase {
}
