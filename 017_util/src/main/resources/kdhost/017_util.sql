-- 017_util: licence groups (type '1' registered-user groups, '2' all-user and feature groups) and the licence's counts per group.
CREATE TABLE t_lic_group (fid BIGINT PRIMARY KEY, fnumber VARCHAR(50), fname VARCHAR(255), ftype VARCHAR(10) DEFAULT '1', fenable CHAR(1) DEFAULT '1');
CREATE TABLE t_lic_group_l (fpkid VARCHAR(36) PRIMARY KEY, fid BIGINT, flocaleid VARCHAR(20), fname VARCHAR(255));
-- a licence's detail rows (entry of lic_license): the bought, assigned and remaining count of each group
CREATE TABLE t_lic_licensedetail (fentryid BIGINT PRIMARY KEY, fid BIGINT, fseq INT, fgroupid BIGINT DEFAULT 0, ftotalcount INT DEFAULT 0, fassignedcount INT DEFAULT 0, fremaincount INT DEFAULT 0);
