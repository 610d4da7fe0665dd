-- 021_cache: the permission tables (roles, business roles, grants, disabled grants, data/field/operation rules, admins)
-- common roles and their function permissions (t_perm_rolepermdetial spelt so)
CREATE TABLE t_perm_role (fid VARCHAR(36) PRIMARY KEY, fnumber VARCHAR(100), fname VARCHAR(255), fbizappid VARCHAR(36), fgroupid VARCHAR(36), fremark VARCHAR(500), ftype VARCHAR(10), fenable CHAR(1) DEFAULT '1', fissystem CHAR(1) DEFAULT '0', fdimtype VARCHAR(50), fcreatorid BIGINT DEFAULT 0, fcreatetime TIMESTAMP, fmodifierid BIGINT DEFAULT 0, fmodifytime TIMESTAMP, flongnumber VARCHAR(500), fparentroleid VARCHAR(36), fbizdomainid VARCHAR(36), frolegroupid VARCHAR(36), fstatus CHAR(1) DEFAULT 'C', fdisablerid BIGINT DEFAULT 0, fdisabledate TIMESTAMP, fmasterid VARCHAR(36), fdimtypeid VARCHAR(50));
CREATE TABLE t_perm_role_l (fpkid VARCHAR(36) PRIMARY KEY, fid VARCHAR(36), flocaleid VARCHAR(20), fname VARCHAR(255), fremark VARCHAR(500));
CREATE TABLE t_perm_rolegroup (fid VARCHAR(36) PRIMARY KEY, fnumber VARCHAR(100), fname VARCHAR(255), fparentid VARCHAR(36), flongnumber VARCHAR(500));
CREATE TABLE t_perm_roleperm (fid VARCHAR(36) PRIMARY KEY, froleid VARCHAR(36), fdimtype VARCHAR(50));
CREATE TABLE t_perm_rolepermdetial (fentryid VARCHAR(36) PRIMARY KEY, fid VARCHAR(36), fbizappid VARCHAR(36), fentitytypeid VARCHAR(100), fpermitemid VARCHAR(36));
CREATE TABLE t_perm_userrole (fid VARCHAR(36) PRIMARY KEY, fuserid BIGINT, froleid VARCHAR(36), forgid BIGINT, fdimtype VARCHAR(50) DEFAULT 'bos_org', fisincludesuborg CHAR(1) DEFAULT '0', fstarttime TIMESTAMP, fendtime TIMESTAMP, fbizroleid BIGINT DEFAULT 0, fsource VARCHAR(50));
-- direct and disabled function permissions of users
CREATE TABLE t_perm_userperm (fid VARCHAR(36) PRIMARY KEY, fuserid BIGINT, forgid BIGINT, fdimtype VARCHAR(50), fisincludesuborg CHAR(1) DEFAULT '0');
CREATE TABLE t_perm_userpermdetail (fentryid VARCHAR(36) PRIMARY KEY, fid VARCHAR(36), fseq INT DEFAULT 0, fbizappid VARCHAR(36), fentitytypeid VARCHAR(100), fpermitemid VARCHAR(36), fcontrolmode VARCHAR(10) DEFAULT '10', fsource VARCHAR(10), fbizroleid BIGINT DEFAULT 0, fuserid BIGINT DEFAULT 0, fdimid BIGINT DEFAULT 0, fdimtype VARCHAR(50), fisincludesub CHAR(1) DEFAULT '0');
CREATE TABLE t_perm_disfunperm (fid VARCHAR(36) PRIMARY KEY, fuserid BIGINT, forgid BIGINT, fdimtype VARCHAR(50), fisincludesuborg CHAR(1) DEFAULT '0', fbizappid VARCHAR(36), fentitytypeid VARCHAR(100), fpermitemid VARCHAR(36), ffrom VARCHAR(10) DEFAULT '0', fsource VARCHAR(10), fbizroleid BIGINT DEFAULT 0, fentryid VARCHAR(36));
CREATE TABLE t_perm_functionperm (fid VARCHAR(36) PRIMARY KEY, fpermitemid VARCHAR(36), fbizappid VARCHAR(36), fentitytypeid VARCHAR(100), fdentitytypeid VARCHAR(100));
-- permission items and control types
CREATE TABLE t_perm_permitem (fid VARCHAR(36) PRIMARY KEY, fnumber VARCHAR(100), fname VARCHAR(255), fenable CHAR(1) DEFAULT '1', fdescription VARCHAR(500), fbizappid VARCHAR(36), finheritmode VARCHAR(10), fgroup VARCHAR(100), fprepermitemid VARCHAR(36));
CREATE TABLE t_perm_permitem_l (fpkid VARCHAR(36) PRIMARY KEY, fid VARCHAR(36), flocaleid VARCHAR(20), fname VARCHAR(255));
CREATE TABLE t_perm_ctrltype (fid VARCHAR(36) PRIMARY KEY, fnumber VARCHAR(100), fname VARCHAR(255), fbizobjectid VARCHAR(100));
CREATE TABLE t_perm_ctrltype_l (fpkid VARCHAR(36) PRIMARY KEY, fid VARCHAR(36), flocaleid VARCHAR(20), fname VARCHAR(255));
CREATE TABLE t_perm_bizobjapp (fid VARCHAR(36) PRIMARY KEY, fbizobjid VARCHAR(100), fbizappid VARCHAR(36));
CREATE TABLE t_perm_alluserappent (fid VARCHAR(36) PRIMARY KEY, fappid VARCHAR(36), fentitynum VARCHAR(100));
-- business roles: orgs, common roles, granted and disabled permissions, users
CREATE TABLE t_perm_bizrole (fid BIGINT PRIMARY KEY, fnumber VARCHAR(100), fname VARCHAR(255), fusertype VARCHAR(50), fdescription VARCHAR(500), fenable CHAR(1) DEFAULT '1', fcreatorid BIGINT DEFAULT 0, fcreatetime TIMESTAMP, fmodifierid BIGINT DEFAULT 0, fmodifytime TIMESTAMP, fmasterid BIGINT DEFAULT 0, fstatus CHAR(1) DEFAULT 'C', fdisablerid BIGINT DEFAULT 0, fdisabledate TIMESTAMP);
CREATE TABLE t_perm_bizrole_l (fpkid VARCHAR(36) PRIMARY KEY, fid BIGINT, flocaleid VARCHAR(20), fname VARCHAR(255), fdescription VARCHAR(500));
CREATE TABLE t_perm_bizroleorg (fentryid BIGINT PRIMARY KEY, fid BIGINT, fseq INT DEFAULT 0, forgid BIGINT, fisincludesuborg CHAR(1) DEFAULT '0', fdimtype VARCHAR(50));
CREATE TABLE t_perm_bizrolecomrole (fentryid BIGINT PRIMARY KEY, fid BIGINT, fseq INT DEFAULT 0, froleid VARCHAR(36), fenable CHAR(1) DEFAULT '1');
CREATE TABLE t_perm_bizroleperm (fentryid BIGINT PRIMARY KEY, fid BIGINT, fseq INT DEFAULT 0, fbizappid VARCHAR(36), fentitytypeid VARCHAR(100), fpermitemid VARCHAR(36));
CREATE TABLE t_perm_bizroledisperm (fentryid BIGINT PRIMARY KEY, fid BIGINT, fseq INT DEFAULT 0, fbizappid VARCHAR(36), fentitytypeid VARCHAR(100), fpermitemid VARCHAR(36));
CREATE TABLE t_perm_userbizrole (fid BIGINT PRIMARY KEY, fuserid BIGINT, fbizroleid BIGINT, fstarttime TIMESTAMP, fendtime TIMESTAMP, fisdefault CHAR(1) DEFAULT '0');
CREATE TABLE t_perm_userdefbizrole (fid BIGINT PRIMARY KEY, fuserid BIGINT, fbizroleid BIGINT);
-- data rules, rule sets and their assignment
CREATE TABLE t_perm_datarule (fid BIGINT PRIMARY KEY, fnumber VARCHAR(100), fname VARCHAR(255), fbizappid VARCHAR(36), fentitynum VARCHAR(100), fdescription VARCHAR(500), fisdetail CHAR(1) DEFAULT '1', frule VARCHAR(10000), fenable CHAR(1) DEFAULT '1', fcreatorid BIGINT DEFAULT 0, fcreatetime TIMESTAMP, fmodifierid BIGINT DEFAULT 0, fmodifytime TIMESTAMP);
CREATE TABLE t_perm_datarule_l (fpkid VARCHAR(36) PRIMARY KEY, fid BIGINT, flocaleid VARCHAR(20), fname VARCHAR(255), fdescription VARCHAR(500));
CREATE TABLE t_perm_datarule_entry (fentryid BIGINT PRIMARY KEY, fid BIGINT, fseq INT DEFAULT 0, fpermitemid VARCHAR(36), fdataruleid BIGINT);
CREATE TABLE t_perm_datarule_prop (fentryid BIGINT PRIMARY KEY, fid BIGINT, fseq INT DEFAULT 0, fpropkey VARCHAR(100), fpropentnum VARCHAR(100), fdataruleid BIGINT);
CREATE TABLE t_perm_datarules (fid BIGINT PRIMARY KEY, fnumber VARCHAR(100), fname VARCHAR(255), fcreatorid BIGINT DEFAULT 0, fcreatetime TIMESTAMP);
CREATE TABLE t_perm_datarules_l (fpkid VARCHAR(36) PRIMARY KEY, fid BIGINT, flocaleid VARCHAR(20), fname VARCHAR(255));
CREATE TABLE t_perm_datarules_entry (fentryid BIGINT PRIMARY KEY, fid BIGINT, fseq INT DEFAULT 0, fbizappid VARCHAR(36), fentitytypeid VARCHAR(100), fdataruleid BIGINT, fentitynum VARCHAR(100));
CREATE TABLE t_perm_roledatarules (fid BIGINT PRIMARY KEY, froleid VARCHAR(36), fdatarulesid BIGINT, fdimtype VARCHAR(50));
CREATE TABLE t_perm_userdatarules (fid BIGINT PRIMARY KEY, fuserid BIGINT, forgid BIGINT, fdimtype VARCHAR(50), fdatarulesid BIGINT, fisincludesuborg CHAR(1) DEFAULT '0');
-- old data permissions
CREATE TABLE t_perm_dataperm (fid VARCHAR(36) PRIMARY KEY, fnumber VARCHAR(100), fname VARCHAR(255));
CREATE TABLE t_perm_datapermentry (fentryid BIGINT PRIMARY KEY, fid VARCHAR(36), fseq INT DEFAULT 0, fbizappid VARCHAR(36), fentitytypeid VARCHAR(100), frule VARCHAR(10000));
CREATE TABLE t_perm_roledataperm (fid VARCHAR(36) PRIMARY KEY, froleid VARCHAR(36), fdatapermid VARCHAR(36), forgid BIGINT, fisupdate CHAR(1) DEFAULT '0');
CREATE TABLE t_perm_userdataperm (fid VARCHAR(36) PRIMARY KEY, fuserid BIGINT, forgid BIGINT, fdimtype VARCHAR(50), fdatapermid VARCHAR(36));
CREATE TABLE t_perm_olddataruleenable (fid BIGINT PRIMARY KEY, fenable CHAR(1) DEFAULT '0');
-- field permissions
CREATE TABLE t_perm_fieldperm (fid VARCHAR(36) PRIMARY KEY, fnumber VARCHAR(100), fname VARCHAR(255), fbizappid VARCHAR(36), fentitytypeid VARCHAR(100));
CREATE TABLE t_perm_fieldpermdetail (fentryid VARCHAR(36) PRIMARY KEY, fid VARCHAR(36), fbizappid VARCHAR(36), fentitytypeid VARCHAR(100), ffieldname VARCHAR(100), fcontrolmode VARCHAR(10));
CREATE TABLE t_perm_rolefieldperm (fid VARCHAR(36) PRIMARY KEY, froleid VARCHAR(36), ffieldpermid VARCHAR(36), finheritmode VARCHAR(10));
CREATE TABLE t_perm_userfieldperm (fid VARCHAR(36) PRIMARY KEY, fuserid BIGINT, forgid BIGINT, fdimtype VARCHAR(50), ffieldpermid VARCHAR(36), fisincludesuborg CHAR(1) DEFAULT '0');
-- operation rules and their exceptions
CREATE TABLE t_perm_operationrule (fid BIGINT PRIMARY KEY, fnumber VARCHAR(100), fname VARCHAR(255), fbizappid VARCHAR(36), fentitytypeid VARCHAR(100), foperationkey VARCHAR(100), frule VARCHAR(10000), fenable CHAR(1) DEFAULT '1', foperationtype VARCHAR(100), fispublic CHAR(1) DEFAULT '0', fispreset CHAR(1) DEFAULT '0', fdescription VARCHAR(500));
CREATE TABLE t_perm_operationrule_l (fpkid VARCHAR(36) PRIMARY KEY, fid BIGINT, flocaleid VARCHAR(20), fname VARCHAR(255));
CREATE TABLE t_perm_operationruleobj (fid BIGINT PRIMARY KEY, fbizappid VARCHAR(36), fentitytypeid VARCHAR(100), foperationkey VARCHAR(100), foperationruleid BIGINT, fobjenabled CHAR(1) DEFAULT '1');
CREATE TABLE t_perm_opruleobjorg (fentryid BIGINT PRIMARY KEY, fid BIGINT, fseq INT DEFAULT 0, forgid BIGINT DEFAULT 0, fisincludesuborg CHAR(1) DEFAULT '0');
CREATE TABLE t_perm_exceptuser (fid BIGINT PRIMARY KEY, fuserid BIGINT, foperationruleobjid BIGINT);
CREATE TABLE t_perm_exceptrole (fid BIGINT PRIMARY KEY, froleid VARCHAR(36), foperationruleobjid BIGINT);
CREATE TABLE t_perm_exceptusrgrp (fid BIGINT PRIMARY KEY, fusergroupid BIGINT, foperationruleobjid BIGINT);
CREATE TABLE t_perm_director (fid BIGINT PRIMARY KEY, fbizappid VARCHAR(36), fentitytypeid VARCHAR(100), foperationkey VARCHAR(100), fenable CHAR(1) DEFAULT '1', fdirectorid BIGINT, forgid BIGINT, foperationruleobjid BIGINT);
-- custom permission services
CREATE TABLE t_perm_custpermserv (fid BIGINT PRIMARY KEY, fappid VARCHAR(36), fservappnum VARCHAR(100), fservfactory VARCHAR(255), fservname VARCHAR(255), fisand CHAR(1) DEFAULT '1', fisskip CHAR(1) DEFAULT '0', fenable CHAR(1) DEFAULT '1');
-- admins: old admins, admin types, schemes, groups and their users, apps, orgs, business units and function permissions
CREATE TABLE t_perm_admin (fid BIGINT PRIMARY KEY, fuserid BIGINT, ftype VARCHAR(10), fadmintype BIGINT DEFAULT 0, fparentid BIGINT DEFAULT 0, flevel INT DEFAULT 1, fisleaf CHAR(1) DEFAULT '1', fenable CHAR(1) DEFAULT '1', fstatus CHAR(1) DEFAULT 'C');
CREATE TABLE t_perm_adminappentry (fentryid BIGINT PRIMARY KEY, fid BIGINT, fseq INT DEFAULT 0, fappid VARCHAR(36));
CREATE TABLE t_perm_adminorgentry (fentryid BIGINT PRIMARY KEY, fid BIGINT, fseq INT DEFAULT 0, fadminorgid BIGINT);
CREATE TABLE t_perm_adminbizentry (fentryid BIGINT PRIMARY KEY, fid BIGINT, fseq INT DEFAULT 0, fbizorgid BIGINT);
CREATE TABLE t_perm_admintype (fid BIGINT PRIMARY KEY, fnumber VARCHAR(100), fname VARCHAR(255), fparentid BIGINT DEFAULT 0, flevel INT DEFAULT 1, fisleaf CHAR(1) DEFAULT '1', fenable CHAR(1) DEFAULT '1', fstatus CHAR(1) DEFAULT 'C');
CREATE TABLE t_perm_adminscheme (fid BIGINT PRIMARY KEY, fnumber VARCHAR(100), fname VARCHAR(255), fdescription VARCHAR(500), fenable CHAR(1) DEFAULT '0', fisallowbizoperate CHAR(1) DEFAULT '0', fstatus CHAR(1) DEFAULT 'C', fispreset CHAR(1) DEFAULT '0');
CREATE TABLE t_perm_adminschemeentry (fentryid BIGINT PRIMARY KEY, fid BIGINT, fseq INT DEFAULT 0, fadmintype BIGINT DEFAULT 0);
CREATE TABLE t_perm_adminschemedetail (fdetailid BIGINT PRIMARY KEY, fentryid BIGINT, fseq INT DEFAULT 0, fbizappid VARCHAR(36), fentitynum VARCHAR(100));
CREATE TABLE t_perm_admingroup (fid BIGINT PRIMARY KEY, fmasterid BIGINT DEFAULT 0, fnumber VARCHAR(100), fname VARCHAR(255), ffullname VARCHAR(500) DEFAULT ' ', fdescription VARCHAR(500), fparentid BIGINT DEFAULT 0, flevel INT DEFAULT 1, fisleaf CHAR(1) DEFAULT '1', fadminscheme BIGINT DEFAULT 0, fadmintype BIGINT DEFAULT 0, foldadminid BIGINT DEFAULT 0, flongnumber VARCHAR(500), fenable CHAR(1) DEFAULT '1', fstatus CHAR(1) DEFAULT 'C', fcreatorid BIGINT DEFAULT 0, fcreatetime TIMESTAMP, fmodifierid BIGINT DEFAULT 0, fmodifytime TIMESTAMP, fdisablerid BIGINT DEFAULT 0);
CREATE TABLE t_perm_admingroup_l (fpkid VARCHAR(36) PRIMARY KEY, fid BIGINT, flocaleid VARCHAR(20), fname VARCHAR(255), ffullname VARCHAR(500), fdescription VARCHAR(500));
CREATE TABLE t_perm_useradmingroup (fid BIGINT PRIMARY KEY, fuserid BIGINT, fadmingroupid BIGINT);
CREATE TABLE t_perm_admingroupadduser (fid BIGINT PRIMARY KEY, fuserid BIGINT, fusergroupid BIGINT);
CREATE TABLE t_perm_admingroupapp (fid BIGINT PRIMARY KEY, fusergroupid BIGINT, fappid VARCHAR(36));
CREATE TABLE t_perm_admingrouporg (fid BIGINT PRIMARY KEY, fusergroupid BIGINT, forgid BIGINT);
CREATE TABLE t_perm_admingroupbizunit (fid BIGINT PRIMARY KEY, fusergroupid BIGINT, forgid BIGINT);
CREATE TABLE t_perm_admingroupfunperm (fid BIGINT PRIMARY KEY, fusergroupid BIGINT, fappid VARCHAR(36), fentitynum VARCHAR(100), fpermitemid VARCHAR(36));
CREATE TABLE t_perm_useradmintag (fid BIGINT PRIMARY KEY, fuserid BIGINT, fadmintag VARCHAR(50), ftransferor BIGINT DEFAULT 0, ftransfertime TIMESTAMP);
CREATE TABLE t_perm_othermanageuser (fentryid BIGINT PRIMARY KEY, fid BIGINT, fuserid BIGINT);
CREATE TABLE t_perm_oldadminenable (fid BIGINT PRIMARY KEY, fenable CHAR(1) DEFAULT '0', fmodifierid BIGINT DEFAULT 0, fmodifytime TIMESTAMP);
CREATE TABLE t_perm_superuser (fid VARCHAR(36) PRIMARY KEY, fuserid BIGINT);
-- user groups' members (the lowest part that reads them)
CREATE TABLE t_sec_usergroupstaff (fid BIGINT PRIMARY KEY, fusergroupid BIGINT, fuserid BIGINT);
-- users' positions in other languages (read by UserHelper)
CREATE TABLE t_sec_userposition_l (fpkid VARCHAR(36) PRIMARY KEY, fentryid BIGINT, flocaleid VARCHAR(20), fposition VARCHAR(255));
