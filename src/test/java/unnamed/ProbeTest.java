package unnamed;

import org.junit.Test;
import javax.microedition.rms.RecordStore;
import javax.microedition.lcdui.Font;

public class ProbeTest {
    @Test
    public void probe() throws Exception {
        Midp.init();
        System.out.println("font h=" + Font.getDefaultFont().getHeight() + " small=" + GameConfig.fontHeight);
        RecordStore rs = RecordStore.openRecordStore("x", true);
        rs.addRecord(new byte[]{1,2}, 0, 2);
        System.out.println("rs n=" + rs.getNumRecords());
        System.out.println("img=" + ImageLoader.loadImage("/nope.png"));
        GameView v = new GameView();
        System.out.println("view=" + v.currentState);
    }
}
