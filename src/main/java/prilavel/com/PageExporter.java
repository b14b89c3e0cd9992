package prilavel.com;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public final class PageExporter
{
    private String text;
    private int pageNumber;
    
    public final void setContent(final String text, final int pageNumber) {
        this.text = text;
        this.pageNumber = pageNumber;
    }
    
    /**
     * driveType 0 means auto-detect, 1 means drive c, 2 means drive e, and -1 means no usable
     * drive. Returns the drive code that was used, or -1.
     */
    public final byte export() {
        if (Settings.driveType == 0) {
            return this.exportWithFallback();
        }
        if (Settings.driveType != -1) {
            // Any other nonzero driveType leaves s empty and builds a path with no drive letter.
            String s = "";
            if (Settings.driveType == 1) {
                s = "c";
            }
            else if (Settings.driveType == 2) {
                s = "e";
            }
            FileConnection fileConnection = null;
            try {
                // Mode 3 is READ_WRITE. The folder is created if missing before the file is
                // written.
                fileConnection = (FileConnection)Connector.open(new StringBuffer().append("file:///").append(s).append(":/").append(Settings.filePrefix).append("/").toString(), 3);
                if (!fileConnection.exists()) {
                    fileConnection.mkdir();
                }
                fileConnection.close();
                return this.writeToDrive(s);
            }
            catch (Exception ex) {
                ex.printStackTrace();
                try {
                    // If open failed, fileConnection is null here. The NullPointerException is
                    // caught and -1 is still returned.
                    fileConnection.close();
                    return -1;
                }
                catch (Exception ex2) {
                    ex2.printStackTrace();
                    return -1;
                }
            }
        }
        return -1;
    }
    
    /**
     * Tries drive c first, then drive e, and stores the one where the page was written in
     * driveType so later exports skip this probing. On failure it sets -1.
     */
    private byte exportWithFallback() {
        FileConnection fileConnection = null;
        byte b;
        try {
            fileConnection = (FileConnection)Connector.open(new StringBuffer().append("file:///c:/").append(Settings.filePrefix).append("/").toString(), 3);
            if (!fileConnection.exists()) {
                fileConnection.mkdir();
            }
            fileConnection.close();
            b = this.writeToDrive("c");
            if (b == -1) {
                throw new IOException();
            }
            Settings.driveType = 1;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            try {
                if (fileConnection != null) {
                    fileConnection.close();
                }
                fileConnection = (FileConnection)Connector.open(new StringBuffer().append("file:///e:/").append(Settings.filePrefix).append("/").toString(), 3);
                if (!fileConnection.exists()) {
                    fileConnection.mkdir();
                }
                fileConnection.close();
                b = this.writeToDrive("e");
                if (b == -1) {
                    throw new IOException();
                }
                Settings.driveType = 2;
            }
            catch (Exception ex2) {
                ex2.printStackTrace();
                Settings.driveType = -1;
                return -1;
            }
        }
        return b;
    }
    
    /**
     * Left-pads with zeros to at least two digits. The second argument is not used.
     */
    private static String padTwoDigits(int n, final int n2) {
        String s = Integer.toString(n);
        for (int i = s.length(); i < 2; ++i) {
            s = new StringBuffer().append("0").append(s).toString();
        }
        return s;
    }
    
    private byte writeToDrive(final String s) {
        byte b = 2;
        if (s.compareTo("c") == 0) {
            b = 1;
        }
        try {
            // The timestamp is built in the GMT+3:30 zone, whatever the device's own zone is.
            final TimeZone timeZone = TimeZone.getTimeZone("GMT+3:30");
            final Calendar instance = Calendar.getInstance();
            instance.setTimeZone(timeZone);
            instance.setTime(new Date());
            final int value = instance.get(1);
            final int value2 = instance.get(2);
            final int value3 = instance.get(5);
            // HOUR (10) runs 0 to 11. Adding 12 when AM_PM (9) is 1 turns it into a 24-hour value.
            int value4 = instance.get(10);
            int value5 = instance.get(12);
            final int value6 = instance.get(13);
            final int value7 = instance.get(9);
            if (value7 == 1) {
                value4 += 12;
            }
            if (value5 >= 60) {
                value5 -= 60;
                ++value4;
            }
            if (value4 >= 24) {
                value4 -= 24;
            }
            // Calendar months are zero-based
            final String string = new StringBuffer().append(value).append(padTwoDigits(value2 + 1, 2)).append(padTwoDigits(value3, 2)).append("-").append(padTwoDigits(value4, 2)).append(padTwoDigits(value5, 2)).append(padTwoDigits(value6, 2)).toString();
            // File name looks like Page5_20240101-130502.txt. An existing file with that name is
            // replaced.
            final FileConnection fileConnection = (FileConnection)Connector.open(new StringBuffer().append("file:///").append(s).append(":/").append(Settings.filePrefix).append("/").append("Page").append(this.pageNumber).append("_").append(string).append(".txt").toString(), 3);
            if (fileConnection.exists()) {
                fileConnection.delete();
            }
            fileConnection.create();
            final DataOutputStream openDataOutputStream = fileConnection.openDataOutputStream();
            // UTF-16 byte order mark
            openDataOutputStream.writeShort(65279);
            openDataOutputStream.writeChars(this.text);
            openDataOutputStream.close();
            fileConnection.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return -1;
        }
        return b;
    }
}
