package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

// Base class for caching loaded images
public abstract class ImageCache {
    // Get cached image by path, load and cache if not present
    public final Image loadImage(final String path, final int variant) {
        Image cachedImage;

        Image loadedImage = null;

        if (cache.containsKey(path)) {
            // Image already cached, return it
            cachedImage = (Image) cache.get(path);
            loadedImage = cachedImage;
        } else {
            // Load new image and cache it
            String key = path;
            // The resource path gets a leading slash, so it is looked up from the root of the jar.
            loadedImage = ImageLoader.loadImage(new StringBuffer().append("/").append(path).toString(), variant);

            Image imageToCache;
            imageToCache = loadedImage;

            ImageCache self;
            self = this;

            // Stores whatever load returns, null included. Hashtable rejects a null value, so a
            // failed load throws here.
            if (!cache.containsKey(key)) {
                self.cache.put(key, imageToCache);
            }

            cachedImage = imageToCache;
        }

        return cachedImage;
    }

    public void clearCache() {
        cache.clear();
    }

    private Hashtable cache = new Hashtable();
}
