/*
 * Stand-in for the Tencent connect SDK's NetworkUnavailableException: no network for a request.
 */
package com.tencent.open;

public class NetworkUnavailableException extends Exception {
}
