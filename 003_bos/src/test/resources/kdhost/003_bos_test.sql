-- 003_bos tests: a bill to number.
CREATE TABLE t_cr_testbill (fid BIGINT PRIMARY KEY, fbillno VARCHAR(100), fbilldate TIMESTAMP, fdept VARCHAR(50));
