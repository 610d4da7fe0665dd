/*
 * Declares an empty list plugin that inherits everything from AbstractListPlugin.
 */
package kd.bos.permission.formplugin.plugin;

import kd.bos.list.plugin.AbstractListPlugin;

public class ViewSchemeListPlugin extends AbstractListPlugin {
}
