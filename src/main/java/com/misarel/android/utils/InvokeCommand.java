/*
 * A no-argument action that WebviewDialog looks up by name and runs.
 */
package com.misarel.android.utils;

public interface InvokeCommand {
    void execute();
}
