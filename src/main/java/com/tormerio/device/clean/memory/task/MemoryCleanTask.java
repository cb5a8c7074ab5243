/*
 * Runs one app-memory clean as a background task: the first HSAppMemory argument goes to
 * ProcessKiller.killApp along with the clearCache flag given to the constructor, and that same
 * object becomes the task result.
 */
package com.tormerio.device.clean.memory.task;

import com.tormerio.device.clean.memory.HSAppMemory;
import com.tormerio.device.clean.memory.process.ProcessKiller;
import com.tormerio.device.common.async.BaseAsyncTask;

public class MemoryCleanTask extends BaseAsyncTask<HSAppMemory, Void, HSAppMemory> {
    private final boolean clearCache;

    public MemoryCleanTask(boolean clearCache, Callback<Void, HSAppMemory> callback) {
        super(callback);
        this.clearCache = clearCache;
    }
    @Override
    protected HSAppMemory doInBackground(HSAppMemory... params) {
        return cleanMemory(params);
    }
    protected HSAppMemory cleanMemory(HSAppMemory... params) {
        // A null or empty argument array gives a null result. A null first element skips the kill
        // and is returned as null.
        if (params == null || params.length == 0) {
            return null;
        }
        HSAppMemory hsAppMemory = params[0];
        if (hsAppMemory != null) {
            ProcessKiller.killApp(hsAppMemory, clearCache);
        }
        return hsAppMemory;
    }
}
