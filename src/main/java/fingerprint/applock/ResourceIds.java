/*
 * Collects the ids of five array resources into one array so code can refer to them together.
 */
package fingerprint.applock;

public final class ResourceIds {
    public static final int[] resourceIds = {
            R.array.Wallpaper_Theme_Diamond_Knights_list,
            R.array.Wallpaer_list,
            R.array.gallery_image_list,
            R.array.gallery_thumbnail_list,
            R.array.wallpaer_layer_list,
    };
}
