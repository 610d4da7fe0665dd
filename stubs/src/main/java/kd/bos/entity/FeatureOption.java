// Stand-in for the platform: FeatureOption.
package kd.bos.entity;

public enum FeatureOption {
    Importable(1);

    private final int value;

    FeatureOption(int value) {
        this.value = value;
    }

    public int getValue() { return value; }
}
