-- 001_kd, kd.bos.form.plugin.bdctrl: the use tables of the tree base data bd_ctrlassistdatatype (t_bd_ctrlassistdatatype, 008's) on the use-range model: use registration, use range, exclusions; on the bitmap model: its org bitmaps
CREATE TABLE t_bd_ctrlassistdatatypeUseReg (fuseorgid BIGINT DEFAULT 0, fdataid BIGINT DEFAULT 0, fcreateorgid BIGINT DEFAULT 0, fadminorgid BIGINT DEFAULT 0, fctrlstrategy VARCHAR(10), fisassign CHAR(1) DEFAULT '0', fassignorgid BIGINT DEFAULT 0);
CREATE TABLE t_bd_ctrlassistdatatype_U (fdataid BIGINT DEFAULT 0, fuseorgid BIGINT DEFAULT 0, fcreateorgid BIGINT DEFAULT 0);
CREATE TABLE t_bd_ctrlassistdatatypeExc (fuseorgid BIGINT DEFAULT 0, fdataid BIGINT DEFAULT 0, fcreateorgid BIGINT DEFAULT 0);
CREATE TABLE t_bd_ctrlassistdatatype_m (forgid BIGINT PRIMARY KEY, fdata BLOB);
-- the control-strategy card and its dynamic form, the strategy detail dialog: the field strategies of an org strategy row (sub-entry of bd_bdctrlstrtgy) and the default field configuration by base data
CREATE TABLE T_BD_CtrlStgyFieldDtl (fdetailId BIGINT PRIMARY KEY, fentryid BIGINT DEFAULT 0, fseq INT DEFAULT 0, ffieldnumber VARCHAR(100), ffieldname VARCHAR(255), fisallowshare CHAR(1) DEFAULT '0', fisallowupdate CHAR(1) DEFAULT '0');
CREATE TABLE t_bd_ctrlstgyfieldcfg (fid BIGINT PRIMARY KEY, fbasedata VARCHAR(100), fnumber VARCHAR(100), fname VARCHAR(255), fisallowshare CHAR(1) DEFAULT '0', fisallowupdate CHAR(1) DEFAULT '0');
