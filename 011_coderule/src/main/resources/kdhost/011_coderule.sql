-- 011_coderule: the sequence segment of a rule (bos_coderuleseqsegment, read by the rule list's btn_seqsegment)
CREATE TABLE t_cr_coderuleseqsegment (fid BIGINT PRIMARY KEY, fcoderuleid VARCHAR(36));
