/*
 * Immutable holder for the six text fields of one ad record, all set only by the constructor.
 */
package fingerprint.applock;

/**
 * One stored ad record, as read by AdsDatabaseHelper.
 */
public class GiftAd {
    public final String appName;
    public final String shortDesc;
    public final String desc;
    public final String icon;
    public final String imageUrl;
    public final String link;

    public GiftAd(String appName, String shortDesc, String desc, String icon, String imageUrl, String link) {
        this.appName = appName;
        this.shortDesc = shortDesc;
        this.desc = desc;
        this.icon = icon;
        this.imageUrl = imageUrl;
        this.link = link;
    }
}
