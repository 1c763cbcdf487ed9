/*
 * Switches device vibration by changing the permission bits of the vibrator's sysfs enable file
 * through a root shell, and reads the bits back to report the state. Each su-based call spawns its
 * own process, writes commands to its stdin, ends with exit and waits, so every call blocks until
 * the shell ends. Writable (777) counts as enabled; read-only (444, listed as -r--r--r--) counts
 * as disabled.
 */
package sk.sylemex.globalvibratetoggle;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

public class VibeManager {

    private static final String devicePath = "/sys/devices/virtual/timed_output/vibrator/enable";

    /**
     * Returns true only if the shell exits 0. An exec or I/O failure, or an interrupt, returns
     * false; MainActivity treats that as missing root.
     */
    public static boolean setEnabled(boolean enabled) {
        try {
            Process process = Runtime.getRuntime().exec("su");

            DataOutputStream os = new DataOutputStream(process.getOutputStream());

            if (enabled) os.writeBytes("chmod 777 " + devicePath + "\n");
            else os.writeBytes("chmod 444 " + devicePath + "\n");

            os.flush();
            os.writeBytes("exit\n");
            os.flush();
            os.close();

            process.waitFor();

            if (process.exitValue() == 0) {
                return true;
            }
        } catch (IOException e) { e.printStackTrace();
        } catch (InterruptedException e) {e.printStackTrace(); }

        return false;
    }

    /**
     * Only an exact -r--r--r-- in the first 10 chars of the ls output turns the result false. No
     * output, an exception or any other mode leaves the default true.
     */
    public static boolean vibrationsEnabled() {
	boolean enabled = true;
        try {
                Process process = Runtime.getRuntime().exec("su");
                DataOutputStream os = new DataOutputStream(process.getOutputStream());

                os.writeBytes("ls -l "+ devicePath+"\n");
                os.flush();
                os.writeBytes("exit\n");
                os.flush();
                os.close();

                BufferedReader is = new BufferedReader(new InputStreamReader(process.getInputStream()));
                char[] buffer = new char[16];
                StringBuffer out = new StringBuffer();
                int amountRead = is.read(buffer, 0, 10);
                is.close();

                if(amountRead != -1) {
                        out.append(buffer, 0, amountRead);
                        process.waitFor();
			enabled = !"-r--r--r--".equals(out.toString()); // true if command result is writable
                }
        } catch (IOException e) { e.printStackTrace();
        } catch (InterruptedException e) {e.printStackTrace(); }

        return enabled;
    }

    /**
     * Keeps one shell open for both ls and chmod, reading the mode before sending exit, and
     * returns the new state. Returns true when nothing was read. Exceptions propagate to the
     * caller.
     */
    public static boolean toggleVibrations() throws Exception {
	boolean enabled = true;
	Process process = Runtime.getRuntime().exec("su");

	DataOutputStream os = new DataOutputStream(process.getOutputStream());
       	os.writeBytes("ls -l "+ devicePath+"\n");

        os.flush();

        BufferedReader is = new BufferedReader(new InputStreamReader(process.getInputStream()));
	char[] buffer = new char[16];
	StringBuffer out = new StringBuffer();
	int amountRead = is.read(buffer, 0, 10);
	is.close();

	if(amountRead == -1) { os.close(); process.waitFor(); return true; }//something went wrong - not rooted?

	out.append(buffer, 0, amountRead);

	if("-r--r--r--".equals(out.toString())) {
		enabled = true;
		os.writeBytes("chmod 777 " + devicePath + "\n");
	} else {
		enabled = false;
		os.writeBytes("chmod 444 " + devicePath + "\n");
	}

	os.flush();
	os.writeBytes("exit\n");
	os.flush();
	os.close();

	process.waitFor();

	return enabled;
    }

    /**
     * Root is judged only by whether any listed su or Superuser.apk path exists. No su process is
     * run.
     */
    public static boolean isRooted() {
        boolean found = false;
        String[] places = {"/system/app/Superuser.apk", "/sbin/su", "/system/bin/su", "/system/xbin/su", "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su",
          "/system/bin/failsafe/su", "/data/local/su", "/su/bin/su"};
        for (String where : places ) {
          if ( new File( where ).exists() ) {
            found = true;
            break;
          }
        }
        return found;
     }
}
