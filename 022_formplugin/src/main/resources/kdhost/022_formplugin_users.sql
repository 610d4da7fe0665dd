-- 022_formplugin (users and groups, passwords, partner users, operation rules, data rules)
-- the weak passwords a strategy may refuse
CREATE TABLE t_perm_weakpsw (fid BIGINT PRIMARY KEY, fpsw VARCHAR(100));
-- data rules: the entities with over-all (global) control and their related fields
CREATE TABLE t_perm_overallprop (fid BIGINT PRIMARY KEY, fentitynum VARCHAR(100));
CREATE TABLE t_perm_overallprop_rel (fid BIGINT PRIMARY KEY, fentitynum VARCHAR(100));
CREATE TABLE t_perm_overallprop_relentry (fentryid BIGINT PRIMARY KEY, fid BIGINT, fseq INT DEFAULT 0, fprop VARCHAR(100), fpropkey VARCHAR(100), fpropentnum VARCHAR(100), fpropentkey VARCHAR(100));
