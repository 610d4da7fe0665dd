-- the users' failed syncs to the cloud platforms (their rows go when the user is deleted)
CREATE TABLE t_sec_user_syntoyptfaillog (fid BIGINT PRIMARY KEY, fuserid BIGINT DEFAULT 0, fmessage VARCHAR(1000), fcreatetime TIMESTAMP);
