-- 022_formplugin: the field picker's rows (built in memory by ChooseFieldPlugin; the table stays empty)
CREATE TABLE t_perm_choosefieldpage (fid VARCHAR(300) PRIMARY KEY, ffieldid VARCHAR(100), ffieldnumber VARCHAR(100));
-- 022_formplugin: the users of an org kept out of an all-user app
CREATE TABLE t_perm_alluserappblacklist (fid BIGINT PRIMARY KEY, fuserid BIGINT DEFAULT 0, forgid BIGINT DEFAULT 0, fappid VARCHAR(36));
