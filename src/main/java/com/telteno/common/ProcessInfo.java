/*
 * Parses one line of ps output into public fields by reading its space-separated tokens at fixed
 * positions. A line with any token count other than 11 or 12 is rejected, which leaves pid at -1
 * as a not-parsed marker and every other field at its default.
 */
package com.telteno.common;

import java.util.StringTokenizer;

public class ProcessInfo {
    public boolean foreground;
    public int pid;
    public String packageName;
    public long systemTime;
    public long userTime;

    /**
     * Creates ProcessInfo instance based on single line of information from
     * the ps command output.
     *
     * @param processInfoLine
     */
    public ProcessInfo(String processInfoLine) {
        pid = -1;
        StringTokenizer st = new StringTokenizer(processInfoLine, " ");
        if ((st.countTokens() != 12) && (st.countTokens() != 11)) return;
        st.nextToken();
        try {
            pid = Integer.parseInt(st.nextToken());

            for (int i = 0; i<3; i++) {
                st.nextToken();
            }
            foreground = st.nextToken().equals("fg");
            for (int i = 0; i<2; i++) {
                st.nextToken();
            }
            packageName = st.nextToken();
            // A name token shorter than 2 characters is treated as an extra column, and the
            // following token is used as the name instead.
            if (packageName.length() < 2) packageName = st.nextToken();
            String time = st.nextToken();
            String stime = st.nextToken();
            if (time.length() > 4)  {
                // Drops the first 3 characters and the last one, so a token "abc42x" yields 42;
                // the stime token below drops 2 leading characters and 1 trailing one instead.
                time = time.substring(3, time.length() -1 );
                userTime = Long.parseLong(time);
            }
            if (stime.length() > 3) {
                stime = stime.substring(2, stime.length() -1 );
                systemTime = Long.parseLong(stime);
            }    
        }
        catch (NumberFormatException ex) {
        }
    }

    @Override
    public String toString() {
        return "PID: " + pid + " Pkg: " + packageName + " utime: " + userTime + " stime: " +systemTime;
    }
  }
