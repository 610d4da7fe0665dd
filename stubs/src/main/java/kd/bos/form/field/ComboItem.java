// Stand-in for the platform: one choice of a combo box.
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;

public class ComboItem {
    private LocaleString caption;
    private String value;

    public ComboItem() {
    }

    public ComboItem(LocaleString caption, String value) {
        this.caption = caption;
        this.value = value;
    }

    public ComboItem(String imageKey, LocaleString caption, String value, boolean itemVisible) {
        this(caption, value);
        this.imageKey = imageKey;
        this.itemVisible = itemVisible;
    }

    private String imageKey;

    public String getImageKey() { return imageKey; }

    public LocaleString getCaption() { return caption; }
    public void setCaption(LocaleString caption) { this.caption = caption; }
    public String getValue() { return value; }
    public void setValue(String value) { this.value = value; }

    private boolean itemVisible = true;

    private boolean disable;

    public boolean isItemVisible() { return itemVisible; }

    public void setItemVisible(boolean itemVisible) { this.itemVisible = itemVisible; }

    public boolean isDisable() { return disable; }

    public void setDisable(boolean disable) { this.disable = disable; }

    private String id;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
}
