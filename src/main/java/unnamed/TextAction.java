/*
 * After the id, reads a speaker byte, a byte kept in paramB and a UTF string, in that order. apply
 * passes the speaker and the text, with 'D' put in front, to MusicPlayer.showText.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class TextAction extends SerialRecord {
	private String text; 
	private int speaker; 
	private int paramB; 
	
	public final void read(DataInputStream stream) throws IOException {
		super.read(stream);
		this.speaker = stream.readByte();
		this.paramB = stream.readByte();
		this.text = stream.readUTF();
	}
	
	public final void apply() {
		MusicPlayer.showText(null, this.speaker, new StringBuffer().append("D").append(this.text).toString());
    }
}
