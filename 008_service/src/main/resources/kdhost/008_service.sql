-- 008_service: exchange rates of an exchange table (direct excval, indirect indirectexrate), newest effective date first
CREATE TABLE t_bd_exrate (fid BIGINT PRIMARY KEY, fexctableid BIGINT DEFAULT 0, forgcurid BIGINT DEFAULT 0, fcurid BIGINT DEFAULT 0, fexcval DECIMAL(23,10), findirectexrate DECIMAL(23,10), feffectdate TIMESTAMP, fenable CHAR(1) DEFAULT '1');
