package kd.bd.assistant.plugin.basedata;

import kd.bos.base.AbstractBasePlugIn;

/**
 * 金融资源编辑插件
 */
public class FinOrgResEditPlugin extends AbstractBasePlugIn {
}
