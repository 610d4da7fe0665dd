-- 007_base: gray-release apps and users, WeCom apps, full-text index fields.
CREATE TABLE t_bas_gatedlaunchapp (fid BIGINT PRIMARY KEY, fprodnum VARCHAR(100), fversion VARCHAR(100), fappids VARCHAR(2000), fenable CHAR(1) DEFAULT '1');
CREATE TABLE t_bas_gatedlaunchapp_user (fpkid BIGINT PRIMARY KEY, fid BIGINT, fbasedataid BIGINT);
CREATE TABLE t_bas_gatedlaunchuser (fid BIGINT PRIMARY KEY, fuserid BIGINT);
CREATE TABLE t_bas_wxqyh (fid BIGINT PRIMARY KEY, fname VARCHAR(100), fcorpid VARCHAR(100), fagentid VARCHAR(100), fisscan CHAR(1) DEFAULT '0');
CREATE TABLE t_bas_fulltextindex (fid BIGINT PRIMARY KEY, fentitynumber VARCHAR(36), ffieldname VARCHAR(2000));
