-- 024_opplugin: the dimension objects of a user's data-rule assignment (t_perm_userdatarules)
CREATE TABLE t_perm_userdatarules_dim (fentryid BIGINT PRIMARY KEY, fid BIGINT, fdimobjid BIGINT DEFAULT 0, fdimtype VARCHAR(50), fdimtypenum VARCHAR(50), fisincludesub CHAR(1) DEFAULT '0');
