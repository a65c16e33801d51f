/*
 * Loads packed resources described by the header file "/h", which lists 64 entries as offset, path
 * and size, and keeps them in cache by payload id. Groups of payload ids come from "/g". loadGroup
 * reads the listed entries in order through one stream per pack file: payload 0 is the localised
 * string table, payloads 1 to 57 are framed images that register frames in frameTable, and higher
 * payloads are raw bytes. releaseGroup drops cache entries and the frames that belong to them.
 * init must run, and App.midlet must be set, before anything is loaded.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class ResourceLoader {
              
    /**
     * Three parallel arrays (offsets, paths, sizes) read from "/h" on first use and reused after
     * that.
     */
    private static Object[] headerCache;
    
    /**
     * Cache of loaded resources, stored generically as Objects:
     * the string table at index 0, images, and raw byte arrays.
     */
    private static Object cache[];
    
    /**
     * Indexed by frame id. Each frame holds 7 shorts: x and y in the source image, width, height,
     * x and y anchor offsets, and the payload id of the source image.
     */
    private static short frameTable[][];
    private static short tableCache[][];
    
    /**
     * Selects which of the six string-table sections readEntry loads.
     */
    private static int locale=0;

    /**
     * Passed to App.clipTo in drawFrame; its four values are then used to set the clip back after
     * drawing.
     */
    private static int [] clipRect = new int[4];

    /**
     * With both at -1, a string-table load stores every string; a range limits which strings are
     * stored. Both return to -1 after each load.
     */
    private static int textFirst = -1;
    private static int textLast = -1;

    private ResourceLoader() {}

    /**
     * Must be called before any load, because cache and frameTable stay null until then; frame ids
     * run from 0 to 416.
     */
    public static final void init() {
        cache = new Object[64];
        frameTable = new short[417][];
    }
    
    private static synchronized Object [] loadHeader(){
        if (headerCache!=null){
            return headerCache;
        }
        Object [] header=new Object[3];     //offset,path,size
        String [] path=new String[64];
        int [] offset=new int[64];
        int [] size=new int[64];
        DataInputStream dis;
        MIDlet midlet=App.midlet;
        try {
            // "/h" is read as exactly 64 records, each an int offset, a UTF path and an int size.
            dis=new DataInputStream(midlet.getClass().getResourceAsStream("/h"));
            for (int i=0;i<64;i++){
                offset[i]=dis.readInt();
                path[i]=dis.readUTF();
                size[i]=dis.readInt();
            }
            dis.close();
        } catch (IOException ex) {
        }
        header[0]=offset;
        header[1]=path;
        header[2]=size;
        headerCache=header;
        return header;
    }

    /**
     * Tables 0 and 1 come from "/g"; table 2 is a one-entry scratch table used by loadSingle and
     * releaseSingle.
     */
    public static final synchronized short[] getTable(int id) {
        // Built on the first call. In "/g" each table is a short count followed by that many
        // payload ids.
        if (tableCache==null){
            tableCache=new short [3][];
            tableCache[2]=new short[1];
            InputStream is;
            DataInputStream dis;
            MIDlet midlet=App.midlet;
            try {
                is=midlet.getClass().getResourceAsStream("/g");
                if (is!=null){
                    dis=new DataInputStream(is);
                    for (int i=0;i<2;i++){
                        int count=dis.readShort();
                        short table[]=new short[count];
                        for (int j=0;j<table.length;j++){
                            table[j]=dis.readShort();
                        }
                        tableCache[i]=table;
                    }
                    dis.close();
                }
            } catch (IOException ex) {
            }
        }
        return tableCache[id];
    }

    public static final void setLocale(int id) {
        locale = id;
    }

    public static final int getLocale() {
        return locale;
    }

    /**
     * skipBytes may skip fewer bytes than asked, so this loops until count bytes are skipped.
     */
    private static void skipFully(DataInputStream dis, int count) throws IOException {
        int skipped = 0;
        while (skipped < count) {
            skipped += dis.skipBytes(count - skipped);
        }
    }

    /**
     * read may return fewer bytes than asked, so this loops until the buffer holds all count bytes.
     */
    private static byte[] readFully(DataInputStream dis, byte[] buffer, int count) throws IOException {
        int read = 0;
        while (read < count) {
            read += dis.read(buffer, read, count - read);
        }
        return buffer;
    }

    /**
     * Reuses the one-slot scratch table 2, so the result is an array of one element.
     */
    public static final synchronized Object loadSingle(int payload) {
        short table[]=getTable(2);
        table[0]=(short)payload;
        return loadGroup(2);
    }
    
    
    public static final synchronized Object[] loadGroup(int tableId) {
        Object [] header=loadHeader();
        String [] path=(String []) header[1];
        int []    offset=(int []) header[0];
        int []    size=(int []) header[2];
        short table[] = getTable(tableId);
        Object object[] = new Object[table.length];
        String files[] = new String[table.length];
        try {
            DataInputStream dis=null;
            // lastPath and streamPos let entries in the same pack file share one stream by
            // skipping forward from the current position; a change of path reopens the stream at
            // 0. Within one file, listed entries need ascending offsets, because the stream only
            // moves forward.
            String lastPath="";
            int streamPos=0;
            for (int i = 0; i < table.length; i++) {
                short payload = table[i];
                if (payload >= 0 && payload <= 64) {
                    // Payload 0 is read again on every load, so a locale change can take effect;
                    // other payloads are read only when not cached.
                    if (cache[payload] == null || payload == 0) {
                        if (!path[payload].equals(lastPath)) {
                            if (dis != null) {
                                dis.close();
                            }
                            dis = new DataInputStream(App.midlet.getClass().getResourceAsStream("/" + path[payload]));
                            streamPos = 0;
                        }
                        int skip=offset[payload]-streamPos;
                        skipFully(dis, skip);
                        streamPos += skip;
                        files[i] = readEntry(dis, payload, size[payload]);
                        // A null result means readEntry stored the entry in cache itself; a name
                        // means an external image file, which is loaded later.
                        if (files[i] == null) {
                            object[i] = cache[payload];
                        }
                        streamPos += size[payload];
                        lastPath = path[payload];
                    } else {
                        object[i] = cache[payload];
                    }
                }
            }
            if (dis != null) {
                dis.close();
            }
            // External image files are opened only after the pack stream is closed, and each one
            // is cached under its payload id.
            for (int i = 0; i < files.length; i++) {
                if (files[i] != null) {
                    Image newImage=Image.createImage("/" + files[i]);
                    object[i] = newImage;
                    cache[table[i]] = newImage;
                }
            }
        } catch (IOException ex) {
        }
        return object;
    }
    
    // payload 0 is the string table, below 58 a framed image, otherwise raw bytes
    private static String readEntry(DataInputStream dis, int payload, int expectedLength) throws IOException {
        // The string-table entry begins with six records of a locale name and an offset. The
        // offset for the current locale is skipped from the end of those records, and then 233
        // strings are read.
        if (payload<1){
            String names[]=new String[6];
            int [] offsets=new int[6];        
            for (int i=0;i<6;i++){
                names[i]=dis.readUTF();
                offsets[i]=dis.readInt();
            }
            skipFully(dis,offsets[locale]);
            if (cache[0]==null){
                cache[0]=new String[233];
            }
            String texts[]=(String [])cache[0];
            for (int j = 0; j < 233; j++) {
                // For example, with textFirst 10 and textLast 12, strings 0 to 13 are read, only
                // 10 to 12 are stored, and the loop stops after string 13.
                if (textFirst==-1||j>=textFirst&&j<=textLast){
                    texts[j] = dis.readUTF();
                } else {
                    dis.readUTF();
                }
                if (textLast != -1 && j > textLast) {
                    break;
                }
            }
            textFirst=-1;
            textLast=-1;
            return null;
        } else if (payload < 58) {
            int bytesRead = 0;
            int size = 4;
            // Frames firstFrame to lastFrame-1 follow, 12 bytes each after a 4-byte header. For
            // example, 5 and 8 give 3 frames and 40 bytes, and the 8 name bytes below bring the
            // total to 48.
            short firstFrame = dis.readShort();
            short lastFrame = dis.readShort();
            size += (lastFrame - firstFrame) * 12;
            bytesRead += size;
            for (int i = firstFrame; i < lastFrame; i++) {
                short frame[] = new short[7];
                for (int k = 0; k < 6; k++) {
                    frame[k] = dis.readShort();
                }
                frame[6] = (short) payload;
                frameTable[i] = frame;
            }
            size = 8;
            byte nameBytes[] = new byte[size];
            String fileName = "";
            // An 8-byte name padded with zero bytes, which are dropped; an all-zero name means the
            // image bytes follow in the entry itself.
            for (int i = 0; i < size; i++) {
                nameBytes[i] = dis.readByte();
                if (nameBytes[i] != 0) {
                    fileName = fileName + (char) nameBytes[i];
                }
            }
            bytesRead += size;
            if (!fileName.equals("")) {
                // Skips the rest of the entry so the stream stays in line with the entry sizes in
                // the header.
                skipFully(dis, expectedLength - bytesRead);
                return fileName;
            }
            // The rest of the entry's size is the encoded image.
            byte imageBytes[] = new byte[expectedLength - bytesRead];
            imageBytes = readFully(dis, imageBytes, imageBytes.length);
            Image image = Image.createImage(imageBytes, 0, imageBytes.length);
            cache[payload] = image;
        } else {
            byte bytes[] = new byte[expectedLength];
            bytes = readFully(dis, bytes, bytes.length);
            cache[payload] = bytes;
        }
        return null;
    }
      
    public static final synchronized void releaseSingle(int payload) {
        short[] table = getTable(2);
        table[0] = (short) payload;
        releaseGroup(2);
    }
    
    /**
     * For framed-image payloads, this also clears every frame whose owner is that payload, so
     * those frames can't be drawn until the payload is loaded again. Other payloads only lose
     * their cache slot.
     */
    public static final synchronized void releaseGroup(int tableId) {
        short[] table = getTable(tableId);
        for (int i = 0; i < table.length; i++) {
            short payload = table[i];
            if (payload < 58 && payload > 0) {
                //is a source image;
                for (int j = 0; j < frameTable.length; j++) {
                    short[] frame = frameTable[j];
                    if (frame == null) {
                        continue;
                    }
                    if (frame[6] == payload) {
                        frameTable[j] = null;
                    }
                }
            }
            cache[payload] = null;
        }
        System.gc();
    }

    public static final Object getObject(int payload) {
        return cache[payload];
    }

    /**
     * Needs the string table (payload 0) to be loaded first.
     */
    public static final String getString(int i){
        String texts[] = (String []) getObject(0);
        return texts[i];
    }

    /**
     * Each "%N" with a single digit N is replaced by args[N-1]. For example, "Level %1 of %2" with
     * {"3","9"} gives "Level 3 of 9".
     */
    public static final String format(int id, String args[]) {
        String template = getString(id);
        String buffer = "";
        int pos = 0;
        int start;
        while (true) {
            start = pos;
            pos = template.indexOf('%', pos);
            if (pos == -1) {
                break;
            }
            buffer = buffer + template.substring(start, pos);
            buffer = buffer + args[template.charAt(pos + 1) - '1'];
            pos += 2;
        }
        return buffer + template.substring(start, template.length());
    }

    /**
     * Reads only the six locale names from the string table's header, without loading any strings.
     */
    public static final synchronized String[] loadNames() {
        String names[] = new String[6];
        String path[] = ((String [])loadHeader()[1]);
        int offset[]=((int [])loadHeader()[0]);
        MIDlet midlet = App.midlet;
        try {
            DataInputStream dis = new DataInputStream(midlet.getClass().getResourceAsStream("/" + path[0]));
            skipFully(dis,offset[0]);
            for (int i=0;i<6;i++){
                names[i]=dis.readUTF();
                dis.readInt();
            }
            dis.close();
        } catch (IOException ex) {
        }
        return names;
    }

    public static final int getFrameValue(int id, int idx) {
        return frameTable[id][idx];
    }

    /**
     * Clips to the frame's rectangle, whose top-left corner is (x - anchor x, y - anchor y), and
     * shifts the source image back by the frame's source position so only that region shows.
     * Nothing is drawn when App.clipTo returns false; the source image must be in the cache.
     */
    public static final void drawFrame(int x, int y, int id, Graphics g) {
        short[] table = frameTable[id];
        Image sourceImage = (Image) getObject(table[6]);
        if (App.clipTo(g, x - table[4], y - table[5], table[2], table[3], clipRect)) {
            g.drawImage(sourceImage, x - table[4] - table[0], y - table[5] - table[1], Graphics.TOP | Graphics.LEFT);
            g.setClip(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
        } 
    }

}
