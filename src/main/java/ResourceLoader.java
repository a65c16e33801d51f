import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Loads packed resources described by header "/h" and group tables "/g", caching them by payload
 * index up to 63.
 */
public final class ResourceLoader {
              
    private static Object[] headerCache;
    
    /**
     * Cache of loaded resources, stored generically as Objects:
     * the string table at index 0, images, and raw byte arrays.
     */
    private static Object imageCache[];
    
    private static short frameTable[][];
    private static short textTable[][];
    private static short tableCache[][];
    
    private static int locale=0;

    private static int [] clipRect = new int[4];

    private static int textFirst = -1;
    private static int textLast = -1;

    private ResourceLoader() {}

    public static final void init() {
        imageCache = new Object[64];
        frameTable = new short[417][];
        return;
    }
    
    /**
     * The header is read once and cached; on an IOException the entries not yet read stay null or
     * 0 but are still cached.
     */
    private static synchronized Object [] loadHeader(){
        if (headerCache!=null){
            return headerCache;
        }
        Object [] header=new Object[3];     //index,path,size
        String [] path=new String[64];
        int [] index=new int[64];
        int [] size=new int[64];
        DataInputStream dis;
        MIDlet midlet=App.midlet;
        try {
            dis=new DataInputStream(midlet.getClass().getResourceAsStream("/h"));
            for (int i=0;i<64;i++){
                index[i]=dis.readInt();
                path[i]=dis.readUTF();
                size[i]=dis.readInt();
            }
            dis.close();
        } catch (IOException ex) {
        }
        header[0]=index;
        header[1]=path;
        header[2]=size;
        headerCache=header;
        return header;
    }

    /**
     * Tables 0 and 1 come from "/g"; table 2 is a one-entry scratch table used by loadSingle and
     * loadFrame.
     */
    public static final synchronized short[] getTable(int id) {
        if (tableCache==null){
            tableCache=new short [3][];
            tableCache[2]=new short[1];
            textTable=new short[0][];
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
                            short s1=dis.readShort();
                            table[j]=s1;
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
        return;
    }

    public static final int getLocale() {
        return locale;
    }

    /**
     * skipBytes may skip fewer bytes than asked, so this loops until all have been skipped.
     */
    private static void skipFully(DataInputStream dis, int i) throws IOException {
        int j = 0;
        while (j < i) {
            j += dis.skipBytes(i - j);
        }
    }

    /**
     * read may return fewer bytes than asked, so this loops until the buffer holds all i bytes.
     */
    private static byte[] readFully(DataInputStream dis, byte[] aByte0, int i) throws IOException {
        int j = 0;
        while (j < i) {
            j += dis.read(aByte0, j, i - j);
        }
        return aByte0;
    }

    /**
     * Loads one payload through the scratch table; the result is a one-element array, not the
     * object itself.
     */
    public static final synchronized Object loadSingle(int payload) {
        short table[]=getTable(2);
        table[0]=(short)payload;
        Object object[] = loadGroup(2);
        return object;
    }
    
    
    public static final synchronized Object[] loadGroup(int tableId) {
        Object [] header=loadHeader();
        String [] path=(String []) header[1];
        int []    pos=(int []) header[0];
        int []    size=(int []) header[2];
        short table[] = getTable(tableId);
        Object object[] = new Object[table.length];
        String locs[] = new String[table.length];
        try {
            DataInputStream dis=null;
            String lastPath="";
            int capturePos=0;
            for (int i = 0; i < table.length; i++) {
                short payload = table[i];
                if (payload >= 0 && payload <= 64) {
                    // Payload 0 is always reread so the string table follows the current locale
                    // and text range.
                    if (imageCache[payload] == null || payload == 0) {
                        // Entries that share a file reuse the open stream; this relies on the
                        // table listing them in rising offset order, because the stream only skips
                        // forward.
                        if (!path[payload].equals(lastPath)) {
                            if (dis != null) {
                                dis.close();
                            }
                            dis = new DataInputStream(App.midlet.getClass().getResourceAsStream("/" + path[payload]));
                            capturePos = 0;
                        }
                        int scrollAhead=pos[payload]-capturePos;
                        skipFully(dis, scrollAhead);
                        capturePos += scrollAhead;
                        // A non-null result is a path to a separate image file, which is loaded
                        // after the stream is closed.
                        locs[i] = readEntry(dis, payload, size[payload]);
                        if (locs[i] == null) {
                            object[i] = imageCache[payload];
                        }
                        capturePos += size[payload];
                        lastPath = path[payload];
                    } else {
                        object[i] = imageCache[payload];
                    }
                }
            }
            if (dis != null) {
                dis.close();
            }
            for (int i = 0; i < locs.length; i++) {
                if (locs[i] != null) {
                    Image newImage=Image.createImage("/" + locs[i]);
                    object[i] = newImage;
                    imageCache[table[i]] = newImage;
                }
            }
        } catch (IOException _ex) {
        }
        return object;
    }
    
    // payload 0 is the string table, below 58 a framed image, otherwise raw bytes
    private static String readEntry(DataInputStream dis, int payload, int expectedLength) throws IOException {
        if (payload<1){
            // The string block starts with six locale names, each followed by the byte offset of
            // that locale's strings.
            String path[]=new String[6];
            int [] id=new int[6];        
            for (int i=0;i<6;i++){
                path[i]=dis.readUTF();
                id[i]=dis.readInt();
            }
            skipFully(dis,id[locale]);
            if (imageCache[0]==null){
                imageCache[0]=new String[233];
            }
            String textObject[]=(String [])imageCache[0];
            for (int j = 0; j < 233; j++) {
                // When textFirst and textLast are set, only that range is kept and reading stops
                // after it; the range is then cleared for the next load.
                if (textFirst==-1||j>=textFirst&&j<=textLast){
                    textObject[j] = dis.readUTF();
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
            int currentCapture = 0;
            int commonSize = 4;
            short firstFrame = dis.readShort();
            short lastFrame = dis.readShort();
            // The header is two shorts (4 bytes) plus 12 bytes for each frame, as each frame has
            // six shorts.
            commonSize += (lastFrame - firstFrame) * 12;
            currentCapture += commonSize;
            for (int i = firstFrame; i < lastFrame; i++) {
                short frame[] = new short[7];
                for (int k = 0; k < 6; k++) {
                    frame[k] = dis.readShort();
                }
                // Slot 6 records the source image payload so drawFrame and releaseGroup can find
                // it.
                frame[6] = (short) payload;
                frameTable[i] = frame;
            }
            commonSize = 8;
            byte baseName[] = new byte[commonSize];
            String relocationPath = "";
            for (int i = 0; i < commonSize; i++) {
                baseName[i] = dis.readByte();
                if (baseName[i] != 0) {
                    relocationPath = relocationPath + (char) baseName[i];
                }
            }
            currentCapture += commonSize;
            // A non-empty 8-byte name means the image pixels live in a separate file, so the rest
            // of this entry is skipped.
            if (!relocationPath.equals("")) {
                skipFully(dis, expectedLength - currentCapture);
                return relocationPath;
            }
            byte baseImage[] = new byte[expectedLength - currentCapture];
            baseImage = readFully(dis, baseImage, baseImage.length);
            Image image = Image.createImage(baseImage, 0, baseImage.length);
            imageCache[payload] = image;
        } else {
            byte origin[] = new byte[expectedLength];
            origin = readFully(dis, origin, origin.length);
            imageCache[payload] = origin;
        }
        return null;
    }
      
    /**
     * Releases a single payload through the scratch table.
     */
    public static final synchronized void loadFrame(int payload) {
        short[] table;
        table = getTable(2);
        table[0] = (short) payload;
        releaseGroup(2);
        return;
    }
    
    public static final synchronized void releaseGroup(int tableId) {
        short[] table = getTable(tableId);
        for (int i = 0; i < table.length; i++) {
            short payload = table[i];
            // Releasing a framed image also clears every frame that points to it.
            if (payload < 58 && payload > 0) {
                //is a source image;
                for (int j = 0; j < frameTable.length; j++) {
                    short[] frame;
                    frame = (short[]) frameTable[j];
                    if (frame == null) {
                        continue;
                    }
                    if (frame[6] == payload) {
                        frameTable[j] = null;
                    }
                }
                imageCache[payload] = null;
            } else {
                imageCache[payload] = null;
            }
        }
        System.gc();
        return;
    }

    public static final Object getObject(int payload) {
        return imageCache[payload];
    }

    public static final String getString(int i){
        String texts[] = (String []) getObject(0);
        String text = texts[i];
        return text;
    }

    /**
     * Replaces "%n" with args[n-1], so "%1" takes args[0]; only digits 1 to 9 are handled.
     */
    public static final String format(int i, String args[]) {
        String m = getString(i);
        String buffer = "";
        int i0 = 0;
        int i1;
        while (true) {
            i1 = i0;
            i0 = m.indexOf(37, i0);
            if (i0 == -1) {
                break;
            }
            buffer = buffer + m.substring(i1, i0);
            buffer = buffer + args[(int)m.charAt(i0 + 1) - 49];
            i0 += 2;
        }
        String results = buffer + m.substring(i1, m.length());
        return results;
    }

    public static final synchronized String[] loadNames() {
        String names[] = new String[6];
        String path[] = ((String [])loadHeader()[1]);
        int id[]=((int [])loadHeader()[0]);
        MIDlet midlet = App.midlet;
        try {
            DataInputStream dis = new DataInputStream(midlet.getClass().getResourceAsStream("/" + path[0]));
            skipFully(dis,id[0]);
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
     * Clips to the frame rectangle, offsets the image so the frame's source region falls inside
     * it, then restores the previous clip.
     */
    public static final void drawFrame(int x, int y, int id, Graphics g) {
        short[] table = (short[]) frameTable[id];
        Image sourceImage = (Image) getObject(table[6]);
        if (App.clipTo(g, x - table[4], y - table[5], table[2], table[3], clipRect)) {
            g.drawImage(sourceImage, x - table[4] - table[0], y - table[5] - table[1], 20);
            g.setClip(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
        } 
        return;
    }

}
