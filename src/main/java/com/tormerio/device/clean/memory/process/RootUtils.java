/*
 * Helpers that drive an su shell through its standard streams, with each call starting its own su
 * process. hasRootAccess asks the shell for id and checks for uid 0, while runAsRoot writes a list
 * of commands and judges them by the shell's exit code. In ProcessKiller, isRootEnabled decides
 * whether either is tried at all.
 */
package com.tormerio.device.clean.memory.process;

import com.tormerio.commons.utils.Logger;
import com.tormerio.device.common.utils.HandlerUtils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class RootUtils {

    public static boolean hasRootAccess() {
        boolean retVal = false;
        boolean procSuccess = false;
        Process suProcess = null;
        try {
            // The finally block destroys this process on every path, including exceptions.
            suProcess = Runtime.getRuntime().exec("su");

            DataOutputStream os = new DataOutputStream(suProcess.getOutputStream());
            BufferedReader osRes = new BufferedReader(new InputStreamReader(suProcess.getInputStream()));

            os.writeBytes("id\n");
            os.flush();

            // Blocks until su prints a line; a null read means the stream closed without output,
            // which is treated as denied.
            String currUid = osRes.readLine();
            procSuccess = true;
            if (null == currUid) {
                retVal = false;
                procSuccess = false;
                Logger.info("ROOT", "Can't get root access or denied by user");
            } else if (currUid.contains("uid=0")) {
                retVal = true;
                Logger.info("ROOT", "Root access granted");
            } else {
                retVal = false;
                Logger.info("ROOT", "Root access rejected: " + currUid);
            }
            // exit is sent only after a line was read, letting the shell end before destroy.
            if (procSuccess) {
                os.writeBytes("exit\n");
                os.flush();
            }
        } catch (Exception e) {
            retVal = false;
            Logger.info("ROOT", "Root access rejected [" + e.getClass().getName() + "] : " + e.getMessage());
        } finally {
            if (null != suProcess) {
                suProcess.destroy();
            }
        }
        return retVal;
    }

    public static boolean runAsRoot(String... commands) {
        // A null or empty command array returns false without starting su.
        if (null == commands || commands.length <= 0) {
            return false;
        }
        boolean retVal = false;
        try {
            Process suProcess = Runtime.getRuntime().exec("su");
            DataOutputStream os = new DataOutputStream(suProcess.getOutputStream());
            for (String currCommand : commands) {
                // Commands run in order in one shell, each ended by a newline, so a command string
                // holding its own newline becomes several commands.
                os.writeBytes(currCommand + "\n");
                os.flush();
            }
            // exit closes the shell so that waitFor can return.
            os.writeBytes("exit\n");
            os.flush();
            try {
                // Only exit code 255 counts as failure; e.g. exit codes 0 and 1 both give true.
                int suProcRetVal = suProcess.waitFor();
                /* Command executed successfully */
                retVal = (255 != suProcRetVal);
            } catch (Exception ex) {
                retVal = false;
                Logger.error("ROOT", "Error executing root action: " + ex);
            }
        } catch (IOException ex) {
            // An IOException from exec, such as when no su program can be started, leaves retVal
            // false.
            Logger.warning("ROOT", "Can't get root access, I/O ex: " + ex);
        } catch (SecurityException ex) {
            Logger.warning("ROOT", "Can't get root access, security ex: " + ex);
        } catch (Exception ex) {
            Logger.warning("ROOT", "Error executing internal operation: " + ex);
        }
        return retVal;
    }

    public static boolean isRootEnabled () {
        return HandlerUtils.isEnabled(false);
    }
}
