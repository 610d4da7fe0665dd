-- 022_formplugin: the field picker's rows (built in memory by ChooseFieldPlugin; the table stays empty)
CREATE TABLE t_perm_choosefieldpage (fid VARCHAR(300) PRIMARY KEY, ffieldid VARCHAR(100), ffieldnumber VARCHAR(100));
