-- the tests' bill
CREATE TABLE t_perm_testbill (fid BIGINT PRIMARY KEY, fnumber VARCHAR(100), forgid BIGINT DEFAULT 0);
