/*
 * Loads a chaptered text catalog from bundled resources and returns single text chunks by page
 * number. The constructor reads two index resources under Settings.catalogPath: "info" holds the
 * number of entries in each chapter, and "PIG" holds a pair of numbers per page. getChunk looks up
 * a page's pair, and getPage turns its first number into a chapter file and entry. readPageEntries
 * then parses that entry into pageTable and the pageData segments, and getChunk returns one
 * segment. Every read overwrites pageData and pageTable, and getChunk clears them afterwards.
 */
package prilavel.com;

import java.io.DataInputStream;
import java.io.InputStream;

public final class LoadList
{
    private MBook book;
    /**
     * Number of entries in each chapter file, in chapter order; null when the "info" resource is
     * absent.
     */
    private short[] pageCounts;
    /**
     * Segments of the most recently read entry, one per delimited run of bytes; slots past the
     * last segment stay null.
     */
    private byte[][] pageData;
    /**
     * Three shorts per record, taken from the head of the most recently read entry.
     */
    private short[][] pageTable = null;
    /**
     * Two shorts per page: a 1-based entry number counted across all chapters, and the index of
     * the segment to return.
     */
    private short[] pigIndex = null;
    
    public LoadList(MBook context)
    {
        book = context;
        // Both indexes are read at construction because getPage and getChunk need them; a missing
        // resource leaves its array null.
        loadInfo();
        loadPig();
    }

    private void loadInfo()
    {
        InputStream stream;
        String fileName = new StringBuffer().append(Settings.catalogPath).append("info").toString();
        
        try
        {
            if((stream = getClass().getResourceAsStream(fileName)) == null)
            {
                pageCounts = null;
                return;
            }
            
            // available() is taken as the full resource length, so an odd trailing byte is
            // dropped.
            pageCounts = new short[stream.available() / 2];
            byte[] buffer = new byte[2];
            
            for(int i = 0; i < pageCounts.length; i++)
            {
                stream.read(buffer);
                pageCounts[i] = ImageUtil.bytesToShort(buffer[0], buffer[1]);
            }
            
            stream.close();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    private void loadPig()
    {
        InputStream stream;
        String fileName = new StringBuffer().append(Settings.catalogPath).append("PIG").toString();
        
        try
        {
            if((stream = getClass().getResourceAsStream(fileName)) == null)
            {
                pigIndex = null;
                return;
            }
            
            // Same decoding as loadInfo: one short per two bytes of the resource.
            pigIndex = new short[stream.available() / 2];
            byte[] temp = new byte[2];
            
            for(int i = 0; i < pigIndex.length; i++)
            {
                stream.read(temp);
                pigIndex[i] = ImageUtil.bytesToShort(temp[0], temp[1]);
            }
            
            stream.close();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Reads the 1-based entry of a chapter file into pageTable and pageData. The file starts with
     * a short count, followed by a table of 4-byte offsets measured from the end of that table;
     * entry k spans from offset k-1 to offset k.
     */
    private void readPageEntries(int entry, String fileName)
    {
        InputStream resource;
        DataInputStream stream;
        short totalEntries;
        int itemIndex;
        int blockLength;
        
        try
        {
            resource = getClass().getResourceAsStream(fileName);
            stream = new DataInputStream(resource);
            if(resource == null)
                return;
            
            byte[] temp = new byte[2];
            stream.read(temp);
            
            totalEntries = ImageUtil.bytesToShort(temp[0], temp[1]);
            // The entry must lie in 1..count-1 because it needs offsets entry-1 and entry;
            // otherwise both fields keep their previous contents.
            if(entry > totalEntries - 1 || entry <= 0)
                return;
            
            // For example, with count 5 and entry 2 this skips 4 bytes and reads offsets 1 and 2.
            // It then skips 8 more bytes to reach byte 22, the end of the table, plus the entry's
            // start offset.
            stream.skip((entry - 1) << 2);
            temp = new byte[4];
            stream.read(temp);
            itemIndex = ImageUtil.bytesToInt(temp);
            stream.read(temp);
            blockLength = ImageUtil.bytesToInt(temp) - itemIndex;
            stream.skip(((totalEntries - entry - 1) << 2) + itemIndex);
            
            // DataInputStream.readShort reads big-endian; this record count replaces the file's
            // entry count in the variable.
            totalEntries = stream.readShort();
            
            pageTable = new short[totalEntries][3];
            pageData = new byte[totalEntries][];
            for(itemIndex = 0; itemIndex < totalEntries; itemIndex++)
            {
                pageTable[itemIndex][0] = stream.readShort();
                pageTable[itemIndex][1] = stream.readShort();
                pageTable[itemIndex][2] = stream.readShort();
            }
            
            // The record count and its triples take (n*3+1)*2 bytes, 26 for n = 4; the rest of the
            // block is segment text.
            byte[] buffer = new byte[blockLength - (((totalEntries * 3 + 1) << 1))];
            stream.read(buffer);
            
            // entries are separated by the delimiter; two in a row end the list
            byte delimiter = -32;
            itemIndex = -1;
            // Example: {a,b,-32,c,-32,-32} gives pageData[0]={a,b} and pageData[1]={c}; after i +=
            // len, the loop's i++ steps over each delimiter.
            for(int i = 0; i < buffer.length; i++)
            {
                if(buffer[i] == delimiter)
                    break;
                
                itemIndex++;
                int len = buffer.length - i;
                for(int j = i; j < buffer.length; j++)
                {
                    if(buffer[j] == delimiter)
                    {
                        len = j - i;
                        break;
                    }
                }
                
                pageData[itemIndex] = new byte[len];
                System.arraycopy(buffer, i, pageData[itemIndex], 0, len);
                
                i += len;
            }
            
            resource.close();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Maps a 0-based index counted across all chapters to a chapter file and 1-based entry, reads
     * it and returns pageData. With pageCounts {3,5} and index 4, index becomes 5, which exceeds
     * 3, so offset becomes 3. It fits within 8, so chapter 2, entry 2 and file catalogPath + "2"
     * are used.
     */
    public final byte[][] getPage(int index)
    {
        index += 1;
        
        short[] mapping = new short[]{1, 1};
        
        short offset = 0;
        for(int i = 0; i < pageCounts.length; i++)
        {
            if(index <= pageCounts[i] + offset)
            {
                mapping[0] = (short)(i + 1);
                break;
            }
            offset += pageCounts[i];
        }
        
        // Past every chapter, the chapter stays 1 and the entry is index minus the total;
        // readPageEntries rejects it when out of range, so the previous pageData comes back.
        mapping[1] = (short)(index - offset);
        
        short entry = mapping[1];
        short chapter = mapping[0];
        
        if(entry > 0)
            if(chapter != -1)
                readPageEntries(entry, new StringBuffer().append(Settings.catalogPath).append(chapter).toString());
        
        return pageData;
    }

    public final short[][] getPageTable()
    {
        return pageTable;
    }

    /**
     * page is 1-based, and its PIG pair sits at (page - 1) * 2.
     */
    public final byte[] getChunk(short page)
    {
        byte[][] chapters;
        
        short start = pigIndex[(page - 1) << 1];
        short offset = pigIndex[((page - 1) << 1) + 1];
        // getPage adds 1 again, so the stored 1-based number selects the same entry.
        chapters = getPage(start - 1);
        byte[] result = chapters[offset];
        
        // Clearing the shared fields drops the whole entry, so only the returned segment stays
        // referenced.
        chapters = pageData = null;
        pageTable = null;
        return result;
    }
}
