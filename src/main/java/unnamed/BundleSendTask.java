/*
 * Runnable that sends each report bundle in a list, in order, through one ReportSender, logging
 * each one first.
 */
package unnamed;

import android.os.Bundle;

import java.util.List;

/**
 * 多条上报的发送任务
 */
final class BundleSendTask implements Runnable {

    private ReportSender sender;
    private List bundles;

    public BundleSendTask(ReportSender sender, List bundleList) {
        this.sender = sender;
        bundles = bundleList;
    }

    @Override
    public final void run() {
        for (Object bundle : bundles) {
            Logger.debug("ReportManager", "AsynReportRunnable: " + bundle.toString());
            // Every element must be a Bundle; a ClassCastException here stops the remaining sends.
            sender.sendBundle((Bundle) bundle);
        }
    }
}
