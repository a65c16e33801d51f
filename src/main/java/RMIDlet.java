/*
 * Forwards the MIDlet lifecycle to App: the first start stores the midlet and sets state 1, any
 * later start sets state 3, pause sets state 2, and destroy calls App.exit.
 */
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class RMIDlet extends MIDlet {

    public final void startApp() throws MIDletStateChangeException{
        if (App.midlet==null){
            App.midlet=this;
            App.setState(1);
            return;
        }
        App.setState(3);
    }

    public final void pauseApp() {
        App.setState(2);
        notifyPaused();
    }

    public final void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        App.exit();
    }
}
