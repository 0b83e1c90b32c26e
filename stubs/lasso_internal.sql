-- Stand-in for the host engine's Storage Manager (not the real one): the tables
-- of schema lasso_internal that the connector reads and writes, run at every
-- engine start. No primary keys: the connector may insert a row twice.
CREATE SCHEMA IF NOT EXISTS lasso_internal;

CREATE TABLE IF NOT EXISTS lasso_internal.global_prefs (
  store_key VARCHAR(255),
  data VARCHAR(1024));

CREATE TABLE IF NOT EXISTS lasso_internal.jdbc_drivers (
  driver_name VARCHAR(255),
  file_name VARCHAR(255),
  version_major INT,
  version_minor INT,
  last_updated TIMESTAMP,
  certified CHAR(1),
  catalogs_supported CHAR(1),
  schemas_supported CHAR(1),
  quote_identifier VARCHAR(8),
  quote_escape VARCHAR(8),
  catalog_separator VARCHAR(8),
  statement_terminator VARCHAR(8),
  typeconvert_supported CHAR(1));

CREATE TABLE IF NOT EXISTS lasso_internal.security_datasources (
  id INT,
  name VARCHAR(255));

CREATE TABLE IF NOT EXISTS lasso_internal.security_datasource_hosts (
  id_datasource INT,
  name VARCHAR(1024),
  port VARCHAR(1024));

-- H2 reads a two-part name as schema.table, so its targets name the schema too.
INSERT INTO lasso_internal.jdbc_drivers (driver_name, file_name, certified, schemas_supported)
  SELECT 'org.h2.Driver', 'h2.jar', 'Y', 'Y'
  WHERE NOT EXISTS (SELECT 1 FROM lasso_internal.jdbc_drivers WHERE driver_name = 'org.h2.Driver');
