/*
 * A wait screen that stacks an optional icon, an optional text label and a 100-pixel bar, and
 * centres the stack vertically on a background of one colour. tick adds the elapsed time, fires
 * the bar's event through App.send once a time limit is passed, and moves the bar value back and
 * forth in 4-second half-sweeps. paint draws the background, icon and label only on the first
 * paint after creation or reset, and after that it redraws only the bar. onKey sends the same
 * event for any key, but only when an id is set and enabled is true.
 */
import javax.microedition.lcdui.Graphics;

public final class ProgressBar extends BaseCanvas {

    /**
     * Milliseconds added up by tick since the last restart or reset.
     */
    private int elapsed = 0;
    /**
     * When true, paint fills the background and draws the icon and label; paint clears it at the
     * end, and reset sets it again.
     */
    private boolean fullPaint=true;
    private boolean hasBar=false;
    private int barMax=100;
    private int barValue=0;
    /**
     * 1 means the bar value rises and -1 means it falls; 0 stops the sweep in tick, and paint then
     * draws a fill from the left instead of a moving block.
     */
    private int barDirection=1;
    /**
     * The elapsed value at which the current half-sweep began.
     */
    private int barStart;
    
    /**
     * Event id passed to App.send; -1 means no event is ever sent.
     */
    public int id=-1;

    public boolean enabled=false;
    
    private int limit=-1;
    private int iconID=-1;
    private TextBlock label=null;
    private int color=0;    
    
    private ProgressBar(){
    }

    public static final ProgressBar createWithIcon(int iconID){
        ProgressBar inst=new ProgressBar();
        inst.iconID=iconID;
        inst.hasBar=true;
        return inst;
    }
    
    public static final ProgressBar createWithIconAndColor(int iconID, int color){
        ProgressBar inst=new ProgressBar();
        inst.iconID=iconID;
        inst.hasBar=true;
        inst.color=color;
        return inst;
    }
            
    /**
     * Sets the time limit after which tick sends this bar's event; -1 disables it.
     */
    public final void restart(int limit){
        this.elapsed=0;
        // elapsed was just zeroed, so the sweep's time base starts again at 0; barDirection keeps
        // its current value.
        this.barStart=elapsed;
        this.limit=limit;
    }
                        
    public final void reset(){
        elapsed=0;
        this.barStart=elapsed;
        fullPaint=true;
    }
    
    public final void onKey(int key){
        if (id!=-1 && enabled){
            App.send(id, this);
        }
    }                
              
    /**
     * Once elapsed passes limit, the event is sent on every later tick, not once, so the receiver
     * must stop calling tick.
     */
    public final void tick(int elapsedTime){
        elapsed+=elapsedTime;
        if (id!=-1 && limit!=-1 && elapsed>limit){
            App.send(id, this);
        }
                
        if (hasBar && barDirection!=0){
            // Every 4000 ms the sweep reverses. With barMax 100, 1000 ms into a rising half gives
            // barValue 25, and 1000 ms into a falling half gives 75.
            if (elapsed-barStart>=4000){
                barStart=elapsed;
                barDirection=-barDirection;
            }
            barValue=(barMax*(elapsed-barStart)/4000);
            if (barDirection<0){
                barValue=barMax-barValue;
            }
        }
        
        // Sleeps 100 ms per tick to pace the loop.
        try {
            Thread.sleep(100);
        } catch (InterruptedException ex) {
        }
    }

    public final void paint(Graphics g) {
        // Starting at -4 cancels the leading 4-pixel gap in the icon term, so h equals the drawn
        // height. For example, an icon 20 high plus the bar gives 20 + 4 + 8 = 32.
        int h=-4;
        if (iconID!=-1){
            h+=4+ResourceLoader.getFrameValue(iconID,3);
        }
        if (label!=null){
            h+=label.height+4;
        }
        if (hasBar){
            h+=12;
        }
        int screenW=0;
        int screenH=screenHeight;
        int y=(screenH-h)>>1;
        if (fullPaint){
            g.setColor(color);
            // The clip and fill cover twice the screen size, so the whole canvas is cleared
            // whatever its origin.
            g.setClip(0, 0, screenWidth<<1, screenHeight<<1);
            g.fillRect(0, 0, screenWidth<<1, screenHeight<<1);
        }                        
        if (iconID!=-1){
            // Frame value 2 is the width and 3 the height; adding values 4 and 5 cancels the
            // anchor offsets that drawFrame subtracts, so the frame's top-left corner lands at
            // (iconW, y).
            int iconW=screenW+((screenWidth-ResourceLoader.getFrameValue(iconID,2))>>1);
            if (fullPaint){
                ResourceLoader.drawFrame(iconW+ResourceLoader.getFrameValue(iconID,4), y+ResourceLoader.getFrameValue(iconID,5), iconID, g);
            }
            y+=ResourceLoader.getFrameValue(iconID,3)+4;
        }
        if (label!=null){
            if (fullPaint){
                g.setColor(0);
                label.draw(g, screenW, y);
            }
            y+=label.height+4;
        }
        if (hasBar){
            // Left edge of the 100-pixel bar, centred horizontally.
            int x0=(screenW+screenWidth)>>1;
            x0-=50;
            // 8.8 fixed-point scaling of barValue/barMax onto 100 pixels. With barValue 25 and
            // barMax 100: (25<<8)/100 = 64, 100*64>>8 = 25, and 25 - 4 = 21.
            int valueW=100*((barValue<<8)/barMax)>>8;
            valueW-=4;
            g.setClip(x0, y, 100, 8);
            g.setColor(0);
            g.drawRect(x0, y, 99, 7);
            g.setColor(0x243300);
            g.fillRect(x0+1, y+1, 98, 6);
            // The inner clip keeps the moving 8-pixel block inside the 2-pixel inset of the track.
            g.setClip(x0+2, y, 96, 8);
            g.setColor(0x638512);
            if (barDirection!=0){
                g.fillRect(x0+valueW, y+2, 8, 4);
            } else {
                g.fillRect(x0+2, y+2, valueW, 4);
            }
        }
        // Later paints depend on the background, icon and label already drawn staying on screen.
        fullPaint=false;
    }

}
