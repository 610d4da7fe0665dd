-- 020_permission: user groups and their inheritance, view-scheme config, business partners
CREATE TABLE t_sec_usergroup (fid BIGINT PRIMARY KEY, fnumber VARCHAR(100), fname VARCHAR(255), fparentid BIGINT DEFAULT 0, fenable CHAR(1) DEFAULT '1', fdescription VARCHAR(500), fusergrouptypeid BIGINT DEFAULT 1153540503615065088);
CREATE TABLE t_perm_usrgrp_inh (fid BIGINT PRIMARY KEY, fparentid BIGINT, fchildrenid BIGINT, fcreaterid BIGINT DEFAULT 0, fcreatedate TIMESTAMP);
CREATE TABLE t_perm_custviewscheme (fid BIGINT PRIMARY KEY, fbizappid VARCHAR(36), fbizobjectid VARCHAR(100), forgfunc BIGINT DEFAULT 0, fviewschemeid BIGINT DEFAULT 0);
CREATE TABLE t_bd_bizpartner (fid BIGINT PRIMARY KEY, fnumber VARCHAR(100), fname VARCHAR(255), ftype VARCHAR(50), fenable CHAR(1) DEFAULT '1', fstatus CHAR(1) DEFAULT 'A', fmasterid BIGINT DEFAULT 0, fcreatorid BIGINT DEFAULT 0, fcreatetime TIMESTAMP, fmodifierid BIGINT DEFAULT 0, fmodifytime TIMESTAMP, finternalcompanyid BIGINT DEFAULT 0);
-- privacy statements per form and language, and the users' answers (current and history)
CREATE TABLE t_perm_privacystmt (fid BIGINT PRIMARY KEY, fnumber VARCHAR(100), fname VARCHAR(255), fversion VARCHAR(50), flocaleid BIGINT DEFAULT 0, fformid VARCHAR(100), fcontent VARCHAR(10000), fstatus CHAR(1) DEFAULT 'A', fenable CHAR(1) DEFAULT '1');
CREATE TABLE t_perm_userprivacystmt (fid BIGINT PRIMARY KEY, fuserid BIGINT, fprivacystmtid BIGINT, fisagree CHAR(1) DEFAULT '0', fmodifytime TIMESTAMP);
CREATE TABLE t_perm_userprivacystmt_h (fid BIGINT PRIMARY KEY, fuserid BIGINT, fprivacystmtid BIGINT, fisagree CHAR(1) DEFAULT '0', fmodifytime TIMESTAMP);
