// Stand-in for the platform: one choice of a combo field in the design-time metadata.
package kd.bos.metadata.entity.commonfield;

import kd.bos.dataentity.entity.LocaleString;

public class ComboItem {
    private LocaleString caption;
    private String value;
    private String imageKey;
    private boolean itemVisible = true;

    public ComboItem() {
    }

    public ComboItem(LocaleString caption, String value) {
        this.caption = caption;
        this.value = value;
    }

    public LocaleString getCaption() { return caption; }
    public String getValue() { return value; }
    public String getImageKey() { return imageKey; }
    public boolean isItemVisible() { return itemVisible; }
}
