/*
 * Selecting Exit on the main menu must make the emulator drop this MIDlet.
 */
import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest extends Emulator {

    @Test
    public void exitOnTheMainMenuEndsTheMidlet() {
        start();
        select("Exit");
        waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != midlet);
    }
}
