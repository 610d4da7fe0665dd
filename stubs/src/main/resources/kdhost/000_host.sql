-- Stand-in for the platform: its design-time tables (clouds, apps, form types), read by the parts.
CREATE TABLE t_meta_bizcloud (fid VARCHAR(36) PRIMARY KEY, fnumber VARCHAR(100), fname VARCHAR(255), fseq INT DEFAULT 0, fvisible CHAR(1) DEFAULT '1');
CREATE TABLE t_meta_bizcloud_l (fpkid VARCHAR(36) PRIMARY KEY, fid VARCHAR(36), flocaleid VARCHAR(20), fname VARCHAR(255));
CREATE TABLE t_meta_bizapp (fid VARCHAR(36) PRIMARY KEY, fnumber VARCHAR(100), fname VARCHAR(255), fisv VARCHAR(50), fallUserApp VARCHAR(10), fbizcloudid VARCHAR(36), fparentid VARCHAR(36), fmasterid VARCHAR(36), fdeploystatus CHAR(1) DEFAULT '2', fvisible CHAR(1) DEFAULT '1', fseq INT DEFAULT 0, ftype VARCHAR(10) DEFAULT '0', forgfunc VARCHAR(36), findustry VARCHAR(100), fusertype VARCHAR(50) DEFAULT '1,2,3,4,5,6,7,8', fhomenum VARCHAR(100));
CREATE TABLE t_meta_industry (fid BIGINT PRIMARY KEY, fnumber VARCHAR(100), fname VARCHAR(255));
CREATE TABLE t_meta_bizapp_l (fpkid VARCHAR(36) PRIMARY KEY, fid VARCHAR(36), flocaleid VARCHAR(20), fname VARCHAR(255));
CREATE TABLE t_meta_objecttype (fid VARCHAR(100) PRIMARY KEY, fname VARCHAR(255), fnumber VARCHAR(100));
CREATE TABLE t_meta_objecttype_l (fpkid VARCHAR(36) PRIMARY KEY, fid VARCHAR(100), flocaleid VARCHAR(20), fname VARCHAR(255));
-- System parameters: an app's parameters (fappid, fviewtype, forgid, factbookid) as one JSON object in fdata.
CREATE TABLE t_bas_sysparameter (fid VARCHAR(36) PRIMARY KEY, fsubsystem VARCHAR(100), fappid VARCHAR(36), fviewtype VARCHAR(36), forgid BIGINT DEFAULT 0, factbookid BIGINT DEFAULT 0, fdata CLOB);
-- form metadata: each form's number, app and model type
CREATE TABLE t_meta_formdesign (fid VARCHAR(36) PRIMARY KEY, fnumber VARCHAR(100), fname VARCHAR(255), fbizappid VARCHAR(36), fmodeltype VARCHAR(50), fisv VARCHAR(50), fbasedatafield VARCHAR(100), fmasterid VARCHAR(36), fentityid VARCHAR(36));
CREATE TABLE t_meta_formdesign_l (fpkid VARCHAR(36) PRIMARY KEY, fid VARCHAR(36), flocaleid VARCHAR(20), fname VARCHAR(255));
-- application log entries (kd.bos.host.AppLogs)
CREATE TABLE t_host_applog (fid BIGINT PRIMARY KEY, fbizappid VARCHAR(36), fbizobjid VARCHAR(100), fopname VARCHAR(255), fopdescription VARCHAR(1000), fuserid VARCHAR(36), foptime TIMESTAMP);
-- the scheduler's jobs and plans (kd.bos.host.Scheduler)
CREATE TABLE t_sch_job (fid VARCHAR(100) PRIMARY KEY, fnumber VARCHAR(100), fname VARCHAR(255), ftaskclassname VARCHAR(255), fjobtype VARCHAR(20), frunbyuserid BIGINT, frunconcurrently CHAR(1));
CREATE TABLE t_sch_schedule (fid VARCHAR(100) PRIMARY KEY, fnumber VARCHAR(100), fname VARCHAR(255), fjobid VARCHAR(100), frepeatmode VARCHAR(20), fperiod INT, fstarttime TIMESTAMP, fendtime TIMESTAMP);
-- entity metadata: each entity's number and the id of its data entity type
CREATE TABLE t_meta_entitydesign (fid VARCHAR(36) PRIMARY KEY, fnumber VARCHAR(100), fname VARCHAR(255), fdentityid VARCHAR(36), fistemplate CHAR(1) DEFAULT '0', fparentid VARCHAR(36), ftype CHAR(1) DEFAULT '0', fbizappid VARCHAR(36), fmodeltype VARCHAR(50), finheritpath VARCHAR(1000));
CREATE TABLE t_meta_entitydesign_l (fpkid VARCHAR(36) PRIMARY KEY, fid VARCHAR(36), flocaleid VARCHAR(20), fname VARCHAR(255));
-- app menus (AppMetadataCache.getAppMenusInfoByAppId)
CREATE TABLE t_meta_appmenu (fid VARCHAR(36) PRIMARY KEY, fappid VARCHAR(36), fparentid VARCHAR(36), fformid VARCHAR(100), fparams VARCHAR(1000), fparamtype VARCHAR(50), fpermission VARCHAR(100), fseq INT DEFAULT 0, fname VARCHAR(255), fvisible CHAR(1) DEFAULT '1');
-- runtime entity metadata rows: FKEY 'CtrlType' (permission control type JSON in FDATA, FTYPE 20), 'PermItem' (a bound permission item id in FDATA)
CREATE TABLE t_meta_entity (fid VARCHAR(36) PRIMARY KEY, fnumber VARCHAR(100), fkey VARCHAR(50), ftype INT DEFAULT 0, fdata VARCHAR(10000));
-- the apps' runtime entities (entity to app) and the main entities of business units
CREATE TABLE t_meta_appruntime (fid VARCHAR(36) PRIMARY KEY, fappid VARCHAR(100), fnumber VARCHAR(100), fname VARCHAR(255), fbizcloudid VARCHAR(36), fmasterid VARCHAR(36), falluserapp CHAR(1) DEFAULT '0');
CREATE TABLE t_meta_appruntime_l (fpkid VARCHAR(36) PRIMARY KEY, fid VARCHAR(36), fappid VARCHAR(100), flocaleid VARCHAR(20), fname VARCHAR(255));
-- the apps' runtime menus: the form each menu opens
CREATE TABLE t_meta_menuruntime (fappid VARCHAR(100), fformid VARCHAR(100));
CREATE TABLE t_meta_bizunitrelform (fid VARCHAR(36) PRIMARY KEY, fbizunitid VARCHAR(36), fformid VARCHAR(100), fbizappid VARCHAR(36), fseq INT DEFAULT 0);
CREATE TABLE t_meta_mainentityinfo (fid VARCHAR(36) PRIMARY KEY, fnumber VARCHAR(100), fbizappid VARCHAR(36), fentityid VARCHAR(100), fdentityid VARCHAR(36), fname VARCHAR(255), fistemplate CHAR(1) DEFAULT '0', fmodeltype VARCHAR(50));
CREATE TABLE t_meta_mainentityinfo_l (fpkid VARCHAR(36) PRIMARY KEY, fid VARCHAR(36), flocaleid VARCHAR(20), fname VARCHAR(255));
-- users' default org and personal settings (UserServiceHelper, UserConfigServiceHelper)
CREATE TABLE t_sec_userdefaultorg (fuserid BIGINT PRIMARY KEY, forgid BIGINT);
CREATE TABLE t_sec_usersetting (fuserid BIGINT, fkey VARCHAR(100), fvalue VARCHAR(10000));
-- Message centre: the messages sent to each receiver (MessageCenterServiceHelper).
CREATE TABLE t_host_message (fid BIGINT PRIMARY KEY, fuserid BIGINT, ftitle VARCHAR(500), fcontent VARCHAR(4000), ftype VARCHAR(50), fentitynumber VARCHAR(100), fcontenturl VARCHAR(1000));
-- what the product and the run mode hide (kd.bos.host.ProductSettings, RunModeServiceHelper): type, owner, value
CREATE TABLE t_host_blacklist (fid BIGINT PRIMARY KEY, ftype VARCHAR(20), fowner VARCHAR(100), fvalue VARCHAR(100));
-- The bank-branch download stand-in server (BankBranchServer): the rows it serves.
CREATE TABLE t_host_bebank_download (funionnumber VARCHAR(50) PRIMARY KEY, fbankcatename VARCHAR(255), fprovince VARCHAR(100), fcity VARCHAR(100), fdistrict VARCHAR(100), fname VARCHAR(255), faddress VARCHAR(255));

-- the login's default parameters (DefaultParameterService: default_pwd, ...)
CREATE TABLE t_host_loginparam (fkey VARCHAR(100) PRIMARY KEY, fvalue VARCHAR(1000));

-- the user service's change log of users (UserServiceHelper.updateUserChange): 1 new, 2 edited, 3 deleted, 4 disabled, 5 enabled
CREATE TABLE t_sec_userchange (fid BIGINT PRIMARY KEY, fuserid BIGINT DEFAULT 0, fnumber VARCHAR(50), ftruename VARCHAR(255), fphone VARCHAR(50), fchangetime TIMESTAMP, fchangetype VARCHAR(10));
