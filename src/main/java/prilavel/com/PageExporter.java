/*
 * Writes one page of text to a timestamped .txt file through the FileConnection API. setContent
 * must be called first to supply the text and page number. export then picks a drive from
 * Settings.driveType, makes sure the folder named by Settings.filePrefix exists, and hands off to
 * writeToDrive. When driveType is 0 the drives are probed in turn, and the one that worked is
 * remembered in Settings.driveType for later calls. The byte result is 1 for drive c, 2 for drive
 * e and -1 for any failure.
 */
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
     * Dispatches on Settings.driveType. 0 probes both drives, 1 and 2 write straight to c or e,
     * and -1 fails at once without touching the file system. A direct write does not fall back to
     * the other drive when it fails.
     */
    public final byte export() {
        if (Settings.driveType == 0) {
            return this.exportWithFallback();
        }
        if (Settings.driveType != -1) {
            // Any other nonzero driveType leaves drive empty and builds a path with no drive
            // letter.
            String drive = "";
            if (Settings.driveType == 1) {
                drive = "c";
            }
            else if (Settings.driveType == 2) {
                drive = "e";
            }
            FileConnection fileConnection = null;
            try {
                // The folder is created if missing before the file is written.
                fileConnection = (FileConnection)Connector.open(new StringBuffer().append("file:///").append(drive).append(":/").append(Settings.filePrefix).append("/").toString(), Connector.READ_WRITE);
                if (!fileConnection.exists()) {
                    fileConnection.mkdir();
                }
                fileConnection.close();
                // The folder connection is closed before writeToDrive opens its own connection for
                // the file. The 1 or 2 that writeToDrive returns is passed through unchanged.
                return this.writeToDrive(drive);
            }
            catch (Exception ex) {
                ex.printStackTrace();
                try {
                    // Any exception while opening or creating the folder ends the export with -1.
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
            // Drive c is checked first, so c is chosen whenever both drives work.
            fileConnection = (FileConnection)Connector.open(new StringBuffer().append("file:///c:/").append(Settings.filePrefix).append("/").toString(), Connector.READ_WRITE);
            if (!fileConnection.exists()) {
                fileConnection.mkdir();
            }
            fileConnection.close();
            b = this.writeToDrive("c");
            // A -1 from writeToDrive is turned into an exception, so the catch block moves on to
            // drive e.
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
                fileConnection = (FileConnection)Connector.open(new StringBuffer().append("file:///e:/").append(Settings.filePrefix).append("/").toString(), Connector.READ_WRITE);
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
                // With -1 stored, later exports fail immediately instead of probing again.
                Settings.driveType = -1;
                return -1;
            }
        }
        return b;
    }
    
    /**
     * Left-pads the decimal form with zeros to at least two characters. For example, 7 becomes 07,
     * while 12 and 123 come back unchanged.
     */
    private static String padTwoDigits(int n, final int n2) {
        String s = Integer.toString(n);
        for (int i = s.length(); i < 2; ++i) {
            s = new StringBuffer().append("0").append(s).toString();
        }
        return s;
    }
    
    /**
     * Creates Page<pageNumber>_<yyyyMMdd-HHmmss>.txt under the prefix folder on the given drive.
     * Returns 1 when the drive string is c, 2 for any other drive string, and -1 on any exception.
     */
    private byte writeToDrive(final String drive) {
        byte b = 2;
        if (drive.compareTo("c") == 0) {
            b = 1;
        }
        try {
            // The timestamp uses a fixed-offset zone rather than the device default, so file names
            // do not depend on the phone's zone setting.
            final TimeZone timeZone = TimeZone.getTimeZone("GMT+3:30");
            final Calendar instance = Calendar.getInstance();
            instance.setTimeZone(timeZone);
            instance.setTime(new Date());
            final int year = instance.get(Calendar.YEAR);
            final int month = instance.get(Calendar.MONTH);
            final int day = instance.get(Calendar.DAY_OF_MONTH);
            // HOUR runs 0 to 11. Adding 12 in the PM turns it into a 24-hour value.
            int hour = instance.get(Calendar.HOUR);
            int minute = instance.get(Calendar.MINUTE);
            final int second = instance.get(Calendar.SECOND);
            final int amPm = instance.get(Calendar.AM_PM);
            // For example, 2:05:09 PM reads as HOUR 2 with PM, which gives hour 14 and the time
            // part 140509.
            if (amPm == Calendar.PM) {
                hour += 12;
            }
            if (minute >= 60) {
                minute -= 60;
                ++hour;
            }
            if (hour >= 24) {
                hour -= 24;
            }
            // Calendar months are zero-based
            final String string = new StringBuffer().append(year).append(padTwoDigits(month + 1, 2)).append(padTwoDigits(day, 2)).append("-").append(padTwoDigits(hour, 2)).append(padTwoDigits(minute, 2)).append(padTwoDigits(second, 2)).toString();
            final FileConnection fileConnection = (FileConnection)Connector.open(new StringBuffer().append("file:///").append(drive).append(":/").append(Settings.filePrefix).append("/").append("Page").append(this.pageNumber).append("_").append(string).append(".txt").toString(), Connector.READ_WRITE);
            // Two exports of the same page within one second produce the same name, so the older
            // file is deleted before create.
            if (fileConnection.exists()) {
                fileConnection.delete();
            }
            fileConnection.create();
            final DataOutputStream openDataOutputStream = fileConnection.openDataOutputStream();
            // UTF-16 byte order mark
            openDataOutputStream.writeShort(65279);
            // writeChars emits each char as two big-endian bytes, so together with the mark the
            // file holds UTF-16BE text.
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
