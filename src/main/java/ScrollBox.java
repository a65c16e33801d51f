/*
 * Shows a centred, bordered box of text blocks that scrolls vertically, and can paint a child
 * canvas underneath it. The constructor measures the widest item and the total height, limits the
 * box height so two row heights of screen stay free, and when the content overflows it sets aside
 * bands for up and down arrow icons and works out maxScroll. Keys change scroll in steps of one
 * small-font line, or close the box by sending event 20 or by showing the child. paint draws the
 * child once, then the frame, then the items shifted by scroll.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ScrollBox extends BaseCanvas {

    private final int upIconId=Layout.upIcon;
    private final int downIconId =Layout.downIcon;
    private TextBlock items[];

    private BaseCanvas child=null;
    /**
     * Set after the child is painted once, so later paints redraw only the box; reset clears it.
     */
    private boolean childShown=false;

    public final int height;
    public final int width;
    /**
     * contentTop and viewHeight give the viewport for the items inside the box, below the up-arrow
     * band.
     */
    private int contentTop;
    private int viewHeight;
    private int scroll =0;
    /**
     * The content height beyond the viewport; 0 means no arrows are drawn and scrolling stays at
     * 0.
     */
    private final int maxScroll;

    private boolean hasCommand=false;

    public ScrollBox(TextBlock items[], int h, BaseCanvas child, String command) {
        int w = 0;
        int i;
        for (i=0 ; i<items.length ; i++) {
            if (w<items[i].width) {
                w=items[i].width;
            }
        }
        int contentH=0;
        for (i=0 ; i<items.length ; i++) {
            // Each item adds its height plus a 2-pixel gap; the gap after the last item is removed
            // below.
            contentH+=items[i].height+2;
        }
        contentH-=2;
        int prefRowH=getRowHeight();
        // For example, with screenHeight 320 and a row height of 20, h is limited to 320 - 40 - 8
        // = 272.
        if (h+4+4>screenHeight-(2*prefRowH)) {
            h=screenHeight-(2*prefRowH)-4-4;
        }
        this.child=child;
        this.items=items;
        this.height=h;
        this.width=w;
        contentTop=0;
        viewHeight=h;
        int upH=0;
        int downH=0;
        if (upIconId!=-1) {
            upH=ResourceLoader.getFrameValue(upIconId,3)+2;
        }
        if (downIconId!=-1) {
            downH=ResourceLoader.getFrameValue(downIconId,3)+2;
        }
        // For example, with content 300 high, h 200 and arrows 10 high: upH and downH are 12,
        // viewHeight is 176, and maxScroll is 124.
        if (contentH>viewHeight) {
            contentTop+=upH;
            viewHeight-=upH+downH;
            maxScroll=contentH-viewHeight;
        } else {
            maxScroll=0;
        }
        if (command!=null) {
            setSoftKeyLabel(command,0);
            hasCommand=true;
        }
    }

    public static final int getRowHeight() {
        Font f=Font.getFont(Font.FACE_MONOSPACE,Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        return f.getHeight()+4;
    }

    /**
     * The step is the height of the small proportional font; scroll is kept within 0 to maxScroll.
     */
    public final void scrollDown() {
        Font f=Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_PLAIN, Font.SIZE_SMALL);
        int step = f.getHeight();
        if (scroll+step> maxScroll) {
            scroll = maxScroll;
        } else {
            scroll +=step;
        }
    }

    public final void scrollUp() {
        Font f=Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_PLAIN, Font.SIZE_SMALL);
        int step = f.getHeight();
        if (scroll -step<0) {
            scroll = 0;
        } else {
            scroll -=step;
        }
    }

    /**
     * Command 1 scrolls up, 2 scrolls down, 5 stops audio and sends event 20, and 7, 11 and 15
     * close the box. When Ui.skipNext is set it is cleared and the command goes on; without it,
     * command 11 is ignored.
     */
    public final void onKey(int command) {
        switch (command) {
            case 1:
                scrollUp();
                return;
            case 2:
                scrollDown();
                return;
            case 5:
                Media.audio.stop();
                App.send(20,this);
                return;
            case 7:
            case 11:
            case 15:
                if (Ui.skipNext) {
                    Ui.skipNext=false;
                } else if (command==11) {
                    return;
                }
                if (command==6&&!hasCommand) {
                    return;
                }
                Ui.refresh();
                // scroll returns to 0 so the box opens at the top the next time it is shown.
                if (child!=null) {
                    scroll=0;
                    App.showCanvas(child);
                }
                break;
            default:
                break;
        }
    }

    public final void reset() {
        if (child!=null) {
            childShown=false;
        }
    }

    public final void paintItems(Graphics g, int offsetX, int offsetY) {
        g.setClip(offsetX, offsetY, width, height);
        if (maxScroll>0) {
            // Each arrow shows only while there is more content in its direction, and it is
            // centred in the box using its frame width and anchor.
            if (upIconId!=-1&&scroll>0) {
                ResourceLoader.drawFrame(offsetX+(width>>1)+ResourceLoader.getFrameValue(upIconId,4)-(ResourceLoader.getFrameValue(upIconId,2)>>1),offsetY+ResourceLoader.getFrameValue(upIconId,5),upIconId,g);
            }
            if (downIconId!=-1&&scroll<maxScroll) {
                ResourceLoader.drawFrame(offsetX+(width>>1)+ResourceLoader.getFrameValue(downIconId,4)-(ResourceLoader.getFrameValue(downIconId,2)>>1),offsetY+height-ResourceLoader.getFrameValue(downIconId,5)-ResourceLoader.getFrameValue(downIconId,3),downIconId,g);
            }
        }
        // Clipping to the viewport cuts scrolled items off at the edges of the arrow bands.
        g.setClip(offsetX, offsetY+contentTop, width, viewHeight);
        int x;
        int y=offsetY+contentTop;

        for (int i=0 ; i<items.length ; i++) {
            // alignment bit 2 centers the item horizontally
            if ((items[i].alignment&2)!=0) {
                x=offsetX+((width-items[i].width)>>1);
            } else {
                x=offsetX;
            }
            // Items keep their layout positions shifted up by scroll; the clip hides any that fall
            // outside the viewport.
            items[i].draw(g, x, y-scroll);
            y+=items[i].height+2;
        }
    }

    public final void paint(Graphics g) {
        if (child!=null&&!childShown) {
            child.paint(g);
            childShown=true;
        }
        // The box is centred with 4 pixels of padding on each side, then filled black and bordered
        // before the items are painted in 0xCCCCCC.
        int x=(screenWidth-width)>>1;
        int y=(screenHeight-height)>>1;
        x-=4;
        y-=4;
        int w=width+8;
        int h=height+8;
        g.setClip(x, y, w, h);
        g.setColor(0x000000);
        g.fillRect(x, y, w, h);
        Ui.drawBorder(x, y, w, h, g);
        g.setColor(0xCCCCCC);
        paintItems(g,x+4,y+4);
    }
}
