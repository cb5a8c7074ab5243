/*
 * Implements the memory service's binder methods on one shared instance. It keeps the current
 * MemoryScanner and MemoryCleaner, plus a thread pool sized from the CPU core count. Depending on
 * the caller's flag, a scan is either joined or restarted. A clean request always cancels any
 * running clean before starting a fresh one.
 */
package com.tormerio.device.clean.memory;

import android.os.IBinder;
import android.os.RemoteException;

import com.tormerio.commons.utils.Logger;
import com.tormerio.device.clean.memory.task.MemoryCleaner;
import com.tormerio.device.clean.memory.task.MemoryScanner;
import com.tormerio.device.common.HSAppFilter;
import com.tormerio.device.common.concurrent.CpuInfo;

import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

public class MemoryServiceImpl extends IMemoryService.Stub{
    private MemoryScanner scanner;
    private MemoryCleaner cleaner;

    private final ThreadPoolExecutor executor;
    {
        // Half the cores plus one, using integer division: 8 cores give 5 threads, and 1 core
        // gives 1.
        executor = CpuInfo.createThreadPool(CpuInfo.getCoreCount() / 2 + 1);
    }

    public static MemoryServiceImpl getInstance (){
        return InstanceHolder.instance;
    }


    private static class InstanceHolder{
        private static final MemoryServiceImpl instance = new MemoryServiceImpl();
    }

    private MemoryServiceImpl(){}

    @Override
    public void startScan(boolean isNeedAppIcon, boolean isSystem, HSAppFilter filter, IAppMemoryProcessListener listener){
        // With isSystem true, a running scan is cancelled and replaced. Otherwise a running scan
        // just gains this listener, and this call's filter and icon arguments are ignored.
        if (isSystem) {
            stopScan();
        } else {
            if (scanner != null && scanner.isRunning()) {
                scanner.registerListener(listener);
                return;
            }
        }
        scanner = new MemoryScanner();
        scanner.registerListener(listener);
        scanner.start(isNeedAppIcon, filter);

    }

    @Override
    public void stopScan(){
        if (scanner != null && scanner.isRunning()){
            scanner.cancel();
        }
    }

    @Override
    public void cleanMemory(List<HSAppMemory> list, boolean isAccessibility, IAppMemoryProcessListener listener){
        // Cancels any running cleaner first, so a second request supersedes the first instead of
        // being rejected as it is in MemoryCleanManager.
        stopClean();
        cleaner = new MemoryCleaner();
        cleaner.start(list, isAccessibility, listener);
    }

    @Override
    public void stopClean(){
        if (cleaner != null && cleaner.isRunning()){
            cleaner.cancel();
        }
    }

    @Override
    public void watchBinder(IBinder binder) throws RemoteException {
        try{
            // The recipient only logs the death; it does not stop the scanner or the cleaner.
            binder.linkToDeath(new IBinder.DeathRecipient() {
                @Override
                public void binderDied() {
                    Logger.debug("---------binderDied----------");
                }
            }, 0);
        } catch (Exception e){
            e.printStackTrace();
            // The failure is rethrown only when Logger reports debugging; otherwise it is printed
            // and swallowed.
            if (Logger.isDebugging()){
                throw e;
            }
        }
    }

    public ThreadPoolExecutor getExecutor() {
        return executor;
    }
}
