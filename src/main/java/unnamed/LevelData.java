/*
 * LevelData loads one animation resource from a stream in a fixed order: image names, then parts,
 * frames and weighted action tables. Each later section resolves indexes into the earlier ones.
 * Images come from a static cache that every instance shares and that counts references. release
 * gives back this instance's references and drops a cache entry once its count would fall below
 * one. A path containing "link" first supplies a list of alpha bytes, one per image; the resource
 * is then loaded from that path with the link segment cut out.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class LevelData {

	/**
	 * Slots may hold null after removeObserver. observerCount is the next slot never yet used;
	 * removals do not lower it.
	 */
	private Animation[] observers;

	private int observerCount;

	private int capacity;

	/**
	 * Starts at 128 and is capped to the number of parts once loading ends.
	 */
	private int limit;

	public Primitive[] parts;

	public Frame[] frames;

	public WeightedTable[] actions;

	public Image[] images;

	private String[] imageNames;

	/**
	 * These three static Vectors run in parallel: entry j in each holds the image, its key and its
	 * reference count.
	 */
	private static Vector imageCache = new Vector();

	private static Vector imageRefCounts = new Vector();

	private static Vector imageKeys = new Vector();

	private boolean linked;

	public String path;

	/**
	 * Holds one byte per image, read from the link file and passed as alpha when an image is
	 * loaded.
	 */
	private byte[] linkData = null;

	public LevelData(String path, boolean flag) {
		observers = null;
		observerCount = 0;
		capacity = 16;
		limit = 128;
		observers = new Animation[capacity];
		this.path = path;
		if (path.indexOf("link") != -1) {
			linked = true;
			DataInputStream is = ImageLoader.openStream(path);
			try {
				// The link file is a count byte followed by that many bytes.
				linkData = new byte[is.readByte()];
				for (int i = 0; i < linkData.length; i++) {
					linkData[i] = is.readByte();
				}
				is.close();
			} catch (IOException e) {
				ErrorLogger.logError(e);
			}
			// This drops the 6 characters starting at "link"; for example, "abclink12.dat" becomes
			// "abc.dat". Only the local path changes, and this.path keeps the original.
			path = path.substring(0, path.indexOf("link"))
					+ path.substring(path.indexOf("link") + 6);
		}
		// The flag selects external naming, which appends ".png" to each image name and always
		// uses the plain image key.
		load(ImageLoader.openStream(path), flag);
		limit = parts.length < limit ? parts.length : limit;
	}

	/**
	 * Lookup and storage use the alias "alpha.filename", so each variant of one image is its own
	 * entry. Every cache hit adds one to that entry's count.
	 */
	private static Image loadImageWithAlpha(String filename, byte alpha) {
		String alias = alpha + "." + filename;
		for (int i = 0; i < imageKeys.size(); i++) {
			String key = imageKeys.elementAt(i).toString();
			if (key.equals(alias)) {
				Integer refCount = (Integer) imageRefCounts.elementAt(i);
				imageRefCounts.setElementAt(new Integer(refCount.intValue() + 1), i);
				return (Image) imageCache.elementAt(i);
			}
		}
		Image img = ImageLoader.loadImage("/" + filename, alpha);
		imageCache.addElement(img);
		imageKeys.addElement(alias);
		imageRefCounts.addElement(new Integer(1));
		return img;
	}

	private static Image loadImage(String filename) {
		for (int i = 0; i < imageKeys.size(); i++) {
			String key = imageKeys.elementAt(i).toString();
			if (key.equals(filename)) {
				Integer refCount = (Integer) imageRefCounts.elementAt(i);
				imageRefCounts.setElementAt(new Integer(refCount.intValue() + 1), i);
				return (Image) imageCache.elementAt(i);
			}
		}
		Image img = ImageLoader.loadImage("/" + filename);
		imageCache.addElement(img);
		imageKeys.addElement(filename);
		imageRefCounts.addElement(new Integer(1));
		return img;
	}

	public final void addObserver(Animation animation) {
		// With capacity 16, the first 16 adds fill slots 0 to 15. After that, an add reuses the
		// first null slot if there is one. Otherwise capacity doubles to 32, the old slots are
		// copied and the new observer goes into slot 16.
		if (observerCount == capacity) {
			for (int i = 0; i < observers.length; i++) {
				if (observers[i] == null) {
					observers[i] = animation;
					return;
				}
			}
			Animation[] newObservers = new Animation[capacity <<= 1];
			System.arraycopy(observers, 0, newObservers, 0, observers.length);
			newObservers[observers.length] = animation;
			observers = newObservers;
			observerCount++;
		} else {
			observers[observerCount++] = animation;
		}
	}

	public final void removeObserver(Animation animation) {
		// Clears only the first slot that matches by equals; the array does not shrink.
		for (int i = 0; i < observers.length; i++) {
			if (observers[i] != null && observers[i].equals(animation)) {
				observers[i] = null;
				return;
			}
		}
	}

	private void load(DataInputStream dis, boolean external) {
		try {
			// Counts are one byte for images and one short each for parts, frames and actions.
			// This order matters because parts read images, and frames read parts, by index.
			int count = dis.readByte();
			images = new Image[count];
			imageNames = new String[count];
			for (int i = 0; i < count; i++) {
				imageNames[i] = dis.readUTF();
				if (external) {
					imageNames[i] = new StringBuffer().append(imageNames[i]).append(".png").toString();
				}
				// Alpha variants are used only for linked, non-external data, and they are cached
				// under their own alias.
				images[i] = (!external && linked)
						? loadImageWithAlpha(imageNames[i], linkData[i])
						: loadImage(imageNames[i]);
			}
			count = dis.readShort();
			parts = new Primitive[count];
			for (int i = 0; i < count; i++) {
				Primitive p = new Primitive();
				p.load(i, dis, this);
				parts[i] = p;
			}
			int frameCount = dis.readShort();
			frames = new Frame[frameCount];
			for (int i = 0; i < frameCount; i++) {
				Frame f = new Frame();
				f.load(i, dis, this);
				frames[i] = f;
			}
			int actionCount = dis.readShort();
			actions = new WeightedTable[actionCount];
			for (int i = 0; i < actionCount; i++) {
				actions[i] = new WeightedTable();
				actions[i].readFrom(i, dis, this);
			}
			dis.close();
		} catch (Exception e) {
			new StringBuffer().append("path=null ").append(path).toString();
			ErrorLogger.logError(e);
		}
	}

	public final void release() {
		for (int i = 0; i < imageNames.length; i++) {
			for (int j = 0; j < imageKeys.size(); j++) {
				// The key searched for is the alpha-prefixed alias when the instance is linked,
				// and the bare file name otherwise.
				if (imageKeys.elementAt(j).equals(linked ? linkData[i] + "." + imageNames[i] : imageNames[i])) {
					Integer refCount = (Integer) imageRefCounts.elementAt(j);
					// A count above 1 is lowered by one. At 1, the entry is removed from all three
					// parallel Vectors at the same index.
					if (refCount.intValue() > 1) {
						imageRefCounts.setElementAt(new Integer(refCount.intValue() - 1), j);
					} else {
						imageRefCounts.removeElementAt(j);
						imageCache.removeElementAt(j);
						imageKeys.removeElementAt(j);
					}
				}
			}
			images[i] = null;
		}
		images = null;
	}

	public final String toString() {
		// Produces, for example, "frames=12 action=3", with "null" in place of a section that was
		// never loaded.
		String framesStr = "frames=" + (frames == null ? "null" : new StringBuffer().append("").append(frames.length).toString());
		String actionStr = "action=" + (actions == null ? "null" : new StringBuffer().append("").append(actions.length).toString());
		return new StringBuffer().append(framesStr).append(" ").append(actionStr).toString();
	}
}
