-- 007_base tests: base data that a clear task removes once it is older than the storage days.
CREATE TABLE t_bas_clearsample (fid BIGINT PRIMARY KEY, fnumber VARCHAR(50), fcreatetime TIMESTAMP, fmodifytime TIMESTAMP);
