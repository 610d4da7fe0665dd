-- 014_license: licences, their group apps, the users of the licence groups and the licence logs.
CREATE TABLE t_lic_license (fid BIGINT PRIMARY KEY, fsoftwarename VARCHAR(255), fprodinstcode VARCHAR(100), fproductno VARCHAR(100), ftype VARCHAR(10), factivedate TIMESTAMP, fexpdate TIMESTAMP, findustry VARCHAR(100), fproductversion VARCHAR(20), fprodid BIGINT DEFAULT 0, fproduct VARCHAR(100), fsoftwarecode VARCHAR(100));
-- the apps a licence group opens (entry of a licence detail row)
CREATE TABLE t_lic_licensegroupapps (fdetailid BIGINT PRIMARY KEY, fentryid BIGINT, fseq INT, fbizappid VARCHAR(36));
-- the users of the licence groups: fsyncstatus '1' assigned and confirmed, '2' assigned and not yet uploaded, '3' released
CREATE TABLE t_lic_userlicensegroup (fid BIGINT PRIMARY KEY, fuserid BIGINT DEFAULT 0, fgroupid BIGINT DEFAULT 0, fsyncstatus VARCHAR(10) DEFAULT '2', forgid BIGINT DEFAULT 0);
CREATE TABLE t_lic_userlicensegroupbak (fid BIGINT PRIMARY KEY, fuserid BIGINT DEFAULT 0, fgroupid BIGINT DEFAULT 0, fsyncstatus VARCHAR(10), forgid BIGINT DEFAULT 0);
-- users whose groups changed since the last upload
CREATE TABLE t_lic_userlicensegroupdif (fid BIGINT PRIMARY KEY, fuserid BIGINT DEFAULT 0, fuid BIGINT DEFAULT 0);
-- the licence control configuration as stored: an app's business object controlled by a group
CREATE TABLE t_lic_licensegroupctrl (fid BIGINT PRIMARY KEY, fbizappid VARCHAR(36), fbizobjectid VARCHAR(100), fgroupid BIGINT DEFAULT 0);
-- the counts of a group given to a legal-person org
CREATE TABLE t_lic_legalassign (fid BIGINT PRIMARY KEY, fgroupid BIGINT DEFAULT 0, forgid BIGINT DEFAULT 0, fassignednum INT DEFAULT 0, fusednum INT DEFAULT 0);
-- third-party (ISV) products
CREATE TABLE t_lic_isvprod (fid BIGINT PRIMARY KEY, fprodnumber VARCHAR(100), fname VARCHAR(255), fisvnumber VARCHAR(100), fisvname VARCHAR(255), fversion VARCHAR(50));
CREATE TABLE t_lic_isvprod_l (fpkid VARCHAR(36) PRIMARY KEY, fid BIGINT, flocaleid VARCHAR(20), fname VARCHAR(255), fisvname VARCHAR(255));
-- the standard menus of the development service run-time: app and form
CREATE TABLE t_lic_standdevconfig (fid BIGINT PRIMARY KEY, fbizappid VARCHAR(36), fentitytypeid VARCHAR(100));
-- the apps of a licence group, and the apps open to every tenant
CREATE TABLE t_lic_appgroup (fid BIGINT PRIMARY KEY, flicgroupid BIGINT DEFAULT 0, fbizappid VARCHAR(36));
CREATE TABLE t_lic_appwhitelist (fid BIGINT PRIMARY KEY, fbizappid VARCHAR(36));
-- logs: licence assignments and registered-user operations
CREATE TABLE t_lic_assignlog (fid BIGINT PRIMARY KEY, fopuserid BIGINT DEFAULT 0, foptime TIMESTAMP, fassignuserid BIGINT DEFAULT 0, fgroupid BIGINT DEFAULT 0, fstatus CHAR(1) DEFAULT '0', fdescription VARCHAR(1000));
CREATE TABLE t_lic_reguserlog (fid BIGINT PRIMARY KEY, fopname VARCHAR(255), fopdescription VARCHAR(2000), foptime TIMESTAMP, fuserid BIGINT DEFAULT 0);
-- the signatures of the platform's own forms (number -> signature of the MD5 of isv + number)
CREATE TABLE t_meta_metasign (fid BIGINT PRIMARY KEY, fnumber VARCHAR(100), fsign VARCHAR(1000));
