/*
 * Offers an in-process singleton front end for scanning and cleaning. It holds at most one
 * MemoryCleanDispatcher for scans, one MemoryCleanTask for cleans, and the filter used by new
 * scans. The public scan and clean overloads fill in defaults and funnel into startScanInner and
 * startCleanInner. These are synchronized together with attachListener, detachListener and
 * stopClean, so the two fields change under one lock. A new scan replaces a running one, while a
 * new clean is refused with an error while one is running; validation errors are posted to a
 * handler rather than thrown.
 */
package com.tormerio.device.clean.memory;

import android.os.Handler;

import com.tormerio.device.clean.memory.agent.MemoryCleanDispatcher;
import com.tormerio.device.clean.memory.agent.MemoryCleanTask;
import com.tormerio.device.common.HSAppFilter;
import com.tormerio.device.common.utils.HandlerUtils;
import com.tormerio.commons.utils.Logger;

import java.util.List;

public class MemoryCleanManager {

    public interface CleanListener {
        void onCleaned(List<HSAppMemory> list, long cleanedMemory);
        void onError(int errCode, String errMsg);
    }

    public interface ScanListener extends CleanListener {
        void onItemProcessed(int what, int total, HSAppMemory item);

        void onStarted();
    }

    private static class ManagerHolder {
        /**
         * Holder idiom: the instance is created on the first getInstance call, and class
         * initialization makes that creation thread-safe.
         */
        static private final MemoryCleanManager instance = new MemoryCleanManager();
    }

    public static MemoryCleanManager getInstance() {
        return ManagerHolder.instance;
    }

    private MemoryCleanDispatcher scanner;
    private MemoryCleanTask cleaner;
    private HSAppFilter filter = new HSAppFilter();

    private MemoryCleanManager() {
    }

    public void setFilter(HSAppFilter filter) {
        // A null filter is replaced with a fresh default, so startScanInner never hands null to
        // the dispatcher.
        if (filter == null) {
            filter = new HSAppFilter();
        }
        this.filter = filter;
    }

    public void scan(ScanListener listener){
        this.scan(listener, null);
    }

    public void scan(final ScanListener listener, Handler handler) {
        // Passes true as the third argument, where attachListener passes false, so scans started
        // from these two entry points differ in that flag.
        this.startScanInner(false, true, listener, handler);
    }


    public void attachListener(CleanListener listener){
        this.attachListener(listener, null);
    }

    /**
     * Joins the running scan, or starts a new one if none is running.
     */
    synchronized public void attachListener(CleanListener listener, Handler handler){
        if (scanner != null && scanner.isRunning()){
            scanner.addListener(listener, handler);
        } else {
            this.startScanInner(false, false, listener, handler);
        }
    }

    synchronized public void detachListener(CleanListener listener){
        if (scanner != null){
            scanner.removeListener(listener);
        }
    }

    public void cleanAll(ScanListener listener){
        // Passes a null list straight to startCleanInner, skipping the empty-list check that clean
        // performs.
        startCleanInner(null, true, listener, null);
    }

    public void clean(List<HSAppMemory> cleanList, ScanListener listener){
        this.clean(cleanList, true, listener);
    }

    public void clean(List<HSAppMemory> cleanList, boolean accessibility, ScanListener listener){
        this.clean(cleanList, accessibility, listener, null);
    }

    public void clean(List<HSAppMemory> cleanList, boolean accessibility, final ScanListener listener, Handler handler){
        // Error code 3 marks a null or empty list. It is posted through
        // HandlerUtils.getValidHandler, so the listener hears about it later on that handler
        // rather than inside this call.
        if (cleanList == null || cleanList.isEmpty()){
            HandlerUtils.getValidHandler(handler).post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null){
                        listener.onError(3, "CleanList is empty");
                    }
                }
            });
            return;
        }
        this.startCleanInner(cleanList, accessibility, listener, handler);
    }

    synchronized public void stopClean(){
        if (cleaner != null){
            // Nulling the field means the isRunning check in startCleanInner no longer looks at
            // the cancelled task.
            cleaner.cancel();
            cleaner = null;
        }
    }

    private synchronized void startScanInner(boolean isNeedAppIcon, boolean isFinshedClear, CleanListener listener, Handler handler){
        if (scanner != null && scanner.isRunning()) {
            // The old dispatcher's listeners are not carried over to the new one, so only this
            // call's listener is registered on the replacement.
            scanner.cancel();
        }
        Logger.debug("startScanInner");
        scanner = new MemoryCleanDispatcher();
        scanner.addListener(listener, handler);
        // The current filter reference is handed over at start, so a later setFilter, which swaps
        // the field, affects only scans started afterwards.
        scanner.start(isNeedAppIcon, isFinshedClear, filter);
    }

    private synchronized void startCleanInner(final List<HSAppMemory> list, final boolean accessibility, final ScanListener l, Handler handler) {
        // Error code 2 means a clean is already running. The existing task keeps going and this
        // request is dropped.
        if (cleaner != null && cleaner.isRunning()) {
            Logger.debug("is Cleaning");
            HandlerUtils.getValidHandler(handler).post(new Runnable() {
                @Override
                public void run() {
                    if (l != null){
                        l.onError(2, "is Cleaning");
                    }
                }
            });
            return;
        } else {
            cleaner = new MemoryCleanTask();
            cleaner.start(list, accessibility, l, handler);
        }
    }



}
