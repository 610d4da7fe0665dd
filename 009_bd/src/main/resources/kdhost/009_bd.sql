-- 009_bd: base-data control. The default control strategy of each base-data entity (upgradestatus '2': the bitmap model)
CREATE TABLE T_BD_DefaultCtrlStrategy (fid BIGINT PRIMARY KEY, fbasedataid VARCHAR(100), fctrlviewid BIGINT DEFAULT 0, fdefaultctrlstrategy VARCHAR(10), fupgradestatus VARCHAR(10) DEFAULT '0', fplugin VARCHAR(255), fissystem CHAR(1) DEFAULT '0', fappsystemid VARCHAR(36), fdatatype VARCHAR(10), fdefaultctrlmode VARCHAR(10), fisallowupdate CHAR(1) DEFAULT '0');
-- the control view of a base-data entity
CREATE TABLE t_bd_basedataview (fid VARCHAR(36) PRIMARY KEY, fbasedataid VARCHAR(100), fctrlview BIGINT DEFAULT 0);
-- control strategies by creating org
CREATE TABLE t_bd_ctrlstrategy (fid BIGINT PRIMARY KEY, fbasedataviewid VARCHAR(36), fcuid BIGINT DEFAULT 0);
CREATE TABLE T_BD_CtrlStrategyDetail (fentryid BIGINT PRIMARY KEY, fid BIGINT, fseq INT, fcreateorgid BIGINT DEFAULT 0, fctrltype VARCHAR(10), fctrlstrategy VARCHAR(10), fmanagestrategy VARCHAR(10));
-- the use tables of the project's plain base-data entity bd_currency (t_bd_currency): use registration, use range, exclusions, org bitmaps
CREATE TABLE t_bd_currencyUseReg (fuseorgid BIGINT DEFAULT 0, fdataid BIGINT DEFAULT 0, fmasterid BIGINT DEFAULT 0, fcreateorgid BIGINT DEFAULT 0, fadminorgid BIGINT DEFAULT 0, fctrlstrategy VARCHAR(10), fisassign CHAR(1) DEFAULT '0', fassignorgid BIGINT DEFAULT 0);
CREATE TABLE t_bd_currency_U (fdataid BIGINT DEFAULT 0, fuseorgid BIGINT DEFAULT 0, fcreateorgid BIGINT DEFAULT 0);
CREATE TABLE t_bd_currencyExc (fuseorgid BIGINT DEFAULT 0, fdataid BIGINT DEFAULT 0, fcreateorgid BIGINT DEFAULT 0);
CREATE TABLE t_bd_currency_m (forgid BIGINT PRIMARY KEY, fdata BLOB);
-- the source of a customised copy (handleModify writes fid and frefstatus '1')
CREATE TABLE t_bd_currency_r3 (fid BIGINT DEFAULT 0, frefstatus CHAR(1));
