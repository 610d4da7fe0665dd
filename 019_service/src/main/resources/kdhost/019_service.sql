-- 019_service: the org service.
-- relations between orgs of two kinds (typerelation: the kind of relation, e.g. business unit to administrative org)
CREATE TABLE t_org_typerelation (fid BIGINT PRIMARY KEY, fnumber VARCHAR(50), fname VARCHAR(255), ffromtype VARCHAR(10), ftotype VARCHAR(10), fenable CHAR(1) DEFAULT '1');
CREATE TABLE t_org_orgrelation (fid BIGINT PRIMARY KEY, ftyperelationid BIGINT DEFAULT 0, ffromorgid BIGINT DEFAULT 0, ftoorgid BIGINT DEFAULT 0, fisdefaultfromorg CHAR(1) DEFAULT '0', fenable CHAR(1) DEFAULT '1');
-- the business checkers of org operations (freeze, deleteduty): the service an app registers, per view or for every view (fviewid 0)
CREATE TABLE t_org_checkerregister (fid BIGINT PRIMARY KEY, fnumber VARCHAR(50), foperation VARCHAR(50), fviewid BIGINT DEFAULT 0, fappid VARCHAR(36), fservicefactory VARCHAR(255), fservicename VARCHAR(255), fenable CHAR(1) DEFAULT '1');
