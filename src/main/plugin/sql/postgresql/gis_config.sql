CREATE TABLE gis_config (engine varchar(255) NOT NULL, name varchar(255) NOT NULL, longitude varchar(64), latitude varchar(64), PRIMARY KEY (engine, name));
