/*
 * Holds one FAQ entry; the one-argument constructor sets a fixed url and no subtitle.
 */
package app.callbacks;

public final class FaqItem {

    public String title;
    public String url;
    public String subtitle;

    public FaqItem(String str) {
        this.title = str;
        this.url = "https://app.vendor.example/faq";
        this.subtitle = null;
    }

    public FaqItem() {}

}
