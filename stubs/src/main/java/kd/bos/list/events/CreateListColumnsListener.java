// Stand-in for the platform: CreateListColumnsListener.
package kd.bos.list.events;

public interface CreateListColumnsListener {
    void createListColumns(kd.bos.form.events.BeforeCreateListColumnsArgs args);
}
