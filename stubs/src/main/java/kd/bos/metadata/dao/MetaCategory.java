// Stand-in for the platform: MetaCategory.
package kd.bos.metadata.dao;

public enum MetaCategory {
    Entity, Form
}
