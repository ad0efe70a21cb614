/*
 * Queues URLs and fetches them one at a time on a single low-priority background thread, handing
 * each whole response body or an error to one shared listener. addDownload appends an item,
 * skipping null, empty or already-queued URLs, then starts the worker if none is alive and wakes
 * it. run takes the head item, fetches it through Http, calls the listener and only then removes
 * the head. stop sets a flag that the worker checks before each item and while waiting, so the
 * loop ends after the current item. Results are reported only to dListener, and the callbacks are
 * skipped while it is null.
 */
package com.tq.tencent.android.sdk.download;

import com.tq.tencent.android.sdk.common.Logger;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Vector;

public class StreamDownLoad implements Runnable
{

    /**
     * Queue entry pairing a URL with the caller's object; the worker reports through dListener,
     * and this object only rides along on the item passed to each callback.
     */
    public static class SDownLoadItem
    {  
        public SDownLoadItem(String path, Object listenerObj)
        {
            filesURL = path;
            listener = listenerObj;
        }

        public String filesURL;

        public Object listener;
    }

    /**
     * run calls only downloadFinnish and downloadError from this contract.
     */
    public static interface StreamDownLoadListener
    {
        public void downloadStart(long size, SDownLoadItem item);

        public void downloadUpdate(long current_size, long sum_size,
                SDownLoadItem item);

        public void downloadFinnish(byte data[], SDownLoadItem item);

        public void downloadError(String error, SDownLoadItem item);
    }

    /**********
     * public
     **********/
    public synchronized void addDownload(String path, Object listener)
    {
        // Null or empty paths are ignored without any callback.
        if (path == null || path.length() == 0)
        {
            return;
        }
        if (objArr == null)
        {
            objArr = new Vector<SDownLoadItem>();
        }
        // URLs are compared by exact string equality against everything still queued, including
        // the item in progress, whose head is removed only after it finishes; adding the same URL
        // twice before it completes gives one fetch, reported with the first item only.
        for (int i = 0; i < objArr.size(); i++)
        {
            if (objArr.elementAt(i).filesURL.equals(path))
            {
                return;
            }
        }
        objArr.add(new SDownLoadItem(path, listener));
        // Clearing the flag lets a stopped downloader restart on a later add.
        bStop = false;

        // A thread is created only when none exists or the previous one has exited, for example
        // after stop, so at most one worker runs at a time.
        if (thread == null || (thread.isAlive() == false))
        {
            if (thread != null)
            {
                thread.interrupt();
                thread = null;
            }
            thread = new Thread(this);
            thread.setPriority(Thread.MIN_PRIORITY);
            thread.start();
        }
        // Wakes the worker if it is blocked in wait() on an empty queue; this is legal because
        // addDownload holds the monitor.
        notify();
    }

    /**
     * The value is passed to every connection opened after this call.
     */
    void setUA(String ua)
    {
        userAgent = ua;
    }

    public synchronized void stop()
    {
        // The worker finishes its current item first; notify only ends an idle wait, and the loop
        // then exits at the flag check.
        bStop = true;
        notify();
    }

    /************
     * run
     ************/
    public void run()
    {
        while (true)
        {
            if (bStop)
            {
                break;
            }
            long startTime = System.currentTimeMillis(); // begin time
            HttpURLConnection http = null;
            boolean bhttp = false;
            InputStream input = null;
            boolean binput = false;
            long downloadSize = 0;
            String downUrl = "";
            SDownLoadItem downItem = null;
            synchronized (this)
            {
                // Waits under the monitor until an item is added or stop is called; an
                // InterruptedException is printed and the wait repeats.
                while (objArr.size() <= 0 && (bStop == false))
                {
                    Logger.debug("DOWNLOAD","--StreamDownLoad-- length less than 0 wait");
                    try
                    {
                        wait();
                    } catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
            // Reached when stop wakes the worker with an empty queue; continue returns to the
            // bStop check, which ends the loop.
            if (objArr.size() <= 0)
            {
                continue;
            }
            // The head is read but stays queued until done, so duplicate checks still see it.
            downItem = objArr.get(0);
            try
            {
                if (downItem == null)
                {
                    Logger.debug("DOWNLOAD","--StreamDownLoad--(downItem is null)--, go to next");
                    if (objArr.isEmpty() == false)
                    {
                        objArr.remove(0);
                    }
                    continue;
                }
                downUrl = downItem.filesURL;
                Logger.debug("DOWNLOAD","--StreamDownLoad-- start to downUrl = "+downUrl);
                // The two 60000 values, the flags and the stored user agent are passed as they are
                // to Http.
                http = Http.getHttpConnection(downItem.filesURL,
                        true, true, 60000, 60000, userAgent,true);
                
                if (http != null)
                {
                    bhttp = true;
                    // The whole body is read into memory and delivered in one callback.
                    byte[] arr = Http.getByte(http);
                    if (dListener != null)
                    {
                        dListener.downloadFinnish(arr, downItem);
                    }

                }
                else
                {
                    if (dListener != null)
                    {
                        dListener.downloadError("connect error",
                                downItem);
                    }
                }
                // Because removal follows the callback, a listener that re-adds the same URL from
                // inside downloadFinnish is dropped as a duplicate.
                if (objArr.isEmpty() == false)
                {
                    objArr.remove(0);
                }
            } catch (Throwable e)
            {
                // Any Throwable, including one thrown by the listener, removes the head and
                // reports downloadError so the queue keeps moving; a throwing downloadFinnish thus
                // leads to a downloadError for the same item.
                Logger.error("DOWNLOAD",e.getMessage());
                if (objArr.isEmpty() == false)
                {
                    objArr.remove(0);
                }
                if (dListener != null)
                {
                    dListener.downloadError(e.toString(), downItem);
                }

            } finally
            {
                if (binput)
                {
                    try
                    {
                        input.close();
                    } catch (Exception ex)
                    {
                    }
                }
                // The connection is disconnected whenever one was opened, whether the callback
                // succeeded or threw.
                if (bhttp)
                {
                    http.disconnect();
                }
                // The logged time covers the listener callback as well as the fetch.
                long stopTime = System.currentTimeMillis(); // stop time
                Logger.debug("DOWNLOAD","--StreamDownLoad-- total spend time : "
                        + (stopTime - startTime)
                        + "ms file size : "
                        + (downloadSize / 1024)
                        + "k download url : "
                        + downUrl);
            }
        }
    }

    /*******************
     * set listen
     *******************/
    public void setDownLoadListener(StreamDownLoadListener downLoadListener)
    {
        dListener = downLoadListener;
    }

    /*******************
     * get DownloadCount
     *******************/
    public int getDownloadCount()
    {
        // The count includes the item currently being downloaded.
        return objArr != null ? objArr.size() : 0;
    }

    /**** Member ****/
    private Vector<SDownLoadItem> objArr = new Vector<SDownLoadItem>();

    private StreamDownLoadListener dListener;

    private String userAgent = null;

    private Thread thread;

    private boolean bStop = false;

    private ByteArrayOutputStream buff;

    private int dataBlockLength = 1024 * 4;
}
