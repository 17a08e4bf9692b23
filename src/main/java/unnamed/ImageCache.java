package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

// Base class for caching loaded images
public abstract class ImageCache {
    // Get cached image by path, load and cache if not present
    public final Image loadImage(final String path, final int variant) {
        Image cachedImage;

        if (cache.containsKey(path)) {
            // Image already cached, return it
            cachedImage = (Image) cache.get(path);
        } else {
            // Load new image and cache it
            // The resource path gets a leading slash, so it is looked up from the root of the jar.
            Image loadedImage = ImageLoader.loadImage(new StringBuffer().append("/").append(path).toString(), variant);

            // Stores whatever load returns, null included. Hashtable rejects a null value, so a
            // failed load throws here.
            if (!cache.containsKey(path)) {
                cache.put(path, loadedImage);
            }

            cachedImage = loadedImage;
        }

        return cachedImage;
    }

    public void clearCache() {
        cache.clear();
    }

    private Hashtable cache = new Hashtable();
}
