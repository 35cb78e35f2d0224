-- Stand-in for Microsoft SQL Server: StandInDriver runs this script (batches ended by GO, as for
-- sqlcmd) on each database it creates. First what SQL Server has built in and HSQLDB lacks, then
-- the project's schema, then the ERP database's functions, which read its tables.
CREATE FUNCTION GETDATE() RETURNS TIMESTAMP RETURN LOCALTIMESTAMP
GO
CREATE FUNCTION SCOPE_IDENTITY() RETURNS DECIMAL(38) RETURN IDENTITY()
GO
-- Names compare without regard to case, as under SQL Server's default collation.
CREATE DOMAIN sysname AS VARCHAR_IGNORECASE(128)
GO
-- object_id(name): the number of a table or view, the same for every spelling of its name
-- (StandInDriver.objectId); sysObjects and sysColumns list only those that exist.
CREATE FUNCTION object_id(n VARCHAR(256)) RETURNS INT LANGUAGE JAVA DETERMINISTIC NO SQL
	EXTERNAL NAME 'CLASSPATH:stubs.sqlserver.StandInDriver.objectId'
GO
CREATE VIEW sysObjects AS SELECT object_id(TABLE_NAME) AS ID, CAST(TABLE_NAME AS sysname) AS name
	FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = 'PUBLIC'
GO
CREATE VIEW sysColumns AS SELECT object_id(t.TABLE_NAME) AS id, CAST(c.COLUMN_NAME AS sysname) AS name
	FROM INFORMATION_SCHEMA.TABLES t JOIN INFORMATION_SCHEMA.COLUMNS c
		ON c.TABLE_CATALOG = t.TABLE_CATALOG AND c.TABLE_SCHEMA = t.TABLE_SCHEMA AND c.TABLE_NAME = t.TABLE_NAME
	WHERE t.TABLE_SCHEMA = 'PUBLIC'
GO
:r sql/schema.sql
CREATE SCHEMA dbo AUTHORIZATION DBA
GO
-- The ERP user of the session: the Usuarios row whose UsLogin is the connection's login.
CREATE FUNCTION dbo.GetCurrentUserID() RETURNS INT READS SQL DATA
	RETURN (SELECT MIN(Usuario_ID) FROM PUBLIC.Usuarios WHERE UsLogin = CURRENT_USER)
GO
-- The branch of kind tipo ('F': filial) a branch belongs to. Filials here holds branches only, no
-- hierarchy: a branch of the table is its own filial, an unknown id has none.
CREATE FUNCTION dbo.GetParentFilialID(id INT, tipo CHAR(1)) RETURNS INT READS SQL DATA
	RETURN (SELECT MIN(Filial_ID) FROM PUBLIC.Filials WHERE Filial_ID = id)
GO
