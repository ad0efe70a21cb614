/*
 * Stand-in for the Tencent connect SDK's HttpStatusException: a request answered with an HTTP
 * error status.
 */
package com.tencent.open;

public class HttpStatusException extends Exception {
}
