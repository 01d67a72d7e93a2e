/*
 * Holds a list of recorded file entries, each with a channel, begin and end times, and a file
 * name.
 */
package com.galravio.bysk.bean;

import java.util.List;

public class BackFile {
    public List<ListFile> listFile;

    public static class ListFile implements Cloneable {
        public int channel;
        /**
         * 毫秒
         */
        public long begintime;
        public long endtime;
        public String fileName;

        @Override
        public Object clone() {
            try {
                // ListFile implements Cloneable, so this returns a field-by-field copy and the
                // catch branch does not run.
                return super.clone();
            } catch (CloneNotSupportedException e) {
                return null;
            }
        }
    }
}
